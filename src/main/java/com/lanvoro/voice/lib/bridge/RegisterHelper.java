/*
 * Registers a login synchronously over HTTP. It builds a GetTroopsInfoReq with the session's app
 * id and the login's user and room, posts its TLV encoding to the register URL, and decodes the
 * reply body as TLV. I/O failures and a reply of another type go to onError, and a decoded reply
 * goes to onResult.
 */
package com.lanvoro.voice.lib.bridge;

import com.lib.commonlib.http.HttpRequestCallback;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.lanvoro.voice.lib.core.LoginSession;
import com.lanvoro.voice.lib.env.EnvConfig;
import com.lanvoro.voice.lib.model.msgv1.Login;
import com.lanvoro.voice.lib.tlv.MessageBuilderV1;
import com.lanvoro.voice.lib.tlv.protocolv1.info.GetTroopsInfoReq;
import com.lanvoro.voice.lib.tlv.protocolv1.info.GetTroopsInfoResp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Registers a login at the register address of the settings: posts a GetTroopsInfoReq packet
 * and reads the GetTroopsInfoResp packet that answers it. Runs on the caller's thread.
 */
class RegisterHelper {

    void register(Login login, HttpRequestCallback<GetTroopsInfoResp> callback) {
        GetTroopsInfoReq req = MessageBuilderV1.build(new GetTroopsInfoReq());
        req.setAppId(LoginSession.getInstance().getAppId());
        req.setYunvaId(login.getUserId());
        req.setRoomId(login.getRoomId());
        GetTroopsInfoResp resp;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(EnvConfig.getInstance().getRegisterUrl()).openConnection();
            // The connect and the read each give up after 10 seconds with an IOException, which
            // reaches onError.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Enabling output makes HttpURLConnection send the request as a POST with a body.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(TlvManagerV1.getInstance().encodeData(req));
            }
            try (InputStream in = connection.getInputStream()) {
                // A reply that decodes to some other signal type fails this cast and is reported
                // through onError.
                resp = (GetTroopsInfoResp) TlvManagerV1.getInstance().decode(in.readAllBytes());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | ClassCastException e) {
            callback.onError(e);
            return;
        }
        // Called outside the try, so an exception thrown by onResult is not turned into onError.
        callback.onResult(resp);
    }
}
