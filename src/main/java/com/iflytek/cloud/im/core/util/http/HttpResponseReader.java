/*
 * Reads the entity of an Apache HttpClient response fully into a String. readBody guards against a
 * null response and turns I/O failures into ResponseException, while entityToString does the
 * buffering and UTF-8 decoding.
 */
package com.iflytek.cloud.im.core.util.http;

import com.iflytek.cloud.im.core.exception.ResponseException;
import com.iflytek.cloud.im.core.util.LogDebug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.CharArrayBuffer;

public class HttpResponseReader {

    private static Pattern numericEntityPattern = Pattern.compile("&#([0-9]{3,5});");

    private final HttpResponse response;

    private String tag = "Response";

    public HttpResponseReader(HttpResponse response) {
        this.response = response;
    }

    public String readBody() throws ResponseException {
        // A null response yields null, whereas a missing entity or stream yields an empty string.
        if (this.response == null) {
            return null;
        }
        try {
            final HttpEntity entity = response.getEntity();
            return entityToString(entity);
        } catch (IOException e) {
            throw new ResponseException(e.getMessage(), e);
        }
    }

    /**
     * 消息体转换成字符串
     */
    private String entityToString(HttpEntity entity) throws IOException, ResponseException {
        if (entity == null) {
            return "";
        }
        InputStream instream = entity.getContent();
        if (instream == null) {
            return "";
        }
        // The length check runs before the int cast; its IllegalArgumentException is unchecked and
        // is not wrapped by readBody.
        if (entity.getContentLength() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("HTTP entity too large to be "
                    + "buffered in memory");
        }
        int i = (int) entity.getContentLength();
        // An unknown length (-1) falls back to an initial capacity of 4096; the buffer still grows
        // as needed, so this only sizes the first allocation.
        if (i < 0) {
            i = 4096;
        }

        LogDebug.d(tag, i + " content length");

        // The body is always decoded as UTF-8, whatever charset the entity declares.
        Reader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
        CharArrayBuffer buffer = new CharArrayBuffer(i);
        try {
            char[] tmp = new char[1024];
            int l;
            while ((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
        } finally {
            // Closing the reader also closes the entity's stream, even when reading fails.
            reader.close();
        }
        return buffer.toString();
    }
}
