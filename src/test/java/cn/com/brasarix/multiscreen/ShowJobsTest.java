/*
 * Drives the PowerPoint remote and the whiteboard screens through their views and checks each
 * action against the lines the PC side logs. Each check waits for a log line with waitEvent.
 * Fixtures inherited from Classroom write slide and board images into the slides and board folders
 * before a screen opens. play() and syncBoard() bring a screen to the point where its files have
 * arrived, and the tests click on from there. stroke() and gotoDialog() hold the touch and dialog
 * steps that several tests share. Views are read only after the matching event or a waitFor,
 * because the replies arrive over time rather than within the click.
 */
package cn.com.brasarix.multiscreen;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import cn.com.brasarix.multiscreen.activity.BTXActivity;
import cn.com.brasarix.multiscreen.activity.MainActivity;
import cn.com.brasarix.multiscreen.activity.PPTActivity;
import cn.com.brasarix.multiscreen.activity.ShowBtxActivity;
import cn.com.brasarix.multiscreen.adapter.GalleryAdapter;
import cn.com.brasarix.multiscreen.adapter.GridAdapter;
import cn.com.brasarix.multiscreen.phone.R;
import cn.com.brasarix.multiscreen.ui.BTXGallery;
import cn.com.brasarix.multiscreen.ui.CoverFlow;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 7: the PowerPoint show and the whiteboard, driven from their screens. */
public class ShowJobsTest extends Classroom {

	/**
	 * Writes three slides of distinct colors, then opens the show screen from a logged-in home. It
	 * returns once the PC logs the play of show Lesson with 3 pages and the counter reads 1 / 3.
	 */
	private PPTActivity play() throws Exception {
		image(slides, "slide1.png", 0xff0000);
		image(slides, "slide2.png", 0x00ff00);
		image(slides, "slide3.png", 0x0000ff);
		// Only slide1 and slide2 get a .txt, so slide3 carries an empty note.
		text(slides, "slide1.txt", "Welcome");
		text(slides, "slide2.txt", "Homework");
		PPTActivity ppt = open(login(), R.id.btn_pptctrl, PPTActivity.class);
		waitEvent("ppt play Lesson 3 pages");
		waitText(ppt.findViewById(R.id.tv_right), "1 / 3");
		return ppt;
	}

	@Test
	public void playShowsSlidesAndNotesAndPrevNextGotoMoveBothSides() throws Exception {
		PPTActivity ppt = play();
		assertEquals("Lesson", ((android.widget.TextView) ppt.findViewById(R.id.tv_title)).getText().toString());
		final CoverFlow flow = (CoverFlow) ppt.findViewById(R.id.coverflow);
		// The cover flow's items are File objects. Waiting until item 2 is named slide3.png means
		// all three have arrived before any bytes are compared.
		host.waitFor("three slides", 5000, () -> ((File) flow.getItemAtPosition(2)).getName().equals("slide3.png"));
		// Item 1 must hold exactly the bytes of slide2.png, so the whole image came across and not
		// just its name.
		assertArrayEquals(Files.readAllBytes(new File(slides, "slide2.png").toPath()),
				Files.readAllBytes(((File) flow.getItemAtPosition(1)).toPath()));
		waitText(ppt.findViewById(R.id.tv_mark), "Welcome");

		// Next from page 1 must give 2/3 on the PC, 2 / 3 on the counter and the Homework note of
		// slide 2. The flow selection becomes 1, because it is 0-based while the counter is
		// 1-based.
		ppt.findViewById(R.id.btn_next).performClick();
		host.pump();
		waitEvent("ppt next page 2/3");
		waitText(ppt.findViewById(R.id.tv_right), "2 / 3");
		waitText(ppt.findViewById(R.id.tv_mark), "Homework");
		assertEquals(1, flow.getSelectedItemPosition());

		ppt.findViewById(R.id.btn_prev).performClick();
		host.pump();
		waitEvent("ppt prev page 1/3");
		waitText(ppt.findViewById(R.id.tv_right), "1 / 3");

		// Goto 3 lands on 3/3 and selection 2, and a valid entry closes the dialog.
		AlertDialog go = gotoDialog(ppt, "3");
		waitEvent("ppt goto page 3/3");
		waitText(ppt.findViewById(R.id.tv_right), "3 / 3");
		assertEquals(2, flow.getSelectedItemPosition());
		assertTrue(!go.isShowing());

		// Playing again restarts at 1 / 3, and one next then shows Homework. The flow still counts
		// 3, so a second play does not add the slides twice.
		ppt.findViewById(R.id.btn_paly).performClick();
		host.pump();
		waitEvent("ppt play");
		waitText(ppt.findViewById(R.id.tv_right), "1 / 3");
		ppt.findViewById(R.id.btn_next).performClick();
		host.pump();
		waitText(ppt.findViewById(R.id.tv_mark), "Homework");
		assertEquals(3, flow.getCount());

		// Home turns marking off on the PC and stops the show, and the screen finishes.
		ppt.findViewById(R.id.btn_home).performClick();
		host.pump();
		waitEvent("ppt mark_off");
		waitEvent("ppt stop");
		assertTrue(ppt.isFinishing());
	}

