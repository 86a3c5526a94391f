package com.renvatec.tlv.signal;

import com.renvatec.tlv.header.TlvAccessHeader;

/**
 * Base of the signals of the first TLV protocol. Subclasses carry {@code @TlvMsg}, mark their
 * encoded fields with {@code @TlvField} and have a public no-arg constructor.
 */
public class TlvSignal {

    private TlvAccessHeader header;

    public TlvAccessHeader getHeader() {
        return header;
    }

    public void setHeader(TlvAccessHeader header) {
        this.header = header;
    }
}
