/*
 * Checks the stream parser for HTTP responses and the reader of an Apache response entity, under
 * Robolectric. readResponse is fed whole and cut-off responses built from text: a full one must
 * give its status line, headers and a body limited to Content-Length, and a lone "A" must come
 * back as a heartbeat. Every cut-off input must end in IOException, never in a partial message.
 */
package com.iflytek.cloud.im.core.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HttpResponseParserTest {

    /**
     * Turns text into UTF-8 bytes so each case reads like a raw socket stream; with ASCII input,
     * one character is one byte.
     */
    private static ByteArrayInputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readsResponsesAndHeartbeats() throws Exception {
        // Content-Length 5 matches the five bytes of hello, so the whole body is taken.
        HttpMessage message = HttpResponseParser.readResponse(in(
                "HTTP/1.1 200 OK\r\nContent-Length: 5\r\nX-Id: 7\r\n\r\nhello"));
        assertEquals("HTTP/1.1 200 OK", message.getStatusLine());
        assertEquals("7", message.getHeaders().get("X-Id"));
        assertEquals("hello", new String(message.getBody(), StandardCharsets.UTF_8));

        assertTrue(HttpResponseParser.readResponse(in("A")).isHeartbeat());
        // A zero Content-Length must give an empty array, not null, so getBody().length can be
        // read directly.
        assertEquals(0, HttpResponseParser.readResponse(in("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n")).getBody().length);
        // The four inputs stop at different points: before any byte, inside the status line with
        // no CRLF, inside a header name, and three bytes into a five-byte body; fail names the
        // input if it parsed.
        for (String cut : new String[]{"", "HTTP/1.1 200", "HTTP/1.1 200 OK\r\nX-Id", "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhel"}) {
            try {
                HttpResponseParser.readResponse(in(cut));
                fail(cut);
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void readerReadsEntityText() throws Exception {
        BasicHttpResponse response = new BasicHttpResponse(
                new org.apache.http.message.BasicStatusLine(
                        new org.apache.http.ProtocolVersion("HTTP", 1, 1), 200, "OK"));
        response.setEntity(new StringEntity("body text", "UTF-8"));
        assertEquals("body text", new HttpResponseReader(response).readBody());
    }
}
