/*
 * Sends an audio file to a remote speech-recognition REST endpoint and returns the response body
 * unparsed. recognize reads the whole file and Base64-encodes it into a JSON body along with the
 * token, user id, format and fixed parameters. It then POSTs the body to the URL from buildUrl and
 * logs the request with the audio and the token masked.
 */
package com.lanvoro.voice.lib.speech;

import com.lib.commonlib.utils.MLog;
import com.lanvoro.voice.lib.io.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过发起http rest API方式调用百度语音的语音识别API，将音频文件识别成文字。
 */
public class SpeechRecognizer {

    /**
     * 是否使用https
     */
    private boolean useHttps = true;

    private String savedToken = null;


    /**
     * The scheme follows useHttps: true yields the https form of the endpoint, false the plain
     * http one.
     */
    private String buildUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("http");
        if (useHttps) {
            sb.append("s");
        }
        sb.append("://vop.baidu.com/server_api");
        return sb.toString();
    }

    /**
     * 读取音频文件，调取百度语音平台的在线识别接口，并返回识别结果
     *
     * @param token    百度语音接口调用鉴权
     * @param filePath 需要识别的音频文件，文件名后三位作为格式
     * @param cuid     用户ID
     * @return 百度语音接口调用返回识别结果
     * @throws IOException
     * @throws JSONException
     */
    public String recognize(String token, String filePath, String cuid) throws IOException, JSONException {
        //語音文件
        byte[] audio = readFileBytes(filePath);
        //base64
        String base64 = new String(Base64Encoder.encode(audio));

        MLog.i("url is : " + buildUrl());
        JSONObject postData = new JSONObject();
        postData.put("dev_pid", "1537");
        // The format is taken from the last three characters of the path, so "clip.wav" gives
        // "wav". A path shorter than three characters makes substring throw
        // StringIndexOutOfBoundsException.
        postData.put("format", filePath.substring(filePath.length() - 3));//文件类型
        postData.put("rate", 16000);
        postData.put("token", token);
        postData.put("cuid", cuid);
        postData.put("channel", "1");
        // len is the size of the raw audio, not the length of the Base64 text.
        postData.put("len", audio.length);
        postData.put("speech", base64);

        HttpURLConnection conn = (HttpURLConnection) new URL(buildUrl()).openConnection();
        // Only connecting is limited, to 5000 ms. No read timeout is set here.
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        out.write(postData.toString().getBytes());
        out.close();
        // The response is read only after the whole body has been written and the output stream
        // closed.
        String result = IoUtils.readResponse(conn);
        // The JSON is changed only after the request is sent, so these replacements affect only
        // the logged parameters, not what was sent.
        postData.put("speech", "base64Encode(getFileContent(FILENAME))");
        // 日志中不输出鉴权token
        postData.put("token", "******");
        MLog.i("params is :" + postData.toString());
        MLog.i("result:" + result);
        return result;
    }

    /**
     * Throws an IOException when the file is missing or unreadable. A failure on close
     * is only printed, so the bytes already read are still returned.
     */
    private byte[] readFileBytes(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.canRead()) {
            System.err.println("文件不存在或者不可读: " + file.getAbsolutePath());
            throw new IOException("文件不存在或者不可读: " + file.getAbsolutePath());
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            return IoUtils.readBytes(fis);
        } finally {
            // fis stays null when the FileInputStream constructor throws, and close is skipped in
            // that case.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
