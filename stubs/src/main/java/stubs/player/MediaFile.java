/*
 * Part of the stand-in for the native player core (libanchor3jni), which the JVM can't load: reads
 * what a media file says of itself from its own bytes. An ISO MP4 file's header (boxes mvhd, tkhd,
 * hdlr, stsd: duration, tracks, bitrate); YUV4MPEG2 video (.y4m: size, frame rate, frames, and the
 * pixels of each frame); RIFF WAVE audio (.wav: channels, rate, length); an HLS play list (.m3u8: its
 * segments and their lengths) and SubRip subtitles (.srt: cues). It decodes no compressed frames.
 */
package stubs.player;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaFile {
	public long durationMs;
	public long bitrate;
	public String videoType, audioType;
	public int width, height, channels;
	private String handler;
	private int trackWidth, trackHeight;
	public String path;
	public int sampleRate, fpsNum = 0, fpsDen = 1, frameSize = 0, firstFrame = 0;
	public List<String> segments = new ArrayList<String>();
	public List<Integer> segmentMs = new ArrayList<Integer>();

	public static class Cue {
		public int start, end;
		public String text;
	}

	/** The file's header, or null when it is no MP4 or can't be read. */
	public static MediaFile read(String path) {
		if (path == null || !new File(path).isFile())
			return null;
		try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
			MediaFile file = new MediaFile();
			byte[] head = new byte[12];
			in.readFully(head);
			if (!new String(head, 4, 4, "ISO-8859-1").equals("ftyp") || !file.readBoxes(in, 0, in.length()) || file.durationMs <= 0)
				return null;
			file.bitrate = in.length() * 8000 / file.durationMs;
			return file;
		} catch (IOException e) {
			return null;
		}
	}

	/** The media info XML that the app stores with each file. */
	public String toXml() {
		StringBuilder xml = new StringBuilder("<media bitrate=\"" + bitrate + "\">");
		if (videoType != null)
			xml.append("<video type=\"" + videoType + "\" width=\"" + width + "\" height=\"" + height + "\"/>");
		if (audioType != null)
			xml.append("<audio type=\"" + audioType + "\" channels=\"" + channels + "\"/>");
		return xml.append("</media>").toString();
	}

	private boolean readBoxes(RandomAccessFile in, long start, long end) throws IOException {
		for (long pos = start; pos + 8 <= end;) {
			in.seek(pos);
			long size = in.readInt() & 0xffffffffL;
			String type = fourcc(in);
			long body = pos + 8;
			if (size == 1) {
				size = in.readLong();
				body += 8;
			} else if (size == 0)
				size = end - pos;
			if (size < 8)
				return false;
			if (type.matches("moov|trak|mdia|minf|stbl"))
				readBoxes(in, body, pos + size);
			else
				readBox(in, type, pos + size);
			pos += size;
		}
		return true;
	}

	private void readBox(RandomAccessFile in, String type, long end) throws IOException {
		int version = in.readInt() >>> 24;
		if (type.equals("mvhd")) {
			in.skipBytes(version == 1 ? 16 : 8);
			long scale = in.readInt() & 0xffffffffL;
			long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
			durationMs = scale == 0 ? 0 : duration * 1000 / scale;
		} else if (type.equals("tkhd")) {
			in.seek(end - 8);
			trackWidth = in.readInt() >>> 16;
			trackHeight = in.readInt() >>> 16;
		} else if (type.equals("hdlr")) {
			in.skipBytes(4);
			handler = fourcc(in);
		} else if (type.equals("stsd") && in.readInt() > 0) {
			in.skipBytes(4);
			String codec = fourcc(in).trim();
			if ("vide".equals(handler) && videoType == null) {
				videoType = codec;
				width = trackWidth;
				height = trackHeight;
			} else if ("soun".equals(handler) && audioType == null) {
				audioType = codec;
				in.skipBytes(16);
				channels = in.readUnsignedShort();
			}
		}
	}

	private static String fourcc(RandomAccessFile in) throws IOException {
		byte[] b = new byte[4];
		in.readFully(b);
		return new String(b, "ISO-8859-1");
	}

	/**
	 * A local path, a file: URI or a URL; null when the bytes are no known format.
	 */
	public static MediaFile open(String path) {
		try {
			MediaFile m = new MediaFile();
			m.path = toLocal(path);
			byte[] head = read(path, 4096);
			String text = new String(head, StandardCharsets.ISO_8859_1);
			if (text.startsWith("YUV4MPEG2 ")) {
				m.readY4m(text, m.path != null ? new File(m.path).length() : read(path, Integer.MAX_VALUE).length);
			} else if (text.startsWith("RIFF") && text.startsWith("WAVE", 8)) {
				m.readWav(head);
			} else if (text.startsWith("#EXTM3U")) {
				m.readM3u8(path, new String(read(path, Integer.MAX_VALUE), StandardCharsets.UTF_8));
			} else {
				MediaFile mp4 = m.path == null ? null : read(m.path);
				if (mp4 != null)
					mp4.path = m.path;
				return mp4;
			}
			if (m.path != null && m.durationMs > 0)
				m.bitrate = new File(m.path).length() * 8000 / m.durationMs;
			return m;
		} catch (Exception e) {
			return null;
		}
	}

	public boolean hasVideo() {
		return width > 0 && height > 0;
	}

	public int frameMs() {
		return fpsNum > 0 ? 1000 * fpsDen / fpsNum : 40;
	}

	private void readY4m(String head, long length) {
		String header = head.substring(0, head.indexOf('\n'));
		for (String p : header.split(" ")) {
			if (p.startsWith("W"))
				width = Integer.parseInt(p.substring(1));
			else if (p.startsWith("H"))
				height = Integer.parseInt(p.substring(1));
			else if (p.startsWith("F")) {
				fpsNum = Integer.parseInt(p.substring(1, p.indexOf(':')));
				fpsDen = Integer.parseInt(p.substring(p.indexOf(':') + 1));
			}
		}
		videoType = "yuv4mpeg";
		firstFrame = header.length() + 1;
		frameSize = "FRAME\n".length() + width * height * 3 / 2;
		long frames = (length - firstFrame) / frameSize;
		durationMs = frames * 1000 * fpsDen / fpsNum;
	}

	private void readWav(byte[] b) {
		for (int i = 12; i + 8 <= b.length;) {
			String id = new String(b, i, 4, StandardCharsets.ISO_8859_1);
			int size = le(b, i + 4, 4);
			if (id.equals("fmt ")) {
				audioType = "pcm";
				channels = le(b, i + 10, 2);
				sampleRate = le(b, i + 12, 4);
			} else if (id.equals("data")) {
				int byteRate = sampleRate * channels * 2;
				durationMs = (size & 0xffffffffL) * 1000 / byteRate;
				return;
			}
			i += 8 + size;
		}
	}

	private void readM3u8(String path, String text) {
		int seconds = -1;
		for (String line : text.split("\n")) {
			line = line.trim();
			if (line.startsWith("#EXTINF:")) {
				seconds = (int) (Double.parseDouble(line.substring(8, line.indexOf(',') > 0 ? line.indexOf(',') : line.length())) * 1000);
			} else if (line.length() > 0 && !line.startsWith("#")) {
				String segment = line.contains("://") || line.startsWith("/") ? line : path.substring(0, path.lastIndexOf('/') + 1) + line;
				segments.add(segment);
				segmentMs.add(seconds);
				durationMs += Math.max(seconds, 0);
			}
		}
		MediaFile first = segments.isEmpty() ? null : open(segments.get(0));
		if (first != null) {
			videoType = first.videoType;
			audioType = first.audioType;
			width = first.width;
			height = first.height;
			channels = first.channels;
			sampleRate = first.sampleRate;
		}
	}

	/**
	 * The frame shown at pos as RGBA bytes (BT.601 from the frame's YUV 4:2:0), or null.
	 */
	public byte[] frameRgba(int pos) {
		if (frameSize == 0 || path == null)
			return null;
		int frames = (int) (durationMs / frameMs());
		long index = Math.max(0, Math.min(pos / frameMs(), frames - 1));
		byte[] yuv = new byte[width * height * 3 / 2];
		try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
			f.seek(firstFrame + index * frameSize + "FRAME\n".length());
			f.readFully(yuv);
		} catch (IOException e) {
			return null;
		}
		byte[] rgba = new byte[width * height * 4];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = (yuv[y * width + x] & 0xff) - 16;
				int d = (yuv[width * height + (y / 2) * (width / 2) + x / 2] & 0xff) - 128;
				int e = (yuv[width * height * 5 / 4 + (y / 2) * (width / 2) + x / 2] & 0xff) - 128;
				int o = (y * width + x) * 4;
				rgba[o] = clip((298 * c + 409 * e + 128) >> 8);
				rgba[o + 1] = clip((298 * c - 100 * d - 208 * e + 128) >> 8);
				rgba[o + 2] = clip((298 * c + 516 * d + 128) >> 8);
				rgba[o + 3] = (byte) 0xff;
			}
		}
		return rgba;
	}

	public String describe() {
		return hasVideo() ? String.format("video %dx%d %d/%d fps %d ms", width, height, fpsNum, fpsDen, durationMs)
				: String.format("audio %d ch %d Hz %d ms", channels, sampleRate, durationMs);
	}

	public static List<Cue> readSrt(String path) {
		List<Cue> cues = new ArrayList<Cue>();
		Pattern time = Pattern.compile("(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(toLocal(path)), StandardCharsets.UTF_8))) {
			Cue cue = null;
			for (String line; (line = r.readLine()) != null;) {
				Matcher m = time.matcher(line);
				if (m.find()) {
					cue = new Cue();
					cue.start = ms(m, 1);
					cue.end = ms(m, 5);
					cue.text = "";
					cues.add(cue);
				} else if (line.trim().isEmpty()) {
					cue = null;
				} else if (cue != null) {
					cue.text = cue.text.isEmpty() ? line.trim() : cue.text + "\n" + line.trim();
				}
			}
		} catch (Exception e) {
		}
		return cues;
	}

	private static int ms(Matcher m, int g) {
		return ((Integer.parseInt(m.group(g)) * 60 + Integer.parseInt(m.group(g + 1))) * 60 + Integer.parseInt(m.group(g + 2))) * 1000
				+ Integer.parseInt(m.group(g + 3));
	}

	private static String toLocal(String path) {
		if (path.startsWith("file://"))
			return path.substring(7);
		return path.contains("://") ? null : path;
	}

	private static byte[] read(String path, int max) throws IOException {
		String local = toLocal(path);
		try (InputStream in = local != null ? new FileInputStream(local) : new URL(path).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; out.size() < max && (n = in.read(buf, 0, Math.min(buf.length, max - out.size()))) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
	}

	private static int le(byte[] b, int off, int n) {
		int v = 0;
		for (int i = n - 1; i >= 0; i--)
			v = v << 8 | (b[off + i] & 0xff);
		return v;
	}

	private static byte clip(int v) {
		return (byte) Math.max(0, Math.min(255, v));
	}
}
