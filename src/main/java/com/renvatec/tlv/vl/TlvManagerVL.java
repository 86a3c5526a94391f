/*
 * Packs TLV signals into headers and bodies and unpacks them through TlvCodecUtil with one shared
 * DefaultTlvStore. Message ids here are int values. Besides whole-packet decode and encodeData, it
 * exposes decodeHeader and decodeTlvSignal separately, so a caller can read a header first and
 * decode the body afterwards. It also offers body-only encoding and decoding keyed by message code
 * and module id. Codec failures are printed and yield null. Unlike the other managers, decode
 * checks for a null signal before attaching the header.
 */
package com.renvatec.tlv.vl;

import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.bytes.ByteTools;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * TLV协议管理器
 */
public class TlvManagerVL {

    private static volatile TlvManagerVL instance;
    /**
     * Shared by the counter-based buildHeader overloads; ids start at 0.
     */
    private AtomicInteger messageId = new AtomicInteger(0);

    //add type flag
    private boolean addTypeFlag = false;
    private DefaultTlvStore defaultTlvStore;

    public static TlvManagerVL getInstance() {
        if (TlvManagerVL.instance == null) {
            synchronized (TlvManagerVL.class) {
                if (TlvManagerVL.instance == null) {
                    TlvManagerVL.instance = new TlvManagerVL();
                }
            }
        }
        return TlvManagerVL.instance;
    }

    private TlvManagerVL() {
        try {
            defaultTlvStore = new DefaultTlvStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addTypeMetaCache(List<Class> classList) {
        // Later calls return at once, so classes missing from the first list are never cached.
        if (addTypeFlag) {
            return;
        }
        addTypeFlag = true;
        for (Class c : classList) {
            try {
                defaultTlvStore.addTypeMetaCache(c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public TlvAccessHeader buildHeader(TlvSignal signal) {
        // Reads msgCode and moduleId from the signal through TlvSignal's static helpers, and takes
        // the next counter id.
        return buildHeader(TlvSignal.getMsgCode(signal), TlvSignal.getModuleId(signal));
    }


    public TlvAccessHeader buildHeader(int msgCode, int moduleId) {
        int id;
        synchronized (this) {
            // getAndIncrement wraps at the int limit: a call that returns Integer.MAX_VALUE leaves
            // the counter at MIN_VALUE. The next call returns MIN_VALUE and resets the counter, so
            // the call after that gets 0.
            id = messageId.getAndIncrement();
            if (id == Integer.MIN_VALUE) {
                messageId.set(0);
            }
        }
        return TlvCodecUtil.buildHeader(id, moduleId, msgCode);
    }


    /**
     * Uses the given id and leaves the counter unchanged.
     */
    public TlvAccessHeader buildHeader(int msgCode, int moduleId, int id) {

        return TlvCodecUtil.buildHeader(id, moduleId, msgCode);
    }


    /**
     * 解析数据包
     *
     * @param payload 收到的数据包
     */
    public TlvSignal decode(byte[] payload) {
        TlvSignal signal = null;

        if (payload == null || payload.length < TlvCodecUtil.HEADER_SIZE) {
            return null;
        }
        byte[] headData = new byte[TlvCodecUtil.HEADER_SIZE];

        System.arraycopy(payload, 0, headData, 0, headData.length);
        int start = headData.length;
        TlvAccessHeader accessHeader;
        try {
            // Only the two reflection exceptions are caught; any other exception from decodeHeader
            // leaves this method.
            accessHeader = TlvCodecUtil.decodeHeader(TlvAccessHeader.class, headData, defaultTlvStore);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return null;
        }

        // The header's length includes the header itself, so the body needs length bytes after it;
        // shorter packets and negative lengths both yield null.
        int length = accessHeader.getLength() - TlvCodecUtil.HEADER_SIZE;
        if (payload.length - headData.length < length) {
            MLog.e("error data head : " + DataJsonTranslation.objectToJson(accessHeader));
            MLog.e("error data : " + ByteTools.bytesToHexString(payload));
            return null;
        }
        if (length < 0) {
            return null;
        }


        byte[] bodyData = new byte[length];
        System.arraycopy(payload, start, bodyData, 0, bodyData.length);
        try {
            signal = TlvCodecUtil.decodeTlvSignal(accessHeader, bodyData, defaultTlvStore);
            // A null signal is returned as null, without a NullPointerException.
            if (signal != null) {
                signal.setHeader(accessHeader);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return signal;
    }


    /**
     * Works on any header subclass but does not check data's length; a reflection failure yields
     * null, while other exceptions reach the caller.
     */
    public <T extends TlvAccessHeader> T decodeHeader(Class<T> headerClass, byte[] data) {
        try {
            return TlvCodecUtil.decodeHeader(headerClass, data, defaultTlvStore);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Unlike decode, the header is not attached to the returned signal.
     */
    public TlvSignal decodeTlvSignal(TlvAccessHeader header, byte[] body) {
        TlvSignal signal = null;
        try {
            signal = TlvCodecUtil.decodeTlvSignal(header, body, defaultTlvStore);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return signal;
    }


    public byte[] encodeData(TlvSignal signal) {

        byte[] buffer = null;
        try {
            buffer = TlvCodecUtil.encodeSignal(signal, defaultTlvStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }


    public byte[] encodeTlvSignalBody(TlvSignal signal) {
        byte[] buffer = null;
        try {
            // Field metadata comes from the signal's runtime class, and only the body is encoded;
            // a null signal gives null through the caught NullPointerException.
            buffer = TlvCodecUtil.encodeTlvSignal(signal
                    , defaultTlvStore.getTlvFieldMeta(signal.getClass())
                    , defaultTlvStore);

        } catch (Exception e) {
            e.printStackTrace();

        }
        return buffer;
    }


    /**
     * Decodes a body alone by message code and module id, with no header attached and no length
     * check.
     */
    public TlvSignal decode(int msgCode, int moduleId, byte[] bodyData) {
        TlvSignal signal = null;
        try {
            signal = TlvCodecUtil.decodeTlvSignal(msgCode, moduleId, bodyData, defaultTlvStore);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return signal;
    }
}
