/*
 * Carries the ConnectionStatus of a lookup that found no service, so a caller can return it as the
 * bind result.
 */
package unnamed;

/** No installed service answers a ConnectionKey. */
public final class ServiceNotFoundException extends Exception {
    public final ConnectionStatus connectionResult;

    public ServiceNotFoundException(ConnectionStatus connectionResult) {
        super("service not found, status " + connectionResult.statusCode);
        this.connectionResult = connectionResult;
    }
}
