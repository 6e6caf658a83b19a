/*
 * Tests the plug-in's calls outside evaluation: the platform version string, an unknown method, a
 * device id that repeats across calls, serial numbers and provision. The serial-number test works
 * with a file the plug-in is expected to cache per appKey in the app's files directory: with no
 * file the licence answer holds an error, with the file written by the test its text comes back,
 * and clearSavedSerialNumber removes it.
 */
package aiengine.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PlatformCallsTest extends PluginTestBase {

    /**
     * The cache file the plug-in is expected to use for appKey test-key.
     */
    private final File cached = new File(RuntimeEnvironment.getApplication().getFilesDir(),
            "chivox_serial_number_test-key.txt");

    private static Map<String, Object> appKey(String key) {
        Map<String, Object> map = new HashMap<>();
        map.put("appKey", key);
        return map;
    }

    @Test
    public void platformVersionNamesTheRelease() {
        assertEquals("Android 15", call("getPlatformVersion").ok());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // A method the plug-in doesn't know ends in notImplemented, not in an error reply.
        assertTrue(call("aiengineRestart").notImplemented);
    }

    @Test
    public void deviceIdStaysTheSame() {
        String id = (String) call("getDeviceId").ok();
        assertNotNull(id);
        assertFalse(id.isEmpty());
        assertEquals(id, call("getDeviceId").ok());
    }

    @Test
    public void serialNumberComesFromTheCacheElseTheLicenceRefuses() throws Exception {
        String id = newEngine();
        JSONObject refused = new JSONObject((String) call("getSerialNumber", id, appKey("test-key")).ok());
        assertTrue(refused.has("error"));
        // A refused lookup leaves no cache file behind.
        assertFalse(cached.exists());

        Files.write(cached.toPath(), "1234-abcd".getBytes());
        // The appKey is given with spaces around it, and the test expects them to be ignored when
        // the file is found.
        JSONObject saved = new JSONObject((String) call("getSerialNumber", id, appKey(" test-key ")).ok());
        assertEquals("1234-abcd", saved.getString("serialNumber"));

        assertEquals(true, call("clearSavedSerialNumber", "test-key").ok());
        assertFalse(cached.exists());
        // Clearing again with no file left still answers true.
        assertEquals(true, call("clearSavedSerialNumber", "test-key").ok());
        // without an appKey nothing is cached, and the licence is asked
        assertTrue(new JSONObject((String) call("getSerialNumber", id, new HashMap<>()).ok()).has("error"));
    }

    @Test
    public void provisionIsRefused() throws Exception {
        String id = newEngine();
        assertTrue(new JSONObject((String) call("getProvision", id, appKey("test-key")).ok()).has("error"));
        // An unknown engine id is refused with code "error".
        assertEquals("error", call("getProvision", "no-such-engine", appKey("test-key")).code);
    }
}
