/*
 * Holds one named Boolean flag of the probe report; MapUtils.putAllPairs copies these into the
 * reply map in order.
 */
package unnamed;

/** One key and value of the probe report. */
public final class ProbeEntry {
    public final String key;
    public final Boolean value;

    public ProbeEntry(String key, Boolean value) {
        this.key = key;
        this.value = value;
    }
}
