package com.garsavo.tubebox.ui;

import static com.garsavo.tubebox.ui.FolderDetailTest.folder;
import static com.garsavo.tubebox.ui.FolderDetailTest.idle;
import static com.garsavo.tubebox.ui.FolderDetailTest.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.StandInTestRunner;
import com.garsavo.tubebox.Waits;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.player.AudioService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import standin.StandInServer;

/** Job 10: playing a playlist from its detail screen. */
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
}
