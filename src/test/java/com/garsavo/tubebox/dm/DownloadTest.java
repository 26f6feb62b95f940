/*
 * Adds two videos to a new folder and starts their download from the folder screen's confirm
 * dialog. The test waits for both finished files and checks the stored rows, the completed rows on
 * the Downloads screen and clear-all. The static helpers below are also used by DownloadRulesTest:
 * they run the looper, locate a download's file, fetch the expected bytes and open the next
 * started activity.
 */
package com.garsavo.tubebox.dm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.StandInTestRunner;
import com.garsavo.tubebox.Waits;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.ui.DashboardActivity;
import com.garsavo.tubebox.ui.DownloadActivity;
import com.garsavo.tubebox.ui.FolderDetailActivity;
import com.garsavo.tubebox.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads added from a playlist run to the end and are listed, then cleared, on the
 * Downloads screen. DownloadManager is a static singleton that outlives each test's Application,
 * so its list is emptied before and after every test.
 */
@RunWith(StandInTestRunner.class)
public class DownloadTest {

	@Before
	public void setUp() {
		StandInServer.start();
		// Connections left by an earlier test would change the counts checked here.
		DownloadManager.getInstance().getConnectionList().clear();
	}

	@After
	public void tearDown() {
		DownloadManager.getInstance().getConnectionList().clear();
	}

	@Test
	public void playlistDownloadsRunToTheEndAndCompletedOnesAreCleared() throws Exception {
		String[] ids = {"Pd4aS8fG1hK", "Oq1xH9kL4mN"};
		Folder folder = new Folder();
		folder.setTitle("Offline");
		// addFolder returns the new folder's id, which the videos are added under.
		int folderId = DB.getInstance().addFolder(folder);
		for (String id : ids) {
			Video v = new Video();
			v.setVideoID(id);
			v.setTitle("Title " + id);
			v.setThumbURL("http://i.ytimg.com/vi/" + id + "/default.jpg");
			v.setFolderID(folderId);
			DB.getInstance().actionAddVideo(v, folderId);
		}

		DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// Runs work posted while the dashboard was set up, so its views are filled before the
		// click.
		idle();
		dash.findViewById(R.id.frame_view).performClick();
		Intent detailIntent = shadowOf(dash).getNextStartedActivity();
		assertEquals(FolderDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
		FolderDetailActivity detail = Robolectric.buildActivity(FolderDetailActivity.class, detailIntent).setup().get();
		detail.findViewById(R.id.imv_downloads).performClick();
		// Confirming the dialog queues a download for every video in the folder.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();

		List<VideoConnection> list = DownloadManager.getInstance().getConnectionList();
		assertEquals(2, list.size());
		assertEquals(2, DB.getInstance().getDownloads().size());
		// Waits until both finished files exist in the video dir.
		Waits.until(() -> file(true, ids[0]).exists() && file(true, ids[1]).exists());
		for (Download stored : DB.getInstance().getDownloads()) {
			String id = stored.getVideoID();
			byte[] expected = media(id);
			assertArrayEquals(expected, Files.readAllBytes(file(true, id).toPath()));
			// The partial file in the cache dir is gone once the download is finished.
			assertFalse(file(false, id).exists());
			assertEquals(Download.STATUS_FINISHED, stored.getStatus());
			// Offset and size both equal the full byte count.
			assertEquals(expected.length, stored.getOffset());
			assertEquals(expected.length, stored.getSize());
		}

		dash.findViewById(R.id.tb_btn_downloads).performClick();
		DownloadActivity downloads = openNext(dash, DownloadActivity.class);
		ListView lv = downloads.findViewById(R.id.tb_download_list);
		assertEquals(2, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Title " + ids[0], ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("Completed - " + Utils.getSizeString(media(ids[0]).length), detail(row));
		// A completed row hides its progress bar.
		assertEquals(View.GONE, row.findViewById(R.id.blue_progress_bar_download).getVisibility());

		downloads.findViewById(R.id.btn_right).performClick();
		// Clear-all empties both the list and the stored rows; the finished video file stays.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_clear_all).performClick();
		assertEquals(0, lv.getAdapter().getCount());
		assertTrue(DB.getInstance().getDownloads().isEmpty());
		assertTrue(file(true, ids[0]).exists());
	}

	// ------------------------------------------------------------------ shared with DownloadRulesTest

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for a while, for things that must not happen. */
	static void settle(long ms) throws InterruptedException {
		// Runs the looper every 20 ms until the time is up, then once more for anything posted
		// last.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
		idle();
	}

	/** The finished (video dir) or partial (cache dir) file of a download. */
	static File file(boolean finished, String id) {
		try {
			// Both kinds are named id + ".mp4" and differ only in their directory; an IOException
			// from getting the directory fails the test.
			return new File(finished ? Utils.getVideoDir() : Utils.getCachedDir(), id + ".mp4");
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The stand-in's bytes for a video at the default quality (itag 18). */
	static byte[] media(String id) throws Exception {
		// Fetched from the same videoplayback URL with itag 18, so the result can be compared byte
		// for byte with the downloaded file.
		try (InputStream in = new URL("http://www.youtube.com/videoplayback?id=" + id + "&itag=18").openStream()) {
			return in.readAllBytes();
		}
	}

	static String detail(View row) {
		return ((TextView) row.findViewById(R.id.detail)).getText().toString();
	}

	static int level(View row) {
		// The row's progress drawable level.
		return ((ImageView) row.findViewById(R.id.progress_drawable_image_view)).getDrawable().getLevel();
	}

	static <T extends Activity> T openNext(Activity from, Class<T> type) {
		// Takes the intent that from started next, checks that it targets the wanted activity,
		// then builds that activity and idles the looper so its screen is filled.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}
}
