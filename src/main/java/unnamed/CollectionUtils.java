/*
 * Picks a starting capacity for a collection copy.
 */
package unnamed;

import java.util.Collection;

public final class CollectionUtils {
    /** The size of a Collection; any other Iterable gets 10 as a starting capacity. */
    public static int sizeOrDefault(Iterable<?> iterable) {
        // Only a Collection knows its size in advance; for a bare Iterable, 10 is just a guess and
        // the copy grows as needed.
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
