/*
 * Frames vl packets. decodeHeader reads the 10-byte header from the front of a packet.
 * decodeTlvSignal passes the header's code, module and body to the store, which builds the
 * registered class. encodeSignal writes the header, then the body that TlvBodyCodec makes from the
 * class's tagged fields.
 */
package com.renvatec.tlv.vl;

import com.renvatec.tlv.util.TlvBodyCodec;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Packets of the vl protocol: the 10-byte header described on TlvAccessHeader, then the body of
 * TlvBodyCodec.
 */
public final class TlvCodecUtil {

    public static final int HEADER_SIZE = 10;

    private TlvCodecUtil() {
    }

    public static TlvAccessHeader buildHeader(int id, int moduleId, int msgCode) {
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
        // The fields are read in wire order. A buffer shorter than 10 bytes throws
        // BufferUnderflowException, and any bytes after the header are left unread.
        header.setLength(in.getInt());
        // Masking keeps the byte unsigned: 0xC8 gives 200, not -56.
        header.setMsgCode(in.get() & 0xFF);
        header.setModuleId(in.get() & 0xFF);
        // msgId is read signed, so FF FF FF FF gives -1.
        header.setMsgId(in.getInt());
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
     * Writes the signal's header, its length set to the whole packet's, and the body.
     */
    public static byte[] encodeSignal(TlvSignal signal, DefaultTlvStore store) throws IllegalAccessException {
        byte[] body = encodeTlvSignal(signal, store.getTlvFieldMeta(signal.getClass()), store);
        // The signal must already carry a header, since none is built here.
        TlvAccessHeader header = signal.getHeader();
        // The length counts the header. One String field "ab" encodes as 2 tag + 4 length + 2
        // value = 8 bytes, so the packet is 18 bytes and fills the buffer exactly.
        header.setLength(HEADER_SIZE + body.length);
        return ByteBuffer.allocate(header.getLength()).putInt(header.getLength())
                .put(header.getMsgCode().byteValue()).put(header.getModuleId().byteValue())
                .putInt(header.getMsgId()).put(body).array();
    }
}
