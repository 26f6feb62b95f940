/*
 * Settings screen that shows the stored region, sort order, video quality and wallpaper, and lets
 * the user change each one through a dialog that writes the choice to the default
 * SharedPreferences and refreshes its summary text. It also signs the user in and out: sign-in
 * loads an OAuth page in a WebView, takes the code from the page title and hands the exchange to
 * YouTubeService, while the token, username and expiry live in the shared App config. onCreate
 * must bind the views and load the resource arrays before displayData fills them. onStart fetches
 * a missing username whenever a token is already held. Further rows open the app store, share the
 * app by email, or start a contact email.
 */
package com.garsavo.tubebox.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.callback.LinkCallback;
import com.garsavo.tubebox.net.MBError;
import com.garsavo.tubebox.net.YouTubeService;
import com.garsavo.tubebox.util.BaseActivity;
import com.garsavo.tubebox.util.ListViewAdapterRadio;
import com.garsavo.tubebox.util.Utils;

import java.util.Date;

import org.apache.http.util.EncodingUtils;

public class SettingActivity extends BaseActivity {

	private Context mContext;
	private TextView tv_about_app;
	private TextView tv_region;
	private TextView tv_sort_by;
	private TextView tv_video_quality;
	private TextView tv_review_app;
	private TextView tv_header_title;
	private TextView tv_tell_friend;
	private TextView tv_contact_us;
	private TextView tv_youtube_login;
	/**
	 * Label bound to the tv_youtube_title view; it switches between the login and logout strings,
	 * while tv_youtube_login holds the username.
	 */
	private TextView Setting_Content_Text;
	private RelativeLayout rl_loading;

	/**
	 * The id and name arrays are paired by position: showDialogChooseSetting finds the stored id
	 * at index i and stores the name at the same i, so each pair must have the same length and
	 * order.
	 */
	private String[] arr_region_id;
	private String[] arr_region_name;
	private String[] arr_sort_by_id;
	private String[] arr_sort_by_name;
	private int[] arr_video_quality_id;
	private String[] arr_video_quality_name;

	private SharedPreferences prefs;
	/**
	 * One editor is shared by every dialog, and each OK handler commits its own pair of values.
	 */
	private SharedPreferences.Editor edit;
	private ListViewAdapterRadio adapter;

	private ImageView imv_wallpaper;

	private LinearLayout ll_region;
	private LinearLayout ll_sort_by;
	private LinearLayout ll_video_quality;
	private LinearLayout ll_wallpaper;
	private LinearLayout ll_youtube_login;
	/**
	 * Loading panel shown while the sign-in code is exchanged for a token; the scroll view and
	 * header are hidden during that time.
	 */
	private RelativeLayout rl_item_loading;
	private RelativeLayout rl_header;
	private WebView wv_webview;
	private ImageButton btn_back;
	private ImageButton btn_right;

	/**
	 * Wallpaper position shared with ImageAdapter, which highlights the cell whose position equals
	 * it. The wallpaper dialog reloads it from prefs each time it opens.
	 */
	private int index_wallpaper;
	private int wallpaper_id_select;
	private ScrollView sc_scrollview;
	/**
	 * One service instance serves both the token exchange and the username lookup.
	 */
	YouTubeService service;
	
