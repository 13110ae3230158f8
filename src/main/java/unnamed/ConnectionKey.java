/*
 * Names the service to bind.
 */
package unnamed;

/** The service to bind: an intent action inside one package. */
public final class ConnectionKey {
    /**
     * ConnectionKey keeps Object's equals, so maps and handler messages match keys by identity and
     * callers must reuse one instance, as IntegrityClient.SERVICE does.
     */
    public final String action;
    public final String packageName;

    public ConnectionKey(String action, String packageName) {
        this.action = action;
        this.packageName = packageName;
    }
}
