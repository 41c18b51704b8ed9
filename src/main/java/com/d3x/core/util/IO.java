package com.d3x.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * File stream helpers
 */
public class IO {

    /**
     * @param file       The file to read
     * @param compressed True when the file is gzip compressed
     * @return The buffered input stream
     * @throws IOException when the file can't be opened
     */
    public static InputStream fromFile(File file, boolean compressed) throws IOException {
        InputStream is = new BufferedInputStream(new FileInputStream(file));
        return compressed ? new GZIPInputStream(is) : is;
    }

    /**
     * @param file The file to write
     * @return The buffered output stream
     * @throws IOException when the file can't be opened
     */
    public static OutputStream toFile(File file) throws IOException {
        return toFile(file, false);
    }

    /**
     * @param file       The file to write
     * @param compressed True to gzip compress the file
     * @return The buffered output stream
     * @throws IOException when the file can't be opened
     */
    public static OutputStream toFile(File file, boolean compressed) throws IOException {
        OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
        return compressed ? new GZIPOutputStream(os) : os;
    }

    /**
     * Closes quietly, ignoring null and any failure
     *
     * @param closeable The resource to close
     */
    public static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ex) {
            // Quiet by design
        }
    }
}
