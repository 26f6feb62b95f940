/*
 * Tests the playlist editing screen reached from the dashboard's Edit button. open() builds the
 * dashboard, follows the intent its button starts and builds the list screen from that intent. The
 * row, dialog and typing helpers then act on list children and on the latest shown dialog, idling
 * the main looper after each tap. Each test seeds folders through DashboardTest.add and the DB
 * singleton, acts on the screen, then checks both the database and the rows. Every deletion ends
 * in confirmRemove, which also waits for the background file removal to finish.
 */
package com.garsavo.tubebox.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.StandInTestRunner;
import com.garsavo.tubebox.Waits;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static com.garsavo.tubebox.ui.DashboardTest.add;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The edit-playlists screen, opened from the dashboard's Edit button. */
@RunWith(StandInTestRunner.class)
public class FolderListTest {

	private final DB db = DB.getInstance();

	/** The dashboard's Edit button, and the screen it starts. */
	private static FolderListActivity open() {
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// performClick returns true only when a click listener ran, so this fails if the button
		// has none.
		assertTrue(dashboard.findViewById(R.id.tb_btn_editfolder).performClick());
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(FolderListActivity.class.getName(), intent.getComponent().getClassName());
		FolderListActivity a = Robolectric.buildActivity(FolderListActivity.class, intent).setup().get();
		// Idling lets the list be filled before the first row lookup.
		ShadowLooper.idleMainLooper();
		return a;
	}

	private static ListView list(FolderListActivity a) {
		// Idled before every lookup so the rows reflect the latest adapter change.
		ShadowLooper.idleMainLooper();
		return a.findViewById(R.id.tb_folder_list);
	}

