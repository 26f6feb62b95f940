/*
 * Drives YouTubePlayerActivity and AudioService under Robolectric with ShadowMediaPlayer standing
 * in for playback. Leaving the player writes the folder's video list, the playing video and its
 * position into the app's shared MediaData and requests the service; the service plays from that
 * data and posts an ongoing notification, and coming back stops the service and resumes the player
 * where the service left off. A second test starts the service directly and steps through its
 * three loop modes and a failing source. The create listener records each MediaPlayer and its
 * shadow in creation order, so the number of players tells how many tracks the service has begun,
 * and elapse advances the main looper's clock to play them.
 */
package com.garsavo.tubebox.player;

import static com.garsavo.tubebox.ui.FolderDetailTest.folder;
import static com.garsavo.tubebox.ui.FolderDetailTest.idle;
import static com.garsavo.tubebox.ui.FolderDetailTest.video;
import static com.garsavo.tubebox.ui.PlayerTest.A;
import static com.garsavo.tubebox.ui.PlayerTest.B;
import static com.garsavo.tubebox.ui.PlayerTest.link;
import static com.garsavo.tubebox.ui.PlayerTest.play;
import static com.garsavo.tubebox.ui.PlayerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.StandInTestRunner;
import com.garsavo.tubebox.Waits;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.ui.YouTubePlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Background audio when the player is left, and the player's resume on return. */
@RunWith(StandInTestRunner.class)
public class AudioServiceTest {

