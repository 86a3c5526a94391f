/*
 * Parses one message from a socket stream that carries either a one-byte heartbeat or an
 * HTTP-style response. readResponse reads the first byte and either returns a heartbeat marker or
 * passes that byte to readStatusLine. It then reads header lines through readLine until the blank
 * line, and reads exactly Content-Length body bytes. All helpers read byte by byte from the same
 * stream, so they must run in this order and leave the stream just after the message.
 */
package com.iflytek.cloud.im.core.util.http;

import com.iflytek.cloud.im.core.util.LogDebug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

public class HttpResponseParser {

    //换行符
    private static final byte[] CRLF = new byte[]{(byte) '\r', (byte) '\n'};
    //读取消息体时的缓冲区大小
    private static final int BUFFER_SIZE = 8192;
    /**
     * 按socket规范解析返回字符串
     */
    public static HttpMessage readResponse(InputStream in) throws IOException, SocketException {
        LogDebug.d("HttpResponseParser", "readResponse");
        //第一个字符，为A是心跳包
        int b = in.read();
        LogDebug.d("HttpResponseParser", "readResponse | " + (byte) b);

        // A zero byte is treated like end of stream, so neither can start a message.
        if (b == 0 || b == -1) {
            LogDebug.d("HttpResponseParser", "readResponse | b = 0 or -1, it's exception");
            throw new IOException("the reader return -1");
        }

        // A leading 'A' is the whole heartbeat packet; nothing more is read, so the next call
        // starts at the following byte.
        if (b == 'A') {
            LogDebug.d("HttpResponseParser", "readResponse | packet: A");
            HttpMessage httpMessage = new HttpMessage();
            httpMessage.setHeartbeat(true);
            return httpMessage;
        } else {

            // The byte already consumed belongs to the status line, so it is passed along rather
            // than lost.
            String statusLine = readStatusLine(in, b);
            LogDebug.d("HttpResponseParser", "readResponse | statusLine = " + statusLine);

            // Header names are stored as sent, so the lookup below needs the exact spelling
            // 'Content-Length', and its value must parse as a decimal int.
            Map<String, String> headers = readHeaders(in);

            //消息体字节长度
            int contentLength = Integer.valueOf(headers.get("Content-Length"));
            LogDebug.d("HttpResponseParser", "readResponse | contentLength = " + contentLength);

            //读取消息体字节
            byte[] body = readResponseBody(in, contentLength);
            // The body is decoded as UTF-8 only for the log; the returned message keeps the raw
            // bytes.
            LogDebug.d("HttpResponseParser", "readResponse | body = " + new String(body, "utf-8"));
            return new HttpMessage(statusLine, headers, body);
        }
    }


    /**
     * 格式：HTTP/1.1 200 OK
     */

    private static String readStatusLine(InputStream in, int b)
            throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(b);

        while ((b = in.read()) != '\r') {
            if (b == -1) {
                throw new IOException("the reader return -1");
            }
            output.write(b);
        }

        // Discards the byte after '\r', which is taken to be '\n' without checking.
        in.read();
        //获取状态行字符
        String statusLine = output.toString();

        output.close();
        return statusLine;
    }

    /**
     * 解析头部
     */
    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        // Reads lines until the empty line that ends the header block; a later header with the
        // same name replaces the earlier one.
        Map<String, String> headers = new HashMap<String, String>();
        while (true) {
            //读取一个字符串，解析每个头部
            String line = readLine(in);
            //空字符串，其后为消息主体
            if ("".equals(line)) {
                return headers;
            }
            // Each line must contain ': '; 'Content-Length: 42' gives key 'Content-Length' and
            // value '42'.
            String[] header = line.split(": ");
            headers.put(header[0], header[1]);
        }
    }

    /**
     * 读取消息主体，返回字节数组
     */
    private static byte[] readResponseBody(InputStream in, int length) throws IOException {
        // Negative lengths are rejected, and zero returns an empty array without touching the
        // stream.
        if (length < 0) {
            LogDebug.d("HttpResponseParser", "readResponseBody | length < 0, it's exception");
            throw new IOException("invalid content length: " + length);
        }
        if (length == 0) {
            return new byte[0];
        }
        // For length 20000 the buffer is 8192: the first read takes up to 8192 bytes, then the
        // loop asks for at most min(remaining, 8192), e.g. 8192 then 3616, so no byte past the
        // body is consumed.
        int bufferSize = Math.min(length, BUFFER_SIZE);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);
        byte[] buff = new byte[bufferSize];
        int len = in.read(buff);
        // A first read of zero bytes counts as failure; later reads stop only on -1.
        if (len == 0 || len == -1) {
            LogDebug.d("HttpResponseParser", "readResponseBody | len = 0 or -1, it's exception");
            throw new IOException("the reader return -1");
        }
        baos.write(buff, 0, len);
        int remaining = length - len;
        while (remaining > 0) {
            len = in.read(buff, 0, Math.min(remaining, buff.length));
            if (len == -1) {
                throw new IOException("the reader return -1");
            }
            baos.write(buff, 0, len);
            remaining -= len;
        }
        byte[] responseBody = baos.toByteArray();
        baos.close();
        return responseBody;
    }

    /**
     * 读取一个字符串
     */
    private static String readLine(InputStream input) throws IOException {
        // Same scan as readStatusLine without a seed byte; the bytes become a String in the
        // platform default charset.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int b;
        while ((b = input.read()) != '\r') {
            if (b == -1) {
                throw new IOException("the reader return -1");
            }
            output.write(b);
        }
        input.read();
        String line = output.toString();
        LogDebug.id("HttpResponseParser", "readLine | " + line);
        output.close();
        return line;
    }
}
