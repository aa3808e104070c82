/*
 * Writes to a file either raw bytes or rows of values as comma-separated lines ending in CRLF.
 * Each form can overwrite the file or append to it, and the two-argument overloads overwrite. Any
 * IOException is wrapped in a new IOException, and the stream is closed in a finally block.
 */
package sse.ngts.common.util;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class FileUtil {
    public static void write(List<List<?>> data, String fileName) throws IOException {
        write(data, fileName, false);
    }

    /**
     * Null or empty rows make convertLineString return null and are skipped, so they leave no
     * blank line in the file.
     */
    public static void write(List<List<?>> data, String fileName, boolean append) throws IOException {
        BufferedWriter fw = null;
        try {
            fw = new BufferedWriter(new FileWriter(fileName, append));
            if (data != null && data.size() > 0) {
                for (List<?> l : data) {
                    String line = convertLineString(l);
                    if (line != null) {
                        fw.write(line);
                    }
                }
            }
        } catch (IOException e) {
            throw new IOException(e);
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e1) {
                throw new IOException(e1);
            }
        }

    }

    /**
     * Each value is appended with a trailing comma, and the last comma is then replaced by CRLF,
     * so [1, "a", null] becomes "1,a,null\r\n"; a null value is written as the text null.
     */
    public static String convertLineString(List<?> row) {
        if (row == null || row.size() == 0)
            return null;
        StringBuffer sb = new StringBuffer();
        for (Object s : row) {
            sb.append(s).append(",");
        }
        sb.replace(sb.length() - 1, sb.length(), "\r\n");
        return sb.toString();
    }

    public static void write(byte[] data, String fileName) throws IOException {
        write(data, fileName, false);
    }

    /**
     * Closing the buffered stream also closes the underlying FileOutputStream, so only bos is
     * closed in finally.
     */
    public static void write(byte[] data, String fileName, boolean append) throws IOException {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            fos = new FileOutputStream(new File(fileName), append);
            bos = new BufferedOutputStream(fos);
            bos.write(data);
            bos.flush();
        } catch (IOException e) {
            throw new IOException(e);
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e1) {
                throw new IOException(e1);
            }
        }
    }
}
