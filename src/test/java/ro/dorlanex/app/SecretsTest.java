/*
 * Checks the secret store through the bridge: saved values round-trip without showing as plain
 * text in the preferences, and a damaged entry is dropped.
 */
package ro.dorlanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;

public class SecretsTest extends AppTest {

  @Test
  public void secretsAreKeptEncryptedAndAnUnreadableOneIsDropped() throws Exception {
    // A missing secret loads as the empty string.
    assertFalse(host.hasSecret("sync"));
    assertEquals("", host.loadSecret("sync"));
    host.saveSecret("sync", "pa55 wörd");
    assertTrue(host.hasSecret("sync"));
    assertEquals("pa55 wörd", host.loadSecret("sync"));
    SharedPreferences prefs = a.getSharedPreferences("secrets", Context.MODE_PRIVATE);
    String blob = prefs.getString("sync", "");
    assertFalse(blob, blob.contains("pa55"));
    // Saving the same value again changes the stored blob.
    host.saveSecret("sync", "pa55 wörd");
    assertNotEquals(blob, prefs.getString("sync", ""));
    host.forgetSecret("sync");
    assertFalse(host.hasSecret("sync"));

    // Replacing the last four characters spoils the blob, so loading gives the empty string and
    // the entry is gone.
    prefs.edit().putString("sync", blob.substring(0, blob.length() - 4) + "AAAA").commit();
    assertEquals("", host.loadSecret("sync"));
    assertFalse(host.hasSecret("sync"));
  }
}
