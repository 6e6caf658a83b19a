/*
 * Tests the resource calls. extractRes takes an asset folder, zip names, a target directory and a
 * progress id; it unzips into the target, leaves a .md5sum beside the files and sends [id, 1.0f]
 * on the callback channel when done, and a second run with a matching .md5sum extracts nothing.
 * loadNativeCfg takes a root and directory names and returns JSON with enable and one entry per
 * XML root element, whose paths are made absolute under that directory.
 */
package aiengine.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ResourceCallsTest extends PluginTestBase {

    private final File root = RuntimeEnvironment.getApplication().getFilesDir();

    @Test
    public void extractResUnzipsOnceAndReportsProgress() throws Exception {
        File target = new File(root, "res");
        // The reply is a null success; progress comes only as callback events.
        Reply reply = call("extractRes", "res", Arrays.asList("demo.zip"), target.getPath(), "x-1");
        assertNull(reply.ok());
        File model = new File(target, "demo/eval/bin/model.txt");
        assertEquals("model", new String(Files.readAllBytes(model.toPath()), "UTF-8"));
        assertTrue(new File(target, "demo/.md5sum").isFile());
        // A two-element event of the id and 1.0f marks the end of extraction.
        awaitEvent(e -> e.equals(Arrays.asList("x-1", 1.0f)));

        // the .md5sum matches, so a second run leaves the files alone
        assertTrue(model.delete());
        assertNull(call("extractRes", "res", Arrays.asList("demo.zip"), target.getPath(), "x-2").ok());
        awaitEvent(e -> e.equals(Arrays.asList("x-2", 1.0f)));
        assertFalse(model.exists());
        // Every event is a two-element progress event; extractRes sends nothing else.
        for (List<Object> e : events) {
            assertEquals(2, e.size());
        }
    }

    @Test
    public void extractResOfAMissingAssetFails() {
        Reply reply = call("extractRes", "res", Arrays.asList("missing.zip"), root.getPath(), "x");
        // A missing asset is refused with -1, and its name is in the message.
        assertEquals("-1", reply.code);
        assertTrue(reply.message.contains("missing.zip"));
    }

    @Test
    public void loadNativeCfgReadsEachConfXml() throws Exception {
        File a = new File(root, "cfg/a");
        File b = new File(root, "cfg/b");
        assertTrue(a.mkdirs() && b.mkdirs());
        Files.write(new File(a, "conf.xml").toPath(), "<en.word><bin>/bin</bin><lm>lm</lm></en.word>".getBytes());
        // Named x.conf.xml, not conf.xml, yet the test expects its element to be read as well.
        Files.write(new File(b, "x.conf.xml").toPath(), "<en.sent><bin>res</bin></en.sent>".getBytes());

        // " b " is expected to be trimmed, and "none", which doesn't exist, to be skipped without
        // error.
        String reply = (String) call("loadNativeCfg", new File(root, "cfg").getPath(), Arrays.asList("a", " b ", "none")).ok();

        JSONObject cfg = new JSONObject(reply);
        assertEquals(1, cfg.getInt("enable"));
        // Both "/bin" and "lm" are joined under a's absolute path, with or without a leading
        // slash.
        assertEquals(a.getAbsolutePath() + "/bin", cfg.getJSONObject("en.word").getString("resDirPath"));
        assertEquals(a.getAbsolutePath() + "/lm", cfg.getJSONObject("en.word").getString("reslm"));
        assertEquals(b.getAbsolutePath() + "/res", cfg.getJSONObject("en.sent").getString("resDirPath"));
        // An element without lm gets no reslm.
        assertFalse(cfg.getJSONObject("en.sent").has("reslm"));
        // Just enable, en.word and en.sent.
        assertEquals(3, cfg.length());
    }
}
