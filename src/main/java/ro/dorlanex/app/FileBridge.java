package ro.dorlanex.app;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The file bridge: each call is one synchronous @JavascriptInterface call,
 * with plain strings only (binary data travels as base64).
 *
 * {@link #wrap} converts anything thrown into an error envelope carrying an
 * error code (ENOENT, ENOTDIR, EACCES, EIO).
 */
final class FileBridge {

    /** Thrown for errors that carry a specific code. */
    static final class Fail extends Exception {
        final String code;
        Fail(String code, String msg) { super(msg); this.code = code; }
    }

    interface Op { String run() throws Exception; }

    private final MainActivity activity;
    private final File dataRoot;
    private final File bundledRoot;

    FileBridge(MainActivity activity) {
        this.activity = activity;
        File files = activity.getFilesDir(); // /data/data/<pkg>/files
        this.dataRoot = new File(files, "data");
        this.bundledRoot = new File(files, "bundled");
        // Make sure the data root exists.
        this.dataRoot.mkdirs();
    }

    /** Success returns a string ("" for none), failure returns
     *  \u0001 + code + ":" + message. */
    private static String wrap(Op op) {
        try {
            String r = op.run();
            return r == null ? "" : r;
        } catch (Fail e) {
            return "\u0001" + e.code + ":" + e.getMessage();
        } catch (FileNotFoundException e) {
            return "\u0001ENOENT:" + e.getMessage();
        } catch (SecurityException e) {
            return "\u0001EACCES:" + e.getMessage();
        } catch (Throwable t) {
            return "\u0001EIO:" + t;
        }
    }

    /** Resolves a UI path under the app's storage – and refuses anything that
     *  escapes it. /data maps to dataRoot, /bundled to bundledRoot. */
    private File local(String path) throws Fail, IOException {
        File root;
        String rel;
        if (path.equals("/data") || path.startsWith("/data/")) {
            root = dataRoot;
            rel = path.substring("/data".length());
        } else if (path.equals("/bundled") || path.startsWith("/bundled/")) {
            root = bundledRoot;
            rel = path.substring("/bundled".length());
        } else {
            throw new Fail("EACCES", "outside the app storage: " + path);
        }
        for (String part : rel.split("/")) {
            if (part.equals("..")) throw new Fail("EACCES", "bad path: " + path);
        }
        File f = new File(root, rel);
        String base = root.getCanonicalPath();
        String canon = f.getCanonicalPath(); // resolves symlinks
        if (!canon.equals(base) && !canon.startsWith(base + File.separator)) {
            throw new Fail("EACCES", "outside the app storage: " + path);
        }
        return f;
    }

    private static boolean isTree(String path) {
        return path.startsWith("tree:");
    }

    /** "tree:<uri>/name" -> a tree URI and a single name inside it. */
    private static final class TreePath {
        Uri tree;
        String name; // "" = the folder itself
    }

    private static TreePath tree(String path) throws Fail {
        String rest = path.substring("tree:".length());
        int slash = rest.indexOf('/');
        TreePath p = new TreePath();
        p.tree = Uri.parse(Uri.decode(slash < 0 ? rest : rest.substring(0, slash)));
        p.name = slash < 0 ? "" : rest.substring(slash + 1);
        if (p.name.contains("/") || p.name.equals("..") || p.name.equals(".")) {
            throw new Fail("EACCES", "bad path: " + path);
        }
        return p;
    }

    private static final class Doc {
        Uri uri;
        String name;
        long size;
        long mtime;
        boolean dir;
    }

    /** One query per folder – never one Binder call per file. */
    private Doc[] children(Uri tree) throws Exception {
        ContentResolver cr = activity.getContentResolver();
        Uri parent = DocumentsContract.buildChildDocumentsUriUsingTree(
                tree, DocumentsContract.getTreeDocumentId(tree));
        String[] cols = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        };
        try (Cursor c = cr.query(parent, cols, null, null, null)) {
            if (c == null) throw new Fail("ENOENT", "the sync folder is not available");
            Doc[] out = new Doc[c.getCount()];
            int i = 0;
            while (c.moveToNext()) {
                Doc d = new Doc();
                d.uri = DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0));
                d.name = c.getString(1);
                d.size = c.isNull(2) ? 0 : c.getLong(2);
                d.mtime = c.isNull(3) ? 0 : c.getLong(3);
                d.dir = DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(4));
                out[i++] = d;
            }
            return out;
        } catch (SecurityException e) {
            throw new Fail("ENOENT", "no access to the sync folder any more – choose it again");
        }
    }

    private Doc find(TreePath p) throws Exception {
        for (Doc d : children(p.tree)) if (p.name.equals(d.name)) return d;
        return null;
    }

    private Doc need(TreePath p) throws Exception {
        Doc d = find(p);
        if (d == null) throw new Fail("ENOENT", "no such file: " + p.name);
        return d;
    }

    @JavascriptInterface
    public String stat(String path) {
        return wrap(() -> {
            JSONObject r = new JSONObject();
            if (isTree(path)) {
                TreePath p = tree(path);
                if (p.name.isEmpty()) {
                    children(p.tree); // the root must exist -> otherwise ENOENT
                    return r.put("size", 0).put("mtime", 0).put("dir", true).toString();
                }
                Doc d = need(p);
                return r.put("size", d.size).put("mtime", d.mtime)
                        .put("dir", d.dir).toString();
            }
            File f = local(path);
            if (!f.exists()) throw new Fail("ENOENT", "no such file: " + path);
            return r.put("size", f.length()).put("mtime", f.lastModified())
                    .put("dir", f.isDirectory()).toString();
        });
    }

    @JavascriptInterface
    public String list(String path) {
        return wrap(() -> {
            JSONArray out = new JSONArray();
            if (isTree(path)) {
                for (Doc d : children(tree(path).tree)) out.put(d.name);
                return out.toString();
            }
            File f = local(path);
            String[] names = f.list();
            if (names == null) {
                throw new Fail(f.exists() ? "ENOTDIR" : "ENOENT", "not a folder: " + path);
            }
            for (String n : names) out.put(n);
            return out.toString();
        });
    }

    @JavascriptInterface
    public String readText(String path) {
        return wrap(() -> new String(read(path), StandardCharsets.UTF_8));
    }

    @JavascriptInterface
    public String readB64(String path) {
        return wrap(() -> Base64.encodeToString(read(path), Base64.NO_WRAP));
    }

    private byte[] read(String path) throws Exception {
        if (isTree(path)) {
            Doc d = need(tree(path));
            try (InputStream in = activity.getContentResolver().openInputStream(d.uri)) {
                return readAll(in, 400L << 20);
            }
        }
        File f = local(path);
        if (!f.isFile()) throw new Fail("ENOENT", "no such file: " + path);
        try (InputStream in = new FileInputStream(f)) {
            return readAll(in, 400L << 20);
        }
    }

    @JavascriptInterface
    public String writeText(String path, String text) {
        return wrap(() -> {
            write(path, text.getBytes(StandardCharsets.UTF_8));
            return null;
        });
    }

    @JavascriptInterface
    public String writeB64(String path, String b64) {
        return wrap(() -> {
            write(path, Base64.decode(b64, Base64.NO_WRAP));
            return null;
        });
    }

    private void write(String path, byte[] data) throws Exception {
        if (isTree(path)) {
            TreePath p = tree(path);
            Doc d = find(p);
            Uri uri;
            if (d != null) {
                uri = d.uri;
            } else {
                Uri parent = DocumentsContract.buildDocumentUriUsingTree(
                        p.tree, DocumentsContract.getTreeDocumentId(p.tree));
                uri = DocumentsContract.createDocument(activity.getContentResolver(),
                        parent, "application/octet-stream", p.name);
            }
            if (uri == null) throw new Fail("EIO", "could not create " + p.name
                    + " in the sync folder");
            try (OutputStream out = activity.getContentResolver().openOutputStream(uri, "wt")) {
                if (out == null) throw new Fail("EIO", "could not write " + p.name);
                out.write(data);
            }
            return;
        }
        File f = local(path);
        File tmp = new File(f.getParentFile(), "." + f.getName() + ".w" + System.nanoTime());
        if (!f.getParentFile().isDirectory()) {
            throw new Fail("ENOENT", "no such folder: " + f.getParent());
        }
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
            out.getFD().sync(); // crash-safe: flush before the rename
        }
        if (!tmp.renameTo(f)) {
            tmp.delete();
            throw new Fail("EIO", "could not save " + path);
        }
    }

    @JavascriptInterface
    public String copy(String from, String to) {
        return wrap(() -> {
            write(to, read(from));
            return null;
        });
    }

    @JavascriptInterface
    public String rename(String from, String to) {
        return wrap(() -> {
            if (isTree(from) || isTree(to)) {
                // SAF has no rename across trees: copy, then delete.
                write(to, read(from));
                remove0(from, false);
                return null;
            }
            File src = local(from);
            File dst = local(to);
            if (!src.exists()) throw new Fail("ENOENT", "no such file: " + from);
            if (!src.renameTo(dst)) throw new Fail("EIO", "could not rename " + from);
            return null;
        });
    }

    @JavascriptInterface
    public String remove(String path, boolean recursive) {
        return wrap(() -> {
            remove0(path, recursive);
            return null;
        });
    }

    private void remove0(String path, boolean recursive) throws Exception {
        if (isTree(path)) {
            DocumentsContract.deleteDocument(activity.getContentResolver(),
                    need(tree(path)).uri);
            return;
        }
        File f = local(path);
        if (!f.exists()) throw new Fail("ENOENT", "no such file: " + path);
        if (f.isDirectory() && recursive) deleteTree(f);
        else if (!f.delete()) throw new Fail("EIO", "could not delete " + path);
    }

    @JavascriptInterface
    public String mkdirs(String path) {
        return wrap(() -> {
            // Nothing is created inside a sync folder.
            if (isTree(path)) return null;
            File f = local(path);
            if (!f.isDirectory() && !f.mkdirs()) {
                throw new Fail("EIO", "could not create " + path);
            }
            return null;
        });
    }

    /** Compression helpers: base64 in, base64 out. */
    @JavascriptInterface
    public String gzip(String b64) {
        return wrap(() -> {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bo)) {
                gz.write(Base64.decode(b64, Base64.NO_WRAP));
            }
            return Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
        });
    }

    @JavascriptInterface
    public String gunzip(String b64, double maxBytes) {
        return wrap(() -> {
            try (GZIPInputStream gz = new GZIPInputStream(
                    new ByteArrayInputStream(Base64.decode(b64, Base64.NO_WRAP)))) {
                return Base64.encodeToString(readAll(gz, (long) maxBytes), Base64.NO_WRAP);
            }
        });
    }

    static byte[] readAll(InputStream in, long max) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] chunk = new byte[65536];
        long total = 0;
        for (int n; (n = in.read(chunk)) > 0; ) {
            total += n;
            if (total > max) throw new IOException("too large");
            bo.write(chunk, 0, n);
        }
        return bo.toByteArray();
    }

    static void deleteTree(File dir) {
        if (dir == null || !dir.exists()) return;
        File[] kids = dir.isDirectory() ? dir.listFiles() : null;
        if (kids != null) {
            for (File k : kids) deleteTree(k);
        }
        dir.delete();
    }
}
