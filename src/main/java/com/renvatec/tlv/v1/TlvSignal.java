package com.renvatec.tlv.v1;

import com.renvatec.tlv.annotation.TlvMsg;

/**
 * Base of the v1 signals. Subclasses carry {@code @TlvMsg}, mark their encoded fields with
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

    /**
     * The message code of this signal's class, known before any header is built.
     */
    public int getMsgCode() {
        return getClass().getAnnotation(TlvMsg.class).msgCode();
    }
}
