package ro.dorlanex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Starts MainActivity from the manifest and reaches the SHost and SFS objects of its WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public abstract class AppTest {
  ActivityController<MainActivity> controller;
  MainActivity a;
  Host host;
  FileBridge sfs;

  @Before
  public void start() throws Exception {
    LocalDocuments.install();
    MemoryKeyStore.install();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    a = loaded(controller.get());
    host = (Host) shadowOf(a.control).getJavascriptInterface("SHost");
    sfs = (FileBridge) shadowOf(a.control).getJavascriptInterface("SFS");
  }

  /** Waits for the bundled songs to be copied and the control page to load. */
  static MainActivity loaded(MainActivity a) throws InterruptedException {
    for (int i = 0; i < 500 && shadowOf(a.control).getLastLoadedUrl() == null; i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
    return a;
  }

  /** Answers the open picker as the system would; null is a cancel. Returns the picker's intent. */
  Intent pick(Uri picked) {
    ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
    shadowOf(a).receiveResult(open.intent,
        picked != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
        picked != null ? new Intent().setData(picked) : null);
    idle();
    return open.intent;
  }

  static void idle() {
    ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
  }

  /** The newest script given to a WebView. */
  static String last(WebView wv) {
    List<String> s = PageWebView.scripts(wv);
    return s.isEmpty() ? null : s.get(s.size() - 1);
  }

  static String event(String type, String json) {
    return "window.__host&&__host(\"" + type + "\"," + json + ")";
  }
}
