/*
 * Lazily created singleton that holds fixed version numbers and, when first created, asks AIEngine
 * for its version JSON and its module list.
 */
package engine;

import com.chivox.AIEngine;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import core.FileUtils;

public class SdkInfo {
    /**
     * volatile lets the double-checked locking in getInstance publish the fully built object to
     * other threads.
     */
    private static volatile SdkInfo instance = null;
    public final int versionMajor;
    public final int versionMinor;
    public final int versionPatch;
    public final int versionTweak;
    public final String versionBuild;
    public final String version;
    public String commonSdkVersion;
    public String commonSdkModules;

    protected SdkInfo() {
        versionMajor = 2;
        versionMinor = 0;
        versionPatch = 10;
        versionTweak = 0;
        versionBuild = "";
        version = "2.0.10";

        // Stays empty when the engine's reply is not valid JSON or lacks a version key; the
        // exception is only printed.
        commonSdkVersion = "";
        // 获取SDK的版本信息
        try {
            byte[] optiondata = new byte[2048];
            Arrays.fill(optiondata, (byte) 0);
            // The engine fills the zeroed 2048-byte buffer and returns a length, and only that
            // many bytes are turned into a string.
            int len = AIEngine.aiengine_opt(0, AIEngine.AIENGINE_OPT_GET_VERSION, optiondata, optiondata.length);
            String strjson = FileUtils.bytesToStringLimit(optiondata, len);
            JSONObject j = new JSONObject(strjson);
            if(j.has("version")) {
                commonSdkVersion = j.getString("version");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 获取SDK模块相关信息
        byte[] optiondata = new byte[2048];
        Arrays.fill(optiondata, (byte)0);
        // The module reply is kept as raw text and is not parsed.
        int len = AIEngine.aiengine_opt(0, AIEngine.AIENGINE_OPT_GET_MODULES, optiondata, optiondata.length);
        commonSdkModules = FileUtils.bytesToStringLimit(optiondata, len);
    }

    public static SdkInfo getInstance() {
        // Only the first call builds the object and runs the engine queries; later calls return
        // the same instance without locking.
        if(instance == null) {
            synchronized (SdkInfo.class) {
                if(instance == null) {
                    instance = new SdkInfo();
                }
            }
        }

        return instance;
    }

    @Override
    public String toString() {
        return "SdkInfo{" +
                "versionMajor=" + versionMajor +
                ", versionMinor=" + versionMinor +
                ", versionPatch=" + versionPatch +
                ", versionTweak=" + versionTweak +
                ", versionBuild='" + versionBuild + '\'' +
                ", version='" + version + '\'' +
                ", commonSdkVersion='" + commonSdkVersion + '\'' +
                ", commonSdkModules='" + commonSdkModules + '\'' +
                '}';
    }
}
