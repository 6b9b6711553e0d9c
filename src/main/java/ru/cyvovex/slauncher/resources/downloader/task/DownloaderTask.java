/*
 * Tracks one resource download: a temporary sibling file beside the resource's destination, the
 * download URL built from the HTTP environment, and the checks that decide whether the resource is
 * done. Callers prepare the directory, write into the temp path, then call completed, which
 * accepts a valid final file or moves a valid temp file into place. Each file's verification
 * result is cached in a flag, so a file that once matched is not hashed again.
 */
package ru.cyvovex.slauncher.resources.downloader.task;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import ru.cyvovex.slauncher.http.environment.HttpEnvironment;
import ru.cyvovex.slauncher.resources.type.Resource;
import ru.cyvovex.slauncher.resources.util.FileUtils;
import ru.cyvovex.slauncher.resources.util.FileVerifier;

public class DownloaderTask {
    private final Resource resource;
    private final Path tempPath;
    private final Path finalPath;
    private boolean tempVerified = false;
    private boolean finalVerified = false;

    public DownloaderTask(Resource resource) {
        this.resource = resource;
        this.finalPath = resource.getPath();
        // The temp file sits in the same directory as the final file, e.g. lib.jar downloads as
        // lib.jar.download.
        this.tempPath = finalPath.resolveSibling(resource.getPath().getFileName() + ".download");
    }

    public void prepare() throws IOException {
        // The directory also holds the temp file, so this must run before downloading.
        Files.createDirectories(finalPath.getParent());
    }

    public URL getURL(HttpEnvironment env) throws MalformedURLException {
        // Every occurrence of the hostname key and of %zone% is replaced before the protocol is
        // prepended.
        return new URL(
                env.getProtocol() +
                        resource.getUrl().replace(env.getHostnameKey(), env.getHostname()).replace("%zone%", env.getZone())
        );
    }

    public Resource getResource() {
        return resource;
    }

    public Path getTempPath() {
        return tempPath;
    }

    public void deleteTempFile() throws IOException {
        Files.deleteIfExists(tempPath);
    }

    public long getTempSize() throws IOException {
        return FileUtils.size(tempPath);
    }

    private boolean verifyFinal() throws IOException {
        // The size check short-circuits, so hashing runs only on a file of the expected size; a
        // failed check leaves the flag false and is retried next call.
        if (!finalVerified && FileVerifier.equalsSize(finalPath, resource.getSize())) {
            finalVerified = FileVerifier.equalsHash(finalPath, resource.getHash());
        }
        return finalVerified;
    }

    private boolean verifyTemp() throws IOException {
        if (!tempVerified && FileVerifier.equalsSize(tempPath, resource.getSize())) {
            tempVerified = FileVerifier.equalsHash(tempPath, resource.getHash());
        }
        return tempVerified;
    }

    // A verified temp file is moved over the final path; a verified final file makes the temp file obsolete.
    public boolean completed() throws IOException {
        if (verifyFinal()) {
            deleteTempFile();
            return true;
        }
        if (verifyTemp()) {
            FileUtils.replace(tempPath, finalPath);
            // The final file now holds the just-verified temp content, so it needs no rehash.
            finalVerified = true;
            return true;
        }
        return false;
    }
}
