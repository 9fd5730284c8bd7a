/*
 * Drives MainActivity the way a user would: a start with the splash, the page's ready call,
 * relaunches that copy the bundled songs, the folder and media pickers, Back, pause and a renderer
 * crash. Each test reads the outcome from the views, the files, the scripts handed to the control
 * WebView and the toasts. It does this after idle has run whatever the bridge posted to the UI
 * thread.
 */
package ro.dorlanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

  @Test
  public void startShowsTheSplashLoadsTheControlPageAndReadyHidesTheSplash() {
    // The splash is a LinearLayout whose first child shows the splash_icon drawable.
    ImageView icon = (ImageView) ((LinearLayout) a.splash).getChildAt(0);
    assertEquals(R.drawable.splash_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
    assertEquals("ro.dorlanex.app:drawable/splash_icon",
        a.getResources().getResourceName(R.drawable.splash_icon));
    assertTrue((a.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertEquals(MainActivity.CONTROL_URL, shadowOf(a.control).getLastLoadedUrl());
    // The parent is taken before ready, because once the splash is removed the control WebView is
    // its only child.
    ViewGroup root = (ViewGroup) a.control.getParent();
    host.ready();
    idle();
    assertNull(a.splash);
    assertEquals(1, root.getChildCount());
  }

  @Test
  public void bundledSongsAreCopiedOncePerStampAndAgainWhenTheFolderIsGone() throws Exception {
    String names = sfs.list("/bundled/songs");
    for (String n : new String[] { "morning-light", "river-song", "evening-hymn" }) {
      assertTrue(names, names.contains("\"" + n + ".json\""));
    }
    assertEquals(new String(a.readAsset("www/data/songs/river-song.json"), "UTF-8"),
        sfs.readText("/bundled/songs/river-song.json"));
    File songs = new File(a.getFilesDir(), "bundled/songs");
    // Deleting one copied song and relaunching does not bring it back. Only removing the whole
    // folder makes the next start copy again, and no bundled-new directory is left in files
    // afterwards.
    new File(songs, "river-song.json").delete();
    loaded(Robolectric.buildActivity(MainActivity.class).setup().get());
    assertFalse(new File(songs, "river-song.json").exists());
    FileBridge.deleteTree(songs);
    loaded(Robolectric.buildActivity(MainActivity.class).setup().get());
    assertTrue(new File(songs, "river-song.json").exists());
    assertFalse(new File(a.getFilesDir(), "bundled-new").exists());
  }

  @Test
  public void pickersStartAndTheirAnswersReachTheControlPage() {
    Uri tree = DocumentsContract.buildTreeDocumentUri(LocalDocuments.AUTHORITY, "/sdcard/Songs");
    // pickFolder posts the picker start, so idle must run before pick can find the picker and
    // answer it.
    host.pickFolder();
    idle();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick(tree).getAction());
    assertEquals(event("pick:folder", JSONObject.quote("tree:" + Uri.encode(tree.toString()))),
        last(a.control));
    // The folder's grant is kept as a persisted permission; a cancelled picker sends the raw JSON
    // null.
    assertEquals(tree, a.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    host.pickFolder();
    idle();
    pick(null);
    assertEquals(event("pick:folder", "null"), last(a.control));

    Uri doc = DocumentsContract.buildDocumentUri(LocalDocuments.AUTHORITY, "/sdcard/a.mp4");
    host.pickMedia();
    idle();
    Intent open = pick(doc);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
    assertTrue(open.hasCategory(Intent.CATEGORY_OPENABLE));
    assertEquals(event("pick:media", JSONObject.quote(doc.toString())), last(a.control));
    host.pickMedia();
    idle();
    pick(null);
    assertEquals(event("pick:media", "null"), last(a.control));
  }

  @Test
  public void backIsOfferedToThePageThenTwoPressesClose() {
    // Each press evaluates window.dorlanexBack(), and the test answers through the callback. true
    // means the page took the press, so nothing else happens. The first false shows the toast, and
    // a second false finishes the activity.
    a.onBackPressed();
    shadowOf(a.control).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(a.isFinishing());
    assertNull(ShadowToast.getLatestToast());
    assertTrue(last(a.control).contains("window.dorlanexBack()"));
    a.onBackPressed();
    shadowOf(a.control).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals("Press Back again to close Dorlanex", ShadowToast.getTextOfLatestToast());
    assertFalse(a.isFinishing());
    a.onBackPressed();
    shadowOf(a.control).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(a.isFinishing());
  }

  @Test
  public void pauseTellsTheControlPage() {
    // Pausing posts app:pause to the control page with null as its data.
    controller.pause();
    idle();
    assertEquals(event("app:pause", "null"), last(a.control));
  }

  @Test
  public void aControlRendererCrashRecreatesTheActivity() throws Exception {
    // When the control renderer is gone, the controller ends up holding a new activity, and that
    // activity loads the control page again.
    shadowOf(a.control).getWebViewClient().onRenderProcessGone(a.control, PageWebView.crashed());
    idle();
    MainActivity fresh = loaded(controller.get());
    assertNotSame(a, fresh);
    assertEquals(MainActivity.CONTROL_URL, shadowOf(fresh.control).getLastLoadedUrl());
  }
}
