/*
 * Checks that the SdkInfo singleton reads the SDK version, the engine version and the engine's
 * module list.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkInfoTest {

    @Test
    public void sdkInfoReadsTheNativeVersionAndModules() {
        SdkInfo info = SdkInfo.getInstance();
        assertEquals("2.0.10", info.version);
        assertEquals("0.1.0", info.commonSdkVersion);
        // Matching the quoted name in the raw JSON list keeps a longer module name that contains
        // vad from passing.
        assertTrue(info.commonSdkModules, info.commonSdkModules.contains("\"vad\""));
    }
}
