/*
 * Relaxes the StrictMode VM policy for intent launches.
 */
package unnamed;

import android.os.StrictMode;

public final class VmPolicyHelper {
    /** Lets the bind launch the service's intent without a StrictMode violation; API 31 and above. */
    public static StrictMode.VmPolicy.Builder apply(StrictMode.VmPolicy.Builder builder) {
        // Returns the builder so callers can chain more settings; this call exists only from API
        // 31.
        return builder.permitUnsafeIntentLaunch();
    }
}
