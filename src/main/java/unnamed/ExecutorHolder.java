/*
 * Holds the one stateless CallbackExecutor, which every caller can share.
 */
package unnamed;

public final class ExecutorHolder {
    public static final CallbackExecutor executor = new CallbackExecutor();
}
