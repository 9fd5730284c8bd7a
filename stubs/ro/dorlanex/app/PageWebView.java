// Stand-in for the pages' side of a WebView under Robolectric, which runs no page script: a
// WebView shadow that also logs every URL loaded and every script evaluated, in order, with the
// WebView it was given to; and the requests and renderer exits that a WebView hands its client.
package ro.dorlanex.app;

import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
  /** One entry: the WebView, then "load" or "eval", then the URL or the script. */
  public static final List<Object[]> LOG = new ArrayList<>();

  @RealObject WebView view;

  @Implementation
  @Override protected void loadUrl(String url) {
    LOG.add(new Object[] { view, "load", url });
    super.loadUrl(url);
  }

  @Implementation
  @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    LOG.add(new Object[] { view, "eval", script });
    super.evaluateJavascript(script, callback);
  }

  /** The scripts given to a WebView, oldest first. */
  public static List<String> scripts(WebView wv) {
    List<String> out = new ArrayList<>();
    for (Object[] e : LOG) if (e[0] == wv && e[1].equals("eval")) out.add((String) e[2]);
    return out;
  }

  /** The WebView that loaded url last, or null. */
  public static WebView loaded(String url) {
    WebView v = null;
    for (Object[] e : LOG) if (url.equals(e[2])) v = (WebView) e[0];
    return v;
  }

  /** A GET request as the WebView hands it to shouldInterceptRequest. */
  public static WebResourceRequest request(String url, Map<String, String> headers) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return false; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return headers; }
    };
  }

  /** A renderer that crashed. */
  public static RenderProcessGoneDetail crashed() {
    return new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    };
  }
}
