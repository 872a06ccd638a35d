/*
 * Four int codes, 1 to 4, for the Wi-Fi actions close, search, create and none.
 */
package cn.com.brasarix.multiscreen.bean;

public class WTOperateEnum {
	/** 表示关闭WIFI */
	static final public int CLOSE = 1;
	/** 表示搜索WIFI */
	static final public int SEARCH = 2;
	/** 表示创建WIFI */
	static final public int CREATE = 3;
	/** 表示不进行操作 */
	static final public int NOTHING = 4;
}
