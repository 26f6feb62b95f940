/*
 * Exercises DashboardActivity's playlist pager against the app's DB: pages of nine tiles with an
 * add tile after the last playlist, the wallpaper and ad banner, the create, passcode, edit and
 * remove dialogs, and the bottom buttons that start other screens. Playlists are stored with add
 * before the activity is built, or followed by loadView to rebuild the pages. The helpers reach
 * through the pager's first child to its FolderPageView pages and read each tile's title and badge
 * drawable. The dialog helpers act on the latest dialog shown and idle the main looper after a
 * click, so its handlers run before anything is checked.
 */
package com.garsavo.tubebox.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.StandInTestRunner;
import com.garsavo.tubebox.Waits;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.util.ProgressDialog;
import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard's pages, creating, opening, editing and removing playlists. */
@RunWith(StandInTestRunner.class)
public class DashboardTest {

	/**
	 * The same DB singleton the activity reads, so rows stored here show up on the dashboard.
	 */
	private final DB db = DB.getInstance();

	/**
	 * A playlist is marked secure exactly when a passcode is given; null gives an unlocked one.
	 */
	static Folder add(String title, String pass) {
		Folder f = new Folder();
		f.setTitle(title);
		f.setPasscode(pass);
		f.setSecure(pass != null);
		DB.getInstance().addFolder(f);
		return f;
	}

	private static DashboardActivity dashboard() {
		// setup runs create, start and resume; idling the looper then runs work the activity
		// posted while building its pages.
		DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	private static ViewGroup work(Activity a) {
		// The pager's first child holds the page views, one FolderPageView per page of tiles.
		return (ViewGroup) ((ViewGroup) a.findViewById(R.id.tb_folder_pager)).getChildAt(0);
	}

	private static FolderPageView page(Activity a, int i) {
		return (FolderPageView) work(a).getChildAt(i);
	}

	/** The cell at a position of a page, as the grid shows it. */
	private static View cell(Activity a, int pageIndex, int position) {
		FolderPageView p = page(a, pageIndex);
		ShadowLooper.idleMainLooper();
		// The grid only has child views for the cells it is showing, indexed from the first
		// visible one, so position 8 with first visible 0 is child 8.
		View v = p.getChildAt(position - p.getFirstVisiblePosition());
		// A cell that is not on screen has no child view, so the adapter builds one for that
		// position.
		if (v == null) v = p.getAdapter().getView(position, null, p);
		return v;
	}

	private static String title(View cell) {
		return ((TextView) cell.findViewById(R.id.title_view)).getText().toString();
	}

	/** The icon over a tile (lock or the add tile's plus), 0 when hidden. */
	private static int badge(View cell) {
		ImageView v = cell.findViewById(R.id.imv_lock);
		// getCreatedFromResId yields the drawable's resource id, so it can be compared with
		// R.drawable values.
		return v.getVisibility() == View.VISIBLE ? shadowOf(v.getDrawable()).getCreatedFromResId() : 0;
	}

	private static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Asserting isShowing catches a latest dialog that has already been dismissed.
		assertTrue(d.isShowing());
		return d;
	}

	private static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	private static void click(Dialog d, int id) {
		// performClick returns true only when a click listener ran.
		assertTrue(d.findViewById(id).performClick());
		ShadowLooper.idleMainLooper();
	}

	/** Stored playlists in pages of nine over the chosen wallpaper, with the banner. */
	@Test
	public void startShowsStoredPlaylistsInPagesWithWallpaperAndBanner() {
		// Ten playlists, with only the fifth, P4, locked by passcode "44".
		for (int i = 0; i < 10; i++) add("P" + i, i == 4 ? "44" : null);
		// The wallpaper choice is stored before the activity is built, so the first layout already
		// uses wallpaper 3.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt(RuntimeEnvironment.getApplication().getString(R.string.pref_wallpaper), 3).commit();

		DashboardActivity a = dashboard();

		assertEquals(R.drawable.bg_main_3,
				shadowOf(a.findViewById(R.id.rl_main_bg).getBackground()).getCreatedFromResId());
		ViewGroup ad = a.findViewById(R.id.ll_ad_mob);
		assertEquals(1, ad.getChildCount());
		assertTrue(ad.getChildAt(0) instanceof AdView);

		// Ten playlists plus the add tile make 11 tiles: nine on page 0 and two, P9 and the add
		// tile, on page 1.
		assertEquals(2, work(a).getChildCount());
		assertEquals(9, page(a, 0).getAdapter().getCount());
		assertEquals("P0", title(cell(a, 0, 0)));
		assertEquals("P8", title(cell(a, 0, 8)));
		// Position 4 is P4, the locked playlist, so it shows the lock; position 3 shows no badge.
		assertEquals(R.drawable.ic_lock, badge(cell(a, 0, 4)));
		assertEquals(0, badge(cell(a, 0, 3)));
		assertEquals(2, page(a, 1).getAdapter().getCount());
		assertEquals("P9", title(cell(a, 1, 0)));
		assertEquals(a.getString(R.string.add_playlist), title(cell(a, 1, 1)));
		assertEquals(R.drawable.ic_plus, badge(cell(a, 1, 1)));
	}

