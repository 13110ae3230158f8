/*
 * Provides map helpers for the probe report.
 */
package unnamed;

import java.util.Map;

public final class MapUtils {
    /** A HashMap capacity that holds expected entries at the default load factor without growing. */
    public static int mapCapacity(int expected) {
        // Example: expected 5 gives (int) 6.67 + 1 = 7, which HashMap rounds up to 8 buckets with
        // a threshold of 6, so 5 entries fit without a resize. Expected 0 gives 1.
        return (int) (expected / 0.75f) + 1;
    }

    public static void putAllPairs(Map<String, Boolean> map, ProbeEntry... entries) {
        // Entries go in argument order; a repeated key keeps the last value.
        for (ProbeEntry entry : entries) {
            map.put(entry.key, entry.value);
        }
    }
}
