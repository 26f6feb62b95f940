/*
 * Drives the featured feeds, the "+" button on a video row and the comment pages through
 * Robolectric-built activities. Each screen is reached by clicking in the previous one and then
 * building the next from its started intent with follow(). The list helpers count and fetch rows
 * after skipping header views. loadMore taps the footer and polls with Waits.until until the list
 * grows or the footer label reappears. StandInServer is started before each test, and any test
 * that stops it starts it again. The comments test writes a temporary data file, points the
 * standin.data property at it and restarts the server, then restores both in a finally block.
 */
package com.garsavo.tubebox.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.StandInTestRunner;
import com.garsavo.tubebox.Waits;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.util.QuickAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Featured feeds (paging, region), "+" on a video row and comments with paging,
 * against the stand-in's data (stubs/standin/videos.txt). The shared helpers below serve the
 * other screen tests too.
 */
@RunWith(StandInTestRunner.class)
public class YouTubeFeedsTest {

	@Before
	public void server() {
		// Runs before every test, including those that later stop and restart the server.
		StandInServer.start();
	}

	// ------------------------------------------------------------ helpers (also for SearchTest, AccountTest)

	/** Builds the activity the given one started last, checking its class. */
	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// A null intent means the click started nothing; the message names the activity that was
		// clicked.
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// The built activity receives the same intent, so its extras, such as feed or folder ids,
		// reach it unchanged.
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** The dashboard's "Add videos" leads to the YouTube screen. */
	static YouTubeActivity youTubeFromDashboard() {
		DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		dash.findViewById(R.id.tb_btn_addvideo).performClick();
		return follow(dash, YouTubeActivity.class);
	}

	/** Page n of the YouTube screen's workspace: 0 featured, 1 account, 2 search. */
	static View page(YouTubeActivity yt, int n) {
		// The workspace's first child holds the pages in order, so page n is child n: 0 featured,
		// 1 account, 2 search.
		ViewGroup work = (ViewGroup) ((ViewGroup) yt.findViewById(R.id.ll_workspace)).getChildAt(0);
		return work.getChildAt(n);
	}

	/** Taps row pos of a featured/account list and builds the feed screen it starts. */
	static YTFeedContentActivity openFeed(YouTubeActivity yt, int pageNo, int pos) {
		ListView lv = (ListView) page(yt, pageNo).findViewById(R.id.yt_category_view);
		// The click goes to the row's ll_block_item view, not to the ListView, because that view's
		// listener starts the next screen.
		click(lv, pos, R.id.ll_block_item);
		return follow(yt, YTFeedContentActivity.class);
	}

