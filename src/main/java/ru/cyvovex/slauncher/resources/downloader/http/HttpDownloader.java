/*
 * Downloads a resource over HTTP into a temporary file, resuming where possible, and falls back
 * across zones and protocols on failure. download prepares a task and tries the current
 * environment settings once. On a non-local I/O error, attemptRetry walks every zone and protocol
 * pair, changing the shared HttpEnvironment indices, so the pair last tried stays selected for
 * later calls. downloadViaHttp sends a ranged GET when a partial temp file exists, restarts from
 * zero if the server ignores the range, and checks completion afterwards.
 */
package ru.cyvovex.slauncher.resources.downloader.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cyvovex.slauncher.http.environment.HttpEnvironment;
import ru.cyvovex.slauncher.resources.downloader.Downloader;
import ru.cyvovex.slauncher.resources.downloader.stats.StatsCollector;
import ru.cyvovex.slauncher.resources.downloader.task.DownloaderTask;
import ru.cyvovex.slauncher.resources.type.Resource;

public class HttpDownloader implements Downloader {

    private final Logger logger = LoggerFactory.getLogger(HttpDownloader.class);

    private final HttpEnvironment environment;

    /**
     * When this is null, the copy loop reports no statistics.
     */
    @Nullable
    private final StatsCollector statsCollector;

    public HttpDownloader(HttpEnvironment environment, @Nullable StatsCollector statsCollector) {
        this.environment = environment;
        this.statsCollector = statsCollector;
    }

    @Override
    @Nullable
    public StatsCollector getStatCollector() {
        return statsCollector;
    }

    @Override
    public void download(Resource resource) throws IOException {
        final DownloaderTask task = new DownloaderTask(resource);
        task.prepare();

        // Interruption and local file-system errors are rethrown at once; any other I/O error,
        // a timeout included, starts the search over zones and protocols.
        try {
            downloadViaHttp(task);
        } catch (SocketTimeoutException e) {
            attemptRetry(task, e);
        } catch (InterruptedIOException | FileSystemException e) {
            throw e;
        } catch (IOException e) {
            attemptRetry(task, e);
        }
    }

    /**
     * Logs the first failure, then tries every zone in order and, within each zone, every
     * protocol, returning on the first pair whose download completes. Each failure is added to e
     * as a suppressed exception, and e is thrown once all pairs fail. For example, 2 zones and 3
     * protocols give up to 6 further attempts.
     */
    private void attemptRetry(DownloaderTask task, IOException e) throws IOException {
        logger.error(
                "Failed to send request to {}! (zone: .{}, protocol: {})",
                task.getResource().getUrl(), environment.getZone(), environment.getProtocol(), e
        );

        logger.info("Search working zone...");

        for (int i = 0; i < environment.getZones().size(); i++) {
            environment.setZoneIndex(i);

            for (int j = 0; j < environment.getProtocols().size(); j++) {
                environment.setProtocolIndex(j);
                logger.info("Try zone: .{}, protocol: {}", environment.getZone(), environment.getProtocol());

                try {
                    downloadViaHttp(task);
                    logger.info("Found working zone: .{}, protocol: {}", environment.getZone(), environment.getProtocol());
                    return;
                } catch (SocketTimeoutException ex) {
                    e.addSuppressed(ex);
                } catch (InterruptedIOException iex) {
                    iex.addSuppressed(e);
                    Thread.currentThread().interrupt();
                    throw iex;
                } catch (IOException ex) {
                    e.addSuppressed(ex);
                }
            }
        }

        throw e;
    }

    private void downloadViaHttp(DownloaderTask task) throws IOException {
        checkInterruption(task);

        // When the task already reports completion, no request is sent.
        if (task.completed()) {
            return;
        }

        final URL url = task.getURL(environment);
        // The temp file's current size becomes the resume offset sent in the Range header.
        long offset = task.getTempSize();

        logger.info("Downloading {} from {} (offset={}/{})",
                task.getResource().getName(), url, offset, task.getResource().getSize());

        HttpURLConnection connection = connect(url, offset);

        try {
            int code = connection.getResponseCode();

            // A server that ignores Range answers 200 with the whole body; appending that would
            // duplicate bytes. For example, with offset 4096 and code 200, the temp file is
            // deleted and a fresh request without Range is made.
            if (offset > 0 && code != HttpURLConnection.HTTP_PARTIAL) {
                logger.warn("Server does not support resume, restarting download");

                task.deleteTempFile();
                offset = 0;

                connection.disconnect();
                connection = connect(url, 0);
                code = connection.getResponseCode();
            }

            // After that, only 200 or 206 are accepted; a 404, for instance, becomes an
            // IOException, which download treats as a reason to search other zones.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code + " for " + url);
            }

            // Appends when resuming so the 206 body follows the existing bytes; otherwise it
            // creates or truncates the file so stale content is discarded.
            OpenOption[] options = offset > 0 ? new OpenOption[]{StandardOpenOption.APPEND} : new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING};

            try (
                    InputStream stream = connection.getInputStream();
                    OutputStream output = Files.newOutputStream(task.getTempPath(), options)
            ) {
                transferBuffered(stream, output, task);
            }

        } finally {
            // Runs even when the copy throws, releasing the connection after its stream is closed.
            connection.disconnect();
        }

        // A copy that ended early or fails the task's completion check becomes an IOException,
        // which starts the fallback search.
        if (!task.completed()) {
            throw new IOException("Download failed or corrupted: " + task.getResource().getPath());
        }
    }

    /**
     * Connecting and each read wait at most 5 s, so a stalled zone raises SocketTimeoutException
     * and the search moves on.
     */
    private HttpURLConnection connect(URL url, long offset) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setUseCaches(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", environment.getUserAgent());
        if (offset > 0) {
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        return connection;
    }

}
