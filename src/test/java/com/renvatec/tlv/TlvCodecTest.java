/*
 * Round-trips annotated signals through the three TLV managers (TlvManager, TlvManagerV1,
 * TlvManagerVL) and checks that truncated or mismatched input decodes to null. Each signal class
 * carries a message code, an optional module id and per-field tags, and register() adds each class
 * to its own manager's type cache once, before all tests. Every test sets a header before
 * encodeData, then checks that the packet's first big-endian int equals the packet length. Decoded
 * objects are compared with the originals by their JSON renderings.
 */
package com.renvatec.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lib.commonlib.utils.DataJsonTranslation;
import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.vl.TlvManagerVL;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Robolectric because MLog logs through android.util.Log on the error paths. */
@RunWith(RobolectricTestRunner.class)
public class TlvCodecTest {

    /**
     * One field of each kind handled here: boxed Byte, Short, Integer and Long, String, byte[], a
     * primitive int, and a String left unset.
     */
    @TlvMsg(msgCode = 153)
    public static class V0Signal extends TlvSignal {
        @TlvField(tag = 1) Byte b;
        @TlvField(tag = 2) Short s;
        @TlvField(tag = 3) Integer i;
        @TlvField(tag = 4) Long l;
        @TlvField(tag = 5) String text;
        @TlvField(tag = 6) byte[] data;
        @TlvField(tag = 7) int primitive;
        @TlvField(tag = 8) String unset;
    }

    @TlvMsg(msgCode = 0x1007, moduleId = 3)
    public static class V1Signal extends com.renvatec.tlv.v1.TlvSignal {
        @TlvField(tag = 1) Integer yunvaId;
        @TlvField(tag = 2) byte[] msg;
    }

    /** A newer V1Signal with a field the registered class does not know. */
    @TlvMsg(msgCode = 0x1007, moduleId = 3)
    public static class V1SignalNewer extends V1Signal {
        /**
         * Tag 9 is unknown to V1Signal and is used to check that decoding skips tags the
         * registered class lacks.
         */
        @TlvField(tag = 9) String added;
    }

    @TlvMsg(msgCode = 7, moduleId = 2)
    public static class VlSignal extends com.renvatec.tlv.vl.TlvSignal {
        @TlvField(tag = 1) Long userId;
        @TlvField(tag = 2) String name;
    }

    /**
     * Runs once before all tests; each manager receives only the classes of its own signal type.
     */
    @BeforeClass
    public static void register() {
        TlvManager.getInstance().addTypeMetaCache(Collections.singletonList(V0Signal.class));
        TlvManagerV1.getInstance().addTypeMetaCache(Collections.singletonList(V1Signal.class));
        TlvManagerVL.getInstance().addTypeMetaCache(Collections.singletonList(VlSignal.class));
    }

    /**
     * Used to compare signals field by field through their JSON form.
     */
    private static String json(Object o) {
        return DataJsonTranslation.objectToJson(o);
    }

    @Test
    public void v0SignalRoundTripsAndBadPacketsGiveNull() {
        TlvManager manager = TlvManager.getInstance();
        V0Signal signal = new V0Signal();
        // Edge values: a negative byte, 0x8001 (which as a short is -32767), an int beyond 16
        // bits, a long near Long.MIN_VALUE, non-ASCII text, and bytes that include -1.
        signal.b = -2;
        signal.s = (short) 0x8001;
        signal.i = -70000;
        signal.l = Long.MIN_VALUE + 5;
        signal.text = "语音 ok";
        signal.data = new byte[]{1, 0, -1};
        signal.primitive = 42;
        signal.setHeader(manager.buildHeader(153));
        byte[] packet = manager.encodeData(signal);

        // ByteBuffer reads big-endian by default, so the first four bytes must hold the total
        // packet length.
        assertEquals(packet.length, ByteBuffer.wrap(packet).getInt());
        V0Signal decoded = (V0Signal) manager.decode(packet);
        assertEquals(json(signal), json(decoded));
        assertEquals(153, decoded.getHeader().getMsgCode().intValue());
        // Tag 8 was never set, so after decoding it is still null.
        assertNull(decoded.unset);

        // A packet cut to 11 bytes, or one byte short of its declared length, decodes to null
        // instead of throwing.
        assertNull(manager.decode(Arrays.copyOf(packet, 11)));
        assertNull(manager.decode(Arrays.copyOf(packet, packet.length - 1)));
        byte[] unknownCode = packet.clone();
        // With byte 5 set to 1 the packet must decode to null, as it does for an unregistered
        // message code.
        unknownCode[5] = 1;
        assertNull(manager.decode(unknownCode));
    }

    @Test
    public void v1SignalRoundTripsWholeAndBodyOnly() {
        TlvManagerV1 manager = TlvManagerV1.getInstance();
        V1Signal signal = new V1Signal();
        signal.yunvaId = 123456;
        signal.msg = new byte[]{9, 8, 7};
        // The header takes the class's own code (0x1007) and module 3.
        signal.setHeader(manager.buildHeader(signal.getMsgCode(), 3));
        byte[] packet = manager.encodeData(signal);

        assertEquals(packet.length, ByteBuffer.wrap(packet).getInt());
        assertEquals(json(signal), json(manager.decode(packet)));
        assertNull(manager.decode(Arrays.copyOf(packet, 13)));
        assertNull(manager.decode(Arrays.copyOf(packet, packet.length - 1)));

        // A newer sender's extra tag is skipped by the registered class.
        V1SignalNewer newer = new V1SignalNewer();
        newer.yunvaId = 5;
        newer.added = "later";
        // decode with code, module and body reads a header-less body: the registered V1Signal is
        // built from V1SignalNewer's bytes, tag 9 is skipped and the header stays null.
        V1Signal body = (V1Signal) manager.decode(0x1007, 3, manager.encodeTlvSignalBody(newer));
        assertEquals(V1Signal.class, body.getClass());
        assertEquals(5, body.yunvaId.intValue());
        assertNull(body.getHeader());
        // The same code under module 4 finds no class, so classes are looked up by code and module
        // together.
        assertNull(manager.decode(0x1007, 4, manager.encodeTlvSignalBody(newer)));
    }

    @Test
    public void vlSignalRoundTripsWholeAndBodyOnly() {
        TlvManagerVL manager = TlvManagerVL.getInstance();
        VlSignal signal = new VlSignal();
        // 1L << 40 needs more than 32 bits, so any narrowing of the long would show.
        signal.userId = 1L << 40;
        signal.name = "n";
        signal.setHeader(manager.buildHeader(signal));
        byte[] packet = manager.encodeData(signal);

        assertEquals(packet.length, ByteBuffer.wrap(packet).getInt());
        assertEquals(json(signal), json(manager.decode(packet)));
        assertNull(manager.decode(Arrays.copyOf(packet, 9)));
        assertNull(manager.decode(Arrays.copyOf(packet, packet.length - 1)));

        // A body-only decode has no header, so the original's header is cleared before its JSON
        // and its re-encoded body bytes are compared with the decoded copy.
        VlSignal body = (VlSignal) manager.decode(7, 2, manager.encodeTlvSignalBody(signal));
        signal.setHeader(null);
        assertEquals(json(signal), json(body));
        assertArrayEquals(manager.encodeTlvSignalBody(signal), manager.encodeTlvSignalBody(body));
    }
}
