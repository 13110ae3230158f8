/*
 * Replaces text literally.
 */
package unnamed;

public final class ReplaceHelpers {
    /** Replaces every occurrence of oldValue. */
    public static String replace(String text, String oldValue, String newValue) {
        // String.replace treats oldValue as plain text, not a regex. An empty oldValue inserts
        // newValue between every character: "ab" becomes "xaxbx".
        return text.replace(oldValue, newValue);
    }
}
