/*
 * Receives the overall downloaded fraction from the stats thread, roughly every 100 ms.
 */
package ru.cyvovex.slauncher.resources.downloader.stats.listener;

public interface ProgressListener {

    void handleProgress(double progress);

}
