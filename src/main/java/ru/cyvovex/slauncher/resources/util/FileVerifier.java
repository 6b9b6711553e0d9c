package ru.cyvovex.slauncher.resources.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class FileVerifier {

    private FileVerifier() {
    }

    /**
     * False for a file that does not exist, so a missing file simply counts as not verified.
     */
    public static boolean equalsSize(Path path, long size) throws IOException {
        return Files.exists(path) && Files.size(path) == size;
    }

    /**
     * Compares the file's SHA-1 in hex with the given hash, in either letter case.
     */
    public static boolean equalsHash(Path path, String hash) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream stream = new DigestInputStream(Files.newInputStream(path), digest)) {
            stream.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(hash);
    }

}
