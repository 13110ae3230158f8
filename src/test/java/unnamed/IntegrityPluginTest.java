/*
 * Drives the plugin through its channels under Robolectric. Each test attaches a fresh plugin and
 * sends calls the way Dart would. It then checks the one-line replies from
 * PluginHostExample.replyTo: probe flags, the device code, logging, the clock-change event stream,
 * attestation through the registered integrity service, and the encrypted vault.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class IntegrityPluginTest {
    /**
     * The one application context used both by the plugin binding and by the shadows that the
     * tests configure.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(app, messenger);
    private final IntegrityPlugin plugin = new IntegrityPlugin();
    private final List<Object> events = new ArrayList<>();

    @Before
    public void attach() {
        // Clearing the shared component gives each test a new ServiceBinding, so connection state
        // from one test cannot leak into the next.
        IntegrityManagerHolder.instance = null;
        // The keystore provider has to be installed before the plugin touches the vault key.
        AndroidKeyStoreStandIn.install();
        plugin.onAttachedToEngine(binding);
    }

    /** Sends one call as Dart code would and returns every reply it got, once the main looper ran. */
    private List<String> send(String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        List<String> replies = new ArrayList<>();
        messenger.invokeMethod(channel, new MethodCall(method, arguments), PluginHostExample.replyTo(replies::add));
        // Replies posted to the main handler arrive only when the looper runs. Idling here
        // collects them before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }

    private String call(String method, Object... keysAndValues) {
        List<String> replies = send("board_games_engine/integrity", method, keysAndValues);
        // Exactly one reply proves that no path answers twice or never answers; the list shows up
        // in the failure message.
        assertEquals(replies.toString(), 1, replies.size());
        return replies.get(0);
    }

    @Test
    public void probeReportsInOrderAndPinsSignatures() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // The app is given one signature of bytes 1, 2 and 3, which does not match the pinned one,
        // so signatureValid comes out false.
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature(new byte[]{1, 2, 3})});
        shadowOf(app.getPackageManager()).installPackage(info);
        // The expected text also fixes the order of the keys in the report map.
        assertEquals("success {debuggerAttached=false, rootedOrJailbroken=false, emulator=false, "
                + "hookingDetected=false, signatureValid=false}", call("probe", "strictSignaturePin", true));

        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(),
                "com.android.vending", "com.android.vending");
        // With the install source set and no strictSignaturePin, the report leaves signatureValid
        // out entirely.
        assertFalse(call("probe").contains("signatureValid"));
        assertTrue(call("probe", "strictSignaturePin", true).contains("signatureValid=false"));

        // A fingerprint beginning with "generic" is enough to turn the emulator flag to true.
        ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", "generic/sdk/x86:15/test");
        assertTrue(call("probe").contains("emulator=true"));
    }

    @Test
    public void deviceCodeHashesAndroidId() {
        // With no ANDROID_ID set, deviceCode answers null.
        assertEquals("success null", call("deviceCode"));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        // With an ANDROID_ID, the reply is a fixed 64-digit lowercase hex hash of it, so the same
        // id always gives the same code.
        assertEquals("success e7f57e6d811a3d965bac008900be09ffbe2094cc4fdb18db103b7d40788d7f91", call("deviceCode"));
    }

    @Test
    public void logWritesAtItsPriorityAndUnknownMethodsAreNotImplemented() {
        assertEquals(Arrays.asList("success null"), send("board_games_engine/log", "log", "message", "hello"));
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("board_games_engine").get(0);
        assertEquals("hello", item.msg);
        // Type 2 is Log.VERBOSE, the priority this plugin's log channel prints at.
        assertEquals(2, item.type);
        assertEquals(Arrays.asList("notImplemented"), send("board_games_engine/log", "other"));
        // Both channels answer unknown methods with notImplemented instead of an error.
        assertEquals("notImplemented", call("nosuch"));
    }

    private void broadcastClockChange() {
        // The broadcast is delivered through the main looper, so idling makes onReceive run before
        // the test checks events.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eventsStreamUntilDetachAndAgainAfterReattach() {
        // Listening starts the stream, which registers the receiver.
        messenger.listen("board_games_engine/events", events::add);
        broadcastClockChange();
        assertEquals(Arrays.asList(Intent.ACTION_TIME_CHANGED), events);

        ReceiverRegistry first = plugin.receiverHolder;
        plugin.onDetachedFromEngine(binding);
        assertTrue(messenger.handlers.isEmpty());
        // Detaching must remove both the channel handlers and the registered receiver; the next
        // broadcast then adds no event.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        broadcastClockChange();
        assertEquals(1, events.size());

        plugin.onAttachedToEngine(binding);
        // Reattaching builds a new registry, so a stream can start again after a detach.
        assertNotSame(first, plugin.receiverHolder);
        messenger.listen("board_games_engine/events", events::add);
        broadcastClockChange();
        assertEquals(2, events.size());
    }

    @Test
    public void attestRepliesOnceWithTheServiceToken() throws Exception {
        // An empty nonce is rejected up front with no_nonce and never reaches the service.
        assertTrue(call("attest", "nonce", "").startsWith("error no_nonce"));
        // No service is registered yet, so the bind fails with status 1.
        assertEquals("error attest_failed integrity service bind failed, status 1", call("attest", "nonce", "abc"));

        PluginHostExample.registerIntegrityService(app);
        // "YWJj" is "abc" in unpadded URL-safe Base64.
        assertEquals("success token.YWJj.42", call("attest", "nonce", "abc", "cloudProjectNumber", 42L));
        // The second attest reuses the same binding; the missing project number shows up as null.
        assertEquals("success token.eHl6.null", call("attest", "nonce", "xyz"));
        // Every request's posted unbind ran during the idle, so no connection stays bound.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void bindingConnectionFailsRefusedBindsAndTimesOut() throws Exception {
        PluginHostExample.registerIntegrityService(app);
        ServiceBinding binding = new ServiceBinding(app);
        List<String> told = new ArrayList<>();
        ServiceConnection listener = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                told.add("connected");
            }

            public void onServiceDisconnected(ComponentName name) {
                told.add("disconnected");
            }
        };
        // The bind starts, but the connection is not delivered until the looper runs, so the
        // connection stays in state 3.
        assertEquals(0, binding.bind(IntegrityClient.SERVICE, listener, "test", null).statusCode);
        // The timeout message is dispatched directly. Since the state is 3, the handler calls
        // onServiceDisconnected(null), which tells the listener.
        binding.handler.dispatchMessage(binding.handler.obtainMessage(1, IntegrityClient.SERVICE));
        assertEquals(Arrays.asList("disconnected"), told);

        BindingConnection connection = new BindingConnection(binding, IntegrityClient.SERVICE);
        // Bind attempts for this action now return false.
        shadowOf(app).declareActionUnbindable(IntegrityClient.SERVICE.action);
        // A refused bind gives status 16.
        assertEquals(16, connection.bind("test", null).statusCode);
        // The refused connection still shows up as unbound.
        assertEquals(Arrays.asList(connection), shadowOf(app).getUnboundServiceConnections());
    }

    @Test
    public void vaultEncryptsRoundTripsAndRejectsAlteredData() {
        assertEquals("success true", call("vaultWrite", "name", "pin", "value", "1234"));
        // Reading prefs from the vault itself checks the raw stored value.
        SharedPreferences prefs = plugin.vault.getValue().prefs;
        String stored = prefs.getString("pin", null);
        // The stored Base64 text must not contain the plain value once decoded.
        assertFalse(new String(android.util.Base64.decode(stored, 0)).contains("1234"));
        assertEquals("success 1234", call("vaultRead", "name", "pin"));

        // Swapping the first character between A and B always changes it. The altered ciphertext
        // fails decryption, so the read answers null.
        prefs.edit().putString("pin", (stored.charAt(0) == 'A' ? "B" : "A") + stored.substring(1)).commit();
        assertEquals("success null", call("vaultRead", "name", "pin"));
        assertEquals("success true", call("vaultDelete", "name", "pin"));
        assertEquals("success null", call("vaultRead", "name", "pin"));
        // A write without a name answers false, and a read without one answers null.
        assertEquals("success false", call("vaultWrite", "value", "x"));
        assertEquals("success null", call("vaultRead"));
    }
}
