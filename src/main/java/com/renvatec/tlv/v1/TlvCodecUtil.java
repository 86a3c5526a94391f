package com.renvatec.tlv.v1;

import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.util.TlvBodyCodec;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Packets of the v1 protocol: the 14-byte header described on TlvAccessHeader, then the body of
 * TlvBodyCodec.
 */
public final class TlvCodecUtil {

    public static final int HEADER_SIZE = 14;

    private TlvCodecUtil() {
    }

    public static TlvAccessHeader buildHeader(long id, int moduleId, int msgCode) {
        TlvAccessHeader header = new TlvAccessHeader();
        header.setMessageId(id);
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
        header.setMsgCode(in.getInt());
        header.setModuleId(in.getShort() & 0xFFFF);
        header.setMessageId(in.getInt() & 0xFFFFFFFFL);
        return header;
    }

    /**
     * Null when no class is registered for the header's message code and module.
     */
    public static TlvSignal decodeTlvSignal(TlvAccessHeader header, byte[] body, DefaultTlvStore store)
            throws ReflectiveOperationException {
        return decodeTlvSignal(header.getMsgCode(), header.getModuleId(), body, store);
    }

    public static TlvSignal decodeTlvSignal(int msgCode, int moduleId, byte[] body, DefaultTlvStore store)
            throws ReflectiveOperationException {
        return store.decodeSignal(msgCode, moduleId, body);
    }

    public static byte[] encodeTlvSignal(TlvSignal signal, Map<Integer, Field> fieldMeta, DefaultTlvStore store)
            throws IllegalAccessException {
        return TlvBodyCodec.encode(signal, fieldMeta);
    }

    /**
     * Writes the signal's header, its length set to the whole packet's, and the body. A signal
     * without a header gets one with id 0 and its class's message code and module.
     */
    public static byte[] encodeSignal(TlvSignal signal, DefaultTlvStore store) throws IllegalAccessException {
        byte[] body = encodeTlvSignal(signal, store.getTlvFieldMeta(signal.getClass()), store);
        if (signal.getHeader() == null) {
            TlvMsg msg = signal.getClass().getAnnotation(TlvMsg.class);
            signal.setHeader(buildHeader(0, msg.moduleId(), msg.msgCode()));
        }
        TlvAccessHeader header = signal.getHeader();
        header.setLength(HEADER_SIZE + body.length);
        return ByteBuffer.allocate(header.getLength()).putInt(header.getLength()).putInt(header.getMsgCode())
                .putShort(header.getModuleId().shortValue()).putInt(header.getMessageId().intValue())
                .put(body).array();
    }
}
