package com.garsavo.tubebox.ui;

import static com.garsavo.tubebox.ui.FolderDetailTest.folder;
import static com.garsavo.tubebox.ui.FolderDetailTest.idle;
import static com.garsavo.tubebox.ui.FolderDetailTest.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.StandInTestRunner;
import com.garsavo.tubebox.Waits;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.player.AudioService;
import com.garsavo.tubebox.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** Playing a playlist from its detail screen. */
@RunWith(StandInTestRunner.class)
public class PlayerTest {

	public static final String A = "7kXq2LmPz9A", B = "bT5wN8cR1vE", C = "Lr9qE2kS7dG"; // itags 18,22,37 / 18,22 / 18

	public static String link(String id, int itag) {
		return "http://www.youtube.com/videoplayback?id=" + id + "&itag=" + itag + "&mime=video/mp4";
	}

	@Before
	public void server() {
		StandInServer.start();
	}

	/** Opens the folder's detail screen and presses play, as a user does; returns the started player. */
	public static ActivityController<YouTubePlayerActivity> play(int folderId) {
		Intent open = new Intent(App.getInstance(), FolderDetailActivity.class)
				.putExtra("Folder_ID", folderId).putExtra("Folder_Name", "List");
		FolderDetailActivity detail = Robolectric.buildActivity(FolderDetailActivity.class, open).setup().get();
		detail.findViewById(R.id.imv_play).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(YouTubePlayerActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(YouTubePlayerActivity.class, intent).setup();
	}

	public static void waitFor(ShadowVideoView sv, String uri) {
		Waits.until(() -> uri.equals(sv.getVideoURIString()));
	}

	/** The gallery position drawn as the playing one. */
	public static int highlighted(GridView grid) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View v = grid.getAdapter().getView(i, null, grid).findViewById(R.id.frame_thumb_view);
			if (shadowOf(v.getBackground()).getCreatedFromResId() == R.drawable.shape_green) return i;
		}
		return -1;
	}

	@Test
	public void playByQualityNavigateLoopShuffle() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
				.putInt(App.getInstance().getString(R.string.pref_video_quality_id), 37).commit();
		int f = folder("Music");
		video(f, A, "Midnight Rain", Color.RED);
		video(f, B, "Piano cover", Color.GREEN);
		video(f, C, "Cafe au lait", Color.BLUE);
		ActivityController<YouTubePlayerActivity> c = play(f);
		YouTubePlayerActivity p = c.get();
		VideoView vv = p.findViewById(R.id.video);
		ShadowVideoView sv = shadowOf(vv);
		TextView name = p.findViewById(R.id.tv_video_name);

		// The chosen itag when the page offers it, else the page's first format; the link is kept.
		waitFor(sv, link(A, 37));
		assertEquals("Midnight Rain", name.getText().toString());
		assertEquals(link(A, 37), DB.getInstance().getVideoLink(A));
		p.findViewById(R.id.imv_next).performClick();
		waitFor(sv, link(B, 22));
		p.findViewById(R.id.imv_next).performClick();
		waitFor(sv, link(C, 18));
		assertEquals("Cafe au lait", name.getText().toString());
		p.findViewById(R.id.imv_next).performClick(); // the last: no wrap
		idle();
		assertEquals(link(C, 18), sv.getVideoURIString());
		p.findViewById(R.id.imv_pre).performClick();
		waitFor(sv, link(B, 22));

		// Gallery choice: landscape grid and portrait pages (tag = position in the list).
		GridView grid = p.findViewById(R.id.gallery_landscape);
		grid.performItemClick(null, 0, 0);
		waitFor(sv, link(A, 37));
		View third = null;
		for (View v : p.getWindow().getDecorView().getTouchables()) if (Integer.valueOf(2).equals(v.getTag())) third = v;
		third.performClick();
		waitFor(sv, link(C, 18));

		// Loop modes: all (default) wraps from the last to the first; off stays; track replays.
		sv.getOnCompletionListener().onCompletion(null);
		waitFor(sv, link(A, 37));
		View loop = p.findViewById(R.id.btn_loop);
		loop.performClick();
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(p).getInt(p.getString(R.string.pref_loop_mode), -1));
		sv.getOnCompletionListener().onCompletion(null);
		idle();
		assertEquals(link(A, 37), sv.getVideoURIString());
		loop.performClick();
		vv.pause();
		sv.getOnCompletionListener().onCompletion(null);
		assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
		assertEquals(link(A, 37), sv.getVideoURIString());
		loop.performClick();
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(p).getInt(p.getString(R.string.pref_loop_mode), -1));

		// Shuffle is kept; the video playing stays the one handed on when the player is left.
		View shuffle = p.findViewById(R.id.btn_shuffle);
		shuffle.performClick();
		for (int i = 0; i < 30 && highlighted(grid) == 0; i++) {
			shuffle.performClick();
			shuffle.performClick();
		}
		assertTrue(highlighted(grid) > 0); // the playing video moved in the list
		assertTrue(PreferenceManager.getDefaultSharedPreferences(p).getBoolean(p.getString(R.string.pref_is_shuffle), false));
		assertEquals(link(A, 37), sv.getVideoURIString());
		c.pause().stop();
		assertEquals(A, App.getInstance().getMediaData().getVideoIDPlaying());
		c.destroy();
	}

	@Test
	public void videoThatCannotPlay() throws Exception {
		int f = folder("Broken");
		video(f, "Zz0000000aa", "Removed video", Color.RED); // the watch page answers 404
		video(f, A, "Midnight Rain", Color.GREEN);
		ActivityController<YouTubePlayerActivity> c = play(f);
		YouTubePlayerActivity p = c.get();
		ShadowVideoView sv = shadowOf((VideoView) p.findViewById(R.id.video));
		Waits.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(p.getString(R.string.cannot_play_video), ShadowToast.getTextOfLatestToast());
		assertNull(sv.getVideoURIString());

		// The next one plays (default quality 18); the player's error drops its stored link.
		p.findViewById(R.id.imv_next).performClick();
		waitFor(sv, link(A, 18));
		ShadowToast.reset();
		assertTrue(sv.getOnErrorListener().onError(null, 1, 0));
		assertEquals(p.getString(R.string.cannot_play_video), ShadowToast.getTextOfLatestToast());
		assertNull(DB.getInstance().getVideoLink(A));

		// A failed video is not handed to background audio.
		c.pause().stop();
		Intent service = shadowOf(p).getNextStartedService();
		assertTrue(service == null || !AudioService.class.getName().equals(service.getComponent().getClassName()));
		c.destroy();
	}

	/** Waits until the link fetches and thumbnail downloads queued so far have posted their results. */
	private static void serialQueueRun() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void workForAVideoLeftBehindIsDropped() throws Exception {
		int f = folder("Two");
		video(f, A, "Midnight Rain", Color.RED);
		video(f, B, "Piano cover", Color.GREEN);
		// A's link is fetched in full once the player is up, then B is chosen before the main
		// thread takes A's answer (and before B's own fetch starts).
		CountDownLatch hold = Waits.holdSerialQueue();
		ActivityController<YouTubePlayerActivity> c = play(f);
		YouTubePlayerActivity p = c.get();
		ShadowVideoView sv = shadowOf((VideoView) p.findViewById(R.id.video));
		hold.countDown();
		serialQueueRun();
		hold = Waits.holdSerialQueue();
		GridView grid = p.findViewById(R.id.gallery_landscape);
		grid.performItemClick(null, 1, 1);
		idle();
		String shown = sv.getVideoURIString();
		hold.countDown();
		assertNull(shown);
		waitFor(sv, link(B, 18));

		// A thumbnail view reused for a cached video keeps it when the download it was on ends.
		assertTrue(new File(Utils.getThumbDir(), B + ".png").delete());
		View cell = grid.getAdapter().getView(1, null, grid);
		grid.getAdapter().getView(0, cell, grid);
		ImageView thumb = cell.findViewById(R.id.imv_thumb_view);
		Object image = thumb.getDrawable();
		serialQueueRun();
		idle();
		assertSame(image, thumb.getDrawable());
		c.pause().stop().destroy();
	}

	@Test
	public void videoPausedByTheUserComesBackAsLeft() throws Exception {
		int f = folder("Two");
		video(f, A, "Midnight Rain", Color.RED);
		video(f, B, "Piano cover", Color.GREEN);
		ActivityController<YouTubePlayerActivity> c = play(f);
		YouTubePlayerActivity p = c.get();
		VideoView vv = p.findViewById(R.id.video);
		ShadowVideoView sv = shadowOf(vv);
		waitFor(sv, link(A, 18));
		// Left while playing: background audio takes it, and hands it back on return.
		c.pause().stop();
		c.restart().resume();
		p.findViewById(R.id.imv_next).performClick();
		waitFor(sv, link(B, 18));
		vv.start();
		p.findViewById(R.id.imv_play).performClick(); // pause
		c.pause().stop();
		c.restart().resume();
		idle();
		assertEquals("Piano cover", ((TextView) p.findViewById(R.id.tv_video_name)).getText().toString());
		assertEquals(link(B, 18), sv.getVideoURIString());
		c.pause().stop().destroy();
	}
}
