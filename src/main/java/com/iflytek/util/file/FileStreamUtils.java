package com.iflytek.util.file;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * 文件流工具：读取文本、打开写入流
 */
public class FileStreamUtils {

    /**
     * Reads an asset as UTF-8 text; null when it cannot be read.
     */
    public static String readAssetText(Context context, String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            return readText(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads a file as UTF-8 text; null when it cannot be read.
     */
    public static String readFileText(String filePath) {
        try (InputStream in = new FileInputStream(filePath)) {
            return readText(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Opens a UTF-8 writer on the file, appending or overwriting; null when it cannot be opened.
     */
    public static PrintWriter openPrintWriter(File file, boolean append) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            return new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toString("UTF-8");
    }
}
