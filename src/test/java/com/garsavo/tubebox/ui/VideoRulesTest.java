package com.garsavo.tubebox.ui;

import static com.garsavo.tubebox.ui.FolderDetailTest.folder;
import static com.garsavo.tubebox.ui.FolderDetailTest.video;
import static com.garsavo.tubebox.ui.PlayerTest.A;
import static com.garsavo.tubebox.ui.PlayerTest.B;
import static com.garsavo.tubebox.ui.PlayerTest.link;
import static com.garsavo.tubebox.ui.PlayerTest.play;
import static com.garsavo.tubebox.ui.PlayerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.VideoView;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.StandInTestRunner;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowVideoView;

import standin.StandInServer;

/** The rules under playing: which format's link is taken, and how long a stored link is used. */
@RunWith(StandInTestRunner.class)
public class VideoRulesTest {

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** Runs SQL on the app's database file, as DB's own helper opens it. */
	private static long sql(String statement, String videoId) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(App.getInstance().getDatabasePath("tube2.db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		try {
			if (statement.startsWith("UPDATE")) {
				db.execSQL(statement, new Object[] {videoId});
				return 0;
			}
			try (Cursor c = db.rawQuery(statement, new String[] {videoId})) {
				return c.moveToFirst() ? c.getLong(0) : -1;
			}
		} finally {
			db.close();
		}
	}

	private static void age(String videoId, long seconds) {
		sql("UPDATE item_links SET z_time = " + (now() - seconds) + " WHERE z_video_id = ?", videoId);
	}

	@Test
	public void qualityChoiceOfALink() {
		String map = "url=" + enc("http://m/a?itag=37") + "\\u0026itag=37,"
				+ "itag=22\\u0026url=" + enc("http://m/b?x=1&itag=22") + ","
				+ "url=" + enc("http://m/c") + "\\u0026itag=18";
		String page = "<script>ytplayer.config = {\"args\": {\"url_encoded_fmt_stream_map\": \"" + map + "\"}};</script>";
		// No setting: default_id's quality, itag 18, wherever it stands.
		assertEquals("http://m/c", Utils.getYouTubeLink(page));
		PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
				.putInt(App.getInstance().getString(R.string.pref_video_quality_id), 22).commit();
		assertEquals("http://m/b?x=1&itag=22", Utils.getYouTubeLink(page));
		// The same map as a query string, encoded once more: the same choice.
		assertEquals("http://m/b?x=1&itag=22",
				Utils.getYouTubeLink("status=ok&url_encoded_fmt_stream_map=" + enc(map.replace("\\u0026", "&")) + "&x=y"));
		// Without the chosen itag, the first format that has a url.
		assertEquals("http://m/a?itag=37", Utils.getYouTubeLink(page.replace("itag=22\\u0026url=", "itag=22\\u0026u=")));
		// None at all.
		assertNull(Utils.getYouTubeLink(page.replace("url=", "uri=")));
		assertNull(Utils.getYouTubeLink("<html>no formats</html>"));
		assertNull(Utils.getYouTubeLink(null));
	}

	private static String enc(String s) {
		try {
			return java.net.URLEncoder.encode(s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void storedLinkLastsAnHour() throws Exception {
		StandInServer.start();
		int f = folder("Music");
		video(f, A, "Midnight Rain", Color.RED);
		video(f, B, "Piano cover", Color.GREEN);
		DB db = DB.getInstance();

		// Within the hour, 3600 s included, the stored link comes back; from 3601 s on it does not.
		db.updateVideoLink(A, "http://stored/a");
		assertTrue(Math.abs(sql("SELECT z_time FROM item_links WHERE z_video_id = ?", A) - now()) <= 2);
		for (int i = 0; i < 10; i++) {
			long before = now();
			age(A, 3600);
			String l = db.getVideoLink(A);
			if (before == now()) {
				assertEquals("http://stored/a", l);
				break;
			}
		}
		age(A, 3601);
		assertNull(db.getVideoLink(A));

		// The player takes a fresh stored link as it is, and fetches (and stores) a new one for a stale one.
		db.updateVideoLink(B, "http://stored/b");
		age(B, 3500);
		ShadowVideoView sv = shadowOf((VideoView) play(f).get().findViewById(R.id.video));
		waitFor(sv, link(A, 18));
		assertEquals(link(A, 18), db.getVideoLink(A));
		sv.getOnCompletionListener().onCompletion(null);
		waitFor(sv, "http://stored/b");
		assertEquals("http://stored/b", db.getVideoLink(B));
	}
}
