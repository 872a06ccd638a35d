/*
 * Pairs a command type with its payload; data is an Object so any of the three payload beans fits.
 */
package cn.com.brasarix.multiscreen.data;

/**
 * A command for the PC (MyService CONTROL): type "ppt", "btx" or "mouse", and its data
 * (PPTRequestJson, BTXRequestJson or MouseJson).
 */
public class ControlJson {
	private String type;
	private Object data;

	public void setType(String type) {
		this.type = type;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
