/*
 * Holds a whiteboard command's event and page number, set through setters only; page_number stays
 * 0 unless set.
 */
package cn.com.brasarix.multiscreen.data;

/**
 * Data of a "btx" (whiteboard) command: the event (sync, stop, goto, arrow, mark_on, mark_off)
 * and, for goto, the 1-based page number.
 */
public class BTXRequestJson {
	private String event;
	private int page_number;

	public void setEvent(String event) {
		this.event = event;
	}

	public void setPage_number(int page_number) {
		this.page_number = page_number;
	}
}
