package com.garsavo.tubebox.util;

import static com.garsavo.tubebox.ui.FolderDetailTest.count;
import static com.garsavo.tubebox.ui.FolderDetailTest.folder;
import static com.garsavo.tubebox.ui.FolderDetailTest.ids;
import static com.garsavo.tubebox.ui.FolderDetailTest.idle;
import static com.garsavo.tubebox.ui.FolderDetailTest.video;
import static com.garsavo.tubebox.ui.PlayerTest.A;
import static com.garsavo.tubebox.ui.PlayerTest.B;
import static com.garsavo.tubebox.ui.PlayerTest.link;
import static com.garsavo.tubebox.ui.PlayerTest.play;
import static com.garsavo.tubebox.ui.PlayerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.VideoView;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.StandInTestRunner;
import com.garsavo.tubebox.Waits;
import com.garsavo.tubebox.ui.YTFeedCommentActivity;
import com.garsavo.tubebox.ui.YTFeedContentActivity;
import com.garsavo.tubebox.ui.YouTubePlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.StandInServer;

/** The player's menu of actions. */
@RunWith(StandInTestRunner.class)
public class QuickActionTest {

	/**
	 * Each test sets this once the player activity is up, and tap() reads it, so it must be
	 * assigned before the first tap.
	 */
	private YouTubePlayerActivity player;

	@Before
	public void server() {
		// start() returns at once while the listeners already run, so calling it before every test
		// reuses one server for the whole JVM.
		StandInServer.start();
	}

	/** Opens the menu from its button and taps one action; returns what the player started, if anything. */
	private Intent tap(int action) {
		player.findViewById(R.id.imv_menu).performClick();
		// The popup is looked up as the application's latest popup window, not through the player.
		// The assertion fails the test early if the menu button did not open it.
		PopupWindow popup = shadowOf(App.getInstance()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(action).performClick();
		// Runs queued main-thread work so that the action's effect, such as a started activity or
		// a toast, exists before it is read.
		idle();
		// Robolectric removes the intent from its queue when it returns it, so a later tap never
		// sees an earlier action's intent; null means this action started nothing.
		return shadowOf(player).getNextStartedActivity();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void menuActions() throws Exception {
		int f = folder("Music");
		// A third folder gives the Add dialog two other playlists to offer, which the count of 2
		// below checks.
		folder("Kitchen");
		int travel = folder("Travel");
		video(f, A, "Midnight Rain", Color.RED);
		video(f, B, "Piano cover", Color.GREEN);
		player = play(f).get();
		// Menu actions act on the current video, so the test waits until the VideoView reaches
		// link(A, 18) before opening the menu.
		waitFor(shadowOf((VideoView) player.findViewById(R.id.video)), link(A, 18));

		// Add: a radio list of the other playlists; OK adds the video to the checked one.
		assertEquals(null, tap(R.id.action_add));
		Dialog d = ShadowDialog.getLatestDialog();
		ListView names = d.findViewById(R.id.lv_content);
		assertEquals(2, names.getAdapter().getCount());
		// Row 1 is clicked through its rl_block_item. The assertions that follow show it is the
		// Travel folder, so the list puts Kitchen first.
		names.getAdapter().getView(1, null, names).findViewById(R.id.rl_block_item).performClick();
		d.findViewById(R.id.btn_positive).performClick();
		// Travel gains only A, the playing video, and the source folder still holds both of its
		// videos.
		assertEquals(List.of(A), ids(travel));
		assertEquals(1, count(travel));
		assertEquals(List.of(A, B), ids(f));

		Intent i = tap(R.id.action_detail);
		assertEquals(YTFeedCommentActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(A, i.getStringExtra("Feed_ID"));

		i = tap(R.id.action_related);
		assertEquals(YTFeedContentActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(2, i.getIntExtra("Feed_Type", 0));
		assertEquals(A, i.getStringExtra("Feed_ID"));
		assertEquals(f, i.getIntExtra("Folder_ID", -1));

		// The uploader's videos: the feed screen lists them from the author handed.
		i = tap(R.id.action_upload);
		assertEquals(3, i.getIntExtra("Feed_Type", 0));
		YTFeedContentActivity uploads = Robolectric.buildActivity(YTFeedContentActivity.class, i).setup().get();
		ListView feed = uploads.findViewById(R.id.lv_feeds);
		Waits.until(() -> feed.getVisibility() == View.VISIBLE);
		assertEquals(4, feed.getAdapter().getCount() - feed.getHeaderViewsCount() - feed.getFooterViewsCount());

		i = tap(R.id.action_opening);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(link(A, 18), i.getDataString());

		i = tap(R.id.action_email);
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals("Midnight Rain", i.getStringExtra(Intent.EXTRA_SUBJECT));
		// endsWith is used because the shared text may carry words before the watch link.
		assertTrue(i.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.youtube.com/watch?v=" + A));

		// Facebook and Twitter: a message while the app is missing, the watch link once it is there.
		assertEquals(null, tap(R.id.action_facebook));
		assertEquals(player.getString(R.string.install_facebook), toast());
		assertEquals(null, tap(R.id.action_twitter));
		assertEquals(player.getString(R.string.install_twitter), toast());
		// Both the package and its ApplicationInfo carry the package name before the shadow
		// package manager installs it. After that, the Twitter action sends to that package
		// instead of showing the install toast.
		PackageInfo twitter = new PackageInfo();
		twitter.packageName = "com.twitter.android";
		twitter.applicationInfo = new ApplicationInfo();
		twitter.applicationInfo.packageName = twitter.packageName;
		shadowOf(player.getPackageManager()).installPackage(twitter);
		i = tap(R.id.action_twitter);
		assertEquals("com.twitter.android", i.getPackage());
		assertEquals("http://www.youtube.com/watch?v=" + A, i.getStringExtra(Intent.EXTRA_TEXT));

		assertEquals(null, tap(R.id.action_rotate));
		// Rotate starts nothing; the only effect checked is the requested landscape orientation.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
	}

	@Test
	public void nothingToActOn() throws Exception {
		int f = folder("Only");
		// The player cannot play this video and shows the cannot_play_video toast, and the wait
		// below depends on that toast.
		video(f, "Zz0000000aa", "Removed video", Color.RED);
		player = play(f).get();
		Waits.until(() -> player.getString(R.string.cannot_play_video).equals(toast()));
		// Clears the load-failure toast so that the checks below see only toasts raised by menu
		// actions.
		ShadowToast.reset();

		// No other playlist to add to, no link to open elsewhere.
		assertEquals(null, tap(R.id.action_add));
		assertEquals(player.getString(R.string.no_playlist_to_add), toast());
		// No dialog is shown at all when there is no other playlist; the toast takes its place.
		assertEquals(null, ShadowDialog.getLatestDialog());
		assertEquals(null, tap(R.id.action_opening));
		// This is the same message as the load failure, but because toasts were reset, it must
		// come from the open action itself.
		assertEquals(player.getString(R.string.cannot_play_video), toast());
	}
}
