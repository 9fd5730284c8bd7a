// The start here, standing in for the phone: runs MainActivity under Robolectric as the launcher
// would, with the stand-ins of this folder installed, then reads actions from standard input,
// one a line, and prints what each brought (README, "Start").
package ro.dorlanex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class Driver {
  public static void main(String[] args) {
    Result r = new JUnitCore().run(Driver.class);
    for (Failure f : r.getFailures()) System.err.println(f.getTrace());
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  private ActivityController<MainActivity> controller;
  private MainActivity seen;
  private int logged, toasts;
  private boolean splashGone, finished;

  @Test
  @SuppressWarnings("unchecked")
  public void run() throws Exception {
    LocalDocuments.install();
    MemoryKeyStore.install();
    Context app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    controller = Robolectric.buildActivity(
        (Class<MainActivity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
    report();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      try {
        act(line);
      } catch (Exception e) {
        System.out.println("failed: " + e);
      }
      report();
    }
  }

  private void act(String line) throws Exception {
    String[] w = line.split(" ", 2);
    String rest = w.length > 1 ? w[1] : "";
    MainActivity a = controller.get();
    ShadowActivity sa = shadowOf(a);
    switch (w[0]) {
      case "SFS": case "SHost":
        call(shadowOf(a.control).getJavascriptInterface(w[0]), rest);
        break;
      case "projector":
        call(shadowOf(projectorView()).getJavascriptInterface("SHost"), rest);
        break;
      case "GET": {
        String[] p = rest.split(" ", 2);
        Map<String, String> headers = new HashMap<>();
        if (p.length > 1) headers.put("Range", p[1]);
        WebResourceResponse r = shadowOf(a.control).getWebViewClient()
            .shouldInterceptRequest(a.control, PageWebView.request(p[0], headers));
        // A response made without a status leaves it to the WebView, which answers 200 OK.
        System.out.println((r.getStatusCode() == 0 ? "200 OK" : r.getStatusCode() + " "
            + r.getReasonPhrase()) + " " + r.getMimeType()
            + (r.getEncoding() != null ? "; charset=" + r.getEncoding() : ""));
        new TreeMap<>(r.getResponseHeaders()).forEach((k, v) -> System.out.println(k + ": " + v));
        byte[] body;
        try (var data = r.getData()) { body = FileBridge.readAll(data, 64L << 20); }
        boolean text = r.getMimeType().matches("text/.*|.*(json|javascript|xml)");
        System.out.println(text ? new String(body, StandardCharsets.UTF_8) : body.length + " bytes");
        break;
      }
      case "nav":
        System.out.println(shadowOf(a.control).getWebViewClient().shouldOverrideUrlLoading(
            a.control, PageWebView.request(rest, new HashMap<>())) ? "blocked" : "allowed");
        break;
      case "screen": {
        String[] p = rest.split(" ", 3);
        if (p[0].equals("add")) {
          String[] size = p[1].split("x");
          // Type 2 is Display.TYPE_EXTERNAL, a presentation display such as HDMI.
          int id = ShadowDisplayManager.addDisplay("w" + size[0] + "dp-h" + size[1] + "dp-mdpi", 2);
          shadowOf(a.getSystemService(DisplayManager.class).getDisplay(id))
              .setName(p.length > 2 ? p[2] : "HDMI");
          System.out.println("display " + id);
        } else {
          ShadowDisplayManager.removeDisplay(Integer.parseInt(p[1]));
        }
        break;
      }
      case "pick": {
        ShadowActivity.IntentForResult open = sa.getNextStartedActivityForResult();
        if (open == null) throw new IllegalStateException("no picker is open");
        if (rest.equals("cancel")) {
          sa.receiveResult(open.intent, Activity.RESULT_CANCELED, null);
          break;
        }
        String path = new File(rest).getAbsolutePath();
        Uri uri = Intent.ACTION_OPEN_DOCUMENT_TREE.equals(open.intent.getAction())
            ? DocumentsContract.buildTreeDocumentUri(LocalDocuments.AUTHORITY, path)
            : DocumentsContract.buildDocumentUri(LocalDocuments.AUTHORITY, path);
        sa.receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(uri).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        break;
      }
      case "back":
        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        // The page's dorlanexBack() answers; evaluateJavascript hands back its JSON value.
        shadowOf(a.control).getLastEvaluatedJavascriptCallback().onReceiveValue(rest);
        break;
      case "pause":
        controller.pause().resume();
        break;
      case "crash": {
        WebView v = rest.equals("projector") ? projectorView() : a.control;
        shadowOf(v).getWebViewClient().onRenderProcessGone(v, PageWebView.crashed());
        break;
      }
      default:
        throw new IllegalArgumentException("unknown action " + w[0]);
    }
  }

  /** Calls a bridge method as a page would: by name, with the JSON array's values. */
  private static void call(Object bridge, String rest) throws Exception {
    String[] p = rest.split(" ", 2);
    JSONArray args = new JSONArray(p.length > 1 ? p[1] : "[]");
    for (Method m : bridge.getClass().getMethods()) {
      if (!m.getName().equals(p[0]) || m.getParameterCount() != args.length()
          || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
      Object[] values = new Object[args.length()];
      Class<?>[] types = m.getParameterTypes();
      for (int i = 0; i < values.length; i++) {
        values[i] = types[i] == boolean.class ? args.getBoolean(i)
            : types[i] == int.class ? args.getInt(i)
            : types[i] == double.class ? args.getDouble(i) : args.getString(i);
      }
      try {
        Object r = m.invoke(bridge, values);
        String s = r == null ? "" : r.toString().replace("\u0001", "ERROR ");
        System.out.println(s.isEmpty() ? "(done, nothing returned)" : s);
      } catch (InvocationTargetException e) {
        System.out.println("thrown: " + e.getCause());
      }
      return;
    }
    throw new IllegalArgumentException("no such call: " + p[0] + " with " + args.length() + " values");
  }

  /** The WebView that loaded the projector page last. */
  private static WebView projectorView() {
    WebView v = PageWebView.loaded(MainActivity.PROJECTOR_URL);
    if (v == null) throw new IllegalStateException("no projector page");
    return v;
  }

  /** Runs the UI thread to idle, then prints what is new. */
  private void report() throws InterruptedException {
    ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    MainActivity a = controller.get();
    // The bundled songs are copied on a worker thread; the control page loads after that.
    while (shadowOf(a.control).getLastLoadedUrl() == null) {
      Thread.sleep(10);
      ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }
    if (a != seen) {
      System.out.println(seen == null ? "activity started" : "activity recreated");
      seen = a;
      splashGone = finished = false;
    }
    for (; logged < PageWebView.LOG.size(); logged++) {
      Object[] e = PageWebView.LOG.get(logged);
      String url = shadowOf((WebView) e[0]).getLastLoadedUrl();
      String page = url != null && url.equals(MainActivity.PROJECTOR_URL) ? "projector" : "control";
      System.out.println(page + " " + e[1] + ": " + e[2]);
    }
    if (ShadowToast.shownToastCount() > toasts) {
      toasts = ShadowToast.shownToastCount();
      System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
    if (!splashGone && a.splash == null) {
      splashGone = true;
      System.out.println("splash gone");
    }
    if (!finished && a.isFinishing()) {
      finished = true;
      System.out.println("activity finished");
    }
  }
}
