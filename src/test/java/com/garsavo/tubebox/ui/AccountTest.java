package com.garsavo.tubebox.ui;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Config;
import com.garsavo.tubebox.StandInTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

import static com.garsavo.tubebox.ui.YouTubeFeedsTest.click;
import static com.garsavo.tubebox.ui.YouTubeFeedsTest.loaded;
import static com.garsavo.tubebox.ui.YouTubeFeedsTest.openFeed;
import static com.garsavo.tubebox.ui.YouTubeFeedsTest.rows;
import static com.garsavo.tubebox.ui.YouTubeFeedsTest.shown;
import static com.garsavo.tubebox.ui.YouTubeFeedsTest.texts;
import static com.garsavo.tubebox.ui.YouTubeFeedsTest.youTubeFromDashboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account's lists (the YouTube screen's middle page) after signing in on the feed
 * screen's web view, playlists and subscriptions opened, an expired token refreshed, and a
 * failed sign-in or refresh. The stand-in signs in its data's account, garsavo_demo.
 */
@RunWith(StandInTestRunner.class)
public class AccountTest {

	private static final String AUTH = "https://accounts.google.com/o/oauth2/auth";

	@Before
	public void server() {
		StandInServer.start();
	}

	/**
	 * Gets the sign-in page the feed screen's web view was sent to (a page titled "Success
	 * code=...") and hands its title to the screen's WebViewClient, as the web view would.
	 */
	private static void signIn(YTFeedContentActivity feed) throws Exception {
		WebView web = (WebView) feed.findViewById(R.id.webView);
		assertEquals(View.VISIBLE, web.getVisibility());
		HttpURLConnection c = (HttpURLConnection) new URL(AUTH).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("client_id=YOUR_OAUTH_CLIENT_ID.apps.googleusercontent.com&redirect_uri=urn:ietf:wg:oauth:2.0:oob"
					+ "&scope=https://gdata.youtube.com&response_type=code&access_type=offline").getBytes(StandardCharsets.UTF_8));
		}
		String html;
		try (InputStream in = c.getInputStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(html);
		assertTrue(m.find());
		pageFinished(feed, m.group(1));
	}

	/** Hands a page with this title to the feed screen's WebViewClient, as the web view would. */
	private static void pageFinished(YTFeedContentActivity feed, final String title) {
		WebView web = (WebView) feed.findViewById(R.id.webView);
		WebView page = new WebView(feed) {
			@Override
			public String getTitle() {
				return title;
			}
		};
		shadowOf(web).getWebViewClient().onPageFinished(page, AUTH);
		assertEquals(View.GONE, web.getVisibility());
	}

	@Test
	public void signedInListsDrillDown() throws Exception {
		YouTubeActivity yt = youTubeFromDashboard();
		yt.findViewById(R.id.rl_tab_middle).performClick();
		YTFeedContentActivity lists = openFeed(yt, 1, 5); // Playlists
		signIn(lists);
		loaded(lists);
		Config config = App.getInstance().getConfig();
		assertEquals("garsavo_demo", config.getUsername());
		String token = config.getAndroidAccessToken();

		ListView lv = (ListView) lists.findViewById(R.id.lv_feeds);
		assertEquals(Arrays.asList("Songs for the road", "Learn something", "Cooking ideas"), texts(lv, R.id.tv_title_album));
		// a volume key on the way does not change where Back leads
		lists.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		click(lv, 1, R.id.ll_block_item);
		assertTrue(shown(lists, R.id.rl_loading));
		loaded(lists);
		assertEquals(Arrays.asList("Why is the sky blue?", "How do black holes form?",
				"How does a touchscreen know where you tap?", "Kitchen chemistry: baking soda volcano"),
				texts(lv, R.id.tv_video_name));
		// Back returns to the playlists, not out of the screen
		assertTrue(lists.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(3, rows(lv));
		assertFalse(lists.isFinishing());

		// signed in now: the subscriptions load without the sign-in page, with the same token
		YTFeedContentActivity subs = loaded(openFeed(yt, 1, 6));
		assertEquals(View.GONE, subs.findViewById(R.id.webView).getVisibility());
		ListView sv = (ListView) subs.findViewById(R.id.lv_feeds);
		assertEquals(Arrays.asList("nightowlsessions", "sciencebites", "roadtripjoe", "whiskerworld"),
				texts(sv, R.id.tv_title_album));
		click(sv, 1, R.id.ll_block_item);
		loaded(subs);
		assertEquals(Arrays.asList("How do black holes form?", "How does a touchscreen know where you tap?",
				"Why is the sky blue?", "Kitchen chemistry: baking soda volcano"), texts(sv, R.id.tv_video_name));
		assertEquals(token, config.getAndroidAccessToken());
	}

	@Test
	public void expiredTokenIsRefreshedBeforeTheList() throws Exception {
		YouTubeActivity yt = youTubeFromDashboard();
		YTFeedContentActivity favourites = openFeed(yt, 1, 0);
		signIn(favourites);
		assertEquals(4, rows((ListView) loaded(favourites).findViewById(R.id.lv_feeds)));

		Config config = App.getInstance().getConfig();
		String token = config.getAndroidAccessToken();
		String refresh = config.getAndroidRefreshToken();
		assertTrue(config.getExpiredTimeToken() > System.currentTimeMillis() + 3500 * 1000L);
		config.setExpiredTimeToken(System.currentTimeMillis() - 1000);

		YTFeedContentActivity later = loaded(openFeed(yt, 1, 1)); // Watch Later
		assertEquals(Arrays.asList("Tokyo at night: a walking tour", "Speedrun world record attempt - castle level",
				"Sourdough bread from scratch"), texts((ListView) later.findViewById(R.id.lv_feeds), R.id.tv_video_name));
		assertNotEquals(token, config.getAndroidAccessToken());
		assertEquals(refresh, config.getAndroidRefreshToken());
		assertTrue(config.getExpiredTimeToken() > System.currentTimeMillis() + 3500 * 1000L);
	}

	/** Each way signing in or refreshing can fail ends the loading with the empty view. */
	@Test
	public void failedSignInOrRefreshShowsTheEmptyView() throws Exception {
		YouTubeActivity yt = youTubeFromDashboard();
		// a code the token endpoint does not know (used or expired)
		YTFeedContentActivity feed = openFeed(yt, 1, 0);
		pageFinished(feed, "Success code=4/unknown");
		assertTrue(shown(loaded(feed), R.id.tv_no_items));

		// the code exchanged, then the account's name cannot be had: the server has gone
		Config config = App.getInstance().getConfig();
		feed = openFeed(yt, 1, 0);
		signIn(feed);
		long end = System.currentTimeMillis() + 10000;
		while (config.getExpiredTimeToken() == 0) { // stored just before the exchange reports back
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		StandInServer.stop();
		try {
			assertTrue(shown(loaded(feed), R.id.tv_no_items));
		} finally {
			StandInServer.start();
		}

		// an expired token whose refresh token the server no longer knows
		config.setAndroidRefreshToken("1/revoked");
		config.setExpiredTimeToken(System.currentTimeMillis() - 1000);
		feed = loaded(openFeed(yt, 1, 1));
		assertTrue(shown(feed, R.id.tv_no_items));
		assertFalse(shown(feed, R.id.lv_feeds));
	}
}
