/*
 * Holds the shared IntegrityComponent in a static field; the tests reset it to null so each test
 * starts with a fresh binding.
 */
package unnamed;

/** Holds the one IntegrityComponent shared by every attest call; guarded by this class's lock. */
public final class IntegrityManagerHolder {
    public static IntegrityComponent instance;
}
