/*
 * Receives formatted speed text for the current file from the stats thread each second.
 */
package ru.cyvovex.slauncher.resources.downloader.stats.listener;

public interface SpeedListener {

    void handleSpeed(String speedAsStringWithLabel);

}
