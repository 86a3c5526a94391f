/*
 * Downloads the URL to a file in the app's cache, then recognises that file as
 * FileRecognitionTask does; the file is deleted afterwards. A failed download reports 1005.
 */
package com.quadatra.speech.recognition.task;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.utils.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetFileRecognitionTask extends FileRecognitionTask {
    /**
     * The fixed name means every run writes to and then deletes the same cache file.
     */
    static final String CACHE_FILE_NAME = "gender_recognition_download";
    private final String url;

    public NetFileRecognitionTask(String url) {
        this.url = url;
    }

    @Override
    protected void execute() {
        File file = new File(CommonLib.getInstance().getContext().getCacheDir(), CACHE_FILE_NAME);
        try {
            download(file);
            // filePath is set before super.execute() so that the inherited file recognition reads
            // the downloaded copy.
            filePath = file.getPath();
            super.execute();
        } catch (IOException e) {
            MLog.e("download " + url + " fail", e);
            callbackError(1005, "download fail: " + e.getMessage(), recognitionCallback);
        } finally {
            // Runs on success and on failure, so a partly written download is removed as well.
            file.delete();
        }
    }

    private void download(File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A connect or read that stalls past 10 seconds throws an IOException, which execute()
        // reports as 1005.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Any status other than 200 aborts the download before the file is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("http code " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
        } finally {
            // Runs even when a non-200 status throws, so the connection is always released.
            connection.disconnect();
        }
    }
}
