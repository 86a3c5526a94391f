/*
 * Packs TLV signals into headers and bodies and unpacks them, like TlvManager, but headers carry a
 * module id and a message code. It also offers a header with a caller-chosen id and body-only
 * encoding and decoding keyed by message code and module id. All work goes through TlvCodecUtil
 * with one shared DefaultTlvStore. addTypeMetaCache must be called to register the classes before
 * any decoding. Unlike TlvManager, decode catches only IllegalAccessException and
 * InstantiationException around header decoding, so any other exception from decodeHeader reaches
 * the caller.
 */
package com.renvatec.tlv.v1;

import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.bytes.ByteTools;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * TLV协议管理器
 */
public class TlvManagerV1 {

    private static volatile TlvManagerV1 instance;
    private AtomicLong messageId = new AtomicLong(0);

    //add type flag
    private boolean addTypeFlag = false;
    /**
     * Stays null if creating the store throws; the exception is only printed.
     */
    private DefaultTlvStore defaultTlvStore;

    public static TlvManagerV1 getInstance() {
        if (TlvManagerV1.instance == null) {
            synchronized (TlvManagerV1.class) {
                if (TlvManagerV1.instance == null) {
                    TlvManagerV1.instance = new TlvManagerV1();
                }
            }
        }
        return TlvManagerV1.instance;
    }

    private TlvManagerV1() {
        try {
            defaultTlvStore = new DefaultTlvStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addTypeMetaCache(List<Class> classList) {
        // Only the first list is ever cached; later calls return at once.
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


    public TlvAccessHeader buildHeader(int msgCode, int moduleId) {
        long id;
        synchronized (this) {
            // The counter read and the reset check run under one lock, so ids handed out here are
            // sequential starting at 0.
            id = messageId.getAndIncrement();
            if (id == Integer.MIN_VALUE) {
                messageId.set(0);
            }
        }
        return TlvCodecUtil.buildHeader(id, moduleId, msgCode);
    }


    /**
     * Uses the given id and leaves the shared counter unchanged.
     */
    public TlvAccessHeader buildHeader(int msgCode, int moduleId, long id) {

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
            // Only the two reflection exceptions are caught here; any other exception from
            // decodeHeader leaves this method.
            accessHeader = TlvCodecUtil.decodeHeader(TlvAccessHeader.class, headData, defaultTlvStore);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return null;
        }

        // The body length is the header's total length minus the header size; a packet holding
        // fewer bytes than that after the header yields null.
        int length = accessHeader.getLength() - TlvCodecUtil.HEADER_SIZE;
        if (payload.length - headData.length < length) {
            MLog.e("error data head : " + DataJsonTranslation.objectToJson(accessHeader));
            MLog.e("error data : " + ByteTools.bytesToHexString(payload));
            return null;
        }
        // Needed because a negative length passes the bounds check above.
        if (length < 0) {
            return null;
        }


        byte[] bodyData = new byte[length];
        System.arraycopy(payload, start, bodyData, 0, bodyData.length);
        try {
            signal = TlvCodecUtil.decodeTlvSignal(accessHeader, bodyData, defaultTlvStore);
            // A null result makes setHeader throw; the exception is caught and null is returned.
            signal.setHeader(accessHeader);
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


    /**
     * Decodes a body alone, located by message code and module id; no header is attached and no
     * length check is made.
     */
    public TlvSignal decode(int msgCode, int moduleId, byte[] bodyData
    ) {
        TlvSignal signal = null;
        try {
            signal = TlvCodecUtil.decodeTlvSignal(msgCode, moduleId, bodyData, defaultTlvStore);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return signal;
    }

    public byte[] encodeTlvSignalBody(TlvSignal signal) {
        byte[] buffer = null;
        try {
            // Field metadata is looked up by the signal's runtime class, and only the body is
            // encoded; a null signal causes a NullPointerException that is caught, giving null.
            buffer = TlvCodecUtil.encodeTlvSignal(signal
                    , defaultTlvStore.getTlvFieldMeta(signal.getClass())
                    , defaultTlvStore);

        } catch (Exception e) {
            e.printStackTrace();

        }
        return buffer;
    }
}
