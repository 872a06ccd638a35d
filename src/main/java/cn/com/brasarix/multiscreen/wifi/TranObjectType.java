package cn.com.brasarix.multiscreen.wifi;

/**
 * Kinds of TranObject.
 */
public enum TranObjectType {
    /** A text message; the object is a String. */
    MESSAGE
}
