/*
 * Builds the Vault over a SharedPreferences file named after the vault, opened with the given mode
 * from the plugin's context.
 */
package unnamed;

/** Builds the Vault over the plugin's preferences file; mode is a Context.MODE_* value. */
public final class VaultFactory {
    public final int mode;
    public final IntegrityPlugin plugin;

    public VaultFactory(int mode, IntegrityPlugin plugin) {
        this.mode = mode;
        this.plugin = plugin;
    }

    public Vault create() {
        // Each call opens the same file, so Vaults made here share storage; LazyVault calls this
        // only once.
        return new Vault(plugin.context.getSharedPreferences("board_games_engine_vault", mode));
    }
}