	/**
	 * The position in this array is what gets stored under pref_wallpaper. With nine entries the
	 * valid stored values are 0 to 8, and reordering the array changes which image a saved index
	 * means.
	 */
	final static int arr_wallpaper_id[] = { R.drawable.bg_main_0_cover, R.drawable.bg_main_1_cover, R.drawable.bg_main_2_cover,
			R.drawable.bg_main_3_cover, R.drawable.bg_main_4_cover, R.drawable.bg_main_5_cover, R.drawable.bg_main_6_cover, R.drawable.bg_main_7_cover,
			R.drawable.bg_main_8_cover};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		mContext = this;
		// initView must run before displayData, which writes into the views it binds. The click
		// handlers it sets use service and prefs, which are assigned below but before any click
		// can arrive.
		initView();
		service = new YouTubeService();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		edit = prefs.edit();
		arr_region_id = getResources().getStringArray(R.array.tb_nation_list);
		arr_region_name = getResources().getStringArray(R.array.tb_nation_list_value);
		arr_sort_by_id = getResources().getStringArray(R.array.tb_arrange_video_by);
		arr_sort_by_name = getResources().getStringArray(R.array.tb_arrange_video_by_value);
		arr_video_quality_id = getResources().getIntArray(R.array.tb_quality_video);
		arr_video_quality_name = getResources().getStringArray(R.array.tb_quality_video_value);
		displayData();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	private void initView() {
		tv_header_title = (TextView) findViewById(R.id.tv_header_title);
		btn_back = (ImageButton) findViewById(R.id.btn_left);
		btn_right = (ImageButton) findViewById(R.id.btn_right);
		ll_region = (LinearLayout) findViewById(R.id.ll_region);
		ll_sort_by = (LinearLayout) findViewById(R.id.ll_sort_by);
		ll_video_quality = (LinearLayout) findViewById(R.id.ll_video_quality);
		ll_wallpaper = (LinearLayout) findViewById(R.id.ll_wallpaper);
		ll_youtube_login = (LinearLayout) findViewById(R.id.ll_youtube_login);
		rl_item_loading	 = (RelativeLayout) findViewById(R.id.rl_item_loading);
		sc_scrollview = (ScrollView) findViewById(R.id.scrollview);
		Setting_Content_Text = (TextView) findViewById(R.id.tv_youtube_title);
		tv_region = (TextView) findViewById(R.id.tv_region_summary);
		tv_sort_by = (TextView) findViewById(R.id.tv_sort_by_summary);
		tv_video_quality = (TextView) findViewById(R.id.tv_video_quality_summary);
		imv_wallpaper = (ImageView) findViewById(R.id.imv_wallpaper);
		tv_review_app = (TextView) findViewById(R.id.tv_review_app);
		tv_tell_friend = (TextView) findViewById(R.id.tv_tell_friend);
		tv_contact_us = (TextView) findViewById(R.id.tv_contact);
		tv_youtube_login = (TextView) findViewById(R.id.tv_youtube_login);
		wv_webview = (WebView) findViewById(R.id.webView);
		tv_about_app = (TextView) findViewById(R.id.tv_footer);
		rl_loading = (RelativeLayout) findViewById(R.id.rl_loading);
		rl_header = (RelativeLayout) findViewById(R.id.rl_header);
		tv_header_title.setText(getString(R.string.setting));
		btn_back.setImageResource(R.drawable.ic_back);
		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// The button keeps its space in the header but is not shown.
		btn_right.setVisibility(View.INVISIBLE);
		// A token that is non-blank after trimming counts as signed in, so the username and the
		// logout label are shown at once.
		if (App.getInstance().getConfig().getAndroidAccessToken() != null && App.getInstance().getConfig().getAndroidAccessToken().trim().length() > 0){
			tv_youtube_login.setText(App.getInstance().getConfig().getUsername());
			
			Setting_Content_Text.setText(getResources().getString(R.string.youtube_logout));
			}

		ll_youtube_login.setOnClickListener(new OnClickListener() {
			@SuppressLint("SetJavaScriptEnabled")
			public void onClick(View v) {
				// With a non-empty token a tap asks to confirm logout. Otherwise it starts the
				// WebView sign-in.
				if(App.getInstance().getConfig().getAndroidAccessToken() != null && !App.getInstance().getConfig().getAndroidAccessToken().equals("")){
					
					AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
					dlgAlert.setMessage(getResources().getString(R.string.youtube_logoutconfirm));
					final AlertDialog alertDialog = dlgAlert.create();

					dlgAlert.setPositiveButton(getString(R.string.logout), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Logout blanks the token, refresh token and username and sets the
							// expiry to -1. Later checks treat an empty token or username as
							// signed out.
							App.getInstance().getConfig().setAndroidAccessToken("");
							App.getInstance().getConfig().setAndroidRefreshToken("");
							App.getInstance().getConfig().setUsername("");
							App.getInstance().getConfig().setExpiredTimeToken(-1L);
							tv_youtube_login.setText(App.getInstance().getConfig().getUsername());
							Setting_Content_Text.setText(getResources().getString(R.string.youtube_login));
						}
					});

					dlgAlert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					});

					dlgAlert.setCancelable(true);
					dlgAlert.create().show();

				} else {
					// All WebView cookies are removed first, so the sign-in page opens with no
					// earlier session.
					CookieSyncManager.createInstance(SettingActivity.this);

					CookieManager cookieManager = CookieManager.getInstance();

					cookieManager.removeAllCookie();

					String url = "https://accounts.google.com/o/oauth2/auth";

					// Form body of the authorization request: client id, the out-of-band redirect,
					// the scope, a code response, and offline access.
					String postData = String.format("client_id=%s&redirect_uri=%s&scope=https://gdata.youtube.com&response_type=code&access_type=offline",

					"YOUR_CLIENT_ID.apps.googleusercontent.com", "urn:ietf:wg:oauth:2.0:oob");

					wv_webview.setVisibility(View.VISIBLE);

					// The form is sent as a POST body rather than as URL query parameters.
					wv_webview.postUrl(url, EncodingUtils.getBytes(postData, "base64"));

					WebSettings settings = wv_webview.getSettings();

					settings.setJavaScriptEnabled(true);

					// Every finished page load is checked, and only a title containing "Success"
					// ends the flow. Other pages, such as the login form, stay on screen.
					wv_webview.setWebViewClient(new WebViewClient() {

						public void onPageFinished(WebView view, String url) {

							String title = view.getTitle();

							// The authorization code is returned in the page title: "Success code=..."
							if (title != null && title.contains("Success")) {
								// Everything but the loading panel is hidden until the token
								// callback brings the layout back.
								wv_webview.setVisibility(View.GONE);
								sc_scrollview.setVisibility(View.GONE);
								rl_header.setVisibility(View.GONE);
								rl_item_loading.setVisibility(View.VISIBLE);
								// Worked example: the title "Success code=abc" splits on the space
								// into ["Success", "code=abc"], then on "=" into ["code", "abc"],
								// giving "abc". The title must hold a space followed by a
								// key=value token, or the indexing throws.
								String[] titleParts = title.split(" ");
								String[] codeParts = titleParts[1].split("=");
								// codeParts[1] from split is never null, so this check always
								// passes once the split succeeds.
								if(codeParts[1] != null){
									// The code is put into the config before the exchange call,
									// which is given only a callback.
									App.getInstance().getConfig().setCodeToken(codeParts[1]);
									service.getAccessToken(new LinkCallback() {

										@Override
										public void onSuccess(String link) {
											Log.i("On Success", "Username: " + link);
											sc_scrollview.setVisibility(View.VISIBLE);
											rl_header.setVisibility(View.VISIBLE);
											rl_item_loading.setVisibility(View.GONE);
											tv_youtube_login.setText(App.getInstance().getConfig().getUsername());

											Setting_Content_Text.setText(getResources().getString(R.string.youtube_logout));
											
										}

										@Override
										public void onFailure(MBError exception) {
											Log.i("On Failed", "Username not find ");
											sc_scrollview.setVisibility(View.VISIBLE);
											rl_header.setVisibility(View.VISIBLE);
											rl_item_loading.setVisibility(View.GONE);

											tv_youtube_login.setText("");
											Setting_Content_Text.setText(getResources().getString(R.string.youtube_login));
										}
									});
								}		
							}
							

						}
					});
				}

			}
		});

		ll_region.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Type 0 selects the region case in showDialogChooseSetting; 1 and 2 below select
				// sort order and video quality.
				showDialogChooseSetting(0);
			}
		});
		ll_sort_by.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDialogChooseSetting(1);
			}
		});
		ll_video_quality.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDialogChooseSetting(2);
			}
		});

		ll_wallpaper.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Wallpaper uses its own grid dialog, because its choices are images rather than
				// named entries.
				showDialogChooseWallpaper();
			}
		});

		tv_review_app.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The market: scheme is handled only by an installed store app.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.garsavo.instatubefree"));
				try {
					startActivity(browserIntent);
				} catch (ActivityNotFoundException e) {
					// No app store to open the page: the tap does nothing.
				}
			}
		});

		tv_tell_friend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String email_content = getString(R.string.tell_friend_content);
				// The share template's placeholders ~n~ and ~link_1~ are replaced by the app name
				// and the store page address, and the result is parsed as HTML before sending.
				email_content = email_content.replace("~n~", getString(R.string.app_name));
				email_content = email_content.replace("~link_1~",	"https://play.google.com/store/apps/details?id=com.garsavo.instatubefree");
				try {
					Intent intentEmail = new Intent(Intent.ACTION_SEND);
					// The message/rfc822 type limits the chooser to apps that send email.
					intentEmail.setType("message/rfc822");
					intentEmail.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.tell_friend_subject));
					intentEmail.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(email_content));
					startActivity(intentEmail);
				} catch (ActivityNotFoundException e) {
					// With no app for the intent, a short toast is shown instead.
					Toast.makeText(SettingActivity.this,getString(R.string.no_email_app), Toast.LENGTH_SHORT).show();
				}

			}
		});

		tv_contact_us.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					Intent intentEmail = new Intent(Intent.ACTION_SENDTO);
					String str_subject = getString(R.string.contact_us_subject);
					str_subject = str_subject.replace("[APP_NAME]", getString(R.string.app_name));
					Uri uri = Uri.parse("mailto:support@contact.example?subject="
							+ str_subject);
					// The subject is joined into the mailto URI unescaped, so spaces are encoded
					// by hand: "Contact App" becomes "Contact%20App".
					uri = Uri.parse(uri.toString().replace(" ", "%20"));
					intentEmail.setData(uri);
					startActivity(intentEmail);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(SettingActivity.this,
							getString(R.string.no_email_app), Toast.LENGTH_SHORT)
							.show();
				}

			}
		});

	}
	/**
	 * Runs on every start, so when a token exists but the username is null or empty the lookup is
	 * retried until it succeeds. Null is tested first because calling equals on a null username
	 * would throw.
	 */
	@Override
	protected void onStart(){
		super.onStart();
		if(App.getInstance().getConfig().getAndroidAccessToken() != null && !App.getInstance().getConfig().getAndroidAccessToken().equals("")){
			if (App.getInstance().getConfig().getUsername() == null) {
				service.getUsername(new LinkCallback() {

					@Override
					public void onSuccess(String link) {
						Log.i("On Success", "Username: " + link);
						// Unlike the token callback, this one stores the returned name in the
						// config itself.
						App.getInstance().getConfig().setUsername(link);
						// Restores any views the sign-in flow hid, in case the lookup finishes
						// while they are hidden.
						sc_scrollview.setVisibility(View.VISIBLE);
						rl_header.setVisibility(View.VISIBLE);
						rl_item_loading.setVisibility(View.GONE);
						tv_youtube_login.setText(App.getInstance().getConfig().getUsername());

						Setting_Content_Text.setText(getResources().getString(R.string.youtube_logout));
					}

					@Override
					public void onFailure(MBError exception) {
						Log.i("On Failed", "Username not find ");
						sc_scrollview.setVisibility(View.VISIBLE);
						rl_header.setVisibility(View.VISIBLE);
						rl_item_loading.setVisibility(View.GONE);
						// On failure the label shows whatever name the config holds, which is null
						// or empty on this path.
						tv_youtube_login.setText(App.getInstance().getConfig().getUsername());

						Setting_Content_Text.setText(getResources().getString(R.string.youtube_login));
					}
				});
			} else if(App.getInstance().getConfig().getUsername().equals("")){
				service.getUsername(new LinkCallback() {

					@Override
					public void onSuccess(String link) {
						Log.i("On Success", "Username: " + link);
						App.getInstance().getConfig().setUsername(link);
						sc_scrollview.setVisibility(View.VISIBLE);
						rl_header.setVisibility(View.VISIBLE);
						rl_item_loading.setVisibility(View.GONE);
						tv_youtube_login.setText(App.getInstance().getConfig().getUsername());

						Setting_Content_Text.setText(getResources().getString(R.string.youtube_logout));
					}

					@Override
					public void onFailure(MBError exception) {
						Log.i("On Failed", "Username not find ");
						sc_scrollview.setVisibility(View.VISIBLE);
						rl_header.setVisibility(View.VISIBLE);
						rl_item_loading.setVisibility(View.GONE);
						tv_youtube_login.setText(App.getInstance().getConfig().getUsername());

						Setting_Content_Text.setText(getResources().getString(R.string.youtube_login));
					}
				});
			}
		}
	}
	private void displayData() {
		// Summaries come from the stored display names, defaulting to "", so they stay blank until
		// a choice is first saved.
		tv_region.setText(prefs.getString(getString(R.string.pref_region_name), ""));
		tv_sort_by.setText(prefs.getString(getString(R.string.pref_sort_by_name), ""));
		tv_video_quality.setText(prefs.getString(getString(R.string.pref_video_quality_name), ""));

		// A null or empty username shows the login label. Any other value shows the logout label
		// and the name.
		if (App.getInstance().getConfig().getUsername() == null){
			Setting_Content_Text.setText(getResources().getString(R.string.youtube_login));
		} else if(App.getInstance().getConfig().getUsername().equals("")){
			
			Setting_Content_Text.setText(getResources().getString(R.string.youtube_login));
		}else{
			Setting_Content_Text.setText(getResources().getString(R.string.youtube_logout));
			tv_youtube_login.setText(App.getInstance().getConfig().getUsername());
		}
		// -----------------------wallpaper---------------------//
		index_wallpaper = prefs.getInt(getString(R.string.pref_wallpaper), 0);

		// The stored position, 0 when none is saved, is passed as a string to
		// Utils.getIdentifierByCoverID to get the drawable shown on the row.
		wallpaper_id_select = Utils.getIdentifierByCoverID(this, index_wallpaper + "");

		imv_wallpaper.setImageResource(wallpaper_id_select);

		// The about text has three placeholders: [APP_NAME] for the app name, ~n~ for the version
		// name, and ~m~ for the current year.
		String str_about_app = getString(R.string.about_app);
		str_about_app = str_about_app.replace("[APP_NAME]",
				getString(R.string.app_name));
		str_about_app = str_about_app.replace("~n~",
				Utils.getVersionName(this));
		try {
			// If formatting the year throws, a fixed year is put in its place.
			str_about_app = str_about_app.replace(
					"~m~",
					FormatDateTime(
							"yyyy",
							new Date())
							);
		} catch (Exception e) {
			str_about_app = str_about_app.replace("~m~", "2012");
		}
		tv_about_app.setText(str_about_app);

		String str_review_app = getString(R.string.review_tubebox);
		str_review_app = str_review_app.replace("[APP_NAME]",
				getString(R.string.app_name));
		tv_review_app.setText(str_review_app);

	}

	/**
	 * Builds the list dialog for one setting: type 0 is region, 1 is sort order, 2 is video
	 * quality. The stored id is searched for in the id array, and the match's index drives the
	 * checked radio button and the initial scroll. If no id was saved, the matching entry of
	 * default_id is used instead.
	 */
	private void showDialogChooseSetting(int type) {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_listview, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		LinearLayout ll_dialog = (LinearLayout) view.findViewById(R.id.ll_dialog);
		ImageView imv_icon = (ImageView) view.findViewById(R.id.icon_dialog);
		TextView tv_title = (TextView) view.findViewById(R.id.title_dialog);
		Button btn_ok = (Button) view.findViewById(R.id.btn_positive);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_negative);
		ListView lv_content = (ListView) view.findViewById(R.id.lv_content);
		ll_dialog.setMinimumWidth(Utils.getDefaultDialogWidth(this));
		
		// Positions 0, 1 and 2 of default_id hold the defaults for region, sort order and quality,
		// in that order.
		String[] arrDefault = getResources().getStringArray(R.array.default_id);
		
		// Stays -1 when the stored id matches no entry, so the adapter gets -1 and no row starts
		// checked.
		int index = -1;
		OnClickListener onOKClick = null;
		switch (type) {
		case 0:
			// ----------------------------Region---------------------------//
			String region_id = prefs.getString(getString(R.string.pref_region_id), arrDefault[0]);
			for (int i = 0; i < arr_region_id.length; i++) {
				if (region_id.equals(arr_region_id[i])) {
					index = i;
					break;
				}
			}
			adapter = new ListViewAdapterRadio(this, arr_region_name, index);
			imv_icon.setImageResource(R.drawable.ic_region);
			tv_title.setText(getResources().getString(R.string.select_region));
			onOKClick = new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// This local index shadows the outer one and reads the row now checked in the
					// adapter this dialog created. Id and name are then written from that same
					// position.
					int index = adapter.getSelectedIndex();
					edit.putString(getString(R.string.pref_region_id), arr_region_id[index]);
					edit.putString(getString(R.string.pref_region_name), arr_region_name[index]);
					// commit writes synchronously, so the new value is stored before the summary
					// text changes.
					edit.commit();
					tv_region.setText(arr_region_name[index]);
				}
			};
			break;
		case 1:
			// ----------------------------Sort by---------------------------//
			String sort_by_id = prefs.getString(getString(R.string.pref_sort_by_id), arrDefault[1]);
			for (int i = 0; i < arr_sort_by_id.length; i++) {
				if (sort_by_id.equals(arr_sort_by_id[i])) {
					index = i;
					break;
				}
			}
			adapter = new ListViewAdapterRadio(this, arr_sort_by_name, index);
			imv_icon.setImageResource(R.drawable.ic_sortby);
			tv_title.setText(getResources().getString(R.string.select_sort_by));
			onOKClick = new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					int index = adapter.getSelectedIndex();
					edit.putString(getString(R.string.pref_sort_by_id), arr_sort_by_id[index]);
					edit.putString(getString(R.string.pref_sort_by_name), arr_sort_by_name[index]);
					edit.commit();
					tv_sort_by.setText(arr_sort_by_name[index]);
				}
			};
			break;
		case 2:
			// ----------------------------Quality video---------------------------//
			int video_quality_id = prefs.getInt(getString(R.string.pref_video_quality_id), Integer.parseInt(arrDefault[2]));
			for (int i = 0; i < arr_video_quality_id.length; i++) {
				if (video_quality_id == arr_video_quality_id[i]) {
					index = i;
					break;
				}
			}
			adapter = new ListViewAdapterRadio(this, arr_video_quality_name, index);
			imv_icon.setImageResource(R.drawable.ic_quality);
			tv_title.setText(getResources().getString(R.string.select_video_quality));
			onOKClick = new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					int index = adapter.getSelectedIndex();
					edit.putInt(getString(R.string.pref_video_quality_id), arr_video_quality_id[index]);
					edit.putString(getString(R.string.pref_video_quality_name), arr_video_quality_name[index]);
					edit.commit();
					tv_video_quality.setText(arr_video_quality_name[index]);
				}
			};
			break;
		}
		
		
		lv_content.setAdapter(adapter);
		// Scrolls the list so the current choice is visible when the dialog opens.
		lv_content.setSelection(index);
		btn_ok.setOnClickListener(onOKClick);
		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Grid dialog for wallpapers. Tapping a cell only moves the highlight; OK saves the position
	 * and updates the preview, and cancel closes without saving. The position is reloaded from
	 * prefs when the dialog opens, so an unsaved tap from an earlier dialog is discarded.
	 */
	private void showDialogChooseWallpaper() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_gridview, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		LinearLayout ll_dialog = (LinearLayout) view.findViewById(R.id.ll_dialog);
		ImageView imv_icon = (ImageView) view.findViewById(R.id.icon_dialog);
		TextView tv_title = (TextView) view.findViewById(R.id.title_dialog);
		Button btn_ok = (Button) view.findViewById(R.id.btn_positive);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_negative);
		
		GridView gv_content = (GridView) view.findViewById(R.id.gv_content);
		ll_dialog.setMinimumWidth(Utils.getDefaultDialogWidth(this));
		imv_icon.setImageResource(R.drawable.ic_wallpaper);
		tv_title.setText(getResources().getString(R.string.select_wallpaper));

		index_wallpaper = prefs.getInt(getString(R.string.pref_wallpaper), 0);
		final ImageAdapter imageAdapter = new ImageAdapter(this);
		gv_content.setAdapter(imageAdapter);
		gv_content.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Example: tapping the fourth cell sets index_wallpaper to 3. notifyDataSetChanged
				// redraws the grid, so cell 3 gets the green frame and tick and every other cell
				// gets the white frame.
				index_wallpaper = position;
				imageAdapter.notifyDataSetChanged();
			}
		});

		btn_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The saved position is mapped to its drawable through arr_wallpaper_id.
				wallpaper_id_select = arr_wallpaper_id[index_wallpaper];
				edit.putInt(getString(R.string.pref_wallpaper), index_wallpaper);
				edit.commit();
				imv_wallpaper.setImageResource(wallpaper_id_select);
				dialog.dismiss();
			}
		});

		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Non-static inner adapter, so it reads the activity's index_wallpaper on every redraw. Each
	 * item and id is simply the cell position.
	 */
	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImageAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return arr_wallpaper_id.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ListContent holder;
			// A new cell is inflated and its child views cached in a ListContent tag; recycled
			// cells reuse that holder instead of searching by id again.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_wallpaper, null);
				holder = new ListContent();
				holder.frame_thumb_view = (RelativeLayout) convertView
						.findViewById(R.id.frame_thumb_view);
				holder.imv_thumb_view = (ImageView) convertView
						.findViewById(R.id.imv_thumb_view);
				holder.imv_selected = (ImageView) convertView.findViewById(R.id.imv_selected);

				convertView.setTag(holder);
			} else {
				holder = (ListContent) convertView.getTag();
			}

			// Both branches set the frame and the tick, because a recycled cell keeps the state of
			// the position it last showed.
			if (index_wallpaper == position) {
				holder.frame_thumb_view.setBackgroundResource(R.drawable.shape_green);
				holder.imv_selected.setVisibility(View.VISIBLE);
			} else {
				holder.frame_thumb_view.setBackgroundResource(R.drawable.shape_white);
				holder.imv_selected.setVisibility(View.GONE);
			}

			holder.imv_thumb_view.setImageResource(arr_wallpaper_id[position]);

			return convertView;
		}
	}

	/**
	 * Holder cached in each wallpaper cell's tag to keep its three child views.
	 */
	private class ListContent {
		RelativeLayout frame_thumb_view;
		ImageView imv_thumb_view;
		ImageView imv_selected;
	}
	/**
	 * While the sign-in WebView is visible, Back hides it and returning true consumes the key, so
	 * the activity stays open. Any other key, or Back with the WebView hidden, gets the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& wv_webview.getVisibility() == View.VISIBLE) {
			wv_webview.setVisibility(View.GONE);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