	/**
	 * Page counts: none gives one page with just the add tile; a full last page gets one more page
	 * holding only the add tile; pages are dropped again when playlists go.
	 */
	@Test
	public void pageCountsFollowThePlaylists() {
		// With no playlists stored, the only page holds just the add tile.
		DashboardActivity a = dashboard();
		assertEquals(1, work(a).getChildCount());
		assertEquals(1, page(a, 0).getAdapter().getCount());
		assertEquals(a.getString(R.string.add_playlist), title(cell(a, 0, 0)));

		// Eight playlists plus the add tile fill page 0's nine tiles exactly.
		for (int i = 0; i < 8; i++) add("P" + i, null);
		a.loadView();
		assertEquals(1, work(a).getChildCount());
		assertEquals(9, page(a, 0).getAdapter().getCount());
		assertEquals(a.getString(R.string.add_playlist), title(cell(a, 0, 8)));

		// A ninth playlist fills page 0, so the add tile moves onto a second page by itself.
		Folder ninth = add("P8", null);
		a.loadView();
		assertEquals(2, work(a).getChildCount());
		assertEquals(9, page(a, 0).getAdapter().getCount());
		assertEquals("P8", title(cell(a, 0, 8)));
		assertEquals(1, page(a, 1).getAdapter().getCount());
		assertEquals(a.getString(R.string.add_playlist), title(cell(a, 1, 0)));

		// Deleting the ninth playlist brings the add tile back to page 0 and drops the second
		// page.
		db.deleteFolderAndItems(ninth.getID());
		a.loadView();
		assertEquals(1, work(a).getChildCount());
		assertEquals(9, page(a, 0).getAdapter().getCount());
	}

