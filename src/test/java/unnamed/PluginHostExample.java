/*
 * Runs the plugin from the command line. run registers the integrity service, optionally sets
 * ANDROID_ID, attaches the plugin and prints every event. It then parses the "calls" property into
 * channel calls and prints each reply. registerIntegrityService and replyTo are shared with
 * IntegrityPluginTest.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import standin.IntegrityServiceStandIn;

/**
 * The start: plays the Flutter engine's part (and the device's) for the calls in the system
 * property "calls", and prints each reply. See README.md. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {
    /** Puts the integrity service stand-in where a phone with the Play Store has the real one. */
    public static void registerIntegrityService(Application app) throws PackageManager.NameNotFoundException {
        ConnectionKey key = IntegrityClient.SERVICE;
        // The component sits in the key's package, so an Intent restricted to that package
        // resolves to it.
        ComponentName component = new ComponentName(key.packageName, "IntegrityService");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addServiceIfNotPresent(component);
        // The intent filter lets ServiceIntentFactory's resolveService find the component; without
        // it, bind fails with status 1.
        packageManager.addIntentFilterForService(component, new IntentFilter(key.action));
        // This tells Robolectric which binder to deliver when the matching Intent is bound.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(key.action).setPackage(key.packageName), component, new IntegrityServiceStandIn());
    }

    /** A reply as one line: "success VALUE", "error CODE MESSAGE" or "notImplemented". */
    public static MethodChannel.Result replyTo(Consumer<String> out) {
        return new MethodChannel.Result() {
            public void success(Object result) {
                // String concatenation prints a null result as "success null".
                out.accept("success " + result);
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                out.accept("error " + errorCode + " " + errorMessage);
            }

            public void notImplemented() {
                out.accept("notImplemented");
            }
        };
    }

    @Test
    public void run() throws Exception {
        // Log output goes to stdout, so plugin logs show up next to the printed replies.
        ShadowLog.stream = System.out;
        standin.AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        registerIntegrityService(app);
        String androidId = System.getProperty("androidId");
        if (androidId != null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        }

        BinaryMessenger messenger = new BinaryMessenger();
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(app, messenger);
        IntegrityPlugin plugin = new IntegrityPlugin();
        plugin.onAttachedToEngine(binding);
        messenger.listen("board_games_engine/events", event -> System.out.println("event: " + event));

        // Calls are separated by ';'. An empty property or a trailing ';' yields an empty method,
        // which is skipped. Example: "attest nonce=abc cloudProjectNumber=42" calls attest with
        // nonce "abc" and the Long 42.
        for (String text : System.getProperty("calls", "").split(";")) {
            String[] words = text.trim().split("\\s+");
            String method = words[0];
            if (method.isEmpty()) {
                continue;
            }
            Map<String, Object> arguments = new HashMap<>();
            for (int i = 1; i < words.length; i++) {
                // The limit of 2 keeps any later '=' in the value: "nonce=a=b" gives "a=b". A word
                // with no '=' gets the empty string.
                String[] pair = words[i].split("=", 2);
                String value = pair.length > 1 ? pair[1] : "";
                // Dart sends the vault's value as a String whatever it holds.
                if (value.equals("true") || value.equals("false")) {
                    arguments.put(pair[0], Boolean.valueOf(value));
                } else if (value.matches("[0-9]+") && !pair[0].equals("value")) {
                    arguments.put(pair[0], Long.valueOf(value));
                } else {
                    arguments.put(pair[0], value);
                }
            }
            // broadcast is not a channel method; it sends an Intent with the given action so the
            // event stream can be tried.
            if (method.equals("broadcast")) {
                app.sendBroadcast(new Intent((String) arguments.get("action")));
            } else {
                String channel = method.equals("log") ? "board_games_engine/log" : "board_games_engine/integrity";
                messenger.invokeMethod(channel, new MethodCall(method, arguments),
                        replyTo(reply -> System.out.println(method + ": " + reply)));
            }
            // Idling after each call prints its replies and events before the next call starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Detaching at the end unregisters the receiver and channel handlers.
        plugin.onDetachedFromEngine(binding);
    }
}
