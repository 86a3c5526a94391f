/*
 * Stand-in replacement for the common library's file helper (com.lib.commonlib.utils.FileUtil).
 */
package com.lib.commonlib.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /** Copies an asset (a file, or a folder with what it holds) to path. */
    public static void copyFilesFassets(Context context, String assetPath, String path) {
        try {
            String[] names = context.getAssets().list(assetPath);
            if (names != null && names.length > 0) {
                new File(path).mkdirs();
                for (String name : names) {
                    copyFilesFassets(context, assetPath + "/" + name, path + "/" + name);
                }
                return;
            }
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try (InputStream in = context.getAssets().open(assetPath);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            MLog.e("copy asset " + assetPath + " failed", e);
        }
    }
}
