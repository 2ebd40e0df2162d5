/*
 * Copies a file byte for byte to another path, creating the target or truncating it if it exists,
 * and closes both streams whether or not the copy succeeds.
 */
package app.config.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Errors are printed, not thrown.
     */
    public static void copy(String from, String to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 only at end of file. Writing just the count read keeps a short last
            // chunk from adding stale buffer bytes.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
