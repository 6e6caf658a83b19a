/*
 * Copies zip packages from the Android assets into per-package folders under a target directory,
 * and builds a JSON configuration from the extracted model folders. extractAssets walks a list of
 * asset names and hands each one to extractAsset, rescaling each asset's progress into overall
 * progress. extractAsset skips a package whose stored .md5sum marker matches the MD5 of the asset;
 * otherwise it unzips the package and then writes the marker. loadNativeConfig wraps
 * buildNativeConfig, which reads the conf.xml files under the chosen constraint folders into one
 * JSON object, and it turns that method's exceptions into a logged null result.
 */
package engine;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import core.BaseEngineException;
import core.FileUtils;
import core.Logger;

/**
 * 用于复制assets下面的引擎资源，并且解压到指定的目录
 */
public abstract class ResourceExtractor {
    /**
     * Receives progress as a fraction, where 1.0 means done; both extract methods report 1.0 even
     * when nothing had to be extracted.
     */
    public interface ProgressListener {
        void onProgress(float progress);
    }

    /**
     * 比较本地已解压的资源包里的 ".md5sum" 文件是否与assets里的zip包的相同，
     * 相同则认为，已经解压过一次且没有改变，跳过此ZIP包的解压。
     */
    private static boolean isExtractNeeded(File res, File md5s, String zipMd5) throws BaseEngineException {
        boolean isNeeded = true;
        if (!res.exists() || !res.isDirectory() || !md5s.exists()) {
            isNeeded = true;
        } else if (md5s.isDirectory()) {
            FileUtils.deleteRecursively(md5s);
        } else {
            // Only an exact string match with the asset's MD5 skips extraction; an unreadable
            // marker raises an exception rather than forcing a re-extract.
            try {
                isNeeded = !FileUtils.readFile(md5s).equals(zipMd5);
            } catch (IOException e) {
                throw new BaseEngineException("file read fail: " + md5s.toString(), e);
            }
        }

        return isNeeded;
    }

    /**
     * 拷贝资源到外部目录 ，拷贝成功则为null，否则为错误信息
     *
     * @param assets       assets对象
     * @param assetName    待拷贝的zip文件名
     * @param targetRoot   zip存放的目标路径，内部将在此路径下以assetName（无后缀）建立文件夹，然后执行解压
     * @param listener     进度监听
     * @return 拷贝成功则为null，否则为错误信息
     */
    public static String extractAsset(AssetManager assets, String assetName, File targetRoot, ProgressListener listener) {
        // Failures are reported as a returned message rather than thrown, and callers treat null
        // as success.
        if (assets == null) {
            return "extract fail: 'assetMng' is null";
        }

        if (assetName == null) {
            return "extract fail: 'assetName' is null'";
        }

        if (targetRoot == null) {
            return "extract fail: 'targetRoot' is null";
        }

        // targetRoot is created with any missing parents; an existing one must be a readable,
        // writable directory.
        if (!targetRoot.exists()) {
            if (!targetRoot.mkdirs()) {
                return "extract fail: create 'targetRoot' directory fail: " + targetRoot.getAbsolutePath();
            }
        } else if (targetRoot.isFile()) {
            return "extract fail: 'targetRoot' is a file: " + targetRoot.getAbsolutePath();
        } else if (!targetRoot.canWrite()) {
            return "extract fail: 'targetRoot' can't be write: " + targetRoot.getAbsolutePath();
        } else if (!targetRoot.canRead()) {
            return "extract fail: 'targetRoot' can't be read: " + targetRoot.getAbsolutePath();
        }

        // The package folder is named after the asset without its extension; a name that strips to
        // empty is rejected.
        String targetName = FileUtils.stripExtension(assetName);
        if (targetName.isEmpty()) {
            return "extract fail: invalid asset: " + assetName;
        }

        File target = new File(targetRoot, targetName);
        File md5Sum = new File(target, ".md5sum");
        String zipMd5;
        try {
            // 校验md5sum, 比较MD5码一致性, 不一致或者不存在.md5sum, 则表示解压，写入md5sum代表完成.
            zipMd5 = FileUtils.md5OfAsset(assets, assetName);
            // When the marker matches, the earlier extraction is reused as is and progress jumps
            // straight to 1.0.
            if (!isExtractNeeded(target, md5Sum, zipMd5)) {
                if (listener != null) {
                    listener.onProgress(1.0f);
                }
                return null; // 无需解压
            }
        } catch (BaseEngineException e) {
            return "extract fail: " + e.getMessage();
        }

        // 解压到指定文件夹, 存放在文件夹名为zip文件名（不带扩展名）
        try {
            // The inner listener only forwards progress, so a null caller listener is tolerated.
            FileUtils.unzipAsset(assets, assetName, target, new FileUtils.ProgressListener() {
                @Override
                public void onProgress(float progress) {
                    if (listener != null) {
                        listener.onProgress(progress);
                    }

                }
            });
        } catch (BaseEngineException e) {
            return "extract fail: " + e.getMessage();
        }

        // 校验完成写入md5值, 标识解压成功
        try {
            // The marker is written only after unzipAsset returned without error, so a failed or
            // interrupted unzip never leaves a matching .md5sum and the next call extracts again.
            FileUtils.writeFile(md5Sum, zipMd5);
        } catch (IOException e) {
            return "extract fail: " + e.getMessage();
        }

        return null;
    }