	/** Rows of the list's own adapter, without header and footers. */
	static int rows(ListView lv) {
		ListAdapter a = lv.getAdapter();
		// With 26 adapter items, no header and one footer, this gives 25. A list with no adapter
		// yet counts as 0.
		return a == null ? 0 : a.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	static View row(ListView lv, int pos) {
		// The position is shifted past the headers, so pos 0 is the first data row.
		return lv.getAdapter().getView(pos + lv.getHeaderViewsCount(), null, lv);
	}

	static void click(ListView lv, int pos, int id) {
		row(lv, pos).findViewById(id).performClick();
	}

	static String text(ListView lv, int pos, int id) {
		return ((TextView) row(lv, pos).findViewById(id)).getText().toString();
	}

	static List<String> texts(ListView lv, int id) {
		List<String> out = new ArrayList<>();
		// rows() is recomputed on each pass; the list is not expected to change during the loop.
		for (int i = 0; i < rows(lv); i++) {
			out.add(text(lv, i, id));
		}
		return out;
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Taps the load-more footer and waits until the list grows or the footer is idle again. */
	static void loadMore(ListView lv) {
		// The footer is found inside the list, so this fails if the list no longer has a load-more
		// footer.
		View footer = lv.findViewById(R.id.rl_load_more);
		View label = footer.findViewById(R.id.tv_load_more);
		int before = rows(lv);
		footer.performClick();
		// The label hides right after the tap while a page is being fetched.
		assertEquals(View.GONE, label.getVisibility());
		// It stops either on growth or when the label shows again, which lets a failed request end
		// the wait without new rows.
		Waits.until(() -> rows(lv) > before || label.getVisibility() == View.VISIBLE);
	}

	/** Picks row index in the settings' / playlists' radio list dialog and confirms. */
	static void chooseInDialog(int index) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Guards against reading a dialog that was already dismissed by an earlier choice.
		assertTrue(dialog.isShowing());
		ListView lv = (ListView) dialog.findViewById(R.id.lv_content);
		// Rows are picked by the radio item's rl_block_item, as in SettingTest's choose().
		click(lv, index, R.id.rl_block_item);
		dialog.findViewById(R.id.btn_positive).performClick();
	}

	static YTFeedContentActivity loaded(YTFeedContentActivity feed) {
		// The loading overlay hides once the first page has been handled, whether or not it had
		// rows.
		Waits.until(() -> !shown(feed, R.id.rl_loading));
		return feed;
	}

	// ------------------------------------------------------------ featured feeds

	@Test
	public void featuredFeedPagesTwentyFiveAtATime() {
		YTFeedContentActivity feed = loaded(openFeed(youTubeFromDashboard(), 0, 0)); // Most Viewed
		assertEquals("Most Viewed", ((TextView) feed.findViewById(R.id.tv_feed_title)).getText().toString());
		ListView lv = (ListView) feed.findViewById(R.id.lv_feeds);
		// 26 asked, 25 kept, the footer added for the next page
		assertEquals(25, rows(lv));
		// Exactly one footer means another page may exist.
		assertEquals(1, lv.getFooterViewsCount());
		assertEquals("Kitten meets a mirror for the first time", text(lv, 0, R.id.tv_video_name));
		assertEquals("whiskerworld", text(lv, 0, R.id.tv_author));
		// a failed page is asked for again on the next tap
		StandInServer.stop();
		try {
			loadMore(lv);
		} finally {
			StandInServer.start();
		}
		assertEquals(25, rows(lv));
		// the second page starts at 26: the 7 left, appended, and the footer gone
		loadMore(lv);
		// 25 from the first page plus the 7 left gives 32; a page shorter than a full one removes
		// the footer.
		assertEquals(32, rows(lv));
		assertEquals(0, lv.getFooterViewsCount());
		assertEquals("Kitten meets a mirror for the first time", text(lv, 0, R.id.tv_video_name));
		assertEquals("My first video: hello from TubeBox", text(lv, 31, R.id.tv_video_name));
	}

	@Test
	public void regionChosenInSettingsFiltersTheFeed() {
		DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		dash.findViewById(R.id.tb_btn_setting).performClick();
		SettingActivity settings = follow(dash, SettingActivity.class);
		settings.findViewById(R.id.ll_region).performClick();
		// The region position is looked up by its display entry "FR"; the dialog is confirmed with
		// the positive button.
		chooseInDialog(Arrays.asList(settings.getResources().getStringArray(R.array.tb_nation_list)).indexOf("FR"));

		YTFeedContentActivity feed = loaded(openFeed(youTubeFromDashboard(), 0, 0));
		ListView lv = (ListView) feed.findViewById(R.id.lv_feeds);
		// standardfeeds/FR/most_viewed: the 20 videos allowed in FR, one page
		assertEquals(20, rows(lv));
		// No footer because the 20 rows fit in one page.
		assertEquals(0, lv.getFooterViewsCount());
		List<String> titles = texts(lv, R.id.tv_video_name);
		assertTrue(titles.contains("Café au lait and croissants"));                 // FR,DE only
		assertFalse(titles.contains("Stand-up: airports are a conspiracy")); // US,GB only
	}

	@Test
	public void unknownFeedReachesTheEmptyView() {
		// Feed_ID names a feed with no data, so the screen ends on its empty view rather than the
		// list.
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("Feed_Name", "Nothing")
				.putExtra("Feed_ID", "least_viewed").putExtra("Feed_Type", 0);
		// The class name is set explicitly because the intent is built by hand, not started by
		// another screen.
		intent.setClassName("com.garsavo.instatubefree", YTFeedContentActivity.class.getName());
		YTFeedContentActivity feed = loaded(Robolectric.buildActivity(YTFeedContentActivity.class, intent).setup().get());
		assertTrue(shown(feed, R.id.tv_no_items));
		assertFalse(shown(feed, R.id.lv_feeds));
	}

	// ------------------------------------------------------------ "+" on a video row

	@Test
	public void plusAddsToThePlaylistOpened() {
		Folder f = new Folder();
		f.setTitle("Road");
		// addFolder returns the new folder's id, which the detail screen and the checks below use.
		int id = DB.getInstance().addFolder(f);
		Intent intent = new Intent().putExtra("Folder_ID", id).putExtra("Folder_Name", "Road");
		intent.setClassName("com.garsavo.instatubefree", FolderDetailActivity.class.getName());
		FolderDetailActivity detail = Robolectric.buildActivity(FolderDetailActivity.class, intent).setup().get();
		detail.findViewById(R.id.imv_add).performClick();
		YouTubeActivity yt = follow(detail, YouTubeActivity.class);

		YTFeedContentActivity feed = loaded(openFeed(yt, 0, 0));
		// The guide names the playlist that was opened, in corner brackets.
		assertTrue(((TextView) feed.findViewById(R.id.tv_guide)).getText().toString().contains("「Road」"));
		ListView lv = (ListView) feed.findViewById(R.id.lv_feeds);
		click(lv, 1, R.id.btn_right);
		// A done toast appears and the video goes straight into that folder, without a dialog.
		assertEquals(feed.getString(R.string.done), ShadowToast.getTextOfLatestToast());
		List<Video> in = DB.getInstance().getVideoListByFolderID(id);
		assertEquals(1, in.size());
		assertEquals("Kg2mN7bV3cX", in.get(0).getVideoID());
		// The folder's stored count is updated along with its video list.
		assertEquals(1, DB.getInstance().getAFolderByFolderID(id).getCount());
	}

	@Test
	public void plusWithoutPlaylistAsksWhichOne() {
		YTFeedContentActivity feed = loaded(openFeed(youTubeFromDashboard(), 0, 0));
		ListView lv = (ListView) feed.findViewById(R.id.lv_feeds);
		// no playlist yet: only a note
		click(lv, 0, R.id.btn_right);
		assertEquals(feed.getString(R.string.no_playlist_to_add), ShadowToast.getTextOfLatestToast());

		int[] ids = new int[2];
		// Two playlists, so the "+" button now opens a choice dialog instead of the note.
		for (int i = 0; i < 2; i++) {
			Folder f = new Folder();
			f.setTitle(i == 0 ? "First" : "Second");
			ids[i] = DB.getInstance().addFolder(f);
		}
		click(lv, 0, R.id.btn_right);
		ListView choices = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv_content);
		// The dialog lists the playlists in the order they were added.
		assertEquals(Arrays.asList("First", "Second"), texts(choices, R.id.tv_title));
		// Picking index 1 stores the video only in "Second"; "First" stays empty.
		chooseInDialog(1);
		assertEquals(0, DB.getInstance().getVideoListByFolderID(ids[0]).size());
		assertEquals("Oq1xH9kL4mN", DB.getInstance().getVideoListByFolderID(ids[1]).get(0).getVideoID());
	}

