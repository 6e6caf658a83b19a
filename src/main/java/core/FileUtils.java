/*
 * Static helpers for assets, files and byte buffers. Asset extraction empties or creates the
 * target directory, streams each zip entry into it, and reports progress from how much of the
 * asset stream has been consumed. Asset hashing streams the asset through MD5 and hex-encodes the
 * digest with toHex. The zero-terminated string helpers share findNulLength to cut a buffer at its
 * first zero byte.
 */
package core;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 文件工具类<br>
 */
public abstract class FileUtils {

    /**
     * 进度监听<br>
     */
    public interface ProgressListener {

        /**
         * 进度回调<br>
         *
         * @param progress 进度
         */
        void onProgress(float progress);
    }

    private static final String LOG_TAG = "aisdk";

    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Returns false for a missing, non-directory or unwritable path. Otherwise it deletes each
     * child with deleteRecursively, stops at the first failure, and leaves the directory itself in
     * place.
     */
    static boolean clearDirectory(File directory) {
        if (!directory.exists()) {
            return false;
        }

        if (!directory.isDirectory()) {
            return false;
        }

        if (!directory.canWrite()) {
            return false;
        }

        File[] files = directory.listFiles();
        boolean success = true;
        for (File f : files) {
            success = deleteRecursively(f);
            if (!success) {
                break;
            }
        }
        return success;
    }

    /**
     * A missing path counts as deleted, and a plain file goes straight to File.delete. A directory
     * is removed only after every child was deleted.
     */
    public static boolean deleteRecursively(File f) {
        if (!f.exists()) {
            return true;
        }

        if (!f.isDirectory()) {
            return f.delete();
        }

        // When the parent is null or not writable, the method returns false before touching any
        // child.
        File parent = f.getParentFile();
        if (null == parent || !parent.canWrite()) {
            return false;
        }

        boolean success = true;
        for (File child : f.listFiles()) {
            if (child.isFile()) {
                success = child.delete();
            } else {
                success = deleteRecursively(child);
            }
            if (!success) {
                break;
            }
        }

        // On a child failure the directory and its remaining children are left in place.
        if (!success) {
            return false;
        } else {
            return f.delete();
        }
    }

    /**
     * 解压asset资源文件<br>
     *
     * @param am         asset管理器
     * @param asset      asset资源名称
     * @param targetDir  目标路径
     * @param onProgress 进度监听
     * @throws BaseEngineException 解压存在异常则抛出异常
     */
    public static void unzipAsset(AssetManager am, String asset, File targetDir, ProgressListener onProgress) throws BaseEngineException {
        // An existing target must be a writable directory, and it is emptied so files from an
        // earlier extraction do not remain.
        if (targetDir.exists()) {
            if (!targetDir.isDirectory()) {
                final String error = "unzipAsset fail: target isn't dir: " + targetDir.getAbsolutePath();
                throw new BaseEngineException(error);
            }
            if (!targetDir.canWrite()) {
                final String error = "unzipAsset fail: cannot write to target dir: " + targetDir.getAbsolutePath();
                throw new BaseEngineException(error);
            }

            if (!FileUtils.clearDirectory(targetDir)) {
                final String error = "unzipAsset fail: delete old files fail: " + targetDir.getAbsolutePath();
                throw new BaseEngineException(error);
            }
        }
        // Reached only when the target did not exist; mkdirs also creates any missing parents.
        if (!targetDir.exists()) {
            boolean success = targetDir.mkdirs();
            if (!success) {
                final String error = "unzipAsset fail: create target dir fail: " + targetDir.getAbsolutePath();
                throw new BaseEngineException(error);
            }
        }

        // Entries are resolved against the canonical directory, so the containment check below
        // compares canonical paths.
        File canonicalTargetDir;
        try {
            canonicalTargetDir = targetDir.getCanonicalFile();
        } catch (IOException ex) {
            final String error = "unzipAsset fail: IOException " + ex.getMessage();
            throw new BaseEngineException(error);
        }

        InputStream is;
        try {
            is = am.open(asset);
        } catch (IOException ex) {
            final String error = "unzipAsset fail: open asset fail: " + asset;
            throw new BaseEngineException(error, ex);
        }

        // The stream's available() count is taken as the total size. Progress is the fraction
        // already consumed: for example, 1000 bytes total with 250 still available gives 0.75.
        int totalBytes = 0;
        try {
            totalBytes = is.available();
        } catch (IOException ex) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            final String error = "unzipAsset fail: IOException " + ex.getMessage();
            throw new BaseEngineException(error, ex);
        }