	private static View row(FolderListActivity a, int i) {
		// A child index equals a list position only while the first row is visible, which holds
		// for the short lists these tests build.
		return list(a).getChildAt(i);
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.tv_title_album)).getText().toString();
	}

	private static void tap(View v) {
		// Asserts that a listener handled the tap, so a view with no handler fails here rather
		// than at a later check.
		assertTrue(v.performClick());
		ShadowLooper.idleMainLooper();
	}

	private static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The isShowing check keeps an old, dismissed dialog from being mistaken for a newly
		// opened one.
		assertTrue(d.isShowing());
		return d;
	}

	private static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	private static void deleteButton(FolderListActivity a) {
		tap(a.findViewById(R.id.btn_right));
	}

	/** Confirms the removal dialog and waits for the background file deletion to end. */
	private static void confirmRemove(FolderListActivity a) {
		Dialog confirm = dialog();
		assertEquals(a.getString(R.string.remove_playlist_confirm),
				((TextView) confirm.findViewById(R.id.tv_content)).getText().toString());
		tap(confirm.findViewById(R.id.btn_positive));
		assertFalse(confirm.isShowing());
		// The wait ends once the activity no longer holds a managed dialog with id 0, the one kept
		// while the deletion runs.
		Waits.until(() -> shadowOf(a).getDialogById(0) == null);
	}

	/**
	 * Select and delete: nothing selected is refused; the icon and the row both toggle a row; the
	 * selected playlists and their items go, the list shows the rest.
	 */
	@Test
	public void selectAndDeletePlaylists() {
		Folder a1 = add("A", null);
		// B's passcode is empty and A's and C's are null; none of the three asks for a passcode
		// when deleted with others.
		Folder b = add("B", "");
		Folder c = add("C", null);
		Video v = new Video();
		v.setVideoID("vidB");
		v.setFolderID(b.getID());
		// A video in B, so deleting B must also remove its items, which checkVideoExist confirms
		// afterwards.
		db.actionAddVideo(v, b.getID());
		FolderListActivity a = open();
		assertEquals(3, list(a).getChildCount());
		assertEquals("A", title(row(a, 0)));

		// Captured so assertSame can show the refused delete opened no dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		deleteButton(a);
		assertEquals(a.getString(R.string.select_one_playlist), ShadowToast.getTextOfLatestToast());
		assertSame(before, ShadowDialog.getLatestDialog());

		// Row 0 is ticked by its icon and row 1 by a tap on the row itself; row 2 is ticked and
		// unticked, so only A and B are deleted.
		tap(row(a, 0).findViewById(R.id.imv_remove));
		tap(row(a, 1));
		tap(row(a, 2).findViewById(R.id.imv_remove));
		tap(row(a, 2).findViewById(R.id.imv_remove));
		deleteButton(a);
		confirmRemove(a);

		List<Folder> left = db.getFolderList();
		assertEquals(1, left.size());
		assertEquals(c.getID(), left.get(0).getID());
		assertNull(db.getAFolderByFolderID(a1.getID()));
		assertEquals(0, db.checkVideoExist("vidB"));
		assertEquals(1, list(a).getChildCount());
		assertEquals("C", title(row(a, 0)));
	}

	/**
	 * Edit a row: a locked one asks its passcode first (a wrong one refused); an empty name is
	 * refused; the saved name and passcode reach the database and the row.
	 */
	@Test
	public void editRowAfterPasscode() {
		add("Plain", null);
		// Passcode 5 locks this playlist, and the lock icon on its row shows it.
		Folder locked = add("Locked", "5");
		FolderListActivity a = open();
		assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.imv_lock).getVisibility());
		assertEquals(View.GONE, row(a, 0).findViewById(R.id.imv_lock).getVisibility());

		tap(row(a, 1).findViewById(R.id.imv_edit));
		Dialog pass = dialog();
		assertEquals(a.getString(R.string.password), ((TextView) pass.findViewById(R.id.title_dialog)).getText().toString());
		type(pass, R.id.et_2, "6");
		tap(pass.findViewById(R.id.btn_positive));
		assertEquals(a.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
		assertSame(pass, ShadowDialog.getLatestDialog());
		// The passcode with spaces around it is accepted, so the entry is trimmed before it is
		// compared.
		type(pass, R.id.et_2, " 5 ");
		tap(pass.findViewById(R.id.btn_positive));
		assertFalse(pass.isShowing());

		Dialog edit = dialog();
		assertEquals("Locked", ((EditText) edit.findViewById(R.id.et_1)).getText().toString());
		assertEquals("5", ((EditText) edit.findViewById(R.id.et_2)).getText().toString());
		// A name of only spaces counts as empty and is refused with the dialog left open.
		type(edit, R.id.et_1, "  ");
		tap(edit.findViewById(R.id.btn_positive));
		assertEquals(a.getString(R.string.please_enter_playlist_name), ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isShowing());
		// Surrounding spaces are trimmed from the saved name, and the empty passcode removes the
		// lock.
		type(edit, R.id.et_1, " Open ");
		type(edit, R.id.et_2, "");
		tap(edit.findViewById(R.id.btn_positive));
		assertFalse(edit.isShowing());

		Folder stored = db.getAFolderByFolderID(locked.getID());
		assertEquals("Open", stored.getTitle());
		assertEquals("", stored.getPasscode());
		assertEquals("Open", title(row(a, 1)));
		assertEquals(View.GONE, row(a, 1).findViewById(R.id.imv_lock).getVisibility());

		// Now unlocked, its edit button opens the edit dialog at once.
		tap(row(a, 1).findViewById(R.id.imv_edit));
		assertEquals(a.getString(R.string.edit_playlist),
				((TextView) dialog().findViewById(R.id.title_dialog)).getText().toString());
	}

	/**
	 * A locked playlist selected with others is refused; alone it asks its passcode, refuses a
	 * wrong one, and is deleted after the right one.
	 */
	@Test
	public void lockedPlaylistIsDeletedOnlyAloneWithItsPasscode() {
		Folder locked = add("Locked", "77");
		Folder other = add("Other", null);
		FolderListActivity a = open();

		// Both rows are ticked, including the locked one, so the delete must be refused as a
		// whole.
		tap(row(a, 0).findViewById(R.id.imv_remove));
		tap(row(a, 1).findViewById(R.id.imv_remove));
		Dialog before = ShadowDialog.getLatestDialog();
		deleteButton(a);
		assertEquals(a.getString(R.string.cannot_delete_private_playlist), ShadowToast.getTextOfLatestToast());
		assertSame(before, ShadowDialog.getLatestDialog());
		// The refusal leaves both playlists in the database.
		assertEquals(2, db.getFolderList().size());

		// Unticking Other leaves the locked playlist selected alone.
		tap(row(a, 1).findViewById(R.id.imv_remove));
		deleteButton(a);
		Dialog pass = dialog();
		// The deletion's passcode dialog hides the name field and only asks for the passcode.
		assertEquals(View.GONE, pass.findViewById(R.id.et_1).getVisibility());
		type(pass, R.id.et_2, "7");
		tap(pass.findViewById(R.id.btn_positive));
		assertEquals(a.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
		assertSame(pass, ShadowDialog.getLatestDialog());
		assertEquals(2, db.getFolderList().size());

		type(pass, R.id.et_2, "77");
		tap(pass.findViewById(R.id.btn_positive));
		assertFalse(pass.isShowing());
		// After the right passcode, deletion still goes through the usual removal confirmation.
		confirmRemove(a);
		assertNull(db.getAFolderByFolderID(locked.getID()));
		assertEquals(1, db.getFolderList().size());
		assertEquals(other.getID(), db.getFolderList().get(0).getID());
		assertEquals("Other", title(row(a, 0)));
	}
}
