/*
 * Streams audio to a speech recognition service over two HTTP POST requests tied together by one
 * generated id. The upload request carries length-prefixed protobuf frames, and the download
 * request is read on its own thread, which parses framed protobuf responses and reports the final
 * result to a callback. The first sendDataAndEndPack call creates the id, opens the upload
 * connection and starts the fetch thread. Later calls append audio frames, and a piece with isEnd
 * 1 closes the upload side. The upload output stream is shared between the caller's thread and the
 * fetch thread and is guarded by the instance lock.
 */
package com.lanvoro.voice.lib.common.baiduAsrV2;

import android.util.Log;

import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.utils.MLog;
import com.lanvoro.voice.lib.common.baidu.AsrResult;
import com.lanvoro.voice.lib.common.baidu.Config;
import com.lanvoro.voice.lib.common.baidu.Result;
import com.lanvoro.voice.lib.http.model.TransmitPiece;
import com.google.protobuf.ByteString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.UUID;

public class BaiduAsrV2Impl {

    private static final String CUID = "your_own_cuid";

    private static final long HTTP_TIME_OUT_DEF = 10000L;

    // 设置是否提前返回结果
    private static final boolean IS_EARLY_RETURN = false;

    /**
     * When true, getUrl builds https URLs, otherwise http; nothing shown here changes it after
     * construction.
     */
    private boolean useHttp2 = true;

    /**
     * Volatile because cancerAsr reaches closeConnection without taking the instance lock, so the
     * write and the null-out may come from different threads.
     */
    private volatile HttpURLConnection asrConnection;

    /**
     * Upload body stream. It is null when openConnection failed or after either side closed it,
     * and every write checks for null, so frames sent after that are dropped without an error.
     */
    private DataOutputStream outputStream;

    /**
     * Used only to read the upload response once the last frame has been sent; the fetch thread
     * uses its own local stream.
     */
    private DataInputStream dataInputStream;

    /**
     * Null until the first piece arrives; it then carries the id that both the upload and download
     * URLs send in their query.
     */
    private String requestId = null;