	/** goto refuses an empty entry (the dialog stays) and a page out of 1..count; neither reaches the PC. */
	@Test
	public void gotoRefusesEmptyAndOutOfRangePages() throws Exception {
		PPTActivity ppt = play();
		// An empty entry gives the goto_error toast and leaves the dialog open, so the test
		// cancels it by hand before the next entry.
		AlertDialog go = gotoDialog(ppt, "");
		assertToast(R.string.pptctrl_toast_goto_error);
		assertTrue(go.isShowing());
		go.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.pump();
		// 4 is above the 3 slides and 0 is below page 1, and both give the out-of-range toast.
		gotoDialog(ppt, "4");
		assertToast(R.string.pptctrl_toast_goto_oor);
		gotoDialog(ppt, "0");
		assertToast(R.string.pptctrl_toast_goto_oor);
		// After host.pass(300) the PC must still be on page 1 and must have logged no goto line at
		// all, with the counter unchanged.
		host.pass(300);
		assertEquals(1, pc.getPptPage());
		assertTrue(pc.getEvents().stream().noneMatch(e -> e.startsWith("ppt goto")));
		assertEquals("1 / 3", ((android.widget.TextView) ppt.findViewById(R.id.tv_right)).getText().toString());
	}

	/** After marking and a stroke, a tapped slide and the Back key still reach the PC as show events. */
	@Test
	public void afterAStrokeATappedSlideAndBackAreShowEvents() throws Exception {
		PPTActivity ppt = play();
		// Marking must be on before the stroke, so the tap and the Back key below are tested while
		// marking is on.
		ppt.findViewById(R.id.btn_mark).performClick();
		host.pump();
		waitEvent("ppt mark_on");
		// After a stroke on the mark layer, tapping flow item 2 (the third slide) must still reach
		// the PC as goto page 3/3.
		stroke(ppt.findViewById(R.id.layout_mark_point));
		((CoverFlow) ppt.findViewById(R.id.coverflow)).performItemClick(null, 2, 2);
		host.pump();
		waitEvent("ppt goto page 3/3");
		// Back with marking on still sends mark_off and stop.
		ppt.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.pump();
		waitEvent("ppt mark_off");
		waitEvent("ppt stop");
	}

	/** A touch on the mark layer: the PC's pointer goes down and up. */
	private void stroke(View layer) throws InterruptedException {
		// A down and an up at (10, 10) with time 0. Only the up is waited for, which the PC logs
		// as "mouse up" with the key and pointer position.
		layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		host.pump();
		waitEvent("mouse up");
	}

