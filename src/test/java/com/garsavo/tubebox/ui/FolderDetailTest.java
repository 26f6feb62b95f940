/*
 * Drives a playlist's detail screen through Robolectric and checks the database and the thumbnail
 * directory against what the screen shows. The helpers create folders and videos straight through
 * the DB singleton, and each video gets a one-colour PNG thumbnail on disk. They also read back
 * ordered ids, stored counts and cover files. The first test opens the screen from a dashboard
 * tile, enters edit mode, then removes, moves and copies rows through the dialogs each action
 * raises, and finally presses Back. The second test moves a playlist's only video away. Helpers
 * idle the main looper after actions, so posted work has run before views, dialogs or stored data
 * are read.
 */
package com.garsavo.tubebox.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.StandInTestRunner;
import com.garsavo.tubebox.Waits;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A playlist's detail screen, its edit mode, remove, move and copy, with counts and covers. */
@RunWith(StandInTestRunner.class)
public class FolderDetailTest {

	/** A folder made as the dashboard's dialog makes it; returns its id. */
	public static int folder(String title) {
		Folder f = new Folder();
		f.setTitle(title);
		// The empty passcode leaves the playlist unlocked, the same as an edit that clears the
		// passcode does.
		f.setPasscode("");
		return DB.getInstance().addFolder(f);
	}

