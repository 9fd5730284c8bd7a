package ro.dorlanex.app;

import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * The second-screen presentation: a projector WebView on an external
 * presentation display. Whether it is shown is the control page's choice;
 * the last state and loaded media messages are cached and replayed once the
 * projector page is ready.
 */
final class Projector implements DisplayManager.DisplayListener {
  private final MainActivity activity;
  private final DisplayManager displayManager;
  private Presentation presentation;
  private WebView webView;
  private Integer wanted;   // screen the control page asked for (null: first found)
  boolean visible;          // control page's say: the projector page is shown
  private boolean ready;    // projector page loaded: safe to evaluate
  private String lastState, lastMedia;

  Projector(MainActivity activity) {
    this.activity = activity;
    displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
    // Callbacks arrive on the main-thread handler, so display events and the methods below all
    // touch this state on one thread.
    displayManager.registerDisplayListener(this, activity.ui);
    attach();
  }

  /** Second screens: the displays in the presentation category. */
  private Display[] screens() {
    return displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
  }

  /** The requested screen if present, else the first one found. */
  private Display pick() {
    Display[] ds = screens();
    // An id that is no longer connected falls back to the first screen.
    if (wanted != null) for (Display d : ds) if (d.getDisplayId() == wanted) return d;
    return ds.length > 0 ? ds[0] : null;
  }

  private void attach() {
    Display d = pick();
    // Keeping the same screen avoids reloading the projector page and losing its ready state.
    if (presentation != null && d != null && presentation.getDisplay().getDisplayId() == d.getDisplayId()) {
      return;  // same screen, still attached
    }
    detach();
    if (d == null) return;  // no second screen
    try {
      Presentation p = new Presentation(activity, d);
      WebView wv = activity.makeWebView(p.getContext(), false);
      // Black behind the projector page.
      FrameLayout root = new FrameLayout(p.getContext());
      root.setBackgroundColor(0xFF000000);
      root.addView(wv, new FrameLayout.LayoutParams(-1, -1));
      p.setContentView(root);
      Window w = p.getWindow();
      if (w != null) w.addFlags(
          WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
              | WindowManager.LayoutParams.FLAG_FULLSCREEN);
      // Dismissals started by detach() are ignored here, because detach clears presentation before
      // it dismisses.
      p.setOnDismissListener(dlg -> {
        // Dismissed from outside: take everything down with it, so the next
        // attach rebuilds cleanly.
        if (presentation == p) {
          presentation = null;
          if (webView != null) { webView.destroy(); webView = null; }
          ready = false;
          setVisible(false);
        }
      });
      presentation = p;
      webView = wv;
      // The page marks itself ready by calling replay() once it has loaded; until then, messages
      // only update the caches.
      ready = false;
      // The visibility chosen by the control page carries over to a newly attached screen.
      wv.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
      p.show();
      wv.loadUrl(MainActivity.PROJECTOR_URL);
    } catch (WindowManager.InvalidDisplayException e) {
      Log.w(MainActivity.TAG, "projector screen", e);
      detach();
    }
  }

  private void detach() {
    Presentation p = presentation;
    presentation = null;
    if (p != null) {
      try { p.dismiss(); } catch (Exception ignored) {}
    }
    if (webView != null) { webView.destroy(); webView = null; }
    ready = false;   // cached messages stay for the replay
  }

  /** The control page's projector toggle. Records the requested screen,
   *  attaches when turning on, then shows/hides. Returns whether the
   *  projector is shown: false when no second screen is connected. */
  boolean show(boolean on, Integer screenId) {
    wanted = screenId;
    if (on) {
      attach();
      if (presentation == null) {
        activity.toast("No second screen is connected. Connect the projector (USB-C to HDMI), or start screen "
            + "casting / Smart View.");
      }
    }
    // visible is only ever true while a presentation exists.
    setVisible(on && presentation != null);
    return visible;
  }

  /** The page changed the preferred screen: re-pick it, keeping the current
   *  visibility. */
  void apply(Integer screenId) {
    wanted = screenId;
    attach();
    if (webView != null) webView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }

  /** Shows/hides the projector view and tells the pages ('proj:visible'). */
  private void setVisible(boolean on) {
    visible = on;
    if (webView != null) webView.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
    activity.host.emit("proj:visible", on ? "true" : "false");
  }

  /** The monitor picker's data: id and label of each second screen. */
  org.json.JSONArray list() throws org.json.JSONException {
    org.json.JSONArray out = new org.json.JSONArray();
    int i = 2;  // menu numbering starts at the external screen (1 is this one)
    for (Display d : screens()) {
      Display.Mode m = d.getMode();
      // Label example: "Display 2 – 1920×1080 (name)"; the numbers are physical pixels.
      out.put(new org.json.JSONObject()
          .put("id", d.getDisplayId())
          .put("label", "Display " + i + " – " + m.getPhysicalWidth() + "×"
              + m.getPhysicalHeight() + " (" + d.getName() + ")"));
      ++i;
    }
    return out;
  }

  /** Relays a message to the projector page, keeping the newest state and
   *  loaded media for replay. */
  void send(String type, String json) {
    // Callers may be on any thread; posting keeps the cache writes and the evaluation on the main
    // thread.
    activity.ui.post(() -> {
      if ("proj:state".equals(type)) {
        lastState = json;
      } else if ("media:cmd".equals(type)) {
        try {
          // Only load and unload change the media cache; other ops are passed through without
          // caching, and malformed JSON leaves the cache as it was.
          String op = new org.json.JSONObject(json).optString("op");
          if (op.equals("load")) lastMedia = json;
          else if (op.equals("unload")) lastMedia = null;
        } catch (org.json.JSONException ignored) {}
      }
      // Not ready yet: the replay catches up from the caches.
      if (webView == null || !ready) return;
      eval(type, json);
    });
  }

  /** Marks the projector page ready and replays the cached messages. */
  void replay() {
    if (webView == null) return;
    ready = true;
    if (lastState != null) eval("proj:state", lastState);
    if (lastMedia != null) eval("media:cmd", lastMedia);
  }

  private void eval(String type, String json) {
    // json is inserted raw as a JavaScript expression, so it must be valid JSON; the type is
    // quoted. If the page has no handler, the guard makes the call a no-op.
    webView.evaluateJavascript("window.__host&&__host("
        + org.json.JSONObject.quote(type) + "," + json + ")", null);
  }

  /** A renderer crash on the projector side: rebuild it (the cached messages
   *  replay once its fresh page is ready). */
  void rebuild() {
    detach();
    attach();
  }

  void destroy() {
    displayManager.unregisterDisplayListener(this);
    detach();
  }

  @Override public void onDisplayAdded(int displayId) {
    activity.host.emit("displays:changed", "null");
    attach();  // pick up the new screen
  }

  @Override public void onDisplayRemoved(int displayId) {
    activity.host.emit("displays:changed", "null");
    // Once the shown screen is gone the projector drops to hidden, so a re-picked screen starts
    // hidden until the control page turns it on again.
    if (presentation != null && presentation.getDisplay().getDisplayId() == displayId) {
      detach();
      setVisible(false);
    }
    // Re-pick right away from the screens that remain.
    attach();
  }
  @Override public void onDisplayChanged(int displayId) {}
}