        ZipEntry ze;
        ZipInputStream zis = new ZipInputStream(is);
        try {
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    File dir = new File(canonicalTargetDir, ze.getName());
                    if (!dir.exists()) {
                        if (!dir.mkdirs()) {
                            throw new IOException("mkdirs fail: " + dir.getAbsolutePath());
                        }
                    }
                } else {
                    File f = new File(canonicalTargetDir, ze.getName());
                    // A file entry whose canonical path does not start with the target path, such
                    // as a name climbing out with "..", is rejected and stops the extraction.
                    if (!f.getCanonicalPath().startsWith(canonicalTargetDir.getAbsolutePath())) {
                        throw new IOException("extract out of bundle: " + ze.getName());
                    }
                    File parent = f.getParentFile();
                    if (!parent.exists()) {
                        if (!parent.mkdirs()) {
                            throw new IOException("mkdirs fail: " + parent.getAbsolutePath());
                        }
                    }
                    // copyZipEntry reads only to the end of the current entry, which leaves the
                    // stream ready for the next getNextEntry.
                    copyZipEntry(zis, f);
                }

                if (null != onProgress) {
                    onProgress.onProgress((float) (totalBytes - is.available()) / totalBytes);
                }
            }
        } catch (IOException ex) {
            // Any IO failure, including the mkdirs and containment checks above, becomes a
            // BaseEngineException. Files already written stay in the target.
            final String error = "unzipAsset fail: " + ex.getMessage();
            throw new BaseEngineException(error, ex);
        } finally {
            try {
                zis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A final 1.0 is reported after the stream is closed, whatever the last per-entry fraction
        // was.
        if (null != onProgress) {
            onProgress.onProgress(1.0f);
        }
    }

    /**
     * 将zip源写入target文件<br>
     *
     * @param zipInputStream zip输入流
     * @param target         要写入的文件
     * @throws IOException 抛出IO异常
     */
    private static void copyZipEntry(ZipInputStream zipInputStream, File target) throws IOException {
        // Creates the file if needed, then overwrites it with the entry's bytes in 4096-byte
        // chunks until read returns -1 at the end of the entry. An already existing file is only
        // logged, and FileOutputStream then truncates it.
        try {
            if (!target.createNewFile()) {
                Logger.debug(LOG_TAG, "create file but it already exists: " + target.getAbsolutePath());
            }
        } catch (IOException ex) {
            final String error = "create file fail: " + target.getAbsolutePath();
            throw new IOException(error);
        }

        FileOutputStream writer;
        try {
            writer = new FileOutputStream(target);
        } catch (IOException ex) {
            final String error = "copy file fail: " + target.getAbsolutePath();
            throw new IOException(error);
        }

        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = zipInputStream.read(buffer)) >= 0) {
                writer.write(buffer, 0, read);
            }
        } catch (IOException ex) {
            final String error = "copy file fail: " + target.getAbsolutePath();
            throw new IOException(error);
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取asset资源的md5sum值<br>
     *
     * @param am    asset管理器
     * @param asset asset资源名称
     * @return md5sum字符串
     * @throws BaseEngineException 获取异常则抛出异常
     */
    public static String md5OfAsset(AssetManager am, String asset) throws BaseEngineException {
        // Streams the whole asset through MD5 and returns the 16-byte digest as 32 lowercase hex
        // characters.
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            final String error = "md5sumOfAsset(): NoSuchAlgorithmException " + ex.getMessage();
            throw new BaseEngineException(error, ex);
        }

        InputStream is;
        try {
            is = am.open(asset);
        } catch (IOException ex) {
            final String error = "md5sumOfAsset(): open asset fail: " + asset;
            throw new BaseEngineException(error, ex);
        }

        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer, 0, buffer.length)) >= 0) {
                md5.update(buffer, 0, read);
            }
        } catch (IOException ex) {
            final String error = "md5sumOfAsset(): read asset fail: " + asset;
            throw new BaseEngineException(error, ex);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        byte[] digest = md5.digest();
        return toHex(digest);
    }

    /**
     * 读取文件<br>
     *
     * @param file 要读取的文件
     * @return 读取后的字符串
     * @throws IOException 读取异常抛出IO异常
     */
    public static String readFile(File file) throws IOException {
        // Sizes the buffer from the file length and decodes the bytes returned by a single read,
        // using the platform default charset.
        byte[] buffer = new byte[(int) file.length()];
        InputStream is = new FileInputStream(file);
        try {
            int read = is.read(buffer);
            return new String(buffer, 0, read);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 写入文件字符<br>
     *
     * @param file 要写入的文件
     * @param text 写入的字符
     * @throws IOException 写入异常抛出IO异常
     */
    public static void writeFile(File file, String text) throws IOException {
        // FileWriter replaces any existing content and encodes with the platform default charset.
        Writer writer = new FileWriter(file);
        try {
            writer.write(text);
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将byte数组转成16进制字符串<br>
     *
     * @param data byte数组
     * @return 转换的字符串
     */
    static String toHex(byte[] data) {
        // Masking with 0xff turns the signed byte into 0 to 255 before the nibbles are taken, high
        // nibble first. For example, byte -81 gives b=175; 175>>>4=10 gives 'a' and 175&0xf=15
        // gives 'f', so the result is "af".
        final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6',
                '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xff;
            out[i * 2] = HEX_DIGITS[b >>> 4];
            out[i * 2 + 1] = HEX_DIGITS[b & 0xf];
        }

        return new String(out);
    }

    /**
     * 将字符类型的文件名除去后缀<br>
     *
     * @param filename 文件名
     * @return 除去后缀的文件名
     */
    public static String stripExtension(String filename) {
        // Drops everything up to the last separator, then the last dot and what follows it. A dot
        // at index 0 is kept, so "/a/.profile" stays ".profile" while "/a/b.tar.gz" becomes
        // "b.tar".
        String trimmed = filename.substring(filename.lastIndexOf(File.separator) + 1);
        int idx = trimmed.lastIndexOf(".");
        if (idx > 0) {
            return trimmed.substring(0, idx);
        } else {
            return trimmed;
        }
    }

    /**
     * 查找存在的NULL的长度<br>
     *
     * @param data 数据
     * @param len  长度
     * @return 查找到的长度
     */
    public static int findNulLength(byte[] data, int len) {
        // Scans at most min(len, data.length) bytes and returns the index of the first zero byte,
        // or that limit if there is none. For example, {65,66,0,67} with len 10 gives 2.
        if (data == null) {
            return 0;
        }
        int max = Math.min(len, data.length);
        for (int i = 0; i < max; ++i) {
            if (data[i] == 0) {
                return i;
            }
        }
        return max;
    }

    /**
     * 获取零终止的byte转成字符串<br>
     */
    public static String bytesToStringLimit(byte[] data, int maxLen) {
        // A maxLen larger than the array is capped at data.length by findNulLength.
        return new String(data, 0, findNulLength(data, maxLen), UTF8_CHARSET);
    }

    /**
     * 获取零终止的byte转成字符串<br>
     */
    public static String bytesToString(byte[] data) {
        // Scans the whole array, so a buffer with no zero byte is decoded in full.
        return new String(data, 0, findNulLength(data, data.length), UTF8_CHARSET);
    }
}