    /**
     * 解压assets中的zip文件到指定目录
     *
     * @param assets     assets对象
     * @param assetNames 待解压的zip文件名集合
     * @param targetRoot zip存放的目标路径，内部将在此路径下以assetName（无后缀）建立文件夹，然后执行解压
     * @param listener   进度监听
     * @return 解压成功则为null，否则为错误信息
     */
    public static String extractAssets(AssetManager assets, String[] assetNames, File targetRoot,
            ProgressListener listener) {
        // Unlike in extractAsset, a null or empty assetNames counts as success, and it is checked
        // before targetRoot is created.
        if (assets == null) {
            return "extract fail: 'assetMng is null";
        }

        if (targetRoot == null) {
            return "extract fail: 'targetRoot' is null";
        }

        if (assetNames == null || assetNames.length == 0) { // 待拷贝资源名为空，则表示不需要资源拷贝
            if (listener != null) {
                listener.onProgress(1.0f); // 无需拷贝资源，则进度100%
            }
            return null;
        }

        if (!targetRoot.exists()) {
            if (!targetRoot.mkdirs()) {
                return "extract fail: create 'targetRoot' directory fail: " + targetRoot.getAbsolutePath();
            }
        } else if (targetRoot.isFile()) {
            return "extract fail: 'targetRoot' is a file: " + targetRoot.getAbsolutePath();
        } else if (!targetRoot.canWrite()) {
            return "extract fail: 'targetRoot' can't be write: " + targetRoot.getAbsolutePath();
        } else if (!targetRoot.canRead()) {
            return "extract fail: 'targetRoot' can't be read: " + targetRoot.getAbsolutePath();
        }

        int count = assetNames.length;
        String assetName;
        for (int i = 0; i < count; i++) {
            assetName = assetNames[i];
            // Null or blank names are skipped but still count toward progress; with count 4,
            // skipping index 1 reports (1+1)/4 = 0.5.
            if ((assetName == null) || (assetName = assetName.trim()).isEmpty()) {
                if (listener != null) {
                    listener.onProgress((float) (i + 1) / count);
                }
                continue;
            }

            // base captures the loop index for the anonymous listener, so an asset's own progress
            // p maps to (base + p) / count; index 2 of 4 at p = 0.5 reports 0.625.
            final int base = i;
            String errorInfo = extractAsset(assets, assetName, targetRoot, new ProgressListener() {
                @Override
                public void onProgress(float progress) {
                    if (listener != null) {
                        listener.onProgress((base + progress) / count);
                    }
                }
            });

            // The first failing asset stops the loop; packages extracted before it stay in place,
            // and later ones are not attempted.
            if (errorInfo != null) {
                return errorInfo;
            }
        }

        return null;
    }

