package com.renvatec.tlv.util;

import com.renvatec.tlv.DefaultTlvStore;
import com.renvatec.tlv.header.TlvAccessHeader;
import com.renvatec.tlv.signal.TlvSignal;

import java.nio.ByteBuffer;

/**
 * Packets of the first TLV protocol: the 12-byte header described on TlvAccessHeader, then the
 * body of TlvBodyCodec.
 */
public final class TlvCodecUtil {

    public static final int HEADER_SIZE = 12;

    private TlvCodecUtil() {
    }

    public static TlvAccessHeader buildHeader(long id, int moduleId, int msgCode) {
        TlvAccessHeader header = new TlvAccessHeader();
        header.setMsgId(id);
        header.setModuleId(moduleId);
        header.setMsgCode(msgCode);
        return header;
    }

    @SuppressWarnings("deprecation")
    public static <T extends TlvAccessHeader> T decodeHeader(Class<T> headerClass, byte[] data, DefaultTlvStore store)
            throws IllegalAccessException, InstantiationException {
        ByteBuffer in = ByteBuffer.wrap(data);
        T header = headerClass.newInstance();
        header.setLength(in.getInt());
        header.setMsgCode(in.getShort() & 0xFFFF);
        header.setModuleId(in.getShort() & 0xFFFF);
        header.setMsgId(in.getInt() & 0xFFFFFFFFL);
        return header;
    }

    /**
     * Null when no class is registered for the header's message code and module.
     */
    public static TlvSignal decodeTlvSignal(TlvAccessHeader header, byte[] body, DefaultTlvStore store)
            throws ReflectiveOperationException {
        return store.decodeSignal(header.getMsgCode(), header.getModuleId(), body);
    }

    /**
     * Writes the signal's header, its length set to the whole packet's, and the body.
     */
    public static byte[] encodeSignal(TlvSignal signal, DefaultTlvStore store) throws IllegalAccessException {
        byte[] body = TlvBodyCodec.encode(signal, store.getTlvFieldMeta(signal.getClass()));
        TlvAccessHeader header = signal.getHeader();
        header.setLength(HEADER_SIZE + body.length);
        return ByteBuffer.allocate(header.getLength()).putInt(header.getLength())
                .putShort(header.getMsgCode().shortValue()).putShort(header.getModuleId().shortValue())
                .putInt(header.getMsgId().intValue()).put(body).array();
    }
}
