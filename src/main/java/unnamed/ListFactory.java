/*
 * Wraps an array as a List.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ListFactory {
    /** A fixed-size list over the items. */
    public static List<String> listOf(String[] items) {
        // Arrays.asList gives a fixed-size list backed by items: set writes through to the array,
        // while add and remove throw UnsupportedOperationException.
        return Arrays.asList(items);
    }
}