	/** The add tile asks a name; an empty one is refused and the dialog stays. */
	@Test
	public void createPlaylistFromAddTileRefusingAnEmptyName() {
		DashboardActivity a = dashboard();
		assertTrue(cell(a, 0, 0).findViewById(R.id.frame_view).performClick());
		Dialog d = dialog();
		assertEquals(a.getString(R.string.create_playlist),
				((TextView) d.findViewById(R.id.title_dialog)).getText().toString());

		// A name of spaces only counts as empty: a toast appears, the dialog stays open and
		// nothing is stored.
		type(d, R.id.et_1, "   ");
		click(d, R.id.btn_positive);
		assertEquals(a.getString(R.string.please_enter_playlist_name), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		assertTrue(db.getFolderList().isEmpty());

		// Both fields are trimmed, "  Rock " becoming "Rock" and " 12 " becoming "12"; a non-empty
		// passcode makes the playlist secure.
		type(d, R.id.et_1, "  Rock ");
		type(d, R.id.et_2, " 12 ");
		click(d, R.id.btn_positive);
		assertFalse(d.isShowing());
		List<Folder> folders = db.getFolderList();
		assertEquals(1, folders.size());
		assertEquals("Rock", folders.get(0).getTitle());
		assertEquals("12", folders.get(0).getPasscode());
		assertTrue(folders.get(0).isSecure());
		// One playlist plus the add tile.
		assertEquals(2, page(a, 0).getAdapter().getCount());
		// The new playlist's tile was the add tile's: it shows the lock, not the plus.
		assertEquals("Rock", title(cell(a, 0, 0)));
		assertEquals(R.drawable.ic_lock, badge(cell(a, 0, 0)));
		assertEquals(R.drawable.ic_plus, badge(cell(a, 0, 1)));
	}

	/** A tap opens the playlist; a locked one asks its passcode and refuses a wrong one. */
	@Test
	public void openPlaylistAndLockedOneAsksItsPasscode() {
		Folder open = add("Open", null);
		Folder locked = add("Locked", "42");
		DashboardActivity a = dashboard();

		// An unlocked tile opens FolderDetailActivity directly, passing the folder's id as
		// Folder_ID.
		assertTrue(cell(a, 0, 0).findViewById(R.id.frame_view).performClick());
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(FolderDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(open.getID(), intent.getIntExtra("Folder_ID", -1));
		// The detail screen built from that intent shows the folder's name and does not finish.
		FolderDetailActivity detail = Robolectric.buildActivity(FolderDetailActivity.class, intent).setup().get();
		assertEquals("Open", ((TextView) detail.findViewById(R.id.tv_header_title)).getText().toString());
		assertFalse(detail.isFinishing());

		assertTrue(cell(a, 0, 1).findViewById(R.id.frame_view).performClick());
		Dialog d = dialog();
		// The passcode dialog hides the name field, leaving only et_2 for the passcode.
		assertEquals(View.GONE, d.findViewById(R.id.et_1).getVisibility());
		type(d, R.id.et_2, "41");
		click(d, R.id.btn_positive);
		// A wrong passcode shows a toast, keeps the dialog open and starts no activity.
		assertEquals(a.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());

		// The entered passcode is trimmed before comparison, so " 42 " matches "42".
		type(d, R.id.et_2, " 42 ");
		click(d, R.id.btn_positive);
		assertFalse(d.isShowing());
		intent = shadowOf(a).getNextStartedActivity();
		assertEquals(FolderDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(locked.getID(), intent.getIntExtra("Folder_ID", -1));
		// The locked playlist's intent carries its name as Folder_Name as well as its id.
		assertEquals("Locked", intent.getStringExtra("Folder_Name"));
	}

	/**
	 * A long press edits the playlist (a locked one after its passcode; an empty name is
	 * refused), and its remove button, once confirmed, removes the playlist and its items.
	 */
	@Test
	public void longPressEditsAndRemovesPlaylist() {
		Folder keep = add("Keep", null);
		Folder locked = add("Secret", "9");
		Video v = new Video();
		v.setVideoID("vid1");
		v.setTitle("A video");
		v.setFolderID(locked.getID());
		// A video in the locked playlist, used to check that removing the playlist also removes
		// its items.
		db.actionAddVideo(v, locked.getID());
		DashboardActivity a = dashboard();

		// A long press on the locked tile first asks for its passcode.
		assertTrue(cell(a, 0, 1).findViewById(R.id.frame_view).performLongClick());
		Dialog pass = dialog();
		type(pass, R.id.et_2, "9");
		click(pass, R.id.btn_positive);
		assertFalse(pass.isShowing());
		// After the correct passcode, the edit dialog opens with the current name and passcode
		// filled in.
		Dialog edit = dialog();
		assertEquals("Secret", ((EditText) edit.findViewById(R.id.et_1)).getText().toString());
		assertEquals("9", ((EditText) edit.findViewById(R.id.et_2)).getText().toString());
		type(edit, R.id.et_1, " ");
		click(edit, R.id.btn_positive);
		assertEquals(a.getString(R.string.please_enter_playlist_name), ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isShowing());
		type(edit, R.id.et_1, "Public");
		// Clearing the passcode stores "" rather than null, and the tile then shows no lock.
		type(edit, R.id.et_2, "");
		click(edit, R.id.btn_positive);
		assertFalse(edit.isShowing());
		Folder stored = db.getAFolderByFolderID(locked.getID());
		assertEquals("Public", stored.getTitle());
		assertEquals("", stored.getPasscode());
		assertEquals("Public", title(cell(a, 0, 1)));
		assertEquals(0, badge(cell(a, 0, 1)));

		// Now unlocked: the long press goes straight to the edit dialog.
		assertTrue(cell(a, 0, 1).findViewById(R.id.frame_view).performLongClick());
		edit = dialog();
		// btn_right in the edit dialog is the remove button; it closes the edit dialog and opens a
		// confirmation.
		click(edit, R.id.btn_right);
		assertFalse(edit.isShowing());
		Dialog confirm = dialog();
		assertEquals(a.getString(R.string.remove_playlist_confirm),
				((TextView) confirm.findViewById(R.id.tv_content)).getText().toString());
		click(confirm, R.id.btn_positive);
		// The file deletion runs in the background behind managed dialog 0, removed when it ends.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Waits for the background deletion to finish, which the removal of managed dialog 0
		// signals.
		Waits.until(() -> shadowOf(a).getDialogById(0) == null);
		assertFalse(confirm.isShowing());
		assertNull(db.getAFolderByFolderID(locked.getID()));
		// checkVideoExist returning 0 shows the playlist's video was deleted along with it.
		assertEquals(0, db.checkVideoExist("vid1"));
		assertEquals(1, db.getFolderList().size());
		assertEquals(keep.getID(), db.getFolderList().get(0).getID());
		// The removed playlist's tile becomes the add tile, with its plus.
		assertEquals(2, page(a, 0).getAdapter().getCount());
		assertEquals(a.getString(R.string.add_playlist), title(cell(a, 0, 1)));
		assertEquals(R.drawable.ic_plus, badge(cell(a, 0, 1)));
	}

	/** The bottom menu: the new-playlist dialog and the four screens, each of which opens. */
	@Test
	public void bottomButtonsOpenTheirScreens() {
		StandInServer.start();
		DashboardActivity a = dashboard();
		assertTrue(a.findViewById(R.id.tb_btn_addplaylist).performClick());
		assertEquals(a.getString(R.string.create_playlist),
				((TextView) dialog().findViewById(R.id.title_dialog)).getText().toString());

		// Buttons and screens are paired by index: each button must start the screen at the same
		// position.
		int[] buttons = { R.id.tb_btn_addvideo, R.id.tb_btn_editfolder, R.id.tb_btn_downloads, R.id.tb_btn_setting };
		Class<?>[] screens = { YouTubeActivity.class, FolderListActivity.class, DownloadActivity.class,
				SettingActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			assertTrue(a.findViewById(buttons[i]).performClick());
			Intent intent = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			ActivityController<Activity> c = Robolectric.buildActivity((Class<Activity>) screens[i], intent).setup();
			ShadowLooper.idleMainLooper();
			// The screen's simple name is the assertion's message, so a failure names the screen
			// that finished.
			assertFalse(screens[i].getSimpleName(), c.get().isFinishing());
			// Each screen is torn down before the next button is tried.
			c.pause().stop().destroy();
		}
	}
}
