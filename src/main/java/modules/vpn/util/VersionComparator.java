/*
 * Orders dotted version strings numerically, part by part, treating missing parts of the shorter
 * one as zeros.
 */
package modules.vpn.util;

import java.util.Comparator;

/**
 * Compares dotted versions part by part as numbers, so "1.10" is above "1.9" and "2.0" equals
 * "2.0.0". A part that is not a number counts as 0.
 */
public class VersionComparator implements Comparator<String> {

    @Override
    public int compare(String first, String second) {
        // split drops trailing empty strings, so "1." has one part and compares equal to "1".
        String[] a = first.split("\\.");
        String[] b = second.split("\\.");
        // Example: "1.10" against "1.9" ties at 1, then 10 beats 9, so the result is positive. The
        // first differing part decides.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int result = Long.compare(part(a, i), part(b, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    public static long part(String[] parts, int index) {
        try {
            // Indexes past the end read as 0. Parts too long for a long also throw
            // NumberFormatException and so count as 0 as well.
            return index < parts.length ? Long.parseLong(parts[index].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
