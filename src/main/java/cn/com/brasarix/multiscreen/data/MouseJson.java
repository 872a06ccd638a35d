/*
 * Holds one mouse event for the PC, filled through setters only. x and y stay 0 unless set, so a
 * down or up event carries zero deltas, and key_type stays null for a move.
 */
package cn.com.brasarix.multiscreen.data;

/**
 * Data of a "mouse" command: mouse_type "move" (x, y are the deltas), "down" or "up" with
 * key_type "left" or "right"; timestamp in milliseconds.
 */
public class MouseJson {
	private String mouse_type;
	private String key_type;
	private float x;
	private float y;
	private long timestamp;

	public void setMouse_type(String mouse_type) {
		this.mouse_type = mouse_type;
	}

	public void setKey_type(String key_type) {
		this.key_type = key_type;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
