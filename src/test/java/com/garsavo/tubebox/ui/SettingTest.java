/*
 * Tests the Settings screen end to end, reaching it each time through the dashboard's settings
 * button and building the activity from the intent that button starts. The region, sort and
 * quality lists are driven through their radio dialogs by choose(), and the wallpaper through its
 * grid dialog. The results are checked in three places: the on-screen summaries, the default
 * SharedPreferences and the app's Config. A second open() then shows that the choices persist. The
 * sign-in test feeds the web view client a page title and then polls with Waits.until for the
 * background fetch. The last test checks the intents the review, tell-a-friend and contact rows
 * start, and the toasts shown when no app resolves them.
 */
package com.garsavo.tubebox.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Config;
import com.garsavo.tubebox.StandInTestRunner;
import com.garsavo.tubebox.Waits;
import com.garsavo.tubebox.util.ListViewAdapterRadio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings chosen and kept, sign-in and sign-out, the outgoing intents and the about
 * text, each through the Settings screen opened from the dashboard.
 */
@RunWith(StandInTestRunner.class)
public class SettingTest {

	/**
	 * Built fresh in setUp before every test; open() clicks its settings button, so each test
	 * starts from the dashboard.
	 */
	private DashboardActivity dash;

	@Before
	public void setUp() {
		// Started before the dashboard is built, so anything the activities request while being
		// set up already has a server to reach.
		StandInServer.start();
		// setup() runs the lifecycle through resume, so the dashboard's views and click listeners
		// exist before open() clicks them.
		dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
	}

	private SettingActivity open() {
		// The click only records the started intent under Robolectric; the Settings activity is
		// built by hand below.
		dash.findViewById(R.id.tb_btn_setting).performClick();
		// getNextStartedActivity removes the intent it returns, so calling open() twice yields two
		// separate Settings activities.
		Intent intent = shadowOf(dash).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		// Passing the started intent keeps the activity's extras and component the same as the
		// dashboard sent them.
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		// Runs work the activity posted to the main looper during setup, so the summaries and
		// views are filled before the caller reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return s;
	}

