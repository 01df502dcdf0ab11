package com.belnovio.android.activity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** MP4 files that the tests make: the header of a 320x240 video with a stereo audio track. */
public class MediaFiles {
	public static File mp4(File file, int durationMs) throws IOException {
		byte[] video = box("trak", box("tkhd", ints(0, 320 << 16, 240 << 16)),
				box("mdia", box("hdlr", ints(0, 0), "vide".getBytes()), box("minf", box("stbl", box("stsd", ints(0, 1, 8), "avc1".getBytes())))));
		byte[] audio = box("trak", box("tkhd", ints(0, 0, 0)), box("mdia", box("hdlr", ints(0, 0), "soun".getBytes()),
				box("minf", box("stbl", box("stsd", ints(0, 1, 26), "mp4a".getBytes(), new byte[16], new byte[] { 0, 2 })))));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(concat(box("ftyp", "isom".getBytes(), ints(0)), box("moov", box("mvhd", ints(0, 0, 0, 1000, durationMs)), video, audio)));
		}
		return file;
	}

	private static byte[] box(String type, byte[]... parts) throws IOException {
		byte[] body = concat(parts);
		return concat(ints(body.length + 8), type.getBytes(), body);
	}

	private static byte[] ints(int... values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int v : values)
			out.writeInt(v);
		return bytes.toByteArray();
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}
}
