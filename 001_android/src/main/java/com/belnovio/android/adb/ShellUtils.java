package com.belnovio.android.adb;

import com.belnovio.android.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Runs one command line (the program, then its arguments) and collects what it prints. The adb
 * program is the one the setting adb.path (a system property) names, else the one on the PATH.
 * isRoot is not used: no caller asks for root.
 */
public class ShellUtils {
	public static class CommandResult {
		public int result;
		public String successMsg;
		public String errorMsg;

		public CommandResult(int result, String successMsg, String errorMsg) {
			this.result = result;
			this.successMsg = successMsg;
			this.errorMsg = errorMsg;
		}
	}

	/** Output lines are joined with "\r\n"; null when the program can't be started. */
	public static CommandResult execCommand(String[] commands, boolean isRoot) {
		if (commands == null || commands.length == 0)
			return null;
		String[] command = commands.clone();
		if ("adb".equals(command[0]))
			command[0] = System.getProperty("adb.path", "adb");
		Process started = null;
		try {
			final Process process = started = new ProcessBuilder(command).start();
			process.getOutputStream().close();
			final ByteArrayOutputStream err = new ByteArrayOutputStream();
			Thread errReader = new Thread(new Runnable() {
				@Override
				public void run() {
					read(process.getErrorStream(), err);
				}
			});
			errReader.start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			read(process.getInputStream(), out);
			int result = process.waitFor();
			errReader.join();
			return new CommandResult(result, lines(out), lines(err));
		} catch (Exception e) {
			Utility.LogE("ShellUtils", command[0] + ": " + e);
			return null;
		} finally {
			if (started != null)
				started.destroy();
		}
	}

	private static void read(InputStream in, ByteArrayOutputStream out) {
		try {
			byte[] buffer = new byte[4096];
			for (int count; (count = in.read(buffer)) > 0;)
				out.write(buffer, 0, count);
		} catch (Exception e) {
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	private static String lines(ByteArrayOutputStream out) {
		return out.toString().trim().replaceAll("\r?\n", "\r\n");
	}
}