	private static String text(SettingActivity s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	/** Opens a radio-list setting, taps row pos and confirms; returns the adapter's start index. */
	private static int choose(SettingActivity s, int rowId, int pos) {
		s.findViewById(rowId).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = d.findViewById(R.id.lv_content);
		ListViewAdapterRadio adapter = (ListViewAdapterRadio) lv.getAdapter();
		int before = adapter.getSelectedIndex();
		// getView with a null convertView gives a new row view whose item click is handled by the
		// adapter; the returned index is unaffected by this tap.
		adapter.getView(pos, null, lv).findViewById(R.id.rl_block_item).performClick();
		// The choice only takes effect once the positive button is pressed.
		d.findViewById(R.id.btn_positive).performClick();
		return before;
	}

	private static int resId(android.graphics.drawable.Drawable d) {
		// Compares drawables by the resource id they were inflated from, since two Drawable
		// objects cannot be compared directly.
		return shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void regionSortQualityAndWallpaperAreChosenAndKept() {
		Config config = App.getInstance().getConfig();
		// Defaults before any choice: region "www" and sort "relevance".
		assertEquals("www", config.getRegion());
		assertEquals("relevance", config.getSortBy());
		SettingActivity s = open();
		String[] regions = s.getResources().getStringArray(R.array.tb_nation_list_value);
		String[] sorts = s.getResources().getStringArray(R.array.tb_arrange_video_by_value);
		String[] qualities = s.getResources().getStringArray(R.array.tb_quality_video_value);
		// The region index is looked up by its display entry, so the test does not depend on where
		// "JP" sits in the array.
		int jp = java.util.Arrays.asList(s.getResources().getStringArray(R.array.tb_nation_list)).indexOf("JP");

		// Each returns 0 because no choice was stored yet.
		assertEquals(0, choose(s, R.id.ll_region, jp));
		assertEquals(0, choose(s, R.id.ll_sort_by, 2));
		assertEquals(0, choose(s, R.id.ll_video_quality, 1));
		s.findViewById(R.id.ll_wallpaper).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		GridView grid = d.findViewById(R.id.gv_content);
		// Position 3 and id 3 are passed directly; that position is stored as pref_wallpaper 3
		// below.
		grid.performItemClick(null, 3, 3);
		d.findViewById(R.id.btn_positive).performClick();

		assertEquals(regions[jp], text(s, R.id.tv_region_summary));
		assertEquals(sorts[2], text(s, R.id.tv_sort_by_summary));
		assertEquals(qualities[1], text(s, R.id.tv_video_quality_summary));
		// The settings preview shows the cover variant, while the dashboard at the end shows the
		// plain bg_main_3 background for the same choice.
		assertEquals(R.drawable.bg_main_3_cover, resId(((ImageView) s.findViewById(R.id.imv_wallpaper)).getDrawable()));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s);
		assertEquals("JP", prefs.getString("pref_region_id", null));
		assertEquals("viewCount", prefs.getString("pref_sort_by_id", null));
		// Quality is stored as an int value, not as the list position; position 1 is kept as 22.
		assertEquals(22, prefs.getInt("pref_video_quality_id", 0));
		assertEquals(3, prefs.getInt("pref_wallpaper", 0));
		assertEquals("JP", config.getRegion());
		assertEquals("viewCount", config.getSortBy());

		// Kept: a new Settings screen shows them and starts each list on the stored choice, and
		// the dashboard shows the chosen wallpaper.
		SettingActivity again = open();
		assertEquals(regions[jp], text(again, R.id.tv_region_summary));
		assertEquals(sorts[2], text(again, R.id.tv_sort_by_summary));
		assertEquals(qualities[1], text(again, R.id.tv_video_quality_summary));
		assertEquals(R.drawable.bg_main_3_cover, resId(((ImageView) again.findViewById(R.id.imv_wallpaper)).getDrawable()));
		// Now the dialogs start on the stored positions, so choose() returns jp, 2 and 1.
		assertEquals(jp, choose(again, R.id.ll_region, jp));
		assertEquals(2, choose(again, R.id.ll_sort_by, 2));
		assertEquals(1, choose(again, R.id.ll_video_quality, 1));
		// A newly built dashboard reads the stored wallpaper, showing the choice reaches screens
		// beyond Settings.
		DashboardActivity home = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		assertEquals(R.drawable.bg_main_3, resId(home.findViewById(R.id.rl_main_bg).getBackground()));
	}

	@Test
	public void signInShowsTheUserAndSignOutForgetsIt() throws Exception {
		Config config = App.getInstance().getConfig();
		SettingActivity s = open();
		assertEquals(s.getString(R.string.youtube_login), text(s, R.id.tv_youtube_title));
		// While signed out, tapping the row reveals the sign-in web view instead of a dialog.
		s.findViewById(R.id.ll_youtube_login).performClick();
		WebView web = s.findViewById(R.id.webView);
		assertEquals(View.VISIBLE, web.getVisibility());

		// The sign-in page as the web view would load it; its title carries the code.
		String page;
		// The page is read directly over the network here; its title, not its body, is what the
		// client code consumes.
		try (InputStream in = new URL("https://accounts.google.com/o/oauth2/auth?client_id=YOUR_CLIENT_ID.apps.googleusercontent.com"
				+ "&redirect_uri=urn:ietf:wg:oauth:2.0:oob&scope=https://gdata.youtube.com&response_type=code&access_type=offline").openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher m = Pattern.compile("<title>(Success code=[^<]+)</title>").matcher(page);
		assertTrue(m.find());
		String title = m.group(1);
		// Anonymous WebView whose getTitle returns the extracted title, standing for the loaded
		// page when the client is called.
		WebView loaded = new WebView(s) {
			@Override
			public String getTitle() {
				return title;
			}
		};
		// Taken before the page finishes, so it is the lower bound for the expiry computed
		// afterward.
		long before = System.currentTimeMillis();
		// The client is invoked by hand with the approval URL; this triggers hiding the web view,
		// showing the loading overlay and storing the code.
		shadowOf(web).getWebViewClient().onPageFinished(loaded, "https://accounts.google.com/o/oauth2/approval");
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.rl_item_loading).getVisibility());
		// The stored code is what follows the first '=' in the title; for "Success code=XYZ" it is
		// "XYZ".
		assertEquals(title.substring(title.indexOf('=') + 1), config.getCodeToken());

		// The username arrives from a background request, so the test polls until the label shows
		// it.
		Waits.until(() -> "garsavo_demo".equals(text(s, R.id.tv_youtube_login)));
		assertEquals(s.getString(R.string.youtube_logout), text(s, R.id.tv_youtube_title));
		assertEquals(View.GONE, s.findViewById(R.id.rl_item_loading).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.scrollview).getVisibility());
		assertEquals("garsavo_demo", config.getUsername());
		assertTrue(config.getAndroidAccessToken().startsWith("ya29."));
		assertTrue(config.getAndroidRefreshToken().startsWith("1/"));
		long lifetime = 3600 * 1000;
		long expiry = config.getExpiredTimeToken() - before;
		// Expiry is one hour from sign-in: with lifetime 3,600,000 ms and 2 s elapsed, the value
		// must lie between 3,590,000 and 3,602,000.
		assertTrue(expiry >= lifetime - 10_000 && expiry <= lifetime + (System.currentTimeMillis() - before));

