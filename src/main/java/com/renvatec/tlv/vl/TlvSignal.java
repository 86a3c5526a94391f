package com.renvatec.tlv.vl;

import com.renvatec.tlv.annotation.TlvMsg;

/**
 * Base of the vl signals. Subclasses carry {@code @TlvMsg}, mark their encoded fields with
 * {@code @TlvField} and have a public no-arg constructor.
 */
public class TlvSignal {

    private TlvAccessHeader header;

    public TlvAccessHeader getHeader() {
        return header;
    }

    public void setHeader(TlvAccessHeader header) {
        this.header = header;
    }

    public static int getMsgCode(TlvSignal signal) {
        return signal.getClass().getAnnotation(TlvMsg.class).msgCode();
    }

    public static int getModuleId(TlvSignal signal) {
        return signal.getClass().getAnnotation(TlvMsg.class).moduleId();
    }
}
