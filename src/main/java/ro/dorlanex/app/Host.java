package ro.dorlanex.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page bridge (SHost): the splash, the projector, the system pickers and
 * the secrets. Page calls arrive on a bridge thread, so anything that touches
 * views, the projector or an activity start is posted to the UI thread.
 * Events go back to the control page as window.__host(type, data).
 */
final class Host {
    private static final int PICK_FOLDER = 1;
    private static final int PICK_MEDIA = 2;

    private final MainActivity activity;

    Host(MainActivity activity) {
        this.activity = activity;
    }

    /** Tells the control page; json is inserted raw, so it must be valid JSON. */
    void emit(String type, String json) {
        activity.ui.post(() -> activity.control.evaluateJavascript("window.__host&&__host("
                + JSONObject.quote(type) + "," + json + ")", null));
    }

    @JavascriptInterface
    public void ready() {
        activity.ui.post(activity::hideSplash);
    }

    @JavascriptInterface
    public void projectorReady() {
        activity.ui.post(() -> activity.projector.replay());
    }

    /** -1 leaves the choice of screen to the projector: the first one found. */
    @JavascriptInterface
    public void projector(boolean on, int screenId) {
        activity.ui.post(() -> activity.projector.show(on, screenId < 0 ? null : screenId));
    }

    @JavascriptInterface
    public void screen(int screenId) {
        activity.ui.post(() -> activity.projector.apply(screenId < 0 ? null : screenId));
    }

    @JavascriptInterface
    public String screens() throws JSONException {
        return activity.projector.list().toString();
    }

    @JavascriptInterface
    public void send(String type, String json) {
        activity.projector.send(type, json);
    }

    @JavascriptInterface
    public void pickFolder() {
        activity.ui.post(() -> activity.startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER));
    }

    @JavascriptInterface
    public void pickMedia() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[] { "audio/*", "video/*", "image/*" });
        activity.ui.post(() -> activity.startActivityForResult(i, PICK_MEDIA));
    }

    @JavascriptInterface
    public void saveSecret(String id, String secret) throws Exception {
        Secrets.save(activity, id, secret);
    }

    @JavascriptInterface
    public String loadSecret(String id) {
        return Secrets.load(activity, id);
    }

    @JavascriptInterface
    public boolean hasSecret(String id) {
        return Secrets.has(activity, id);
    }

    @JavascriptInterface
    public void forgetSecret(String id) {
        Secrets.forget(activity, id);
    }

    /** A picker's answer: kept with its grant, then sent to the control page. */
    void onActivityResult(int req, int res, Intent data) {
        Uri uri = res == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (req == PICK_FOLDER) {
            if (uri != null) {
                activity.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // The form FileBridge.tree parses: "tree:" + the encoded tree URI.
            emit("pick:folder", uri == null ? "null"
                    : JSONObject.quote("tree:" + Uri.encode(uri.toString())));
        } else if (req == PICK_MEDIA) {
            if (uri != null) {
                activity.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            emit("pick:media", uri == null ? "null" : JSONObject.quote(uri.toString()));
        }
    }
}
