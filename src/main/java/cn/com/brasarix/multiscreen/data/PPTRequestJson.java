/*
 * Holds a presentation command's event and page number, set through setters only; page_number
 * stays 0 unless set.
 */
package cn.com.brasarix.multiscreen.data;

/**
 * Data of a "ppt" command: the event (play, stop, prev, next, goto, mark_on, mark_off) and, for
 * goto, the 1-based page number.
 */
public class PPTRequestJson {
	private String event;
	private int page_number;

	public void setEvent(String event) {
		this.event = event;
	}

	public void setPage_number(int page_number) {
		this.page_number = page_number;
	}
}
