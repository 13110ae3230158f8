/*
 * Holds the result of a bind attempt as a status code, an optional PendingIntent and a message.
 */
package unnamed;

import android.app.PendingIntent;

/** The outcome of a bind: 0 success, 1 service missing, 16 bind refused. */
public final class ConnectionStatus {
    /**
     * Callers compare only statusCode against this shared constant, so any status with code 0
     * counts as success.
     */
    public static final ConnectionStatus SUCCESS = new ConnectionStatus(0, null, null);

    public final int statusCode;
    public final PendingIntent resolution;
    public final String message;

    public ConnectionStatus(int statusCode, PendingIntent resolution, String message) {
        this.statusCode = statusCode;
        this.resolution = resolution;
        this.message = message;
    }
}
