/*
 * Drives DownloadManager's singleton both directly and through the Downloads screen, with
 * StandInServer serving links and media. Partial files sit in the cache dir, finished ones in the
 * video dir, and each status is read both from the live connection and from the stored row.
 * restart() clears the manager's list and reruns App.onCreate, so the list is rebuilt from the
 * stored rows.
 */
package com.garsavo.tubebox.dm;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.StandInTestRunner;
import com.garsavo.tubebox.Waits;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.ui.DashboardActivity;
import com.garsavo.tubebox.ui.DownloadActivity;
import com.garsavo.tubebox.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.StandInServer;

import static com.garsavo.tubebox.dm.DownloadTest.detail;
import static com.garsavo.tubebox.dm.DownloadTest.file;
import static com.garsavo.tubebox.dm.DownloadTest.idle;
import static com.garsavo.tubebox.dm.DownloadTest.latestDialog;
import static com.garsavo.tubebox.dm.DownloadTest.level;
import static com.garsavo.tubebox.dm.DownloadTest.media;
import static com.garsavo.tubebox.dm.DownloadTest.openNext;
import static com.garsavo.tubebox.dm.DownloadTest.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The download rules: resume from an offset with a Range request, the status transitions of
 * pause, pause all, resume all and a failed link lookup, and which stored downloads load()
 * restarts.
 */
@RunWith(StandInTestRunner.class)
public class DownloadRulesTest {

	/**
	 * This is the process-wide manager, so its list is emptied around every test.
	 */
	private final DownloadManager dm = DownloadManager.getInstance();

	@Before
	public void setUp() {
		StandInServer.start();
		dm.getConnectionList().clear();
	}

	@After
	public void tearDown() {
		// Started again on teardown because some tests stop the server.
		StandInServer.start();
		dm.getConnectionList().clear();
	}

	/** Stores a download row as the app keeps it, with a partial cache file of offset bytes. */
	private static Download stored(String id, int status, int size, byte[] partial) throws Exception {
		// The row is added first; only then is the offset set and written with
		// updateDownloadStatus, matching the partial file's length.
		Download d = new Download(id, "Title " + id, "http://i.ytimg.com/vi/" + id + "/default.jpg");
		d.setStatus(status);
		d.setSize(size);
		DB.getInstance().addDownload(d);
		if (partial != null) {
			try (FileOutputStream out = new FileOutputStream(file(false, id))) {
				out.write(partial);
			}
			d.setOffset(partial.length);
			DB.getInstance().updateDownloadStatus(d);
		}
		return d;
	}

	/** A new start of the app: a fresh manager state, then App.onCreate. */
	private void restart() {
		// Without clearing, the connections from the previous start would stay in the list
		// alongside the ones built from the database.
		dm.getConnectionList().clear();
		((App) RuntimeEnvironment.getApplication()).onCreate();
	}

	private VideoConnection conn(String id) {
		for (VideoConnection c : dm.getConnectionList()) {
			// Returns the first connection with that video id; a missing one fails the test.
			if (c.getData().getVideoID().equals(id)) return c;
		}
		throw new AssertionError("no download " + id);
	}

	private static int storedStatus(String id) {
		for (Download d : DB.getInstance().getDownloads()) {
			if (d.getVideoID().equals(id)) return d.getStatus();
		}
		// -1 matches no status, so an assertion on a missing row fails.
		return -1;
	}

	private static Dialog clickRow(ListView lv, int pos) {
		// A real row view from the adapter is passed to the click, so the item listener gets a
		// view; the dialog it opens is returned.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
		return latestDialog();
	}

	private static Dialog menu(DownloadActivity screen) {
		// btn_right opens the screen's menu dialog with the all-downloads actions.
		screen.findViewById(R.id.btn_right).performClick();
		return latestDialog();
	}

