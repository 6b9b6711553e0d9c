/*
 * Defines the downloader contract and a shared copy loop. An implementation supplies download and
 * an optional stats collector, then calls transferBuffered to copy a response into a file. The
 * loop checks for thread interruption after every read and reports each chunk's byte count to the
 * collector, if there is one.
 */
package ru.cyvovex.slauncher.resources.downloader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.jetbrains.annotations.Nullable;

import ru.cyvovex.slauncher.resources.downloader.stats.StatsCollector;
import ru.cyvovex.slauncher.resources.downloader.task.DownloaderTask;
import ru.cyvovex.slauncher.resources.type.Resource;

public interface Downloader {

    /**
     * This is 16 KiB, used for both buffered stream wrappers and the copy array.
     */
    int BUFFER_SIZE = 16 * 1024;

    @Nullable
    StatsCollector getStatCollector();
    void download(Resource resource) throws IOException;

    /**
     * Thread.interrupted clears the flag while testing it, so a caller that wants the interrupt to
     * persist must set it again after catching this exception.
     */
    default void checkInterruption(DownloaderTask task) throws IOException {
        if (Thread.interrupted()) {
            throw new InterruptedIOException("Downloader interrupted at: " + task.getResource().getName());
        }
    }

    default void transferBuffered(
            InputStream stream, OutputStream outputStream,
            DownloaderTask task
    ) throws IOException {
        // Closing the buffered wrappers flushes any remaining buffered output and closes the given
        // streams as well.
        try (
                BufferedInputStream bis = new BufferedInputStream(stream, BUFFER_SIZE);
                BufferedOutputStream bos = new BufferedOutputStream(outputStream, BUFFER_SIZE)
        ) {
            final byte[] buffer = new byte[BUFFER_SIZE];
            int len;

            while ((len = bis.read(buffer)) != -1) {
                checkInterruption(task);

                bos.write(buffer, 0, len);

                // The collector is fetched again for each chunk; when it is null, bytes are copied
                // without stats.
                StatsCollector collector = getStatCollector();

                if (collector != null) {
                    collector.onBytesRead(len);
                }
            }
        }
    }

}