    /**
     * Synchronized so frame writes never interleave with the fetch thread closing outputStream.
     * One call writes up to three frames in this order: a parameter frame if total is 0, the
     * piece's audio frame, then a last frame if isEnd is 1. A single piece with total 0 and isEnd
     * 1 therefore sends all three frames and closes the upload. IO failures are only logged, so
     * the caller never learns that a frame was lost.
     */
    public synchronized void sendDataAndEndPack(TransmitPiece transmitPiece, String filePath, Config config, HttpRequestCallback<AsrResult> httpRequestCallback) {

        if (requestId == null) {
            // Two dash-stripped UUIDs give 32 + 32 = 64 hex characters.
            requestId = UUID.randomUUID().toString().replaceAll("-", "") +
                    UUID.randomUUID().toString().replaceAll("-", "");
            // The id must be set before this and before the thread starts, because both build
            // their URL from it.
            openConnection();

            // 上传与接收结果分离，在单独线程中拉取识别结果
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The callback runs on this thread, not on the caller's, for both results and
                    // errors.
                    fetchRecognitionResult(httpRequestCallback);
                }
            }).start();
        }

        int len = 0;
        // A total of 0 marks the first piece, and the service needs the parameter frame before any
        // audio.
        if (transmitPiece.getTotal() == 0) {
            MLog.i("sendStartPack");
            if (outputStream != null) {
                byte[] startPackData = getStartPackData(config);
                try {
                    // Each frame is the length prefix from Util.intToBytes followed by the
                    // serialized request; the flush pushes it out now as a chunk instead of
                    // waiting for the buffer to fill.
                    outputStream.write(Util.intToBytes(startPackData.length));
                    outputStream.write(startPackData);
                    outputStream.flush();
                } catch (IOException e) {
                    MLog.e("IOException error : ", e);
                }
            }
        }

        // The audio frame is sent for every piece, including the first and the last.
        if (outputStream != null) {
            byte[] audioData = getAudioData(transmitPiece);
            try {
                outputStream.write(Util.intToBytes(audioData.length));
                outputStream.write(audioData);
                outputStream.flush();
            } catch (IOException e) {
                MLog.e("IOException error : ", e);
            }
        }

        if (transmitPiece.getIsEnd() == 1) {
            MLog.i("sendLastPack");
            if (outputStream != null) {
                byte[] lastPackData = getLastPackData();
                try {
                    outputStream.write(Util.intToBytes(lastPackData.length));
                    outputStream.write(lastPackData);
                    outputStream.flush();
                } catch (IOException e) {
                    MLog.e("IOException error : ", e);
                }
            }
            try {
                // getResponseCode finishes the chunked upload body and blocks for the status. Only
                // one read of at most 2048 bytes is made and logged, and recognition results come
                // only through the fetch thread.
                if (asrConnection != null && asrConnection.getResponseCode() == 200) {
                    dataInputStream = new DataInputStream(asrConnection.getInputStream());
                    byte[] recvBuf = new byte[2048];
                    len = dataInputStream.read(recvBuf);
                    MLog.i("len  : " + len);
                    if (len > 0) {
                        String result = new String(recvBuf, 0, len);
                        MLog.i("res info : " + result);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The fetch thread may already have closed and nulled outputStream, and the null
            // checks in closeConnection keep that harmless.
            closeConnection();
        }
    }

    /**
     * Closes the input, then the output, then disconnects, nulling each field so that a repeated
     * call does nothing. It takes no lock of its own.
     */
    private void closeConnection() {
        if (dataInputStream != null) {
            try {
                dataInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            dataInputStream = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputStream = null;
        }
        if (asrConnection != null) {
            asrConnection.disconnect();
            asrConnection = null;
        }
    }

    /**
     * On any exception the failure is only logged and outputStream stays null, so later writes are
     * skipped. The 60 s read timeout gives the service time to answer after the whole upload.
     */
    private void openConnection() {
        try {
            URL url = new URL(getUrl(true));
            asrConnection = (HttpURLConnection) url.openConnection();
            asrConnection.setConnectTimeout(10000);
            asrConnection.setReadTimeout(60000);
            asrConnection.setRequestMethod("POST");
            // A chunk length of 0 selects the default chunk size, so the body can stream without a
            // known total length.
            asrConnection.setChunkedStreamingMode(0);
            asrConnection.setDoOutput(true);
            asrConnection.setDoInput(true);
            asrConnection.setUseCaches(false);
            asrConnection.setInstanceFollowRedirects(true);
            asrConnection.setRequestProperty("Content-Type", "application/octet-stream");
            // Getting the output stream is what actually connects; a failure here lands in the
            // IOException branch.
            outputStream = new DataOutputStream(asrConnection.getOutputStream());

        } catch (ProtocolException e) {
            MLog.e("ProtocolException error : ", e);
        } catch (MalformedURLException e) {
            MLog.e("MalformedURLException error : ", e);
        } catch (IOException e) {
            MLog.e("IOException error : ", e);
        }
    }

    /**
     * Wraps the whole piece in a DATA request whose len equals the piece length;
     * ByteString.copyFrom copies the bytes into the message.
     */
    private byte[] getAudioData(TransmitPiece transmitPiece) {

        StreamApi.APIRequest.Builder builder = StreamApi.APIRequest.newBuilder();
        builder.setApiReqType(StreamApi.APIReqType.API_REQ_TYPE_DATA);

        StreamApi.ApiData.Builder apiData = StreamApi.ApiData.newBuilder();
        apiData.setLen(transmitPiece.getPiece().length);
        apiData.setPostData(ByteString.copyFrom(transmitPiece.getPiece(), 0, transmitPiece.getPiece().length));
        builder.setData(apiData.build());

        return builder.build().toByteArray();
    }

    /**
     * PARAM request sent once, ahead of any audio.
     */
    private byte[] getStartPackData(Config config) {
        StreamApi.APIRequest.Builder builder = StreamApi.APIRequest.newBuilder();
        builder.setApiReqType(StreamApi.APIReqType.API_REQ_TYPE_PARAM);
        builder.setParam(getParam(config));
        return builder.build().toByteArray();
    }

    /**
     * LAST request, sent with an empty ApiCancel message attached.
     */
    private byte[] getLastPackData() {
        StreamApi.APIRequest.Builder builder = StreamApi.APIRequest.newBuilder();
        builder.setApiReqType(StreamApi.APIReqType.API_REQ_TYPE_LAST);
        builder.setCancel(StreamApi.ApiCancel.newBuilder().build());
        return builder.build().toByteArray();
    }

    private byte[] getCancerPackData() {
        StreamApi.APIRequest.Builder builder = StreamApi.APIRequest.newBuilder();
        builder.setApiReqType(StreamApi.APIReqType.API_REQ_TYPE_CANCEL);
        builder.setCancel(StreamApi.ApiCancel.newBuilder().build());
        return builder.build().toByteArray();
    }

    /**
     * The sample rate is fixed at 16000 whatever the config holds, and the numeric appid is sent
     * as a string.
     */
    private StreamApi.ApiParam getParam(Config config) {
        StreamApi.ApiParam.Builder paramBuilder = StreamApi.ApiParam.newBuilder();
        paramBuilder.setAppid(String.valueOf(config.getAppid()));
        paramBuilder.setApikey(config.getApikey());
        paramBuilder.setCuid(config.getCuid());
        paramBuilder.setTaskId(config.getTaskId());
        paramBuilder.setFormat(config.getFormat());
        paramBuilder.setSampleRate(16000);
        paramBuilder.setEarlyReturn(IS_EARLY_RETURN);
        return paramBuilder.build();
    }

    /**
     * Closes only the upload side; the download connection is local to the fetch thread and is not
     * touched here.
     */
    public void cancerAsr(){
        closeConnection();
    }

    // 上传地址 (up) 或拉取结果地址 (down)
    private String getUrl(boolean isUpload) {

        // The result is the scheme, then the service host with a path ending in up or down, then
        // an id query parameter set to requestId.
        StringBuilder sb = new StringBuilder();
        sb.append("http");
        if (useHttp2) {
            sb.append("s");
        }
        if (isUpload) {
            sb.append("://vop.baidu.com/open_asr/up");
        } else {
            sb.append("://vop.baidu.com/open_asr/down");
        }
        sb.append("?id=").append(requestId);
        return sb.toString();
    }

    /**
     * This runs on its own thread. The connection and stream are locals, but outputStream in
     * finally is the shared upload field, closed under the lock that sendDataAndEndPack holds.
     */
    private void fetchRecognitionResult(HttpRequestCallback<AsrResult> httpRequestCallback) {
        DataInputStream dataInputStream = null;
        HttpURLConnection asrConnection = null;
        try {
            //设置target，服务器的监听地址。
            final URL url = new URL(getUrl(false));
            Log.d("url", getUrl(false));
            asrConnection = (HttpURLConnection) url.openConnection();
            asrConnection.setConnectTimeout(10000);
            asrConnection.setReadTimeout(10000);
            asrConnection.setRequestMethod("POST");
            asrConnection.setChunkedStreamingMode(0);
            asrConnection.setDoOutput(true);
            asrConnection.setDoInput(true);
            asrConnection.setUseCaches(false);
            asrConnection.setInstanceFollowRedirects(true);
            asrConnection.setRequestProperty("Content-Type", "application/text");
            // The download request sends an empty chunked body, and this call blocks until the
            // service answers or the 10 s timeout expires.
            if (asrConnection.getResponseCode() == 200) {
                dataInputStream = new DataInputStream(asrConnection.getInputStream());
                byte[] recvBuf = new byte[2048];
                int len;
                // A 2048-byte read can hold several frames or only part of one; ByteParser keeps
                // partial bytes between reads and readAll returns only complete frames.
                ByteParser byteParser = new ByteParser();
                do {
                    len = dataInputStream.read(recvBuf);
                    if (len > 0) {
                        for (byte[] result : byteParser.readAll(recvBuf, 0, len)) {
                            StreamApi.APIResponse response = StreamApi.APIResponse.parseFrom(result);
                            // print throws a RuntimeException for an unknown response type, which
                            // the generic catch below turns into onError.
                            ResponsePrinter.print(response, "result");
                            // Middle results and heartbeats are only logged. A final result or a
                            // non-zero error number goes to onResult.
                            if (response.getType() == StreamApi.APIRespType.API_RESP_TYPE_RES
                                    || (response.hasErrNo()) && response.getErrNo() != 0) {
                                if (response.hasErrNo() && response.getErrNo() != 0) {
                                    MLog.i("asr error, err_no: " + response.getErrNo() + "; err_msg: " + response.getErrMsg() + " ; id:" + response.getId());
                                }
                                AsrResult asrResult = from(response);
                                if (httpRequestCallback != null) {
                                    httpRequestCallback.onResult(asrResult);
                                }
                                // This break leaves only the for loop; the do-while keeps reading
                                // until read returns -1 at end of stream.
                                break;
                            }
                        }
                    }
                } while (len >= 0);
            } else if (httpRequestCallback != null) {
                httpRequestCallback.onError(new Exception("fetchRecognitionResult error, responseCode "
                        + asrConnection.getResponseCode()));
            }
        } catch (ProtocolException e) {
            MLog.e("ProtocolException error : ", e);
            if (httpRequestCallback != null) {
                httpRequestCallback.onError(new Exception("fetchRecognitionResult ProtocolException error "));
            }
        } catch (MalformedURLException e) {
            MLog.e("MalformedURLException error : ", e);
            if (httpRequestCallback != null) {
                httpRequestCallback.onError(new Exception("fetchRecognitionResult MalformedURLException error "));
            }
        } catch (IOException e) {
            MLog.e("IOException error : ", e);
            if (httpRequestCallback != null) {
                httpRequestCallback.onError(new Exception("fetchRecognitionResult IOException error "));
            }
        } catch (Exception e) {
            MLog.e("Exception error : ", e);
            if (httpRequestCallback != null) {
                httpRequestCallback.onError(new Exception("fetchRecognitionResult Exception error "));
            }
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                    MLog.e("IOException error : ", e);
                }
            }
            // Takes the same lock as sendDataAndEndPack, so the shared upload stream is never
            // closed while a frame is being written.
            synchronized (this) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        MLog.e("IOException error : ", e);
                    }
                    outputStream = null;
                }
            }
            if (asrConnection != null) {
                asrConnection.disconnect();
            }
            MLog.i("fetchRecognitionResult finish");
        }

    }

    /**
     * Error number and message are always copied. Words are copied only for a final result with at
     * least one word, so error responses carry no Result.
     */
    private AsrResult from(StreamApi.APIResponse response) {
        AsrResult aResult = new AsrResult();
        aResult.setId(response.getId());
        aResult.setErr_no(String.valueOf(response.getErrNo()));
        aResult.setErr_msg(response.getErrMsg());
        if (response.getType() == StreamApi.APIRespType.API_RESP_TYPE_RES) {
            StreamApi.ASRResult asrResult = response.getResult();
            if (asrResult.getWordCount() > 0) {
                Result result = new Result();
                String[] words = new String[asrResult.getWordCount()];
                for (int i = 0; i < asrResult.getWordCount(); i++) {
                    words[i] = asrResult.getWord(i);
                }
                result.setWord(words);
                aResult.setResult(result);
            }
        }
        return aResult;
    }
}