	/**
	 * Clicks goto and takes the latest AlertDialog that Robolectric recorded. It types page into
	 * the field with id dialog_password and presses OK. The dialog is returned so a caller can
	 * check whether it stayed open.
	 */
	private AlertDialog gotoDialog(PPTActivity ppt, String page) {
		ppt.findViewById(R.id.btn_goto).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.dialog_password)).setText(page);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		return d;
	}

	/** Syncs a board of three pages (ids 9, 2, 5) and returns its screen once the grid holds them all. */
	private BTXActivity syncBoard() throws Exception {
		// The PC takes each page id from the digits in the name, and the files sort a, b, c. So
		// the sync event must map positions 1, 2, 3 to ids 9, 2, 5.
		image(board, "a_9.png", 0x111111);
		image(board, "b_2.png", 0x222222);
		image(board, "c_5.png", 0x333333);
		BTXActivity btx = open(login(), R.id.btn_ipctrl, BTXActivity.class);
		waitEvent("btx sync Board 3 pages {\"1\":9,\"2\":2,\"3\":5}");
		// The grid is ready only when it counts 3 and its last item also has a path.
		final GridView grid = (GridView) btx.findViewById(R.id.gridview);
		host.waitFor("three pages", 5000, () -> grid.getCount() == 3
				&& ((GridAdapter.Item) grid.getItemAtPosition(2)).path != null);
		return btx;
	}

	@Test
	public void syncFillsTheGridInDocStructOrderAndATapOpensThePage() throws Exception {
		BTXActivity btx = syncBoard();
		GridView grid = (GridView) btx.findViewById(R.id.gridview);
		// The grid must keep doc_struct order, not id order. Position i holds id ids[i] and a byte
		// copy of names[i], so id 2 sits second rather than first.
		String[] names = { "a_9.png", "b_2.png", "c_5.png" };
		int[] ids = { 9, 2, 5 };
		for (int i = 0; i < 3; i++) {
			GridAdapter.Item item = (GridAdapter.Item) grid.getItemAtPosition(i);
			assertEquals(ids[i], item.id);
			assertEquals(names[i], new File(item.path).getName());
			assertArrayEquals(Files.readAllBytes(new File(board, names[i]).toPath()),
					Files.readAllBytes(new File(item.path).toPath()));
		}

		// Tapping position 1 opens ShowBtxActivity. Its gallery must load all 3 pages with
		// selection 1, and the PC logs goto page 2/3 because pages there are 1-based.
		shadowOf(grid).performItemClick(1);
		host.pump();
		ShowBtxActivity show = host.last(ShowBtxActivity.class);
		final BTXGallery gallery = (BTXGallery) show.findViewById(R.id.btx_gallery);
		host.waitFor("the pages in the gallery", 5000, () -> gallery.getCount() == 3);
		host.waitFor("page 2 shown", 5000, () -> gallery.getSelectedItemPosition() == 1);
		waitEvent("btx goto page 2/3");

		// Home from the page view sends arrow and stop. It finishes both the page view and the
		// grid screen behind it.
		show.findViewById(R.id.btn_home).performClick();
		host.pump();
		waitEvent("btx arrow");
		waitEvent("btx stop");
		assertTrue(show.isFinishing() && btx.isFinishing());
	}

	/** Marking on and a stroke on a board page, then a swipe: the PC goes to the board's page. */
	@Test
	public void aSwipeAfterMarkingGoesToTheBoardPage() throws Exception {
		// Tapping position 0 opens the page view on goto page 1/3.
		shadowOf((GridView) syncBoard().findViewById(R.id.gridview)).performItemClick(0);
		host.pump();
		ShowBtxActivity show = host.last(ShowBtxActivity.class);
		final BTXGallery gallery = (BTXGallery) show.findViewById(R.id.btx_gallery);
		host.waitFor("the pages in the gallery", 5000, () -> gallery.getCount() == 3);
		waitEvent("btx goto page 1/3");
		// The board view's mark button is expected to log "ppt mark_on". The PC prefixes pointer
		// events with the control type, so this button sends its mark as a ppt control.
		show.findViewById(R.id.btn_mark).performClick();
		host.pump();
		waitEvent("ppt mark_on");
		stroke(show.findViewById(R.id.layout_mark_point));
		// Selecting gallery position 1 after the stroke must send goto page 2/3.
		gallery.setSelection(1);
		host.pump();
		waitEvent("btx goto page 2/3");
	}

	/** Two pages of one name from different folders: the page view shows each its own image. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pagesOfOneNameInTwoFoldersShowTheirOwnImages() throws Exception {
		// NATIVE graphics makes Robolectric decode the PNGs into real pixels for getPixel. Both
		// files are named 1.png and differ only in folder and color. With alpha masked off by &
		// 0xffffff, view 0 must read 0xff0000 and view 1 must read 0x0000ff.
		File red = image(tmp.newFolder("one"), "1.png", 0xff0000);
		File blue = image(tmp.newFolder("two"), "1.png", 0x0000ff);
		app().setPosition(-1);
		GalleryAdapter adapter = new GalleryAdapter(host.app);
		adapter.setData(Arrays.asList(red.getPath(), blue.getPath()));
		int[] rgb = { 0xff0000, 0x0000ff };
		for (int i = 0; i < 2; i++) {
			ImageView page = (ImageView) adapter.getView(i, null, null);
			assertEquals(rgb[i], ((BitmapDrawable) page.getDrawable()).getBitmap().getPixel(0, 0) & 0xffffff);
		}
	}

	/**
	 * No board images are written, so the PC refuses the sync. At 4 s the screen must still be
	 * open, and it must close within the next 3 s with the timeout toast. That brackets the 5 s
	 * limit in the test's name.
	 */
	@Test
	public void noPageIn5sClosesTheBoardWithATimeout() throws Exception {
		MainActivity home = login();
		BTXActivity btx = open(home, R.id.btn_ipctrl, BTXActivity.class);
		waitEvent("btx sync refused");
		host.pass(4000);
		assertTrue(!btx.isFinishing());
		host.waitFor("the board closing", 3000, btx::isFinishing);
		assertToast(R.string.sync_error_timeout);
	}
}
