package com.renvatec.tlv.v1;

import com.renvatec.tlv.util.TlvTypeStore;

/**
 * The signal classes this version's manager has learnt, and their fields.
 */
public class DefaultTlvStore extends TlvTypeStore<TlvSignal> {

    public DefaultTlvStore() {
        super(TlvSignal.class);
    }
}
