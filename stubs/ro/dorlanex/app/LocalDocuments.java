// Stand-in for the phone's storage documents provider (the system pickers' side of the Storage
// Access Framework): serves this machine's files, a folder as a document tree and a file as a
// picked document, in the URI forms that DocumentsContract builds. Document ids are absolute
// paths; a child's id is its folder's id + "/" + its name.
package ro.dorlanex.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriPermission;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

import org.robolectric.Robolectric;

public class LocalDocuments extends ContentProvider {
  public static final String AUTHORITY = "stubs.documents";

  private static final String[] COLUMNS = { Document.COLUMN_DOCUMENT_ID,
      Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED,
      Document.COLUMN_MIME_TYPE, "_size" };

  /** Registers the provider with Robolectric under AUTHORITY. */
  public static void install() {
    ProviderInfo info = new ProviderInfo();
    info.authority = AUTHORITY;
    info.exported = true;
    info.grantUriPermissions = true;
    Robolectric.buildContentProvider(LocalDocuments.class).create(info);
  }

  @Override public boolean onCreate() { return true; }

  private static File file(Uri uri) throws FileNotFoundException {
    File f = new File(DocumentsContract.getDocumentId(uri));
    if (!f.exists()) throw new FileNotFoundException(f.getPath());
    return f;
  }

  private static String type(File f) {
    if (f.isDirectory()) return Document.MIME_TYPE_DIR;
    String name = f.getName();
    String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
        name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
    return m != null ? m : "application/octet-stream";
  }

  /** A tree's children, or a single document; null when it is gone, as the system answers. */
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
      String sort) {
    MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
    try {
      File f = file(uri);
      File[] rows = { f };
      if (uri.getPath().endsWith("/children")) {
        checkGrant(uri);
        rows = f.listFiles();
        if (rows == null) return null;
      }
      for (File r : rows) {
        Object[] values = { r.getPath(), r.getName(), r.length(), r.lastModified(), type(r),
            r.length() };
        // The builder keeps only the columns that the cursor was asked for.
        MatrixCursor.RowBuilder b = c.newRow();
        for (int i = 0; i < COLUMNS.length; i++) b.add(COLUMNS[i], values[i]);
      }
      return c;
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  /** As on a phone, a tree is readable only while the app holds its persisted grant. */
  private void checkGrant(Uri uri) {
    String tree = DocumentsContract.getTreeDocumentId(uri);
    for (UriPermission p : getContext().getContentResolver().getPersistedUriPermissions()) {
      if (DocumentsContract.isTreeUri(p.getUri())
          && tree.equals(DocumentsContract.getTreeDocumentId(p.getUri()))) return;
    }
    throw new SecurityException("no grant for " + uri);
  }

  @Override public String getType(Uri uri) {
    try {
      return type(file(uri));
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    File f = mode.startsWith("r") ? file(uri) : new File(DocumentsContract.getDocumentId(uri));
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
  }

  /** DocumentsContract.createDocument and deleteDocument come here. */
  @Override public Bundle call(String method, String arg, Bundle extras) {
    Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
    Bundle out = new Bundle();
    try {
      File f = file(uri);
      if (method.equals("android:createDocument")) {
        File made = new File(f, extras.getString(Document.COLUMN_DISPLAY_NAME));
        boolean dir = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE));
        if (dir ? !made.mkdir() : !made.createNewFile()) throw new IOException("exists: " + made);
        out.putParcelable(DocumentsContract.EXTRA_URI,
            DocumentsContract.buildDocumentUriUsingTree(uri, made.getPath()));
      } else if (method.equals("android:deleteDocument")) {
        FileBridge.deleteTree(f);
        if (f.exists()) throw new IOException("could not delete " + f);
      } else {
        throw new UnsupportedOperationException(method);
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return out;
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }

  @Override public int delete(Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }
}
