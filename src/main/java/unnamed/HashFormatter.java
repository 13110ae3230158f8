/*
 * Joins formatted bytes into one string.
 */
package unnamed;

public final class HashFormatter {
    /** Each byte formatted and joined with the separator; defaultsMask changes nothing. */
    public static String joinToString(byte[] bytes, String separator, ByteFormatter format, int defaultsMask) {
        // Example: bytes {0x0a, 0xff} with separator ":" and mode 2 give "0a:ff"; with separator
        // "" they give "0aff". An empty array gives "".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // The separator goes only between bytes, never before the first or after the last.
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(format.format(bytes[i]));
        }
        return builder.toString();
    }
}
