/*
 * A Flutter plugin that answers calls on an integrity method channel. It reports device checks
 * (debugger, root, emulator, hooking, signing certificate), requests an integrity token for a
 * server nonce, stores AES-GCM-encrypted strings in a lazily created vault, and derives a hashed
 * device code. onAttachedToEngine must run before any call, because it stores the context that
 * every handler uses. It also wires a log channel and a ReceiverRegistry, which
 * onDetachedFromEngine tears down. Replies go through the MethodChannel.Result passed to each
 * call.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

public final class IntegrityPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * The vault is created on the first getValue call, so the vault methods build it on first use;
     * VaultFactory receives MODE_PRIVATE and this plugin.
     */
    public final LazyVault vault = new LazyVault(new VaultFactory(Context.MODE_PRIVATE, this));

    public MethodChannel integrityChannel;
    public Context context;

    public MethodChannel logChannel;
    /**
     * Created on attach and released in onDetachedFromEngine, which unregisters its receiver and
     * clears its stream handler.
     */
    public ReceiverRegistry receiverHolder;

    /**
     * True if the Play Store is the installer of this app, false if something else is
     * or the installer could not be determined.
     */
    public final boolean isInstalledFromPlayStore() {
        // Any failure, including a context that is still null before attach, gives false. Android
        // R and later use getInstallSourceInfo; older versions use getInstallerPackageName.
        try {
            PackageManager packageManager = context.getPackageManager();
            String installer;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = packageManager.getInstallSourceInfo(context.getPackageName())
                        .getInstallingPackageName();
            } else {
                installer = packageManager.getInstallerPackageName(context.getPackageName());
            }
            // Comparing from the constant side makes a null installer give false instead of
            // throwing.
            return "com.android.vending".equals(installer);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // The application context is kept for the plugin's lifetime and used by every method call
        // below.
        context = binding.getApplicationContext();

        BinaryMessenger messenger = binding.getBinaryMessenger();

        integrityChannel = new MethodChannel(messenger, "board_games_engine/integrity");
        integrityChannel.setMethodCallHandler(this);

        logChannel = new MethodChannel(messenger, "board_games_engine/log");
        logChannel.setMethodCallHandler(new LogHelper(Log.VERBOSE));

        receiverHolder = new ReceiverRegistry(context, messenger);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Both channels drop this plugin's handlers, so no further calls reach it after detach.
        integrityChannel.setMethodCallHandler(null);
        logChannel.setMethodCallHandler(null);
        ReceiverRegistry registry = receiverHolder;
        if (registry != null) {
            RegistryReceiver receiver = registry.receiver;
            if (receiver != null) {
                try {
                    // Unregistering can throw if the receiver is already gone; the error is
                    // ignored so the rest of the teardown still runs.
                    registry.context.unregisterReceiver(receiver);
                } catch (Throwable e) {
                    // ignored
                }
            }
            registry.receiver = null;
            registry.channel.setStreamHandler(null);
        }
        receiverHolder = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "probe": {
                // A missing strictSignaturePin argument counts as false.
                Boolean strictArg = call.argument("strictSignaturePin");
                boolean strict = (strictArg != null ? strictArg : false);

                // A debuggable build reports true even when no debugger is connected.
                boolean debuggerAttached =
                        android.os.Debug.isDebuggerConnected() ||
                                android.os.Debug.waitingForDebugger() ||
                                (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

                // test-keys in Build.TAGS already counts as rooted, so the file scan below runs
                // only when that check fails.
                boolean rooted = Build.TAGS != null && Build.TAGS.contains("test-keys");
                if (!rooted) {
                    List<String> suPaths = ListFactory.listOf(new String[]{
                            "/system/app/Superuser.apk",
                            "/sbin/su",
                            "/system/bin/su",
                            "/system/xbin/su",
                            "/data/local/xbin/su",
                            "/data/local/bin/su",
                            "/system/sd/xbin/su",
                            "/system/bin/failsafe/su",
                            "/data/local/su",
                            "/su/bin/su",
                            "/system/bin/magisk",
                            "/sbin/magisk",
                            "/data/adb/magisk"
                    });
                    for (String path : suPaths) {
                        boolean exists;
                        try {
                            // exists can throw, for example on a denied path; that path is then
                            // treated as absent and the scan continues.
                            exists = new File(path).exists();
                        } catch (Throwable e) {
                            exists = false;
                        }
                        if (exists) {
                            rooted = true;
                            break;
                        }
                    }
                }

                String fp = Build.FINGERPRINT;
                String model = Build.MODEL;
                String product = Build.PRODUCT;

                boolean emulator =
                        fp.startsWith("generic")
                                || fp.startsWith("unknown")
                                || HelpersKt.contains(fp, "goldfish", false)
                                || HelpersKt.contains(fp, "ranchu", false)
                                || HelpersKt.contains(model, "google_sdk", false)
                                || HelpersKt.contains(model, "Emulator", false)
                                || HelpersKt.contains(model, "Android SDK built for x86", false)
                                || HelpersKt.contains(Build.MANUFACTURER, "Genymotion", false)
                                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                                || "google_sdk".equals(product)
                                || HelpersKt.contains(product, "sdk_gphone", false);

                boolean hookingDetected;
                try {
                    // Reads this process's own memory map line by line; if the file cannot be
                    // read, hooking is reported as not detected.
                    ArrayList<String> mapsLines = ProcFileReader.readLines(new File("/proc/self/maps"));
                    hookingDetected = false;
                    for (String line : mapsLines) {
                        if (HelpersKt.contains(line, "frida", true)
                                || HelpersKt.contains(line, "xposed", true)
                                || HelpersKt.contains(line, "substrate", true)) {
                            hookingDetected = true;
                            break;
                        }
                    }
                } catch (Throwable e) {
                    hookingDetected = false;
                }

                // LinkedHashMap keeps insertion order, so the caller receives debuggerAttached,
                // rootedOrJailbroken, emulator and hookingDetected, followed by signatureValid
                // when that key is present.
                Map<String, Boolean> report = new LinkedHashMap<>(MapUtils.mapCapacity(4));
                MapUtils.putAllPairs(report, new ProbeEntry(
                        "debuggerAttached",
                        debuggerAttached
                ), new ProbeEntry(
                        "rootedOrJailbroken",
                        rooted
                ), new ProbeEntry(
                        "emulator",
                        emulator
                ), new ProbeEntry(
                        "hookingDetected",
                        hookingDetected
                ));

                // Boxed Boolean so that null can mean the signatureValid key is left out.
                Boolean signatureOk = false;
                try {
                    PackageManager packageManager = context.getPackageManager();
                    Signature[] signers;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        SigningInfo signingInfo = packageManager.getPackageInfo(context.getPackageName(),
                                PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                        // With several signers, the current APK signers are checked; with one, the
                        // whole certificate history is checked, so a pin on an earlier signing key
                        // also matches.
                        if (signingInfo == null) {
                            signers = null;
                        } else if (signingInfo.hasMultipleSigners()) {
                            signers = signingInfo.getApkContentsSigners();
                        } else {
                            signers = signingInfo.getSigningCertificateHistory();
                        }
                    } else {
                        signers = packageManager.getPackageInfo(context.getPackageName(),
                                PackageManager.GET_SIGNATURES).signatures;
                    }
                    // If no signers are available, signatureOk stays false.
                    if (signers != null) {
                        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                        boolean pinned = false;
                        for (Signature signer : signers) {
                            // Each certificate is SHA-256 hashed and formatted by HashFormatter
                            // into the same text form as the entries of ALLOWED_SIGNATURES; the
                            // first match stops the loop.
                            String fingerprint = HashFormatter.joinToString(
                                    sha256.digest(signer.toByteArray()), "", new ByteFormatter(1), 30);
                            if (ALLOWED_SIGNATURES.contains(fingerprint)) {
                                pinned = true;
                                break;
                            }
                        }
                        // A pinned signer gives true. Otherwise strict mode gives false, a Play
                        // Store install gives null and any other install gives false. For example,
                        // with strict false, no pin match and a Play Store installer, the report
                        // has no signatureValid key.
                        if (pinned) {
                            signatureOk = true;
                        } else if (strict) {
                            signatureOk = false;
                        } else if (isInstalledFromPlayStore()) {
                            // Play Store installs without a pinned signature report no result
                            signatureOk = null;
                        } else {
                            signatureOk = false;
                        }
                    }
                } catch (Throwable e) {
                    // Any failure while reading the package info or hashing gives false, even in
                    // non-strict mode.
                    signatureOk = false;
                }
                if (signatureOk != null) {
                    report.put("signatureValid", signatureOk);
                }

                result.success(report);
                break;
            }
            case "attest": {
                String nonce = call.argument("nonce");
                // A missing or empty nonce completes the call with an error and requests nothing.
                if (nonce == null || nonce.length() == 0) {
                    result.error("no_nonce", "attest requires the server's nonce", null);
                    break;
                }
                byte[] bytes = nonce.getBytes(StandardCharsets.UTF_8);
                // UTF-8 bytes, encoded as URL-safe Base64 with no padding and no line breaks; for
                // example "ab" becomes "YWI" instead of "YWI=".
                String encNonce = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

                if (encNonce != null) {
                    Number projectArg = call.argument("cloudProjectNumber");
                    // A numeric project argument may arrive as Integer or Long, so it is
                    // normalized with longValue; an absent argument gives null.
                    Long cloudProject = (projectArg != null ? projectArg.longValue() : null);

                    // The main-looper handler is handed to both result handlers.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    try {
                        IntegrityComponent component;
                        // One IntegrityComponent is created per process under the class lock and
                        // then reused; it prefers the application context when one exists.
                        synchronized (IntegrityManagerHolder.class) {
                            if (IntegrityManagerHolder.instance == null) {
                                Context applicationContext = context.getApplicationContext();
                                IntegrityManagerHolder.instance = new IntegrityComponent(
                                        applicationContext != null ? applicationContext : context);
                            }
                            component = IntegrityManagerHolder.instance;
                        }
                        // The token request carries the encoded nonce and the optional project
                        // number.
                        PendingTask task = component.managerProvider.get()
                                .requestToken(new TokenRequest(encNonce, cloudProject));
                        AttestSuccessHandler successHandler = new AttestSuccessHandler(mainHandler, result);
                        ListenerAdapter successListener = new ListenerAdapter(2, successHandler);
                        ListenerQueue listeners = task.listeners;
                        CallbackExecutor executor = ExecutorHolder.executor;
                        // Each listener is added to the task's queue, and notifyListeners is
                        // called after each add.
                        listeners.add(new ListenerEntry(executor, successListener));
                        task.notifyListeners();
                        AttestFailureHandler failureHandler = new AttestFailureHandler(mainHandler, 0, result);
                        listeners.add(new ListenerEntry(executor, failureHandler));
                        task.notifyListeners();
                    } catch (Throwable t) {
                        // Any exception while building the component, requesting the token or
                        // registering the listeners completes the call with attest_unavailable and
                        // the exception message.
                        result.error(
                                "attest_unavailable",
                                t.getMessage(),
                                null
                        );
                    }
                } else {
                    LogHelper.log("Null nonce");
                }
                break;
            }
            case "vaultWrite": {
                String name = call.argument("name");
                String value = call.argument("value");
                boolean written = false;
                // A missing name or value stores nothing and replies false.
                if (name != null && value != null) {
                    Vault store = vault.getValue();
                    try {
                        // No IV is supplied in encrypt mode, so the cipher picks a new one on
                        // every write and getIV returns it.
                        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                        cipher.init(Cipher.ENCRYPT_MODE, Vault.secretKey());
                        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
                        byte[] iv = cipher.getIV();
                        // stored as IV followed by the ciphertext
                        byte[] combined = Arrays.copyOf(iv, iv.length + encrypted.length);
                        System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
                        // commit writes synchronously and returns whether the write succeeded, and
                        // that becomes the reply.
                        written = store.prefs.edit()
                                .putString(name, Base64.encodeToString(combined, Base64.NO_WRAP))
                                .commit();
                    } catch (Throwable e) {
                        written = false;
                    }
                }
                result.success(written);
                break;
            }
            case "vaultRead": {
                String name = call.argument("name");
                String stored = null;
                if (name != null) {
                    Vault store = vault.getValue();
                    // A missing entry gives null without touching the cipher.
                    String encoded = store.prefs.getString(name, null);
                    if (encoded != null) {
                        try {
                            byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
                            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                            // the first 12 bytes are the IV
                            cipher.init(Cipher.DECRYPT_MODE, Vault.secretKey(),
                                    new GCMParameterSpec(128, data, 0, 12));
                            // The ciphertext runs from offset 12 to the end and includes the
                            // authentication tag.
                            byte[] plain = cipher.doFinal(data, 12, data.length - 12);
                            stored = new String(plain, StandardCharsets.UTF_8);
                        } catch (Throwable e) {
                            stored = null;
                        }
                    }
                }
                // The caller gets null for a missing name, a missing entry or a failed decryption,
                // and cannot tell these apart.
                result.success(stored);
                break;
            }
            case "vaultDelete": {
                String name = call.argument("name");
                boolean deleted = false;
                if (name != null) {
                    Vault store = vault.getValue();
                    // The reply is the commit result, not whether the name existed before.
                    deleted = store.prefs.edit().remove(name).commit();
                }
                result.success(deleted);
                break;
            }
            case "deviceCode": {
                // A null or empty ANDROID_ID makes the reply null.
                String androidId = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID
                );
                String code = null;
                if (androidId != null && androidId.length() != 0) {
                    MessageDigest md;
                    try {
                        md = MessageDigest.getInstance("SHA-256");
                    } catch (NoSuchAlgorithmException e) {
                        // The checked exception is rethrown as is, without being wrapped.
                        throw sneakyThrow(e);
                    }
                    // The digest covers a fixed prefix followed by the ID, so the code differs
                    // from a plain hash of the ID.
                    byte[] bytes = ("example.bge/device-lock/" + androidId).getBytes(StandardCharsets.UTF_8);
                    // Formatted with ByteFormatter(2), whereas the signature check uses
                    // ByteFormatter(1).
                    code = HashFormatter.joinToString(md.digest(bytes), "", new ByteFormatter(2), 30);
                }
                result.success(code);
                break;
            }
            default:
                // Any other method name is reported as not implemented.
                result.notImplemented();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Filled once in the static initializer and compared against the formatted certificate digests
     * in probe.
     */
    public static final ArrayList<String> ALLOWED_SIGNATURES;

    static {
        Iterable<String> pinnedFingerprints = ListFactory.listOf(new String[]{
                "44:9F:3B:34:3D:E3:BC:BF:9B:09:5C:BC:1D:DF:61:B9:68:CE:55:98:24:DD:C6:69:CA:6C:52:B7:53:B4:7F:E4",
                "18:02:D8:A7:09:A7:D9:CC:B0:77:D8:27:87:E9:19:CE:2F:07:77:92:34:C4:B2:14:1B:EA:D6:98:61:47:09:25",
                "E0:1F:25:00:67:12:B7:C8:FA:9A:F8:47:3A:1D:FE:B7:DE:70:FB:36:AB:6C:98:F4:18:61:BE:40:89:34:BA:F8"});
        ArrayList<String> normalized = new ArrayList<>(
                CollectionUtils.sizeOrDefault(pinnedFingerprints)
        );
        Iterator<String> iterator = pinnedFingerprints.iterator();
        while (iterator.hasNext()) {
            // Colons are removed and letters uppercased with Locale.ROOT, so the result does not
            // depend on the device locale; for example "44:9F:3B" becomes "449F3B".
            normalized.add(ReplaceHelpers.replace(iterator.next(), ":", "").toUpperCase(Locale.ROOT));
        }
        ALLOWED_SIGNATURES = normalized;
    }
}
