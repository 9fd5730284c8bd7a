// Stand-in for the phone's Android Keystore: a java.security Provider named "AndroidKeyStore"
// with a KeyStore kept in memory and an AES KeyGenerator that takes a KeyGenParameterSpec and
// stores the new key under the spec's alias. Keys live as long as the process.
package ro.dorlanex.app;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Serves an "AndroidKeyStore" KeyStore and AES KeyGenerator that share one static alias-to-key
 * map, kept in memory only.
 */
public final class MemoryKeyStore extends Provider {
  private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

  public MemoryKeyStore() {
    super("AndroidKeyStore", "1.0", "in-memory stand-in for the Android Keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
  }

  /** Registers the provider once. */
  public static void install() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new MemoryKeyStore());
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() {
      return Collections.enumeration(KEYS.keySet());
    }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) {
      KEYS.put(alias, key);
    }
    @Override public void engineLoad(InputStream in, char[] password) {}
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream out, char[] password) {}
  }

  public static final class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
    }
    @Override protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("a KeyGenParameterSpec is required");
    }
    @Override protected void engineInit(int keySize, SecureRandom random) { engineInit(random); }

    @Override protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator kg = KeyGenerator.getInstance("AES", "SunJCE");
        kg.init(spec.getKeySize());
        // Unlike the Android Keystore, this is a plain SunJCE key whose getEncoded gives its
        // bytes, and the spec's purposes and modes are not enforced; only its size and alias are
        // read.
        SecretKey key = kg.generateKey();
        KEYS.put(spec.getKeystoreAlias(), key);
        return key;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
