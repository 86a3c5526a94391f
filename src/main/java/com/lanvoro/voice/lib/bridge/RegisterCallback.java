package com.lanvoro.voice.lib.bridge;

import com.lib.commonlib.dispatch.MessageDispatch;
import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.utils.MLog;
import com.lanvoro.voice.lib.model.msgv1.Login;
import com.lanvoro.voice.lib.tlv.protocolv1.info.GetTroopsInfoResp;

/**
 * The register result of a login: troops info is kept with the login and handed to the service,
 * which connects and logs in. A refusal is reported as error 1; an unreachable register endpoint
 * too, and the login is kept so that a reconnect registers it again.
 */
class RegisterCallback implements HttpRequestCallback<GetTroopsInfoResp> {

    private final VoiceServiceImpl service;
    private final Login login;

    RegisterCallback(VoiceServiceImpl service, Login login) {
        this.service = service;
        this.login = login;
    }

    @Override
    public void onResult(GetTroopsInfoResp result) {
        if (result == null || result.getResult() == null || result.getResult() != 0) {
            MessageDispatch.getInstance().dispatchError(1, "register fail : " + (result == null ? null : result.getMsg()));
            return;
        }
        service.loginInfo = login;
        service.troopsInfo = result;
        service.handleTroopsInfo(result);
    }

    @Override
    public void onError(Exception e) {
        MLog.e("register fail", e);
        MessageDispatch.getInstance().dispatchError(1, "register fail : " + e.getMessage());
        service.loginInfo = login;
        service.scheduleReconnect();
    }
}
