package ro.dorlanex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application shell: the control page runs in a {@link WebView} on the
 * phone, and the {@link Projector} shows the projector page on a second
 * screen when one is connected.
 */
public class MainActivity extends Activity {
  static final String TAG = "Dorlanex";
  /** Origin whose HTTPS path serves the packaged web assets. */
  static final String ORIGIN = "https://appassets.androidplatform.net";
  static final String CONTROL_URL = ORIGIN + "/www/control/index.html";
  static final String PROJECTOR_URL = ORIGIN + "/www/projector/index.html";

  final Handler ui = new Handler(Looper.getMainLooper());
  final ExecutorService io = Executors.newCachedThreadPool();

  WebView control;
  AssetServer assets;
  Host host;
  Projector projector;
  View splash;

  @Override
  protected void onCreate(Bundle s) {
    super.onCreate(s);
    // Android 13+: back is offered to the web app first instead of closing
    // the activity outright.
    if (Build.VERSION.SDK_INT >= 33) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
    }
    // Keep the screen on while the app is in front.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // WebView content debugging stays off.
    WebView.setWebContentsDebuggingEnabled(false);

    assets = new AssetServer(this);
    host = new Host(this);

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xFF121419);
    control = makeWebView(this, true);
    root.addView(control, new FrameLayout.LayoutParams(-1, -1));
    splash = makeSplash();
    root.addView(splash, new FrameLayout.LayoutParams(-1, -1));
    setContentView(root);

    // Draw edge to edge, padding the content clear of the system bars, the
    // cutout and the keyboard.
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
      // Consuming the insets here stops the child views from applying the same padding a second
      // time.
      root.setOnApplyWindowInsetsListener((v, in) -> {
        var ins = in.getInsets(android.view.WindowInsets.Type.systemBars()
            | android.view.WindowInsets.Type.displayCutout()
            | android.view.WindowInsets.Type.ime());
        v.setPadding(ins.left, ins.top, ins.right, ins.bottom);
        return android.view.WindowInsets.CONSUMED;
      });
    }

    projector = new Projector(this);

    // Unpack the bundled song library once per app version, then load the UI.
    io.execute(() -> {
      // A failed copy is only logged; the page still loads below.
      try { prepareBundledSongs(); } catch (Exception e) { Log.e(TAG, "bundled songs", e); }
      // WebView calls must run on the main thread, so the load is posted back to it from the
      // worker.
      ui.post(() -> control.loadUrl(CONTROL_URL));
    });
  }

  private View makeSplash() {
    LinearLayout v = new LinearLayout(this);
    v.setOrientation(LinearLayout.VERTICAL);
    v.setGravity(android.view.Gravity.CENTER);
    v.setBackgroundColor(0xFF121419);
    ImageView icon = new ImageView(this);
    icon.setImageResource(R.drawable.splash_icon);
    // 96 dp in pixels, e.g. 264 px at density 2.75; the name below is padded by a quarter of that.
    int size = (int) (96 * getResources().getDisplayMetrics().density);
    v.addView(icon, new LinearLayout.LayoutParams(size, size));
    TextView name = new TextView(this);
    name.setText("Dorlanex");
    name.setTextColor(0xFFD8DCE4);
    name.setTextSize(22);
    name.setPadding(0, size / 4, 0, 0);
    v.addView(name);
    return v;
  }

  /** Fades out and removes the startup splash. */
  void hideSplash() {
    // Clearing the field first turns repeated calls into no-ops while the fade is still running.
    View s = splash;
    if (s == null) return;
    splash = null;
    s.animate().alpha(0f).setDuration(250)
        .withEndAction(() -> ((ViewGroup) s.getParent()).removeView(s)).start();
  }

  /** Creates a WebView for the control page (hasChrome) or the projector page. */
  WebView makeWebView(Context ctx, boolean hasChrome) {
    WebView wv = new WebView(ctx);
    WebSettings ws = wv.getSettings();
    ws.setJavaScriptEnabled(true);
    ws.setDomStorageEnabled(true);
    ws.setMediaPlaybackRequiresUserGesture(false);
    // No file or content access from the WebView; requests go through the
    // AssetServer first.
    ws.setAllowFileAccess(false);
    ws.setAllowContentAccess(false);
    ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    ws.setUseWideViewPort(hasChrome);
    ws.setLoadWithOverviewMode(hasChrome);
    // The app handles scaling itself: a user-zoomable WebView would only
    // reflow and fight its layouts.
    ws.setSupportZoom(false);
    ws.setBuiltInZoomControls(false);
    ws.setDisplayZoomControls(false);
    ws.setTextZoom(100);
    ws.setSafeBrowsingEnabled(false);
    wv.setBackgroundColor(hasChrome ? 0xFF121419 : 0xFF000000);
    wv.setOverScrollMode(View.OVER_SCROLL_NEVER);

    wv.addJavascriptInterface(host, "SHost");
    // File access is offered to the control page only, never to the projector page.
    if (hasChrome) wv.addJavascriptInterface(new FileBridge(this), "SFS");
    wv.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        return assets.handle(req);
      }
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        // Only our own packaged origin ever loads; anything else is blocked.
        return !req.getUrl().toString().startsWith(ORIGIN + "/www/");
      }
      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true keeps the app process alive; the dead WebView must not be used again,
        // hence the rebuild below.
        Log.e(TAG, "WebView renderer gone (crash: " + detail.didCrash() + ")");
        if (view == control) {
          // Rebuild only the view whose renderer died.
          recreate();
        } else {
          projector.rebuild();
        }
        return true;
      }
    });
    wv.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(ConsoleMessage m) {
        Log.println(m.messageLevel() == ConsoleMessage.MessageLevel.ERROR
            ? Log.ERROR : Log.DEBUG, TAG,
            m.message() + " (" + m.sourceId() + ":" + m.lineNumber() + ")");
        return true;
      }
    });
    return wv;
  }

  /**
   * Copies the bundled song library from the assets into app storage, once
   * per app version or update.
   */
  private void prepareBundledSongs() throws Exception {
    PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
    String stamp = pi.versionName + "/" + pi.lastUpdateTime;
    SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);
    File dir = new File(new File(getFilesDir(), "bundled"), "songs");
    // The stamp joins the version name with the install/update time, so reinstalling the same
    // version still triggers a fresh copy; a missing preference never matches, and a deleted
    // folder also forces the copy again.
    if (stamp.equals(prefs.getString("bundled", "")) && dir.isDirectory()) return;

    // Everything is copied into a separate staging folder first, so a failure midway leaves the
    // previous library and its stamp untouched; leftovers from an earlier failed run are deleted
    // before starting.
    File staging = new File(getFilesDir(), "bundled-new");
    FileBridge.deleteTree(staging);
    if (!staging.mkdirs()) throw new Exception("cannot create " + staging);
    org.json.JSONArray names = new org.json.JSONArray(new String(
        readAsset("www/data/songs/index.json"), java.nio.charset.StandardCharsets.UTF_8));
    byte[] buf = new byte[65536];
    for (int i = 0; i < names.length(); i++) {
      String name = names.getString(i);
      // Only plain file names ending in .json are copied; names with a path separator or other
      // characters are skipped, so every file lands directly inside the staging folder.
      if (!name.matches("[A-Za-z0-9._-]+\\.json")) continue;
      try (var in = getAssets().open("www/data/songs/" + name);
           var out = new java.io.FileOutputStream(new File(staging, name))) {
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
      }
    }
    // Swap in: drop the previous bundled library, move the fresh one into place.
    FileBridge.deleteTree(dir);
    // The bundled folder may not exist yet on first run, and rename needs its parent to exist.
    dir.getParentFile().mkdirs();
    if (!staging.renameTo(dir)) throw new Exception("cannot move the bundled songs into place");
    // The stamp is written only after the move succeeds, so any earlier failure makes the next
    // launch try again.
    prefs.edit().putString("bundled", stamp).apply();
  }

  byte[] readAsset(String path) throws java.io.IOException {
    // Reads are capped at 64L << 20 = 67,108,864 bytes (64 MiB).
    try (var in = getAssets().open(path)) { return FileBridge.readAll(in, 64L << 20); }
  }

  /** Toasts a message on the UI thread (callable from any thread). */
  void toast(String s) { ui.post(() -> Toast.makeText(this, s, Toast.LENGTH_LONG).show()); }

  // --- back button: the web app first, exit last ----------------------------

  private long backPressed;

  @Override
  public void onBackPressed() { handleBack(); }

  private void handleBack() {
    if (control == null) { backToClose(); return; }
    // The result comes back as a JSON-encoded string, so only the literal "true" means the page
    // handled Back; false, null, undefined or a thrown error all fall through to the exit logic.
    control.evaluateJavascript(
        "(function(){try{return !!(window.dorlanexBack&&window.dorlanexBack());}"
        + "catch(e){return false;}})()",
        r -> { if (!"true".equals(r)) backToClose(); });
  }

  /** The web layer had nothing to close on this press: two quick presses exit. */
  private void backToClose() {
    // backPressed starts at 0, so the first press only arms the 2500 ms window; a second press
    // inside it finishes the activity.
    if (System.currentTimeMillis() - backPressed < 2500) { finish(); return; }
    backPressed = System.currentTimeMillis();
    Toast.makeText(this, "Press Back again to close Dorlanex", Toast.LENGTH_SHORT).show();
  }

  @Override
  protected void onPause() {
    super.onPause();
    host.emit("app:pause", "null");
  }

  @Override
  protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    host.onActivityResult(req, res, data);
  }

  @Override
  protected void onDestroy() {
    // The projector goes first so the display listener is removed before the views are destroyed;
    // shutdownNow interrupts a copy that is still running.
    projector.destroy();
    control.destroy();
    io.shutdownNow();
    super.onDestroy();
  }
}
