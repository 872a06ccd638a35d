/*
 * Has getters only, and nothing in the class assigns the fields, so any value not filled in reads
 * as 0 or null; callers check ret_code before trusting the rest.
 */
package cn.com.brasarix.multiscreen.data;

/**
 * The PC's answer to play/sync (TCP cmd 2 response): ret_code 0 on success, the document and
 * its pages, and the port that sends the page images.
 */
public class PPTResponseJson {
	private int ret_code;
	private int page_count;
	private String file_id;
	private String file_name;
	private int page_current_index;
	private int port;

	public int getRet_code() {
		return ret_code;
	}

	public int getPage_count() {
		return page_count;
	}

	public String getFile_id() {
		return file_id;
	}

	public String getFile_name() {
		return file_name;
	}

	public int getPage_current_index() {
		return page_current_index;
	}

	public int getPort() {
		return port;
	}
}
