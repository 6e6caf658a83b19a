/*
 * Exposes the engine version as a static string read through getVersion.
 */
package engine;

/**
 * 获取语音评测引擎版本。
 *
 */
public abstract class EngineVersion {

    private static String version = "";

    /**
     * 获取引擎版本号。
     * @return 引擎版本号。
     */
    public static String getVersion() {
        return version;
    }
}
