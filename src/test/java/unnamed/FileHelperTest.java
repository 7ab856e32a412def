/*
 * Checks FileHelper against the emulated file root. The WNW4 folder is opened once in setUp and is
 * the base of every relative path, so all tests share one folder and each uses names of its own.
 * Saved bytes and JSON load back exactly, and deleting a folder removes its nested contents on the
 * host disk. unpackArchive expands a package built here: an entry count, then a name, length and
 * bytes for each entry, compressed as zlib or as raw DEFLATE.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.zip.Deflater;

import org.junit.BeforeClass;
import org.junit.Test;

/** File store rules: bytes and JSON under the WNW4 folder, recursive delete, unpacking a .wnw package. */
public class FileHelperTest {

    private static FileHelper files;

    @BeforeClass
    public static void setUp() throws Exception {
        MidpTestSupport.init();
        files = FileHelper.getInstance();
        files.openFolder("WNW4", 1);
    }

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // The content depends on index and seed, so a shifted, truncated or stale load fails
            // the comparison.
            b[i] = (byte) (i * 31 + seed);
        }
        return b;
    }

    @Test
    public void theStoreLivesInTheWnw4FolderOfTheFirstRoot() throws Exception {
        assertTrue(files.getBasePath(), files.getBasePath().startsWith("file:///"));
        assertTrue(files.getBasePath(), files.getBasePath().endsWith("WNW4/"));
        assertTrue(files.isDirectory(""));
        files.saveBytes("where.txt", "x".getBytes());
        // The file URL base maps to c:/WNW4 under MidpTestSupport.fileRoot, checked directly with
        // java.io.File.
        assertTrue(new File(MidpTestSupport.fileRoot, "c:/WNW4/where.txt").isFile());
    }

    @Test
    public void savedBytesLoadBackWhole() throws Exception {
        files.createDirectory("bytes");
        // A 200000-byte file checks that loadBytes returns all of it and that getFileSize reports
        // its exact length.
        byte[] big = bytes(200000, 7);
        files.saveBytes("bytes/big.bin", big);
        assertTrue(files.fileExists("bytes/big.bin"));
        assertFalse(files.fileExists("bytes/none.bin"));
        assertArrayEquals(big, files.loadBytes("bytes/big.bin"));
        assertEquals(big.length, files.getFileSize("bytes/big.bin"));

        files.saveBytes("bytes/big.bin", bytes(3, 1)); // overwritten files keep only the new bytes
        assertArrayEquals(bytes(3, 1), files.loadBytes("bytes/big.bin"));
    }

    @Test
    public void savedJsonLoadsBack() throws Exception {
        JsonObject json = new JsonObject("{\"ids\":[\"gallery\",\"blank\"],\"n\":20,\"name\":\"K\u00f6ln\"}");
        files.saveBytes("test.json", json.toBytes());
        JsonObject back = files.loadJson("test.json");
        assertEquals(20, back.getInt("n"));
        assertEquals("gallery", back.getArray("ids").getString(0));
        assertEquals(2, back.getArray("ids").size());
        // A missing file gives null rather than an exception.
        assertEquals(null, files.loadJson("missing.json"));
        // a widget's saved settings are the settings it gives
        files.createDirectory("w7");
        files.saveBytes("w7/settings.json", "{\"city\":\"Bonn\"}".getBytes("UTF-8"));
        WidgetInfo widget = new WidgetInfo();
        // getSettings reads settings.json from the folder named by tmoId.
        widget.tmoId = "w7";
        assertEquals("Bonn", widget.getSettings().getString("city"));
    }

    @Test
    public void deleteRemovesAFolderWithNestedFolders() throws Exception {
        files.createDirectory("w1");
        files.createDirectory("w1/sub");
        files.createDirectory("w1/sub/deeper");
        files.saveBytes("w1/a.txt", bytes(10, 1));
        files.saveBytes("w1/sub/b.txt", bytes(10, 2));
        files.saveBytes("w1/sub/deeper/c.txt", bytes(10, 3));
        // A single call on the top folder must clear three levels; this is checked through
        // FileHelper and again on the host disk.
        files.deleteFile("w1");
        assertFalse(files.fileExists("w1"));
        assertFalse(new File(MidpTestSupport.fileRoot, "c:/WNW4/w1").exists());
    }

    private static byte[] pack(String[] names, byte[][] contents, boolean zlib) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(raw);
        // Entry count as a big-endian int, then for each entry a modified-UTF-8 name with its
        // length prefix, a length int and the bytes.
        out.writeInt(names.length);
        for (int i = 0; i < names.length; i++) {
            out.writeUTF(names[i]);
            out.writeInt(contents[i].length);
            out.write(contents[i]);
        }
        out.flush();
        // The nowrap flag is the inverse of zlib: true leaves out the zlib header and checksum and
        // gives raw DEFLATE.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, !zlib);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Drains the deflater 4096 bytes at a time until it is finished, so output of any size is
        // collected.
        while (!deflater.finished()) {
            packed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return packed.toByteArray();
    }

    private static void checkUnpack(String tmoId, boolean zlib) throws Exception {
        String[] names = { "assets.json", "main.ks", "icon.png" };
        // A 5000-byte binary entry and a zero-length one test that empty entries are still
        // created; assets.json is parsed afterwards to confirm its text survived.
        byte[][] contents = { "{\"kscript\":{\"savename\":\"main.ks\"}}".getBytes("UTF-8"), bytes(5000, 4), new byte[0] };
        files.createDirectory(tmoId);
        files.saveBytes(tmoId + "/" + tmoId + ".wnw", pack(names, contents, zlib));
        // The package is saved inside the widget folder and unpacked into that same folder.
        files.unpackArchive(tmoId + "/" + tmoId + ".wnw", tmoId);
        for (int i = 0; i < names.length; i++) {
            assertTrue(names[i], files.fileExists(tmoId + "/" + names[i]));
            assertArrayEquals(names[i], contents[i], files.loadBytes(tmoId + "/" + names[i]));
        }
        assertEquals("main.ks", files.loadJson(tmoId + "/assets.json").getObject("kscript").getString("savename"));
    }

    @Test
    public void unpackArchiveWritesEachEntryIntoTheWidgetFolder() throws Exception {
        checkUnpack("w100", true);   // zlib stream
        checkUnpack("w101", false);  // raw DEFLATE
    }
}
