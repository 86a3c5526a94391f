package com.renvatec.tlv.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field written into the TLV body under the given tag. The field's type gives the value's
 * encoding: byte 1 byte, short 2, int 4, long 8 (big-endian, boxed or not), String UTF-8, byte[]
 * raw. Null fields are not written.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TlvField {

    int tag();
}
