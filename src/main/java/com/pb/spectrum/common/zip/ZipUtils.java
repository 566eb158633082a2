package com.pb.spectrum.common.zip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes zip files and reads them through the zip file system. Entry paths handed out by find and
 * findAll are paths of that file system, and read looks them up again by name.
 */
public final class ZipUtils {

    private static final byte[] ZIP_SIGNATURE = { 'P', 'K', 3, 4 };

    private ZipUtils() {
    }

    /**
     * Writes the files into zipFile, each as an entry under its own name.
     */
    public static void zip(File zipFile, File[] files) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        }
    }

    /**
     * Returns true when the file begins with the zip signature.
     */
    public static boolean isZipFile(Path path) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return Arrays.equals(ZIP_SIGNATURE, in.readNBytes(ZIP_SIGNATURE.length));
        }
    }

    /**
     * Returns the first entry of the zip that the filter accepts, or null.
     */
    public static Path find(Path zip, DirectoryStream.Filter<Path> filter) throws IOException {
        List<Path> found = findAll(zip, filter);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Returns every entry of the zip, directories included, that the filter accepts.
     */
    public static List<Path> findAll(Path zip, DirectoryStream.Filter<Path> filter) throws IOException {
        List<Path> found = new ArrayList<>();
        try (FileSystem fileSystem = FileSystems.newFileSystem(zip);
                Stream<Path> paths = Files.walk(fileSystem.getPath("/"))) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                if (filter.accept(path)) {
                    found.add(path);
                }
            }
        }
        return found;
    }

    /**
     * Hands each line of the entry, read as UTF-8, to the callback, then closes the callback.
     */
    public static void read(Path zip, Path entry, FileReaderCallback callback) throws IOException {
        try (FileSystem fileSystem = FileSystems.newFileSystem(zip);
                BufferedReader reader = Files.newBufferedReader(fileSystem.getPath(entry.toString()),
                        StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                callback.handleLine(line);
            }
        } finally {
            callback.close();
        }
    }
}
