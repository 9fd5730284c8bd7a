/*
 * Exercises the projector through the control page's SHost: showing it on an added external
 * display and holding messages until the projector page reports ready. It also covers rebuilding
 * the projector after a renderer crash and following screens as they come, go or are picked.
 * Results are read from the scripts each WebView was given and from its visibility.
 */
package ro.dorlanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.display.DisplayManager;
import android.view.View;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

public class ProjectorTest extends AppTest {
  /**
   * The two states differ only in text, so the replay shows which one was kept.
   */
  private static final String STATE1 = "{\"title\":\"T\",\"text\":\"one\"}";
  private static final String STATE2 = "{\"title\":\"T\",\"text\":\"two\"}";
  private static final String LOAD = "{\"op\":\"load\",\"src\":\"/userdata/media/a.mp4\"}";

  /** Connects an HDMI screen (Display.TYPE_EXTERNAL, a presentation display). */
  private int connect() {
    // Type 2 is an external presentation display; after idle the control page has been told
    // displays:changed.
    int id = ShadowDisplayManager.addDisplay("w1280dp-h720dp-mdpi", 2);
    shadowOf(a.getSystemService(DisplayManager.class).getDisplay(id)).setName("HDMI");
    idle();
    return id;
  }

  private static WebView projectorView() {
    return PageWebView.loaded(MainActivity.PROJECTOR_URL);
  }

  @Test
  public void withoutASecondScreenTheSwitchToastsAndStaysOff() throws Exception {
    // With no display and -1 for any screen, the switch reports proj:visible false, shows a toast
    // and lists no screens.
    host.projector(true, -1);
    idle();
    assertEquals(event("proj:visible", "false"), last(a.control));
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No second screen is connected."));
    assertEquals("[]", host.screens());
  }

  @Test
  public void theProjectorShowsOnTheScreenAndGetsTheNewestStateOnceReady() throws Exception {
    int id = connect();
    assertEquals(event("displays:changed", "null"), last(a.control));
    assertEquals("[{\"id\":" + id + ",\"label\":\"Display 2 – 1280×720 (HDMI)\"}]",
        host.screens());
    WebView wv = projectorView();
    // The projector page is already loaded but invisible; showing it on the display makes it
    // visible, and it gets no SFS bridge.
    assertEquals(View.INVISIBLE, wv.getVisibility());
    host.projector(true, id);
    idle();
    assertEquals(event("proj:visible", "true"), last(a.control));
    assertEquals(View.VISIBLE, wv.getVisibility());
    assertNull(shadowOf(wv).getJavascriptInterface("SFS"));

    host.send("proj:state", STATE1);
    host.send("proj:state", STATE2);
    host.send("media:cmd", LOAD);
    idle();
    // Nothing reaches the page before ready. After ready, only the newest state, STATE2, and the
    // pending load are replayed, in that order.
    assertEquals(List.of(), PageWebView.scripts(wv));
    ((Host) shadowOf(wv).getJavascriptInterface("SHost")).projectorReady();
    idle();
    assertEquals(Arrays.asList(event("proj:state", STATE2), event("media:cmd", LOAD)),
        PageWebView.scripts(wv));
    host.send("media:cmd", "{\"op\":\"pause\"}");
    idle();
    assertEquals(event("media:cmd", "{\"op\":\"pause\"}"), last(wv));

    // After unload and a crash, a new WebView replaces the destroyed one. The control page's
    // projectorReady also works here, because every Host posts projector.replay, and only the
    // state comes back.
    host.send("media:cmd", "{\"op\":\"unload\"}");
    shadowOf(wv).getWebViewClient().onRenderProcessGone(wv, PageWebView.crashed());
    idle();
    WebView rebuilt = projectorView();
    assertNotSame(wv, rebuilt);
    assertTrue(shadowOf(wv).wasDestroyCalled());
    assertEquals(View.VISIBLE, rebuilt.getVisibility());
    host.projectorReady();
    idle();
    assertEquals(List.of(event("proj:state", STATE2)), PageWebView.scripts(rebuilt));

    // Removing the shown display ends with displays:changed and then proj:visible false.
    ShadowDisplayManager.removeDisplay(id);
    idle();
    List<String> control = PageWebView.scripts(a.control);
    assertEquals(Arrays.asList(event("displays:changed", "null"), event("proj:visible", "false")),
        control.subList(control.size() - 2, control.size()));
    assertEquals("[]", host.screens());
  }

  @Test
  public void theScreenPickerMovesTheProjector() {
    int first = connect();
    int second = connect();
    host.projector(true, second);
    idle();
    WebView wv = projectorView();
    host.screen(first);
    idle();
    assertNotSame(wv, projectorView());
    assertEquals(View.VISIBLE, projectorView().getVisibility());
  }
}