	@Test
	public void pausedDownloadComesBackAfterRestartAndResumesFromItsOffset() throws Exception {
		String id = "Ip6zS3dF8gJ";
		byte[] full = media(id);
		// The partial file holds the first 50000 bytes of the full video.
		int offset = 50000;
		stored(id, Download.STATUS_PAUSED, full.length, Arrays.copyOf(full, offset));

		restart();
		assertEquals(1, dm.getConnectionList().size());
		// Gives any wrongly started transfer 800 ms to show itself before the checks.
		settle(800);
		// load() starts only errored downloads: the paused one waits, its file untouched.
		assertEquals(Download.STATUS_PAUSED, conn(id).getData().getStatus());
		assertEquals(offset, file(false, id).length());

		DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		dash.findViewById(R.id.tb_btn_downloads).performClick();
		DownloadActivity screen = openNext(dash, DownloadActivity.class);
		ListView lv = screen.findViewById(R.id.tb_download_list);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Paused - " + Utils.getSizeString(offset) + " of " + Utils.getSizeString(full.length), detail(row));
		// Progress is a drawable level out of 10000, computed in long so that offset * 10000
		// cannot overflow int; for example, 50000 of 200000 bytes gives level 2500.
		assertEquals((int) ((long) offset * 10000 / full.length), level(row));

		Dialog d = clickRow(lv, 0);
		// A paused row's dialog offers resume, not pause.
		assertEquals(View.GONE, d.findViewById(R.id.tv_pause_all).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.tv_resume_all).getVisibility());
		d.findViewById(R.id.tv_resume_all).performClick();
		Waits.until(() -> file(true, id).exists());
		// Range from the offset, appended: exactly the whole video, not offset + whole.
		assertArrayEquals(full, Files.readAllBytes(file(true, id).toPath()));
		assertFalse(file(false, id).exists());
		assertEquals(Download.STATUS_FINISHED, storedStatus(id));
		// After finishing, the stored offset equals the full size.
		assertEquals(full.length, DB.getInstance().getDownloads().get(0).getOffset());
		// The row view built before the resume now reads Completed.
		assertTrue(detail(row).startsWith("Completed"));

