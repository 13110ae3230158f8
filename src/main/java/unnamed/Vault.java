/*
 * Holds the vault's SharedPreferences and loads or creates its AES key. secretKey returns the key
 * kept under ALIAS in the Android keystore and generates it on the first call. The key material
 * stays inside the keystore and only a handle is returned.
 */
package unnamed;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/** The vault's storage; values are encrypted with the AES key kept in the Android keystore. */
public final class Vault {
    public static final String ALIAS = "board_games_engine_vault";

    public final SharedPreferences prefs;

    public Vault(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** Loads the vault key, generating it inside the keystore the first time. */
    public static SecretKey secretKey() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore needs load(null) before any lookup, even though it reads no stream.
        keyStore.load(null);
        Key key = keyStore.getKey(ALIAS, null);
        // A missing alias gives null, which fails this test and falls through to generation; later
        // calls find the stored key.
        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // The key is limited to encrypt and decrypt in GCM with no padding, so any cipher that
        // uses it must be AES/GCM/NoPadding. GCM's tag makes decryption fail on altered
        // ciphertext.
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
