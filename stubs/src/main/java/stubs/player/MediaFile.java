/*
 * Part of the stand-in for the native player core (libanchor3jni), which the JVM can't load: reads
 * an ISO MP4 file's header (boxes mvhd, tkhd, hdlr, stsd) for its duration, tracks and bitrate. It
 * decodes no frames.
 */
package stubs.player;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MediaFile {
	public long durationMs;
	public long bitrate;
	public String videoType, audioType;
	public int width, height, channels;
	private String handler;
	private int trackWidth, trackHeight;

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
}
