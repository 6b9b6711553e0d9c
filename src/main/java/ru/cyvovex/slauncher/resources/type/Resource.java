package ru.cyvovex.slauncher.resources.type;

import java.nio.file.Path;

/**
 * One launcher file: its URL without a scheme, holding the host-name key and "%zone%", the local
 * path it is saved to, and the size and SHA-1 hash it must have.
 */
public class Resource {

    private final String url;
    private final Path path;
    private final long size;
    private final String hash;

    public Resource(String url, Path path, long size, String hash) {
        this.url = url;
        this.path = path;
        this.size = size;
        this.hash = hash;
    }

    /**
     * The local file's name, as shown in logs and errors.
     */
    public String getName() {
        return path.getFileName().toString();
    }

    public String getUrl() {
        return url;
    }

    public Path getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public String getHash() {
        return hash;
    }

}