	// ------------------------------------------------------------ comments

	/** 60 more comments on the most viewed video (65 in all), so that its comments take three pages. */
	@Test
	public void commentsFromTheMenuPageThrough() throws Exception {
		// Falls back to the default data path when the property is not set, and the same value is
		// restored at the end.
		String data = System.getProperty("standin.data", "stubs/standin/videos.txt");
		Path more = Files.createTempFile("videos", ".txt");
		List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(data), StandardCharsets.UTF_8));
		for (int i = 1; i <= 60; i++) {
			// Times are 10:01 to 10:59 for i 1 to 59, and 11:00 for i 60, so comment 60 is the
			// newest.
			lines.add(String.format("comment|Oq1xH9kL4mN|sportsreel|2015-01-01T%02d:%02d:00Z|Comment number %d", 10 + i / 60, i % 60, i));
		}
		Files.write(more, lines, StandardCharsets.UTF_8);
		// Setting the property alone is not enough; the stop and start that follow make the server
		// read the new file.
		System.setProperty("standin.data", more.toString());
		StandInServer.stop();
		StandInServer.start();
		try {
			YouTubeActivity yt = Robolectric.buildActivity(YouTubeActivity.class).setup().get();
			Video v = new Video();
			v.setVideoID("Oq1xH9kL4mN");
			v.setTitle("Kitten meets a mirror for the first time");
			// The quick-action menu is shown directly for a hand-made Video instead of being
			// opened from a list row.
			new QuickAction(yt).show(v, yt.findViewById(R.id.ll_workspace), -1, null);
			// The popup is found through the application shadow because QuickAction does not hand
			// it back.
			PopupWindow menu = shadowOf(yt.getApplication()).getLatestPopupWindow();
			menu.getContentView().findViewById(R.id.action_detail).performClick();
			YTFeedCommentActivity comments = follow(yt, YTFeedCommentActivity.class);
			assertEquals(v.getTitle(), ((TextView) comments.findViewById(R.id.tv_feed_title)).getText().toString());
			Waits.until(() -> !shown(comments, R.id.rl_loading));

			ListView lv = (ListView) comments.findViewById(R.id.lv_feeds);
			assertEquals(25, rows(lv));
			assertEquals(1, lv.getFooterViewsCount());
			assertEquals("Comment number 60", text(lv, 0, R.id.tv_comment)); // newest first
			StandInServer.stop(); // a failed page is asked for again on the next tap
			loadMore(lv);
			StandInServer.start();
			assertEquals(25, rows(lv));
			loadMore(lv);
			// Two full pages give 50 rows and the footer stays, since a third page remains.
			assertEquals(50, rows(lv));
			assertEquals(1, lv.getFooterViewsCount()); // a further page: kept, not added twice
			// Newest first, rows 0 to 49 hold comments 60 down to 11.
			assertEquals("Comment number 11", text(lv, 49, R.id.tv_comment));
			loadMore(lv);
			// The 60 added comments plus the 5 original ones give 65, and the short last page
			// removes the footer.
			assertEquals(65, rows(lv));
			assertEquals(0, lv.getFooterViewsCount());
			// The oldest comment, from the original data, comes last.
			assertEquals("standupcorner", text(lv, 64, R.id.tv_author_name));
			assertEquals("The head tilt at 0:45 got me.", text(lv, 64, R.id.tv_comment));
		} finally {
			// Restores the property and the server's data so later tests see the default data
			// again.
			System.setProperty("standin.data", data);
			StandInServer.stop();
			StandInServer.start();
			Files.delete(more);
		}
	}
}