		// Signed in with no stored name: a new screen fetches and shows it.
		config.setUsername(null);
		// With a token but no stored name, a new screen fetches the name and stores it in Config
		// again.
		SettingActivity again = open();
		Waits.until(() -> "garsavo_demo".equals(text(again, R.id.tv_youtube_login)));
		assertEquals("garsavo_demo", config.getUsername());
		assertEquals(again.getString(R.string.youtube_logout), text(again, R.id.tv_youtube_title));

		again.findViewById(R.id.ll_youtube_login).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Signing out first asks for confirmation; only the positive button clears anything.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the looper lets the work posted by the confirmation run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", config.getAndroidAccessToken());
		assertEquals("", config.getAndroidRefreshToken());
		assertEquals("", config.getUsername());
		// Sign-out clears each token and the name to "" and sets the expiry to -1.
		assertEquals(-1L, config.getExpiredTimeToken());
		assertEquals("", text(again, R.id.tv_youtube_login));
		assertEquals(again.getString(R.string.youtube_login), text(again, R.id.tv_youtube_title));
		// Signed out, a tap starts the sign-in page again.
		again.findViewById(R.id.ll_youtube_login).performClick();
		// After sign-out the row behaves as when signed out: the web view is shown again.
		assertEquals(View.VISIBLE, again.findViewById(R.id.webView).getVisibility());
	}

	@Test
	public void reviewTellAFriendContactAndAboutText() {
		SettingActivity s = open();
		String app = s.getString(R.string.app_name);
		String about = text(s, R.id.tv_footer);
		// The year is the current calendar year, so this expected text changes with the clock.
		assertEquals(app + " version 1.0\n© " + Calendar.getInstance().get(Calendar.YEAR)
				+ " Garsavo. Videos are provided by YouTube.", about);
		assertEquals("Rate " + app + " on Google Play", text(s, R.id.tv_review_app));

		s.findViewById(R.id.tv_review_app).performClick();
		Intent review = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		// Review opens the store listing by package name through ACTION_VIEW.
		assertEquals("market://details?id=com.garsavo.instatubefree", review.getDataString());

		s.findViewById(R.id.tv_tell_friend).performClick();
		Intent tell = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, tell.getAction());
		// The message/rfc822 type limits the share chooser to mail apps.
		assertEquals("message/rfc822", tell.getType());
		assertEquals(s.getString(R.string.tell_friend_subject), tell.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = tell.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body, body.contains("with " + app + " and")
				&& body.contains("https://play.google.com/store/apps/details?id=com.garsavo.instatubefree"));
		assertFalse(body.contains("~"));

		s.findViewById(R.id.tv_contact).performClick();
		Intent contact = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, contact.getAction());
		// ACTION_SENDTO with a mailto URI carries the subject percent-encoded in the query.
		assertEquals("mailto:support@contact.example?subject=Playlist%20Organiser%20feedback", contact.getDataString());

		// With no app to take them, the review does nothing and the two mail actions say so.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		s.findViewById(R.id.tv_review_app).performClick();
		s.findViewById(R.id.tv_tell_friend).performClick();
		assertEquals(s.getString(R.string.no_email_app), ShadowToast.getTextOfLatestToast());
		// Reset so the next assertion sees only the toast from the contact row, not the one from
		// tell-a-friend.
		ShadowToast.reset();
		s.findViewById(R.id.tv_contact).performClick();
		assertEquals(s.getString(R.string.no_email_app), ShadowToast.getTextOfLatestToast());
	}
}
