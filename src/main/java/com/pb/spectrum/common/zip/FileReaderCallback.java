package com.pb.spectrum.common.zip;

/**
 * Receives the lines of a zip entry read by {@link ZipUtils#read}.
 */
public interface FileReaderCallback {

    void handleLine(String line);

    /**
     * Called once after the last line.
     */
    void close();
}