		// A finished row offers only its removal from the list; the video itself stays.
		d = clickRow(lv, 0);
		assertEquals(View.GONE, d.findViewById(R.id.tv_pause_all).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.tv_resume_all).getVisibility());
		TextView remove = d.findViewById(R.id.tv_clear_all);
		assertEquals(screen.getString(R.string.remove_from_list), remove.getText().toString());
		remove.performClick();
		assertEquals(0, lv.getAdapter().getCount());
		assertTrue(DB.getInstance().getDownloads().isEmpty());
		// Removing the row also drops its stored video link.
		assertNull(DB.getInstance().getVideoLink(id));
		assertTrue(file(true, id).exists());
	}

	@Test
	public void pendingDownloadsArePausedOneOrAllAndResumed() throws Exception {
		String[] ids = {"Tw7eR2yU5iO", "Yb8cM2vN5jD"};
		// Holds AsyncTask's serial queue, so both downloads stay PENDING behind it.
		CountDownLatch gate = Waits.holdSerialQueue();
		// The finally releases the gate even on failure, so the serial queue does not stay blocked
		// for later tests.
		try {
			for (String id : ids) dm.addConnection(id, "Title " + id, null);
			// Waits for both links to be stored while the held queue keeps both transfers from
			// starting.
			Waits.until(() -> DB.getInstance().getVideoLink(ids[0]) != null && DB.getInstance().getVideoLink(ids[1]) != null);

			DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
			dash.findViewById(R.id.tb_btn_downloads).performClick();
			DownloadActivity screen = openNext(dash, DownloadActivity.class);
			ListView lv = screen.findViewById(R.id.tb_download_list);
			View row0 = lv.getAdapter().getView(0, null, lv);
			// A pending download shows the loading text.
			assertEquals(screen.getString(R.string.loading), detail(row0));

			Dialog d = clickRow(lv, 0);
			assertEquals(View.VISIBLE, d.findViewById(R.id.tv_pause_all).getVisibility());
			assertEquals(View.GONE, d.findViewById(R.id.tv_resume_all).getVisibility());
			// Although its id is tv_pause_all, the row dialog's item pauses only the clicked
			// download; the second one stays pending.
			d.findViewById(R.id.tv_pause_all).performClick();
			assertEquals(Download.STATUS_PAUSED, conn(ids[0]).getData().getStatus());
			assertEquals(Download.STATUS_PENDING, conn(ids[1]).getData().getStatus());
			assertEquals(Download.STATUS_PAUSED, storedStatus(ids[0]));

			// The menu's pause-all then pauses the remaining one.
			menu(screen).findViewById(R.id.tv_pause_all).performClick();
			assertEquals(Download.STATUS_PAUSED, conn(ids[1]).getData().getStatus());
			assertEquals(Download.STATUS_PAUSED, storedStatus(ids[1]));

			// Releasing the gate lets the queued tasks run; settle gives them time to fetch
			// anything they wrongly would.
			gate.countDown();
			settle(800);
			// Cancelled before they ran: nothing fetched, both still paused.
			for (String id : ids) {
				assertEquals(Download.STATUS_PAUSED, conn(id).getData().getStatus());
				assertFalse(file(false, id).exists() || file(true, id).exists());
			}
			assertTrue(detail(row0).startsWith(screen.getString(R.string.paused)));

			d = clickRow(lv, 0);
			assertEquals(View.VISIBLE, d.findViewById(R.id.tv_resume_all).getVisibility());
			// The row's resume restarts only its own download; the other stays paused until the
			// menu's resume-all.
			d.findViewById(R.id.tv_resume_all).performClick();
			Waits.until(() -> file(true, ids[0]).exists());
			assertEquals(Download.STATUS_PAUSED, conn(ids[1]).getData().getStatus());

			menu(screen).findViewById(R.id.tv_resume_all).performClick();
			Waits.until(() -> file(true, ids[1]).exists());
			for (String id : ids) {
				assertArrayEquals(media(id), Files.readAllBytes(file(true, id).toPath()));
				assertEquals(Download.STATUS_FINISHED, storedStatus(id));
			}
		} finally {
			gate.countDown();
		}
	}

	@Test
	public void failedLinkLookupIsAnErrorThatPauseKeepsAndResumeAllRestarts() throws Exception {
		String id = "Pd4aS8fG1hK";
		// With the server down, the link lookup fails and the download ends in error.
		StandInServer.stop();
		dm.addConnection(id, "Title " + id, null);
		VideoConnection c = conn(id);
		Waits.until(() -> c.getData().isError());
		assertEquals(Download.STATUS_ERROR, storedStatus(id));

		// Neither pauseAll nor pauseDownload turns an error into paused, in memory or in the
		// stored row.
		dm.pauseAll();
		dm.pauseDownload(c);
		assertEquals(Download.STATUS_ERROR, c.getData().getStatus());
		assertEquals(Download.STATUS_ERROR, storedStatus(id));

		StandInServer.start();
		// Once the server is back, resumeAll restarts the errored download, and it runs to the
		// end.
		dm.resumeAll();
		Waits.until(() -> file(true, id).exists());
		assertEquals(Download.STATUS_FINISHED, c.getData().getStatus());

		// Pausing a finished download keeps it finished.
		dm.pauseAll();
		// Pausing this connection directly keeps its finished status as well.
		c.pause();
		assertEquals(Download.STATUS_FINISHED, c.getData().getStatus());
		assertEquals(Download.STATUS_FINISHED, storedStatus(id));
	}

	@Test
	public void failedConnectIsAnErrorThatResumeAllRestarts() throws Exception {
		// The same id as the lookup test, but with its link stored in advance.
		String id = "Pd4aS8fG1hK";
		// The link is known, so no lookup runs: the transfer itself cannot connect.
		DB.getInstance().updateVideoLink(id, "http://www.youtube.com/videoplayback?id=" + id + "&itag=18");
		StandInServer.stop();
		dm.addConnection(id, "Title " + id, null);
		VideoConnection c = conn(id);
		Waits.until(() -> c.getData().isError());
		assertEquals(Download.STATUS_ERROR, storedStatus(id));

		StandInServer.start();
		dm.resumeAll();
		Waits.until(() -> file(true, id).exists());
		// The restarted transfer writes the whole video.
		assertArrayEquals(media(id), Files.readAllBytes(file(true, id).toPath()));
	}

	@Test
	public void loadRestartsOnlyErroredDownloads() throws Exception {
		// One stored row for each status.
		String err = "Ek4wQ7rT0hA", paused = "Oq1xH9kL4mN", pending = "Ux5rP8mC1zK", done = "Ao9iU4yT1rE";
		stored(err, Download.STATUS_ERROR, 0, null);
		stored(paused, Download.STATUS_PAUSED, 0, null);
		stored(pending, Download.STATUS_PENDING, 0, null);
		stored(done, Download.STATUS_FINISHED, 0, null);

		restart();
		List<VideoConnection> list = dm.getConnectionList();
		// Every stored row gets a connection, the finished one included.
		assertEquals(4, list.size());
		// Only the errored download is restarted, and it finishes.
		Waits.until(() -> file(true, err).exists());
		settle(800);
		assertEquals(Download.STATUS_FINISHED, conn(err).getData().getStatus());
		assertEquals(Download.STATUS_PAUSED, conn(paused).getData().getStatus());
		assertEquals(Download.STATUS_PENDING, conn(pending).getData().getStatus());
		for (String id : new String[]{paused, pending, done}) {
			// None of the other three fetched anything.
			assertFalse(file(false, id).exists() || file(true, id).exists());
		}

		// With the downloads already held, load() again restarts the errored ones only.
		conn(paused).getData().setStatus(Download.STATUS_ERROR);
		// Calling load again adds no connections for downloads already held; the list stays at
		// four.
		dm.load();
		assertEquals(4, list.size());
		Waits.until(() -> file(true, paused).exists());
		settle(800);
		// The pending download is still not started.
		assertFalse(file(false, pending).exists() || file(true, pending).exists());
	}
}
