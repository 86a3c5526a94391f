/*
 * Turns TLV signals into byte packets and back through TlvCodecUtil, using one shared
 * DefaultTlvStore of type metadata. addTypeMetaCache fills the store with classes once.
 * buildHeader creates headers with sequential message ids. decode splits a packet into a
 * fixed-size header and a body sized by the header's length field. decode and encodeData report
 * codec failures by printing the stack trace and returning null, not by throwing.
 */
package com.renvatec.tlv;

import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.bytes.ByteTools;
import com.renvatec.tlv.header.TlvAccessHeader;
import com.renvatec.tlv.signal.TlvSignal;
import com.renvatec.tlv.util.TlvCodecUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * TLV协议管理器
 */
public class TlvManager {

    private static volatile TlvManager instance;
    /**
     * Counter shared by every buildHeader call on the singleton; ids start at 0.
     */
    private AtomicLong messageId = new AtomicLong(0);

    //add type flag
    private boolean addTypeFlag = false;
    /**
     * Stays null if creating the store throws, since the exception is only printed.
     */
    private DefaultTlvStore defaultTlvStore;

    public static TlvManager getInstance() {
        if (TlvManager.instance == null) {
            synchronized (TlvManager.class) {
                // The second check inside the lock lets only one of two racing threads create the
                // instance; volatile makes the published instance visible to other threads.
                if (TlvManager.instance == null) {
                    TlvManager.instance = new TlvManager();
                }
            }
        }
        return TlvManager.instance;
    }

    private TlvManager() {
        try {
            defaultTlvStore = new DefaultTlvStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addTypeMetaCache(List<Class> classList) {
        // Only the first call has any effect: calling with [A] and then with [B] never caches B.
        // Each class is added in its own try, so one failure does not stop the rest.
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


    public TlvAccessHeader buildHeader(int signalId) {
        long id;
        synchronized (this) {
            // The id is taken and the reset check is done under one lock, so no other caller's
            // increment falls between them.
            id = messageId.getAndIncrement();
            if (id == Integer.MIN_VALUE) {
                messageId.set(0);
            }
        }
        // The middle argument is 0 here; TlvManagerV1 and TlvManagerVL pass moduleId in that
        // position.
        return TlvCodecUtil.buildHeader(id, 0, signalId);
    }


    public TlvSignal decode(byte[] payload) {
        TlvSignal signal = null;

        // A packet shorter than one header cannot be decoded and yields null.
        if (payload == null || payload.length < TlvCodecUtil.HEADER_SIZE) {
            return null;
        }
        byte[] headData = new byte[TlvCodecUtil.HEADER_SIZE];

        System.arraycopy(payload, 0, headData, 0, headData.length);
        int start = headData.length;
        TlvAccessHeader accessHeader;
        try {
            accessHeader = TlvCodecUtil.decodeHeader(TlvAccessHeader.class, headData, defaultTlvStore);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // The header's length counts the header itself; a header claiming HEADER_SIZE + 10 needs
        // at least 10 bytes after it, and any bytes beyond that are ignored.
        int length = accessHeader.getLength() - TlvCodecUtil.HEADER_SIZE;
        if (payload.length - headData.length < length) {
            MLog.e("error data head : " + DataJsonTranslation.objectToJson(accessHeader));
            MLog.e("error data : " + ByteTools.bytesToHexString(payload));
            return null;
        }
        // A negative length passes the check above, so this guard is needed before allocating the
        // body array.
        if (length < 0) {
            return null;
        }


        byte[] bodyData = new byte[length];
        System.arraycopy(payload, start, bodyData, 0, bodyData.length);
        try {
            // If decodeTlvSignal returns null, setHeader throws a NullPointerException that is
            // caught, and null is returned.
            signal = TlvCodecUtil.decodeTlvSignal(accessHeader, bodyData, defaultTlvStore);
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

}
