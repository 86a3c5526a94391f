// Stand-in for the online speech-recognition service that SpeechRecognizer (/server_api, JSON)
// and BaiduAsrV2Impl (/open_asr/up and /open_asr/down, length-prefixed StreamApi frames) reach
// over HTTPS. It "hears" audio by reading its bytes as UTF-8 text, so the words it answers are
// computed from what it received. Its certificate is a self-signed one made by the JDK's keytool.
package standin.speech;

import com.lanvoro.voice.lib.common.baiduAsrV2.StreamApi;
import com.lanvoro.voice.lib.common.baiduAsrV2.StreamApi.APIRespType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SpeechServer {

    public static final int ERR_PARAM = 3300;

    /** Holds the stand-in's key and trusts its certificate: a client sets it as its default. */
    public final SSLContext ssl;

    /** The last JSON request that /server_api received. */
    public volatile JSONObject lastRestRequest;

    private final HttpsServer server;

    private final Map<String, BlockingQueue<StreamApi.APIResponse>> results = new ConcurrentHashMap<>();

    public SpeechServer(String host, int port) throws Exception {
        ssl = selfSigned(host);
        // Unlike the online service, this listens only on the loopback address, and host is used
        // only to name the certificate, so a client reaches it only where that host name resolves
        // to this machine.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/server_api", this::rest);
        server.createContext("/open_asr/up", this::up);
        server.createContext("/open_asr/down", this::down);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void rest(HttpExchange ex) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            lastRestRequest = req;
            byte[] speech = Base64.getDecoder().decode(req.getString("speech"));
            // Any non-empty token is accepted here, while the online service checks that the token
            // is valid.
            if (speech.length != req.getInt("len") || req.getString("token").isEmpty() || req.getInt("rate") != 16000) {
                answer.put("err_no", ERR_PARAM).put("err_msg", "param error");
            } else {
                answer.put("err_no", 0).put("err_msg", "success.")
                        .put("result", new JSONArray().put(hear(speech)));
            }
        } catch (JSONException | IllegalArgumentException e) {
            answer = new JSONObject(Collections.singletonMap("err_no", ERR_PARAM));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /**
     * Reads the upload frames to the end of the body: a middle result per data frame, the final
     * result and LAST after a LAST frame, or one LAST with err_no when a parameter is wrong.
     */
    private void up(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getQuery().substring("id=".length());
        BlockingQueue<StreamApi.APIResponse> out = queue(id);
        DataInputStream in = new DataInputStream(ex.getRequestBody());
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        StreamApi.ApiParam param = null;
        boolean finished = false, last = false, failed = false;
        int frames = 0;
        while (true) {
            byte[] frame;
            try {
                frame = new byte[in.readInt()];
            } catch (EOFException e) {
                break;
            }
            in.readFully(frame);
            frames++;
            StreamApi.APIRequest req = StreamApi.APIRequest.parseFrom(frame);
            if (finished) {
                continue;
            }
            switch (req.getApiReqType()) {
                case API_REQ_TYPE_PARAM:
                    param = req.getParam();
                    // Any non-empty apikey passes here, while the online service checks that the
                    // key is valid.
                    failed = param.getApikey().isEmpty() || !"pcm".equals(param.getFormat())
                            || param.getSampleRate() != 16000;
                    break;
                case API_REQ_TYPE_DATA:
                    failed = param == null || req.getData().getLen() != req.getData().getPostData().size();
                    if (!failed) {
                        req.getData().getPostData().writeTo(audio);
                        out.add(response(id, APIRespType.API_RESP_TYPE_MIDDLE, audio.toByteArray()));
                    }
                    break;
                case API_REQ_TYPE_LAST:
                    last = true;
                    // fall through
                default:
                    finished = true;
            }
            if (failed) {
                finished = true;
                out.add(response(id, APIRespType.API_RESP_TYPE_LAST, new byte[0]).toBuilder()
                        .setErrNo(ERR_PARAM).setErrMsg("param error").build());
            }
        }
        byte[] body = ("frames: " + frames).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
        if (!failed) {
            if (last) {
                out.add(response(id, APIRespType.API_RESP_TYPE_RES, audio.toByteArray()).toBuilder()
                        .setErrNo(0).setErrMsg("success.").build());
            }
            out.add(response(id, APIRespType.API_RESP_TYPE_LAST, new byte[0]));
        }
    }

    /** Sends the responses of one id as frames until its LAST one. */
    private void down(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getQuery().substring("id=".length());
        BlockingQueue<StreamApi.APIResponse> queue = queue(id);
        ex.getRequestBody().readAllBytes();
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        try {
            StreamApi.APIResponse response;
            do {
                response = queue.poll(30, TimeUnit.SECONDS);
                if (response == null) {
                    break;
                }
                byte[] frame = response.toByteArray();
                out.write(new byte[]{(byte) (frame.length >>> 24), (byte) (frame.length >>> 16),
                        (byte) (frame.length >>> 8), (byte) frame.length});
                out.write(frame);
                out.flush();
            } while (response.getType() != APIRespType.API_RESP_TYPE_LAST);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            results.remove(id);
            ex.close();
        }
    }

    private BlockingQueue<StreamApi.APIResponse> queue(String id) {
        return results.computeIfAbsent(id, k -> new LinkedBlockingQueue<>());
    }

    private static StreamApi.APIResponse response(String id, APIRespType type, byte[] audio) {
        return StreamApi.APIResponse.newBuilder().setId(id).setType(type)
                .setResult(StreamApi.ASRResult.newBuilder().addAllWord(words(hear(audio)))).build();
    }

    /** The stand-in's "recognition": the audio bytes read as UTF-8 text. */
    private static String hear(byte[] audio) {
        return new String(audio, StandardCharsets.UTF_8).trim();
    }

    private static List<String> words(String text) {
        return text.isEmpty() ? Collections.emptyList() : Arrays.asList(text.split("\\s+"));
    }

    private static SSLContext selfSigned(String host) throws Exception {
        File file = File.createTempFile("speech", ".p12");
        file.delete();
        char[] password = "stand-in".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "speech", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", new String(password)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        file.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }
}
