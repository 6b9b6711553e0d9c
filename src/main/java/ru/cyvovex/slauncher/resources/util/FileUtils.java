package ru.cyvovex.slauncher.resources.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

public final class FileUtils {

    private static final String[] UNITS = {"Б", "КБ", "МБ", "ГБ", "ТБ"};

    private FileUtils() {
    }

    /**
     * Bytes in the largest unit that keeps the number at 1 or more, e.g. 1536 gives "1.5 КБ".
     */
    public static String humanSize(long bytes) {
        double size = bytes;
        int unit = 0;
        while (Math.abs(size) >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", size, UNITS[unit]);
    }

    /**
     * 0 for a file that does not exist, so that a first download starts at offset 0.
     */
    public static long size(Path path) throws IOException {
        return Files.exists(path) ? Files.size(path) : 0;
    }

    public static void replace(Path from, Path to) throws IOException {
        Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
    }

}
