package ro.dorlanex.app;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves the bundled UI from the APK's assets
 * (https://appassets.androidplatform.net/www/...), media out of the app's
 * private storage (https://appassets.androidplatform.net/userdata/media/...),
 * and content:// documents passed through /content/?u=...
 * Everything else is refused. Range requests are honoured for media.
 */
final class AssetServer {

    private final MainActivity activity;
    /**
     * The folder behind /userdata/media/, at files/data/media. This matches the data root that the
     * file bridge uses for /data.
     */
    private final File media;

    AssetServer(MainActivity activity) {
        this.activity = activity;
        this.media = new File(new File(activity.getFilesDir(), "data"), "media");
    }

    /**
     * Decides the response by checking scheme and host first, then the path prefix. The /www/
     * branch returns the whole stream with no Range support.
     */
    WebResourceResponse handle(WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!"https".equals(uri.getScheme())
                || !"appassets.androidplatform.net".equals(uri.getHost())) {
            return refuse();
        }
        // A URI with no path falls back to "", which matches no prefix and so returns 404.
        String path = uri.getPath() == null ? "" : uri.getPath();
        try {
            if (path.startsWith("/www/")) {
                String asset = path.substring(1); // strip the leading slash: "www/..."
                // No `..` in the path.
                if (asset.contains("..")) return refuse();
                InputStream in = activity.getAssets().open(asset);
                WebResourceResponse r = new WebResourceResponse(
                        mime(asset), charset(asset), in);
                // html is revalidated; everything else is cached for a year.
                boolean mustRevalidate = asset.endsWith(".html");
                r.setResponseHeaders(headers(mustRevalidate ? "no-cache" : "max-age=31536000"));
                return r;
            }
            if (path.startsWith("/userdata/media/")) {
                String name = uri.getLastPathSegment();
                // Only a bare file name directly inside the media folder is served. Dot-prefixed
                // names are refused, which also rules out "." and "..".
                if (name == null || name.contains("/") || name.startsWith(".")) {
                    return refuse();
                }
                File f = new File(media, name);
                if (!f.isFile()) return notFound();
                return ranged(request, new FileInputStream(f), f.length(), mime(name));
            }
            if (path.equals("/content/")) {
                // A media file the user picked straight from her storage – it stays
                // where it is, nothing is copied anywhere. u=content://…
                String u = uri.getQueryParameter("u");
                if (u == null || !u.startsWith("content://")) return refuse();
                Uri doc = Uri.parse(u);
                String type = activity.getContentResolver().getType(doc);
                // The size can be -1 when neither lookup succeeds. In that case ranged() answers
                // 200 with no Content-Length.
                long size = size(doc);
                InputStream in = activity.getContentResolver().openInputStream(doc);
                if (in == null) return notFound();
                return ranged(request, in, size, type != null ? type : "application/octet-stream");
            }
            return notFound();
        } catch (IOException | SecurityException e) {
            Log.d(MainActivity.TAG, "not served: " + path + " (" + e.getMessage() + ")");
            return notFound();
        }
    }

    /**
     * Asks the file descriptor for its length first, and falls back to the provider's _size
     * column. Any failure in either step just moves on to the next one.
     */
    private long size(Uri doc) {
        try (AssetFileDescriptor afd = activity.getContentResolver()
                .openAssetFileDescriptor(doc, "r")) {
            if (afd != null && afd.getLength() >= 0) return afd.getLength();
        } catch (Exception ignored) {
        }
        try (Cursor c = activity.getContentResolver().query(doc,
                new String[] { "_size" }, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (Exception ignored) {
        }
        return -1; // unknown
    }

    /** Honours Range: bytes=a-b – that is how the <video> player seeks. */
    private WebResourceResponse ranged(WebResourceRequest request, InputStream in,
                                       long total, String mime) throws IOException {
        String range = null;
        // Header names are compared case-insensitively. If several match, the last one wins.
        for (Map.Entry<String, String> h : request.getRequestHeaders().entrySet()) {
            if ("range".equalsIgnoreCase(h.getKey())) range = h.getValue();
        }
        Map<String, String> h = headers("no-cache");
        h.put("Accept-Ranges", "bytes");
        // A missing, unparseable-prefix or unsized request gets the full body with status 200.
        // Content-Length is added only when the size is known.
        if (range == null || total <= 0 || !range.startsWith("bytes=")) {
            if (total >= 0) h.put("Content-Length", String.valueOf(total));
            return new WebResourceResponse(mime, null, 200, "OK", h, in);
        }
        // Only the first range of a multi-range request is honoured. For example,
        // "bytes=0-99,200-" becomes "0-99".
        String spec = range.substring(6).split(",")[0].trim();
        String[] ab = spec.split("-", -1);
        long start, end;
        // A suffix range with total 1000 and "-100" gives start 900 and end 999. With "-5000",
        // start is clamped to 0.
        if (ab[0].isEmpty()) { // -N: the last N bytes
            long n = Long.parseLong(ab[1]);
            start = Math.max(0, total - n);
            end = total - 1;
        } else {
            // With total 1000, "500-" gives 500–999. "500-5000" is clamped to end 999.
            start = Long.parseLong(ab[0]);
            end = ab.length > 1 && !ab[1].isEmpty()
                    ? Math.min(Long.parseLong(ab[1]), total - 1) : total - 1;
        }
        // For example, "bytes=1000-" with total 1000 gets a 416. The stream is closed because no
        // response will consume it.
        if (start >= total || start > end) {
            in.close();
            h.put("Content-Range", "bytes */" + total);
            return new WebResourceResponse(mime, null, 416, "Range Not Satisfiable", h,
                    new ByteArrayInputStream(new byte[0]));
        }
        long toSkip = start;
        // skip() may skip fewer bytes than asked, so the loop repeats. It stops early if the
        // stream cannot skip any further.
        while (toSkip > 0) {
            long s = in.skip(toSkip);
            if (s <= 0) break;
            toSkip -= s;
        }
        // For example, the range 900–999 gives len 100, which matches the Content-Length header
        // and the limit() cap.
        long len = end - start + 1;
        h.put("Content-Range", "bytes " + start + "-" + end + "/" + total);
        h.put("Content-Length", String.valueOf(len));
        return new WebResourceResponse(mime, null, 206, "Partial Content", h, limit(in, len));
    }

    /** Cap a stream at n bytes so a 206 never runs past its range. */
    private static InputStream limit(InputStream in, long n) {
        return new FilterInputStream(in) {
            long left = n;
            @Override public int read() throws IOException {
                if (left <= 0) return -1;
                int b = super.read();
                if (b >= 0) left--;
                return b;
            }
            @Override public int read(byte[] buf, int off, int len) throws IOException {
                if (left <= 0) return -1;
                // The min is never larger than len, so the cast back to int cannot overflow.
                int r = super.read(buf, off, (int) Math.min(len, left));
                if (r > 0) left -= r;
                return r;
            }
        };
    }

    private static Map<String, String> headers(String cache) {
        // Builds a fresh mutable map on every call, because ranged() adds further headers to it.
        Map<String, String> h = new HashMap<>();
        h.put("Cache-Control", cache);
        h.put("X-Content-Type-Options", "nosniff");
        return h;
    }

    private static WebResourceResponse refuse() {
        return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden",
                headers("no-store"), new ByteArrayInputStream(new byte[0]));
    }

    private static WebResourceResponse notFound() {
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                headers("no-store"), new ByteArrayInputStream(new byte[0]));
    }

    /** Explicit types for a few known extensions; everything else goes to
     *  the platform's map. */
    static String mime(String name) {
        // A name with no dot gives dot = -1, so the whole name is used as the extension.
        int dot = name.lastIndexOf('.');
        String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "html": return "text/html";
            case "css": return "text/css";
            case "js": return "text/javascript";
            case "json": return "application/json";
            case "svg": return "image/svg+xml";
            case "woff2": return "font/woff2";
            case "opus": return "audio/ogg";
            case "mkv": return "video/x-matroska";
        }
        // Any extension not listed above is looked up in the platform's map, and unknown ones
        // become application/octet-stream.
        String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return m != null ? m : "application/octet-stream";
    }

    private static String charset(String name) {
        // Only text-like extensions get utf-8. For any other file the charset is null.
        return name.matches(".*\\.(html|js|css|json|svg|txt)$") ? "utf-8" : null;
    }
}
