/*
 * Checks the control WebView's client directly through shouldInterceptRequest and
 * shouldOverrideUrlLoading, with no page loaded. Packaged files under /www, app files under
 * /userdata and picked documents under /content are each read back with their status, type,
 * headers and body. The tests also fix which paths answer 403 and which 404. Ranges are checked on
 * files of ten known bytes, so every Content-Range can be worked out by hand.
 */
package ro.dorlanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AssetServerTest extends AppTest {
  private static final String ORIGIN = MainActivity.ORIGIN;

  private WebViewClient client() {
    return shadowOf(a.control).getWebViewClient();
  }

  /**
   * A range header is added only when one is given, and its key is lower case; the media test
   * expects ranges to be honoured under that key.
   */
  private static WebResourceRequest request(String url, String range) {
    Map<String, String> headers = new HashMap<>();
    if (range != null) headers.put("range", range);
    return PageWebView.request(url, headers);
  }

  private WebResourceResponse get(String url, String range) {
    return client().shouldInterceptRequest(a.control, request(url, range));
  }

  /** "status Content-Range body" of a ranged answer. */
  private String ranged(String url, String range) throws Exception {
    // A 416 has an empty body, so the string it returns ends in a space.
    WebResourceResponse r = get(url, range);
    return r.getStatusCode() + " " + r.getResponseHeaders().get("Content-Range") + " " + body(r);
  }

  private static String body(WebResourceResponse r) throws Exception {
    // The stream is closed after reading; 1 << 20 is 1,048,576, far above any body read here.
    try (var in = r.getData()) {
      return new String(FileBridge.readAll(in, 1 << 20), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void packagedUiIsServedWithTypeAndCacheAndAnythingElseRefused() throws Exception {
    WebResourceResponse r = get(ORIGIN + "/www/data/songs/index.json", null);
    assertEquals("application/json", r.getMimeType());
    assertEquals("utf-8", r.getEncoding());
    // Packaged data is cached for 31,536,000 seconds, one year, while the control page below must
    // come back as no-cache.
    assertEquals("max-age=31536000", r.getResponseHeaders().get("Cache-Control"));
    assertEquals(new String(a.readAsset("www/data/songs/index.json"), StandardCharsets.UTF_8),
        body(r));
    r = get(MainActivity.CONTROL_URL, null);
    assertEquals("text/html", r.getMimeType());
    assertEquals("no-cache", r.getResponseHeaders().get("Cache-Control"));
    assertTrue(body(r).contains("SHost.ready()"));

    // Another host and this http URL both get 403, which the tests keep apart from the 404 of a
    // missing file.
    assertEquals(403, get("https://example.com/www/control/index.html", null).getStatusCode());
    assertEquals(403, get("http://appassets.androidplatform.net/www/control/index.html", null)
        .getStatusCode());
    // A path that climbs out of /www with .. gets 403, while a missing file inside /www and a path
    // under no known prefix get 404.
    assertEquals(403, get(ORIGIN + "/www/../AndroidManifest.xml", null).getStatusCode());
    assertEquals(404, get(ORIGIN + "/www/missing.js", null).getStatusCode());
    assertEquals(404, get(ORIGIN + "/other", null).getStatusCode());

    // A false result lets the WebView load the projector page; true blocks the load, both for
    // another site and for a /userdata address.
    assertFalse(client().shouldOverrideUrlLoading(a.control, request(MainActivity.PROJECTOR_URL, null)));
    assertTrue(client().shouldOverrideUrlLoading(a.control, request("https://example.com/", null)));
    assertTrue(client().shouldOverrideUrlLoading(a.control, request(ORIGIN + "/userdata/x", null)));
  }

  @Test
  public void mediaHonoursRanges() throws Exception {
    // Files written to files/data/media are what /userdata/media/ serves.
    File media = new File(a.getFilesDir(), "data/media");
    media.mkdirs();
    Files.write(new File(media, "clip.mp4").toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
    String url = ORIGIN + "/userdata/media/clip.mp4";

    WebResourceResponse whole = get(url, null);
    assertEquals(200, whole.getStatusCode());
    assertEquals("video/mp4", whole.getMimeType());
    assertEquals("10", whole.getResponseHeaders().get("Content-Length"));
    assertEquals("0123456789", body(whole));
    // Worked ranges on the 10 bytes: bytes=-3 is the last three, 10-3=7 to 9; -30 and 8-50 are
    // clamped to the file, giving 0-9 and 8-9; of 0-1,5-6 only the first range is served.
    assertEquals("206 bytes 2-4/10 234", ranged(url, "bytes=2-4"));
    assertEquals("206 bytes 7-9/10 789", ranged(url, "bytes=7-"));
    assertEquals("206 bytes 7-9/10 789", ranged(url, "bytes=-3"));
    assertEquals("206 bytes 0-9/10 0123456789", ranged(url, "bytes=-30"));
    assertEquals("206 bytes 8-9/10 89", ranged(url, "bytes=8-50"));
    assertEquals("206 bytes 0-1/10 01", ranged(url, "bytes=0-1,5-6"));
    // A start equal to the size, 10, or an end before the start gives 416, with a Content-Range
    // that names only the total.
    assertEquals("416 bytes */10 ", ranged(url, "bytes=10-"));
    assertEquals("416 bytes */10 ", ranged(url, "bytes=5-4"));

    // A dot-file and an encoded ..%2F name get 403, unlike the missing none.mp4.
    assertEquals(403, get(ORIGIN + "/userdata/media/.hidden", null).getStatusCode());
    assertEquals(403, get(ORIGIN + "/userdata/media/..%2Fsecret", null).getStatusCode());
    assertEquals(404, get(ORIGIN + "/userdata/media/none.mp4", null).getStatusCode());
  }

  @Test
  public void aPickedDocumentIsServedThroughTheContentResolver() throws Exception {
    File clip = new File(a.getFilesDir(), "picked.mp4");
    Files.write(clip.toPath(), "abcdefghij".getBytes(StandardCharsets.UTF_8));
    Uri doc = DocumentsContract.buildDocumentUri(LocalDocuments.AUTHORITY, clip.getPath());
    // pickMedia posts the picker start, so idle runs it before pick answers. The answer takes a
    // persistable read grant.
    host.pickMedia();
    idle();
    pick(doc);
    // The document is reached by its encoded content URI in the u parameter and is typed
    // video/mp4.
    String url = ORIGIN + "/content/?u=" + Uri.encode(doc.toString());

    WebResourceResponse whole = get(url, null);
    assertEquals(200, whole.getStatusCode());
    assertEquals("video/mp4", whole.getMimeType());
    assertEquals("10", whole.getResponseHeaders().get("Content-Length"));
    assertEquals("abcdefghij", body(whole));
    assertEquals("206 bytes 3-5/10 def", ranged(url, "bytes=3-5"));
    assertEquals(403, get(ORIGIN + "/content/?u=" + Uri.encode("file://" + clip), null)
        .getStatusCode());
    assertEquals(403, get(ORIGIN + "/content/", null).getStatusCode());
  }
}
