package com.renvatec.tlv.util;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The TLV body shared by all three protocol versions: a sequence of (tag: 2 bytes, length: 4
 * bytes, value), big-endian. Null fields are not written; unknown tags are skipped.
 */
public final class TlvBodyCodec {

    private TlvBodyCodec() {
    }

    /**
     * Width in bytes of a whole-number field type, 0 for String and byte[]; other types throw.
     */
    static int width(Class<?> type) {
        if (type == Byte.class || type == byte.class) return 1;
        if (type == Short.class || type == short.class) return 2;
        if (type == Integer.class || type == int.class) return 4;
        if (type == Long.class || type == long.class) return 8;
        if (type == String.class || type == byte[].class) return 0;
        throw new IllegalArgumentException("unsupported TLV field type " + type);
    }

    public static byte[] encode(Object signal, Map<Integer, Field> fields) throws IllegalAccessException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, Field> e : fields.entrySet()) {
            Object value = e.getValue().get(signal);
            if (value == null) {
                continue;
            }
            byte[] data;
            if (value instanceof String) {
                data = ((String) value).getBytes(StandardCharsets.UTF_8);
            } else if (value instanceof byte[]) {
                data = (byte[]) value;
            } else {
                data = new byte[width(value.getClass())];
                long v = ((Number) value).longValue();
                for (int i = data.length - 1; i >= 0; i--, v >>= 8) {
                    data[i] = (byte) v;
                }
            }
            out.write(e.getKey() >> 8);
            out.write(e.getKey());
            out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    /**
     * Fills the tagged fields of target from body. A value whose length does not match its whole-
     * number field, or a truncated body, throws.
     */
    public static void decode(Object target, byte[] body, Map<Integer, Field> fields) throws IllegalAccessException {
        ByteBuffer in = ByteBuffer.wrap(body);
        while (in.hasRemaining()) {
            int tag = in.getShort() & 0xFFFF;
            byte[] data = new byte[in.getInt()];
            in.get(data);
            Field field = fields.get(tag);
            if (field == null) {
                continue;
            }
            Class<?> type = field.getType();
            int width = width(type);
            if (type == String.class) {
                field.set(target, new String(data, StandardCharsets.UTF_8));
            } else if (type == byte[].class) {
                field.set(target, data);
            } else if (data.length != width) {
                throw new IllegalArgumentException("tag " + tag + " has " + data.length + " bytes, wants " + width);
            } else {
                long v = 0;
                for (byte b : data) {
                    v = v << 8 | (b & 0xFF);
                }
                field.set(target, width == 1 ? (Object) (byte) v : width == 2 ? (Object) (short) v
                        : width == 4 ? (Object) (int) v : (Object) v);
            }
        }
    }
}