	/** A video added as the "+" of a row adds it, with a thumbnail file of the given colour already cached. */
	public static Video video(int folderId, String id, String title, int colour) throws Exception {
		// A 4x4 bitmap filled with a single colour gives each video its own thumbnail bytes, so a
		// cover file can be matched to the video it came from by comparing bytes.
		Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		// Written as <id>.png before actionAddVideo runs, so the thumbnail is already cached when
		// the add takes the folder's cover from it.
		try (FileOutputStream out = new FileOutputStream(new File(Utils.getThumbDir(), id + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 90, out);
		}
		Video v = new Video();
		v.setVideoID(id);
		v.setTitle(title);
		v.setDuration(125);
		v.setThumbURL("http://i.ytimg.com/vi/" + id + "/default.jpg");
		v.setAuthorName("nightowlsessions");
		v.setAuthorID("Ab4kP9sWq2XeL7mNv3TzRc");
		v.setCreatedAt(new Date());
		v.setFolderID(folderId);
		// The folder id is set on the video and also passed as an argument, and both values are
		// the same folder.
		DB.getInstance().actionAddVideo(v, folderId);
		return v;
	}

	/**
	 * Returns null for a missing file instead of throwing, so a removed cover can be asserted as
	 * null; note that assertArrayEquals on two nulls passes.
	 */
	public static byte[] file(String name) throws Exception {
		File f = new File(Utils.getThumbDir(), name);
		return f.exists() ? Files.readAllBytes(f.toPath()) : null;
	}

	/**
	 * Ids keep the order getVideoListByFolderID returns them in, and the tests compare against
	 * ordered lists, so that order is part of every check.
	 */
	public static List<String> ids(int folderId) {
		List<String> ids = new ArrayList<String>();
		for (Video v : DB.getInstance().getVideoListByFolderID(folderId)) ids.add(v.getVideoID());
		return ids;
	}

	public static int count(int folderId) {
		// Reads the count stored on the folder record, not the length of its video list.
		return DB.getInstance().getAFolderByFolderID(folderId).getCount();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Ticks the row at position and runs a task (imv_task or imv_remove_confirm). */
	private static void select(FolderDetailActivity a, int position) {
		// getChildAt takes an index relative to the first visible row, hence the subtraction:
		// position 1 with first visible 0 gives child 1.
		ListView lv = a.findViewById(R.id.lv_content);
		// Idling first lets the list lay out its rows after the last change, otherwise the child
		// may be missing or stale.
		idle();
		lv.getChildAt(position - lv.getFirstVisiblePosition()).findViewById(R.id.imv_remove).performClick();
	}

	private static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		// Idling after the click lets whatever the button posts, such as a database change or the
		// next dialog, run before the caller looks.
		idle();
	}

	@Test
	public void editModeRemoveMoveAndCopy() throws Exception {
		DB db = DB.getInstance();
		int a = folder("Road trips");
		int b = folder("Kitchen");
		video(a, "7kXq2LmPz9A", "Midnight Rain", Color.RED);
		video(a, "bT5wN8cR1vE", "Piano cover", Color.GREEN);
		video(a, "Qe4hJ7sD0yU", "Summer festival", Color.BLUE);
		video(b, "mK8vB3xW6qL", "Perfect pancakes", Color.YELLOW);
		// The first video's thumbnail became the cover; a later add keeps it.
		assertArrayEquals(file("7kXq2LmPz9A.png"), file(a + "_cover.png"));
		assertArrayEquals(file("mK8vB3xW6qL.png"), file(b + "_cover.png"));
		assertEquals(3, count(a));
		// A local file for the first video; once that video is removed and no folder holds it, the
		// test waits for this file to go.
		File local = new File(Utils.getVideoDir(), "7kXq2LmPz9A.mp4");
		// createNewFile returns false if the file already exists, so this proves the later
		// disappearance is a real deletion.
		assertTrue(local.createNewFile());

		DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		idle();
		View tile = null;
		// Each touchable frame_view has a grandparent holding its title_view, which is how the
		// Road trips tile is found; if none matches, tile stays null and the click throws.
		for (View v : dash.getWindow().getDecorView().getTouchables()) {
			if (v.getId() != R.id.frame_view) continue;
			TextView title = ((ViewGroup) v.getParent().getParent()).findViewById(R.id.title_view);
			if ("Road trips".contentEquals(title.getText())) tile = v;
		}
		tile.performClick();
		Intent intent = shadowOf(dash).getNextStartedActivity();
		assertEquals(FolderDetailActivity.class.getName(), intent.getComponent().getClassName());
		// Built from the intent the dashboard started, so the folder id and name extras come from
		// the dashboard itself.
		ActivityController<FolderDetailActivity> controller = Robolectric.buildActivity(FolderDetailActivity.class, intent).setup();
		FolderDetailActivity detail = controller.get();
		idle();
		assertEquals("Road trips", ((TextView) detail.findViewById(R.id.tv_header_title)).getText().toString());
		ListView lv = detail.findViewById(R.id.lv_content);
		// The adapter also counts footer views, so they are subtracted to get the number of video
		// rows.
		assertEquals(3, lv.getAdapter().getCount() - lv.getFooterViewsCount());

		// Edit mode swaps the bars and the button's text.
		TextView edit = detail.findViewById(R.id.btn_right);
		edit.performClick();
		idle();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_edit_mode).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.ll_normal_mode).getVisibility());
		assertEquals(detail.getString(R.string.done), edit.getText().toString());

		// Remove the first video: count, cover from the new first video, its file once no folder holds it.
		select(detail, 0);
		detail.findViewById(R.id.imv_remove_confirm).performClick();
		// Removal only happens after the dialog's positive button; click() idles so the database
		// change has run.
		click(ShadowDialog.getLatestDialog(), R.id.btn_positive);
		assertEquals(List.of("bT5wN8cR1vE", "Qe4hJ7sD0yU"), ids(a));
		assertEquals(2, count(a));
		assertArrayEquals(file("bT5wN8cR1vE.png"), file(a + "_cover.png"));
		// The file deletion finishes later than the click, so it is polled for instead of asserted
		// at once.
		Waits.until(() -> !local.exists());
		assertEquals(2, lv.getAdapter().getCount() - lv.getFooterViewsCount());

		// Move the second one to the other playlist, chosen in the radio list.
		select(detail, 1);
		detail.findViewById(R.id.imv_task).performClick();
		Dialog task = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, task.findViewById(R.id.tv_move).getVisibility());
		click(task, R.id.tv_move);
		Dialog choose = ShadowDialog.getLatestDialog();
		ListView names = choose.findViewById(R.id.lv_content);
		assertEquals("Kitchen", ((TextView) names.getAdapter().getView(0, null, names).findViewById(R.id.tv_title)).getText().toString());
		// With nothing else tapped, the positive button moves the video to Kitchen, the only other
		// playlist.
		click(choose, R.id.btn_positive);
		assertEquals(List.of("bT5wN8cR1vE"), ids(a));
		// The moved video is appended after Kitchen's existing one, and Kitchen keeps the cover
		// from its first video.
		assertEquals(List.of("mK8vB3xW6qL", "Qe4hJ7sD0yU"), ids(b));
		assertEquals(1, count(a));
		assertEquals(2, count(b));
		assertArrayEquals(file("mK8vB3xW6qL.png"), file(b + "_cover.png"));

		// Copy the remaining one: it stays here and joins the other playlist.
		select(detail, 0);
		detail.findViewById(R.id.imv_task).performClick();
		// Copy goes through the same choose dialog as move and also confirms with the positive
		// button.
		click(ShadowDialog.getLatestDialog(), R.id.tv_copy);
		click(ShadowDialog.getLatestDialog(), R.id.btn_positive);
		assertEquals(List.of("bT5wN8cR1vE"), ids(a));
		assertEquals(List.of("mK8vB3xW6qL", "Qe4hJ7sD0yU", "bT5wN8cR1vE"), ids(b));
		assertEquals(1, count(a));
		assertEquals(3, count(b));
		assertEquals(1, lv.getAdapter().getCount() - lv.getFooterViewsCount());

		// Back leaves edit mode before it leaves the screen.
		controller.windowFocusChanged(true);
		// Back is sent as a single ACTION_DOWN, so leaving edit mode must happen on the down event
		// alone for these checks to hold.
		detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_normal_mode).getVisibility());
		assertFalse(detail.isFinishing());
		// Leaving edit mode does not undo the copy, so Kitchen still holds three videos.
		assertEquals(3, db.getVideoListByFolderID(b).size());
	}

	@Test
	public void movingTheLastVideoEmptiesThePlaylist() throws Exception {
		int a = folder("Road trips");
		int b = folder("Empty");
		video(a, "Ws3fY5uI8oP", "Route 66", Color.RED);
		// Opened directly with the two extras the dashboard's intent carries, without going
		// through the dashboard.
		Intent open = new Intent(com.garsavo.tubebox.App.getInstance(), FolderDetailActivity.class)
				.putExtra("Folder_ID", a).putExtra("Folder_Name", "Road trips");
		FolderDetailActivity detail = Robolectric.buildActivity(FolderDetailActivity.class, open).setup().get();
		TextView edit = detail.findViewById(R.id.btn_right);
		edit.performClick();
		idle();
		select(detail, 0);
		detail.findViewById(R.id.imv_task).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.tv_move);
		// Empty is the only other playlist, so the positive button moves the video there.
		click(ShadowDialog.getLatestDialog(), R.id.btn_positive);

		// The emptied playlist loses its cover and leaves edit mode; the empty one gains both.
		assertEquals(0, count(a));
		assertEquals(null, file(a + "_cover.png"));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_no_items).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_normal_mode).getVisibility());
		// After the list has emptied, a further click on the edit button still leaves its text
		// reading Edit.
		edit.performClick();
		assertEquals(detail.getString(R.string.edit), edit.getText().toString());
		assertEquals(1, count(b));
		assertArrayEquals(file("Ws3fY5uI8oP.png"), file(b + "_cover.png"));
	}
}
