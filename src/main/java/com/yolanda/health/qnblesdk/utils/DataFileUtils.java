/*
 * File helpers for the initialisation file. They check and read a path the app supplies, and they
 * write and detect a copy in the app's private files directory under a fixed name. Reading and
 * writing use UTF-8, and failures are logged and reported as null or false rather than thrown.
 */
package com.yolanda.health.qnblesdk.utils;

import android.content.Context;

import com.dravanex.qnble.utils.QNLogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 初始化文件的读取，以及联网取得的初始化文件在本地的副本
 */
public class DataFileUtils {

    private static final String TAG = "DataFileUtils";
    private static final String LOCAL_FILE = "qn_first_data";

    /**
     * @return 文件存在且可读
     */
    public static boolean isFileUriValid(Context context, String path) {
        // Passing this check does not guarantee the read succeeds; readFileContent handles its own
        // failures.
        File file = new File(path);
        return file.isFile() && file.canRead();
    }

    /**
     * @return 文件的全部内容；读取失败时为 null
     */
    public static String readFileContent(Context context, String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            QNLogUtils.logAndWrite(TAG, "读取文件失败:" + e);
            return null;
        }
    }

    public static String getLocalPath(Context context) {
        return new File(context.getFilesDir(), LOCAL_FILE).getAbsolutePath();
    }

    public static boolean writeLocalFile(Context context, String content) {
        // Replaces any earlier copy, and the stream is closed whether the write succeeds or fails.
        try (FileOutputStream out = new FileOutputStream(getLocalPath(context))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            QNLogUtils.logAndWrite(TAG, "写入本地文件失败:" + e);
            return false;
        }
    }

    public static boolean hasLocalRecord(Context context) {
        // Checks presence only, so an empty or unparseable copy still counts as a record.
        return new File(getLocalPath(context)).isFile();
    }
}
