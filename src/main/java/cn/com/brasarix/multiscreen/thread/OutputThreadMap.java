/*
 * Lazily created singleton. As shown it carries no state, and the private constructor makes
 * getInstance the only way to obtain it.
 */
package cn.com.brasarix.multiscreen.thread;

/**
 * The one registry of sending threads, which Server hands to every OutputThread it starts.
 */
public class OutputThreadMap {

    private static OutputThreadMap instance;

    private OutputThreadMap() {
    }

    /**
     * 得到唯一的实例。
     */
    public static synchronized OutputThreadMap getInstance() {
        if (instance == null) {
            instance = new OutputThreadMap();
        }
        return instance;
    }
}
