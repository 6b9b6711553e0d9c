/*
 * Receives the estimated remaining milliseconds, at least 1000, from the stats thread each second.
 */
package ru.cyvovex.slauncher.resources.downloader.stats.listener;

public interface TimeListener {

    void handleTime(long remainingTimeInMs);

}