	/**
	 * Shadows of the created players in creation order, so index n - 1 is the n-th player the
	 * service made.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	/**
	 * The real MediaPlayers, at the same indexes as their shadows in players.
	 */
	private final List<MediaPlayer> mps = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		StandInServer.start();
		// Every source is a 60 s track, prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(60000, 0));
		// Both lists are instance fields, so each test starts with empty lists and counts its own
		// players from one.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
			mps.add(mp);
			players.add(shadow);
		});
	}

	private void waitPlaying(int n) {
		// Needs exactly n players and the newest one really playing; a second track that has not
		// started yet does not satisfy it.
		Waits.until(() -> players.size() == n && players.get(n - 1).isReallyPlaying());
	}

	private static void elapse(int ms) {
		// Moves the main looper's clock on by ms, running the playback progress and completion
		// events due within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void leaveToAudioAndComeBack() throws Exception {
		// A folder holding A then B, the order the service later receives as its list.
		int f = folder("Music");
		video(f, A, "Midnight Rain", Color.RED);
		video(f, B, "Piano cover", Color.GREEN);
		ActivityController<YouTubePlayerActivity> c = play(f);
		YouTubePlayerActivity p = c.get();
		VideoView vv = p.findViewById(R.id.video);
		ShadowVideoView sv = shadowOf(vv);
		// Waits until the video view has been given A's link, built by link(A, 18).
		waitFor(sv, link(A, 18));
		// 30 s into the 60 s track, leaving 30 s to play in the background.
		vv.seekTo(30000);

		// Leaving hands the list, the video and its position to the service.
		c.pause().stop();
		// Robolectric only records the started service, so the test builds the service from this
		// intent itself below.
		Intent intent = shadowOf(App.getInstance()).getNextStartedService();
		assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
		MediaData data = App.getInstance().getMediaData();
		assertEquals(A, data.getVideoIDPlaying());
		assertEquals(30000, data.getCurrentSeek());
		// The list follows the order in which the videos were added to the folder.
		assertEquals(List.of(A, B), data.getVideoIDs());

		ServiceController<AudioService> s = Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1);
		waitPlaying(1);
		assertEquals(DataSource.toDataSource(link(A, 18)), players.get(0).getDataSource());
		// The service starts A at the position the player handed over, not at 0.
		assertEquals(30000, mps.get(0).getCurrentPosition());
		NotificationManager nm = (NotificationManager) s.get().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification playing = shadowOf(nm).getAllNotifications().get(0);
		assertTrue((playing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The notification's content intent reopens the player for the same folder, marked as
		// coming from the service.
		Intent open = shadowOf(playing.contentIntent).getSavedIntent();
		assertEquals(YouTubePlayerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(f, open.getIntExtra("Folder_ID", -1));
		assertTrue(open.getBooleanExtra("FromService", false));

		// Loop mode all: at the end of the first video the service goes on to the next one.
		elapse(31000);
		// 31 s passes the 30 s left of A, so the service creates a second player, for B.
		waitPlaying(2);
		assertEquals(DataSource.toDataSource(link(B, 18)), players.get(1).getDataSource());
		// 12 s of B, which the resumed player should pick up.
		elapse(12000);

		// Coming back stops the service and resumes the player on its video and position.
		c.restart().resume();
		idle();
		assertEquals(AudioService.class.getName(), shadowOf(App.getInstance()).getNextStoppedService().getComponent().getClassName());
		// MediaData now names B, the video the service moved on to, not A, the one the player
		// left.
		assertEquals(B, data.getVideoIDPlaying());
		int seek = data.getCurrentSeek();
		// The position must be at least the 12 s elapsed and under 13 s.
		assertTrue(seek >= 12000 && seek < 13000);
		assertEquals(link(B, 18), sv.getVideoURIString());
		assertEquals("Piano cover", ((TextView) p.findViewById(R.id.tv_video_name)).getText().toString());
		// The shadow video view does not prepare by itself, so the prepared callback is called
		// here; the player then seeks to the saved position.
		sv.getOnPreparedListener().onPrepared(null);
		assertEquals(seek, vv.getCurrentPosition());
		s.destroy();
		// Destroying the service after the player's return leaves the position the player took
		// unchanged.
		assertEquals(seek, data.getCurrentSeek());
		p.findViewById(R.id.imv_play).performClick(); // paused by the user: nothing goes on in the background
		c.pause().stop().destroy();
		// Leaving while paused requests no service.
		assertNull(shadowOf(App.getInstance()).getNextStartedService());
	}

	@Test
	public void serviceLoopModesAndFailure() throws Exception {
		// Storing A's link lets the service play A without first fetching it.
		DB.getInstance().updateVideoLink(A, link(A, 18));
		MediaData data = App.getInstance().getMediaData();
		AudioService.setFolderID(1);

		// Repeat one: the video starts over on the same player.
		data.setMediaData(0, 50000, 1, List.of(A, B));
		// The third argument of setMediaData chooses the loop mode: 1 repeats one video, 0 is off
		// and 2 plays all.
		ServiceController<AudioService> s = Robolectric.buildService(AudioService.class).create().startCommand(0, 1);
		waitPlaying(1);
		// Starting at 50 s, 11 s runs through the last 10 s and 1 s into the restart, hence 1000.
		elapse(11000);
		assertTrue(players.get(0).isReallyPlaying());
		assertEquals(1000, mps.get(0).getCurrentPosition());
		// Repeat one restarts the same player rather than creating another.
		assertEquals(1, players.size());

		// Off: the service stops at the end and the player would come back at the start.
		data.setMediaData(0, 50000, 0, List.of(A, B));
		// A new start command with start id 2 makes the service read MediaData again, here with
		// loop mode off.
		s.startCommand(0, 2);
		waitPlaying(2);
		elapse(11000);
		// With loop mode off, the end of the track makes the service stop itself.
		assertTrue(shadowOf(s.get()).isStoppedBySelf());
		// Writes the service's state back into MediaData, which after the end is reset to A at 0.
		AudioService.updateData();
		assertEquals(A, data.getVideoIDPlaying());
		assertEquals(0, data.getCurrentSeek());

		// All, from the last: wraps to the first; a source that fails drops its link and stops.
		data.setMediaData(1, 59000, 2, List.of(A, B));
		DB.getInstance().updateVideoLink(B, link(B, 18));
		// Index 1 is B at 59 s, one second before its end, with loop mode all.
		s.startCommand(0, 3);
		waitPlaying(3);
		// 2 s passes B's end; the last index wraps around to A on a fourth player.
		elapse(2000);
		waitPlaying(4);
		assertEquals(DataSource.toDataSource(link(A, 18)), players.get(3).getDataSource());
		players.get(3).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// The failure removes A's stored link from DB.
		assertNull(DB.getInstance().getVideoLink(A));
		assertFalse(players.get(3).isReallyPlaying());
		s.destroy();
	}
}