    /**
     * 构建本地配置json
     */
    private static JSONObject buildNativeConfig(File resPath, String[] constraints)
            throws IOException, JSONException {
        // Bad arguments are raised as IOException, so loadNativeConfig logs them and returns null.
        if (resPath == null) {
            throw new IOException("'resRoot' is null");
        }

        if (!resPath.isDirectory()) {
            throw new IOException("'resRoot' not a dir: " + resPath.toString());
        }

        if (constraints == null) {
            throw new IOException("'resNames' is null");
        }

        // A returned object always carries enable = 1, plus one entry for each conf file that
        // parsed, keyed by its root element name.
        JSONObject cfgJson = new JSONObject();
        cfgJson.put("enable", 1);
        for (String constraint : constraints) {
            // Null or blank names, and names that are not subdirectories of resPath, are skipped
            // silently.
            if (constraint == null || (constraint = constraint.trim()).isEmpty()) {
                continue;
            }

            File constraintDir = new File(resPath, constraint);
            if (!constraintDir.isDirectory()) {
                continue;
            }

            // 枚举每一个约束目录
            File[] constraintFiles = constraintDir.listFiles();
            if (constraintFiles == null) {
                continue;
            }

            // 搜索每个约束目录下的配置文件，获取特定约束的参数：约束名、bin路径、lm路径
            for (File confFile : constraintFiles) {
                // The test is a suffix match on the whole path, so any file name ending in
                // conf.xml is read, not only a file named exactly conf.xml.
                if (!confFile.getAbsolutePath().endsWith("conf.xml")) {
                    continue;
                }
                String constraintName = null;
                String resLmPath = null;
                String resDirPath = null;

                try {
                    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    Document doc = builder.parse(confFile);
                    // The name of the document's root element becomes the constraint key, and its
                    // bin and lm children give the paths.
                    Node node = doc.getDocumentElement();
                    if (node != null) {
                        constraintName = node.getNodeName();
                        NodeList children = node.getChildNodes();
                        if (children != null) {
                            int len = children.getLength();
                            Node child;
                            // If bin or lm appears more than once, the last one wins; other
                            // children, including whitespace text nodes, are ignored.
                            for (int i = 0; i < len; i++) {
                                child = children.item(i);
                                if (child != null) {
                                    if (child.getNodeName().equals("bin")) {
                                        resDirPath = child.getTextContent();
                                    } else if (child.getNodeName().equals("lm")) {
                                        resLmPath = child.getTextContent();
                                    }
                                }
                            }
                        }
                    }
                } catch (ParserConfigurationException e) {
                    Logger.error("chivox", "xml parse: " + e.getMessage());
                } catch (SAXException e) {
                    Logger.error("chivox", "xml parse: " + e.getMessage());
                } catch (IOException e) {
                    Logger.error("chivox", "xml parse: " + e.getMessage());
                }

                if (constraintName == null) {
                    continue;
                }

                JSONObject subCfgJson = new JSONObject();
                // A relative path is joined to the constraint folder with a separator, while a
                // leading slash is appended as is, so for folder /r/eval both "bin" and "/bin"
                // give /r/eval/bin.
                if (resDirPath != null) {
                    subCfgJson.put("resDirPath", resDirPath.startsWith("/")
                            ? constraintDir.getAbsolutePath() + resDirPath
                            : constraintDir.getAbsolutePath() + File.separator + resDirPath);
                }
                if (resLmPath != null) {
                    subCfgJson.put("reslm", resLmPath.startsWith("/")
                            ? constraintDir.getAbsolutePath() + resLmPath
                            : constraintDir.getAbsolutePath() + File.separator + resLmPath);
                }
                // put replaces any earlier entry with the same root name, so conf files sharing a
                // root element keep only the one processed last.
                cfgJson.put(constraintName, subCfgJson);
            }
        }

        return cfgJson;
    }

    /**
     * 根据模型文件，生成本地化配置json
     *
     * @param resPath     待转换的目录
     * @param constraints 待转换的模型
     * @return 成功则返回配置json对象，否则返回null
     */
    public static JSONObject loadNativeConfig(File resPath, String[] constraints) {
        // Any IOException or JSONException from building, including the argument checks, yields
        // null after logging rather than a partial object.
        try {
            return buildNativeConfig(resPath, constraints);
        } catch (JSONException e) {
            Logger.error("chivox", "_loadNativeCfgJson(): JSONException " + e.getMessage());
        } catch (IOException e) {
            Logger.error("chivox", "_loadNativeCfgJson(): IOException " + e.getMessage());
        }
        return null;
    }
}
