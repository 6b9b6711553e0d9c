/*
 * Tracks download progress for a batch of files and publishes it to registered listeners from its
 * own daemon thread. The downloading thread feeds byte counts through onBytesRead and file
 * boundaries through onNextFile. The thread started by onStart polls those counters and calls
 * progress, speed and remaining-time listeners at fixed intervals. onStart must be called once,
 * after listeners are registered, because it starts the thread that iterates the lists and a
 * Thread can only be started once; close interrupts that thread to stop publishing.
 */
package ru.cyvovex.slauncher.resources.downloader.stats;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.cyvovex.slauncher.resources.downloader.stats.listener.ProgressListener;
import ru.cyvovex.slauncher.resources.downloader.stats.listener.SpeedListener;
import ru.cyvovex.slauncher.resources.downloader.stats.listener.TimeListener;

public class StatsCollector implements AutoCloseable {

    /**
     * The thread is created at construction but started only by onStart, so a second onStart call
     * throws IllegalThreadStateException.
     */
    private final Thread thread = initThread();
    private final Speedometer speedometer = new Speedometer();

    private final long filesTotal;
    // Written by the downloading thread and read by the collector's thread or the caller's.
    private volatile long filesProcessed;
    /**
     * This is set by onStart before the thread starts, and Thread.start makes the value visible to
     * that thread.
     */
    private long bytesMustBeRead;
    /**
     * bytesRead += is not atomic, so the count stays exact only while a single thread writes it.
     */
    private volatile long bytesRead;

    private final List<ProgressListener> progressListeners = new ArrayList<>();
    private final List<SpeedListener> speedListeners = new ArrayList<>();
    private final List<TimeListener> timeListeners = new ArrayList<>();

    public StatsCollector(int filesTotal) {
        this.filesTotal = filesTotal;
    }

    public void addProgressListener(ProgressListener listener) {
        progressListeners.add(listener);
    }

    public void addSpeedListener(SpeedListener listener) {
        speedListeners.add(listener);
    }

    public void addTimeListener(TimeListener listener) {
        timeListeners.add(listener);
    }

    public void onStart(long bytesTotal) {
        this.bytesMustBeRead = bytesTotal;
        thread.start();
    }

    public void onBytesRead(int bytes) {
        bytesRead += bytes;
        speedometer.addBytesRead(bytes);
    }

    /**
     * Resets the speedometer, so speed is measured from the start of each file.
     */
    public void onNextFile() {
        filesProcessed++;
        speedometer.reset();
    }

    public long getFilesTotal() {
        return filesTotal;
    }

    public long getFilesProcessed() {
        return filesProcessed;
    }

    @Override
    public void close() {
        thread.interrupt();
    }

    private Thread initThread() {
        Thread thread = new Thread(() -> {
            try {
                update();
            } catch (InterruptedException e) {
                close();
            }
        });
        thread.setName("StatCollector Thread");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Sleeps about 1 ms; an interrupt makes this return false, which ends the loop in update.
     */
    private boolean canTick() {
        try {
            TimeUnit.MILLISECONDS.sleep(1);
        } catch (InterruptedException e) {
            close();
            return false;
        }

        return true;
    }

    private void update() throws InterruptedException {
        // Wakes about every millisecond, but a wake may overshoot and skip a whole millisecond, so
        // progress goes out on the first tick in each new 100 ms window, speed and time in each new
        // 1000 ms window, all on this thread, not the downloading one.
        long progressWindow = System.currentTimeMillis() / 100;
        long speedWindow = progressWindow / 10;
        while (canTick()) {
            final long currentTime = System.currentTimeMillis();

            if (currentTime / 100 != progressWindow) {
                progressWindow = currentTime / 100;
                updateProgress();
            }

            // Speed and time are published only once bytes have arrived and a positive total is
            // set; until then, the speed window does not advance.
            if (currentTime / 1000 != speedWindow && bytesRead > 0 && bytesMustBeRead > 0) {
                speedWindow = currentTime / 1000;
                updateSpeed();
                updateTime();
            }
        }
    }

    private void updateProgress() {
        // Both counts are shifted down to whole KiB first; for example, 3 MiB read of 12 MiB gives
        // 3072 / 12288 = 0.25.
        double progress = (double) (bytesRead >> 10) / (bytesMustBeRead >> 10);
        progressListeners.forEach(listener -> listener.handleProgress(progress));
    }

    private void updateSpeed() {
        String speedAsString = speedometer.getSpeedAsString();
        speedListeners.forEach(listener -> listener.handleSpeed(speedAsString));
    }

    private void updateTime() {
        // Divides the remaining bytes by bytes per second, in milliseconds, with a floor of one
        // second. For example, 5,000,000 bytes left at 1,000,000 B/s gives 5000 ms; a speed of 0
        // is divided as 1.
        long remainingTime = Math.max((bytesMustBeRead - bytesRead) * 1000 / Math.max(1, speedometer.getSpeed()), 1000);

        timeListeners.forEach(listener -> listener.handleTime(remainingTime));
    }

}
