/*
 * Checks IpV4Util's conversion of dotted-quad text to an int and its same-segment test under a
 * mask. Also checks FileUtils' choice of history file type from the extension of the last path
 * segment.
 */
package cn.com.brasarix.multiscreen.util;

import cn.com.brasarix.multiscreen.bean.Constants;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The address rule of the QR login and the file types of the transfer history. */
public class UtilTest {

	@Test
	public void addressesAreComparedUnderTheMask() {
		int mask = IpV4Util.getIpV4Value("255.255.255.0");
		assertEquals(0xffffff00, mask);
		assertEquals(0xc0a80105, IpV4Util.getIpV4Value("192.168.1.5"));
		assertTrue(IpV4Util.checkSameSegment("192.168.1.5", "192.168.1.200", mask));
		assertFalse(IpV4Util.checkSameSegment("192.168.1.5", "192.168.2.5", mask));
		assertTrue(IpV4Util.checkSameSegment("192.168.1.5", "192.168.2.5", IpV4Util.getIpV4Value("255.255.0.0")));
		assertFalse(IpV4Util.checkSameSegment("192.168.1.5", "pc.local", mask));
	}

	@Test
	public void fileTypeFollowsTheExtension() {
		// Upper-case JPG still counts as image. A dot in a folder name is ignored, and
		// f.mp3/README, with no extension in its last segment, falls to document.
		assertEquals(Constants.History.FILE_TYPE_IMAGE, FileUtils.getFileType("/sdcard/DCIM/a.JPG"));
		assertEquals(Constants.History.FILE_TYPE_AUDIO, FileUtils.getFileType("/sdcard/Music/b.mp3"));
		assertEquals(Constants.History.FILE_TYPE_VIDEO, FileUtils.getFileType("/sdcard/c.v1/d.mp4"));
		assertEquals(Constants.History.FILE_TYPE_DOCUMENT, FileUtils.getFileType("/sdcard/e.pdf"));
		assertEquals(Constants.History.FILE_TYPE_DOCUMENT, FileUtils.getFileType("/sdcard/f.mp3/README"));
	}
}
