/*
 * Runs the speech-recognition client code against a SpeechServer that answers for vop.baidu.com on
 * port 443. startServer swaps the JVM-wide default HTTPS socket factory for one built on the
 * server's SSL context, so the client's HTTPS connections reach the loopback server. stopServer
 * restores the factory and stops the server. One test checks the REST call's request body and
 * answer. Two drive BaiduAsrV2Impl streaming through the stream helper, and one checks which
 * responses ResponsePrinter flags.
 */
package com.lanvoro.voice.lib.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanvoro.voice.lib.common.baidu.AsrResult;
import com.lanvoro.voice.lib.common.baidu.Config;
import com.lanvoro.voice.lib.common.baiduAsrV2.BaiduAsrV2Impl;
import com.lanvoro.voice.lib.common.baiduAsrV2.ResponsePrinter;
import com.lanvoro.voice.lib.common.baiduAsrV2.StreamApi;
import com.lanvoro.voice.lib.common.baiduAsrV2.StreamApi.APIRespType;
import com.lanvoro.voice.lib.http.model.TransmitPiece;
import com.lib.commonlib.http.HttpRequestCallback;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standin.speech.SpeechServer;

/**
 * The speech host resolves to loopback through the test hosts file (surefire argLine); TLS is the
 * JDK's own (Robolectric's Conscrypt provider cannot set up the JDK's named groups).
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class SpeechToTextTest {

    /**
     * Shared by every test in the class: started once in startServer and stopped once in
     * stopServer.
     */
    private static SpeechServer server;
    private static SSLSocketFactory platformFactory;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SpeechServer("vop.baidu.com", 443);
        // Kept so stopServer can put the platform factory back for whatever runs after this class.
        platformFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // HttpsURLConnection objects created from now on use the server's SSL context.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.ssl.getSocketFactory());
    }

    @AfterClass
    public static void stopServer() {
        HttpsURLConnection.setDefaultSSLSocketFactory(platformFactory);
        server.stop();
    }

    @Test
    public void restRecognitionPostsTheFileAndReturnsTheAnswer() throws Exception {
        // A temp file holding the 10 bytes of "hello rest" plays the recording.
        File file = File.createTempFile("speech", ".amr");
        byte[] audio = "hello rest".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), audio);
        JSONObject answer = new JSONObject(new SpeechRecognizer().recognize("tok", file.getPath(), "cu1"));
        // Deleted before the last assertion, so the second recognize call below finds no file and
        // must throw IOException.
        file.delete();
        assertEquals(0, answer.getInt("err_no"));
        assertEquals("hello rest", answer.getJSONArray("result").getString(0));
        // The JSON body the server last received from the REST call.
        JSONObject sent = server.lastRestRequest;
        assertEquals("amr", sent.getString("format"));
        assertEquals(16000, sent.getInt("rate"));
        assertEquals("tok", sent.getString("token"));
        assertEquals("cu1", sent.getString("cuid"));
        // len is the raw byte count (10 here), while speech carries the same bytes Base64-encoded.
        assertEquals(audio.length, sent.getInt("len"));
        assertEquals(Base64.getEncoder().encodeToString(audio), sent.getString("speech"));
        assertThrows(IOException.class, () -> new SpeechRecognizer().recognize("tok", file.getPath(), "cu1"));
    }

    @Test
    public void streamingRecognitionGivesTheFinalWords() throws Exception {
        // Three pieces whose text joins into "hello streaming world"; the final result must split
        // it into three words.
        JsonObject result = stream(new Config(1, "key", "cu1", 1537, "pcm"),
                new TransmitPiece(bytes("hello "), 0, 0), new TransmitPiece(bytes("stream"), 6, 0),
                new TransmitPiece(bytes("ing world"), 12, 1));
        // err_no comes back as 0 for a successful stream.
        assertEquals("0", result.get("err_no").getAsString());
        assertEquals("[\"hello\",\"streaming\",\"world\"]", result.getAsJsonObject("result").get("word").toString());
    }

    @Test
    public void streamingWithAWrongParameterGivesAnErrorNumber() throws Exception {
        // This differs from the good config only by the empty second argument, and must give a
        // non-zero err_no.
        JsonObject result = stream(new Config(1, "", "cu1", 1537, "pcm"), new TransmitPiece(bytes("hi"), 0, 1));
        assertNotEquals("0", result.get("err_no").getAsString());
    }

    @Test
    public void printFlagsLastAndFailedResponsesAndRejectsUnknownTypes() {
        // Middle results and a RES result with errNo 0 give false; a LAST result gives true, and
        // so does a heartbeat carrying errNo 3300.
        assertFalse(ResponsePrinter.print(response(APIRespType.API_RESP_TYPE_MIDDLE).build(), "t"));
        assertFalse(ResponsePrinter.print(response(APIRespType.API_RESP_TYPE_RES).setErrNo(0).build(), "t"));
        assertTrue(ResponsePrinter.print(response(APIRespType.API_RESP_TYPE_LAST).build(), "t"));
        assertTrue(ResponsePrinter.print(response(APIRespType.API_RESP_TYPE_HEART).setErrNo(3300).build(), "t"));
        // A type value outside the enum ends in a RuntimeException instead of a false return.
        assertThrows(RuntimeException.class,
                () -> ResponsePrinter.print(StreamApi.APIResponse.newBuilder().setTypeValue(99).build(), "t"));
    }

    private static StreamApi.APIResponse.Builder response(APIRespType type) {
        // Every response built here has id "id" and one word "a", so only the type and errNo
        // differ between the cases above.
        return StreamApi.APIResponse.newBuilder().setId("id").setType(type)
                .setResult(StreamApi.ASRResult.newBuilder().addWord("a"));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Sends the pieces and returns the first AsrResult given to the callback, as its JSON. */
    private static JsonObject stream(Config config, TransmitPiece... pieces) throws Exception {
        // Holds either an AsrResult or an Exception, so one poll picks up whichever the callback
        // delivers first.
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        HttpRequestCallback<AsrResult> callback = new HttpRequestCallback<AsrResult>() {
            @Override
            public void onResult(AsrResult result) {
                results.add(result);
            }

            @Override
            public void onError(Exception e) {
                results.add(e);
            }
        };
        BaiduAsrV2Impl asr = new BaiduAsrV2Impl();
        // All pieces go out in order with the same config and callback.
        for (TransmitPiece piece : pieces) {
            asr.sendDataAndEndPack(piece, null, config, callback);
        }
        // Waits up to 20 seconds; on a timeout result is null and the assertion fails, printing
        // "null".
        Object result = results.poll(20, TimeUnit.SECONDS);
        assertTrue(String.valueOf(result), result instanceof AsrResult);
        // Gson turns the result into a JsonObject so the tests can read its fields by name.
        return new Gson().toJsonTree(result).getAsJsonObject();
    }
}
