package com.renvatec.tlv.util;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The signal classes of one protocol version, found by message code and module, and the tagged
 * fields of each class. Each version's DefaultTlvStore extends it with its own signal base.
 */
public class TlvTypeStore<S> {

    private final Class<S> signalBase;
    private final Map<Long, Class<?>> types = new ConcurrentHashMap<>();
    private final Map<Class<?>, Map<Integer, Field>> fieldMeta = new ConcurrentHashMap<>();

    protected TlvTypeStore(Class<S> signalBase) {
        this.signalBase = signalBase;
    }

    private static long key(int msgCode, int moduleId) {
        return ((long) moduleId << 32) | (msgCode & 0xFFFFFFFFL);
    }

    /**
     * Learns a signal class: it must extend this version's signal base and carry {@code @TlvMsg}.
     */
    public void addTypeMetaCache(Class<?> type) {
        TlvMsg msg = type.getAnnotation(TlvMsg.class);
        if (msg == null || !signalBase.isAssignableFrom(type)) {
            throw new IllegalArgumentException(type + " is not a " + signalBase.getName() + " with @TlvMsg");
        }
        getTlvFieldMeta(type);
        types.put(key(msg.msgCode(), msg.moduleId()), type);
    }

    /**
     * The {@code @TlvField} fields of a class and its superclasses, by tag in ascending order.
     */
    public Map<Integer, Field> getTlvFieldMeta(Class<?> type) {
        Map<Integer, Field> fields = fieldMeta.get(type);
        if (fields != null) {
            return fields;
        }
        fields = new TreeMap<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                TlvField tlvField = f.getAnnotation(TlvField.class);
                if (tlvField == null || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                TlvBodyCodec.width(f.getType());
                f.setAccessible(true);
                if (fields.put(tlvField.tag(), f) != null) {
                    throw new IllegalArgumentException(type + " uses tag " + tlvField.tag() + " twice");
                }
            }
        }
        fields = Collections.unmodifiableMap(fields);
        fieldMeta.put(type, fields);
        return fields;
    }

    /**
     * Builds the registered signal for msgCode and moduleId from a body; null when none is
     * registered.
     */
    public S decodeSignal(int msgCode, int moduleId, byte[] body) throws ReflectiveOperationException {
        Class<?> type = types.get(key(msgCode, moduleId));
        if (type == null) {
            return null;
        }
        S signal = signalBase.cast(type.getDeclaredConstructor().newInstance());
        TlvBodyCodec.decode(signal, body, getTlvFieldMeta(type));
        return signal;
    }
}
