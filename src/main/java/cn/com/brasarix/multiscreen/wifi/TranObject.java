/*
 * A serializable pair of a TranObjectType and a payload, written whole to object streams;
 * writeObject only succeeds if the payload is itself serializable.
 */
package cn.com.brasarix.multiscreen.wifi;

import java.io.Serializable;

/**
 * An object sent between phones with object streams: its type and the object itself.
 */
public class TranObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private TranObjectType type;

    private Object object;

    public TranObjectType getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }
}
