package ru.cyvovex.slauncher.resources.downloader.stats;

import ru.cyvovex.slauncher.resources.util.FileUtils;

/**
 * Tracks the average rate since the last reset, not an instant rate; reset must run before the
 * first bytes so startTime is set.
 */
public class Speedometer {

    private long startTime;
    private long totalBytesRead = 0;
    private volatile long speed;

    public void reset() {
        startTime = System.currentTimeMillis();
        totalBytesRead = 0;
    }

    public void addBytesRead(int bytes) {
        totalBytesRead += bytes;

        long elapsedTime = System.currentTimeMillis() - startTime;
        // Bytes per second; elapsed time is floored at 1 ms for a read in the same ms as reset.
        speed = totalBytesRead * 1000 / Math.max(1, elapsedTime);
    }

    public long getSpeed() {
        return speed;
    }

    public String getSpeedAsString() {
        return FileUtils.humanSize(speed) + "/сек ~";
    }

}
