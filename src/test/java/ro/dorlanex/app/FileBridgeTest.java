package ro.dorlanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FileBridgeTest extends AppTest {

  private static void ok(String result) {
    assertFalse(result, result.startsWith("\u0001"));
  }

  private static void fails(String code, String result) {
    assertTrue(result, result.startsWith("\u0001" + code + ":"));
  }

  @Test
  public void filesInAppStorage() throws Exception {
    ok(sfs.mkdirs("/data/songs/new"));
    ok(sfs.writeText("/data/songs/a.json", "{\"title\":\"Ä\"}"));
    assertEquals("{\"title\":\"Ä\"}", sfs.readText("/data/songs/a.json"));
    assertEquals("eyJ0aXRsZSI6IsOEIn0=", sfs.readB64("/data/songs/a.json"));
    ok(sfs.writeB64("/data/songs/b.bin", "AAEC"));
    assertEquals("AAEC", sfs.readB64("/data/songs/b.bin"));
    JSONObject stat = new JSONObject(sfs.stat("/data/songs/b.bin"));
    assertEquals(3, stat.getLong("size"));
    assertFalse(stat.getBoolean("dir"));
    assertTrue(new JSONObject(sfs.stat("/data/songs/new")).getBoolean("dir"));
    ok(sfs.copy("/data/songs/a.json", "/data/songs/new/c.json"));
    ok(sfs.rename("/data/songs/b.bin", "/data/songs/new/d.bin"));
    assertEquals("[\"c.json\",\"d.bin\"]", sorted(sfs.list("/data/songs/new")));
    assertEquals("[\"a.json\",\"new\"]", sorted(sfs.list("/data/songs")));
    fails("EIO", sfs.remove("/data/songs/new", false));
    ok(sfs.remove("/data/songs/a.json", false));
    ok(sfs.remove("/data/songs/new", true));
    assertEquals("[]", sfs.list("/data/songs"));
    assertTrue(sfs.list("/bundled/songs").contains("river-song.json"));

    fails("ENOENT", sfs.readText("/data/none.json"));
    fails("ENOENT", sfs.stat("/data/none.json"));
    fails("ENOENT", sfs.list("/data/none"));
    fails("ENOENT", sfs.writeText("/data/none/x.json", "{}"));
    fails("ENOENT", sfs.rename("/data/none.json", "/data/x.json"));
    fails("ENOENT", sfs.remove("/data/none.json", false));
    ok(sfs.writeText("/data/f", "x"));
    fails("ENOTDIR", sfs.list("/data/f"));
    fails("EACCES", sfs.readText("/etc/passwd"));
    fails("EACCES", sfs.list("/data/../bundled"));
    fails("EACCES", sfs.writeText("/database", "x"));
    Files.createSymbolicLink(new File(a.getFilesDir(), "data/out").toPath(),
        a.getCacheDir().toPath());
    fails("EACCES", sfs.list("/data/out"));
  }

  private static String sorted(String json) throws Exception {
    JSONArray in = new JSONArray(json);
    List<String> names = new ArrayList<>();
    for (int i = 0; i < in.length(); i++) names.add(in.getString(i));
    Collections.sort(names);
    return new JSONArray(names).toString();
  }

  @Test
  public void gzipRoundTripsAndGunzipStopsPastMaxBytes() {
    String zipped = sfs.gzip("aGVsbG8gaGVsbG8gaGVsbG8=");
    ok(zipped);
    assertEquals("aGVsbG8gaGVsbG8gaGVsbG8=", sfs.gunzip(zipped, 1000));
    fails("EIO", sfs.gunzip(zipped, 5));
    fails("EIO", sfs.gunzip("aGVsbG8=", 1000));
  }

  @Test
  public void filesInTheSyncFolder() throws Exception {
    File folder = new File(a.getCacheDir(), "sync");
    folder.mkdirs();
    Files.write(new File(folder, "song.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
    Uri tree = DocumentsContract.buildTreeDocumentUri(LocalDocuments.AUTHORITY, folder.getPath());
    host.pickFolder();
    idle();
    pick(tree);
    String root = "tree:" + Uri.encode(tree.toString());

    assertEquals("[\"song.json\"]", sfs.list(root));
    assertTrue(new JSONObject(sfs.stat(root)).getBoolean("dir"));
    assertEquals(2, new JSONObject(sfs.stat(root + "/song.json")).getLong("size"));
    assertEquals("{}", sfs.readText(root + "/song.json"));
    ok(sfs.writeText(root + "/new.json", "{\"a\":1}"));
    ok(sfs.writeText(root + "/song.json", "[1]"));
    assertEquals("[1]", new String(Files.readAllBytes(new File(folder, "song.json").toPath()),
        StandardCharsets.UTF_8));
    ok(sfs.writeB64("/data/m.mp4", "AAEC"));
    ok(sfs.copy("/data/m.mp4", root + "/m.mp4"));
    ok(sfs.copy(root + "/new.json", "/data/new.json"));
    assertEquals("{\"a\":1}", sfs.readText("/data/new.json"));
    ok(sfs.rename(root + "/new.json", root + "/moved.json"));
    ok(sfs.remove(root + "/m.mp4", false));
    assertEquals("[\"moved.json\",\"song.json\"]", sorted(sfs.list(root)));
    ok(sfs.mkdirs(root + "/sub"));
    assertFalse(new File(folder, "sub").exists());
    fails("ENOENT", sfs.readText(root + "/none.json"));
    fails("EACCES", sfs.readText(root + "/../x"));

    a.getContentResolver().releasePersistableUriPermission(tree,
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    fails("ENOENT", sfs.list(root));
  }
}
