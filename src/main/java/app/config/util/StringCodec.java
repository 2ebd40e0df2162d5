/*
 * Decodes Base64 text into a string. The DEFAULT flag accepts line-wrapped input, and malformed
 * input makes Base64.decode throw IllegalArgumentException.
 */
package app.config.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class StringCodec {

    /**
     * Base64 text to its UTF-8 string.
     */
    public static String decode(String encoded) {
        return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
