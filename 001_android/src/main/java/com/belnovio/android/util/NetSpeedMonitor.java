/*
 * Estimates receive speed from the per-interface byte counters in the Linux /proc net/dev file.
 * Each counter pair holds a baseline of bytes and time that a start method records and a speed
 * call advances. A speed call reads the counter again and divides the byte delta by the elapsed
 * seconds and by 1024. Stop methods reset both baselines to zero.
 */
package com.belnovio.android.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class NetSpeedMonitor {
	private long orgTotalTracfics = 0;
	private long newTotalTracfics = 0;
	private long orgTotalTime = 0;
	private long newTotalTime = 0;

	private long orgAppTracfics = 0;
	private long newAppTracfics = 0;
	private long orgAppTime = 0;
	private long newAppTime = 0;
	
	private final String DEV_FILE = "/proc/self/net/dev";
    private final String PID_FILE = "/proc/%d/net/dev";

    /**
     * Only rmnet0, eth0 and wlan0 lines count, and their first numeric field is summed; for
     * example, "wlan0: 12345 67 ..." adds 12345. On an IOException the result is -1.
     */
    private long parseTraficFile(String fileName) {
        long received = 0;
        try {
            long tmp = 0;
            FileReader fr = new FileReader(fileName);
            BufferedReader in = new BufferedReader(fr, 500);

            String line = null;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("rmnet0") || line.startsWith("eth0") || line.startsWith("wlan0")) {
                    // Splitting on a single space leaves empty strings between runs of spaces;
                    // these fail to parse and are skipped, so the first parsed value is the
                    // receive-bytes column.
                    String[] segs = line.split(":")[1].trim().split(" ");
                    for (int i = 0; i < segs.length; i++) {
                        boolean isNum = true;
                        try {
                            tmp = Long.parseLong(segs[i]);
                        } catch (Exception e) {
                            isNum = false;
                        }

                        if (isNum == true) {
                            received += tmp;
                            break;
                        }
                    }
                }
            }
            in.close();
        } catch (IOException e) {
        	received = -1;
        }
        return received;
    }

    private long getTotalReceivedBytes() {
        return parseTraficFile(DEV_FILE);
    }

    private long getUidReceivedBytes(int pid) {
        String fileName = String.format(PID_FILE, pid);
        return parseTraficFile(fileName);
    }
	private void startTotalMonitor() {
		orgTotalTracfics = getTotalReceivedBytes();
		orgTotalTime = System.currentTimeMillis();
	}

	private void startAppMonitorByPID(int pid) {
		orgAppTracfics = getUidReceivedBytes(pid);
		orgAppTime = System.currentTimeMillis();
	}

	/**
	 * This must run before the first speed read; otherwise the baseline is zero bytes at time
	 * zero, and the first reading spreads the whole counter over the time since the epoch.
	 */
	public void startTotalTraficMonitor() {
		startTotalMonitor();
	}

	public void stopTotalTraficMonitor() {
		newTotalTracfics = 0;
		orgTotalTracfics = 0;
		newTotalTime = 0;
		orgTotalTime = 0;
	}

	public void startAppTraficMonitor(int pid) {
		startAppMonitorByPID(pid);
	}

	public void stopAppTraficMonitor() {
		newAppTracfics = 0;
		orgAppTracfics = 0;
		newAppTime = 0;
		orgAppTime = 0;
	}

	/**
	 * With 204800 bytes received over 2000 ms, the result is 204800 / 2 / 1024 = 100.0, so the
	 * value is in KB per second. If no bytes arrived, 0 is returned and the baseline is left as it
	 * was, so the next reading averages over the longer span.
	 */
	public double getTotalNetSpeedBytesPerSec() {
		double netSpeed = 0;
		newTotalTime = System.currentTimeMillis();
		newTotalTracfics = getTotalReceivedBytes();
		// A -1 parse error gives a non-positive delta, so the reading is 0 and the baseline is
		// unchanged.
		long trafficing = newTotalTracfics - orgTotalTracfics;
		double timing = (newTotalTime - orgTotalTime) / 1000.0;
		if (trafficing > 0 && timing > 0) {
			netSpeed = trafficing / timing / 1024;
			orgTotalTracfics = newTotalTracfics;
			orgTotalTime = newTotalTime;
		}
		return netSpeed;
	}

	/**
	 * This works the same way as the total reading, but uses /proc/<pid>/net/dev for the given
	 * pid.
	 */
	public double getAppNetSpeedBytesPerSec(int pid) {
		double netSpeed = 0;
		newAppTime = System.currentTimeMillis();
		newAppTracfics = getUidReceivedBytes(pid);
		if (newAppTracfics > orgAppTracfics && newAppTime > orgAppTime) {
			long trafficing = newAppTracfics - orgAppTracfics;
			double timing = (newAppTime - orgAppTime) / 1000.0;
			netSpeed = trafficing / timing / 1024;
			orgAppTracfics = newAppTracfics;
			orgAppTime = newAppTime;
		}
		return netSpeed;
	}
}
