/*
 * Keeps secret strings in private SharedPreferences, each encrypted with an AES-GCM key from the
 * Android Keystore and stored as "base64 IV:base64 ciphertext". key() fetches the key or creates
 * it on first use. save and load both depend on it. load reverses save and drops any entry it
 * cannot decrypt. All four public methods are static synchronized, so they never run at the same
 * time.
 */
package ro.dorlanex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Secret storage: values are kept in SharedPreferences, encrypted with an
 * AES-GCM key held in the Android Keystore.
 */
final class Secrets {
  private static final String ALIAS = "dorlanex-secrets";
  private static final String PREFS = "secrets";

  private Secrets() {}

  private static SecretKey key() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    // Reusing the existing key keeps earlier entries decryptable; a freshly generated key would
    // leave them unreadable.
    if (ks.containsAlias(ALIAS)) return (SecretKey) ks.getKey(ALIAS, null);
    KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    kg.init(new KeyGenParameterSpec.Builder(ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256).build());
    return kg.generateKey();
  }

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static synchronized void save(Context ctx, String id, String secret) throws Exception {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is supplied, so the cipher chooses one; it is stored with the ciphertext because
    // decryption needs the same IV.
    c.init(Cipher.ENCRYPT_MODE, key());
    byte[] ct = c.doFinal(secret.getBytes(StandardCharsets.UTF_8));
    prefs(ctx).edit().putString(id,
        Base64.encodeToString(c.getIV(), Base64.NO_WRAP) + ":"
        + Base64.encodeToString(ct, Base64.NO_WRAP)).apply();
  }

  /** Empty string when nothing is stored (or the stored entry is unreadable). */
  static synchronized String load(Context ctx, String id) {
    String blob = prefs(ctx).getString(id, null);
    if (blob == null) return "";
    try {
      // Base64 never produces a colon, so the first colon separates IV from ciphertext; a blob
      // without one makes parts[1] throw, which the catch handles.
      String[] parts = blob.split(":", 2);
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      // With a 128-bit tag, altered or truncated ciphertext makes doFinal throw instead of
      // returning garbage.
      c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
          Base64.decode(parts[0], Base64.NO_WRAP)));
      return new String(c.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
          StandardCharsets.UTF_8);
    } catch (Exception e) {
      forget(ctx, id);   // unreadable entry: drop it
      return "";
    }
  }

  /**
   * Checks presence only: an unreadable entry still counts until load removes it.
   */
  static synchronized boolean has(Context ctx, String id) {
    return prefs(ctx).contains(id);
  }

  static synchronized void forget(Context ctx, String id) {
    prefs(ctx).edit().remove(id).apply();
  }
}
