/*
 * Creates the Vault lazily through the factory and keeps it.
 */
package unnamed;

/** Creates the Vault on first use, once. */
public final class LazyVault {
    private final VaultFactory factory;
    private Vault value;

    public LazyVault(VaultFactory factory) {
        this.factory = factory;
    }

    /**
     * Synchronized, so two threads racing here still create only one Vault. If create throws,
     * value stays null and the next call tries again.
     */
    public synchronized Vault getValue() {
        if (value == null) {
            value = factory.create();
        }
        return value;
    }
}
