/*
 * Builds the launcher screen: a swipeable workspace of playlist pages over a saved wallpaper, plus
 * the bottom buttons that open the other screens or the new-playlist dialog. onResume calls
 * loadView, which reads the wallpaper preference and the playlists from DB, then brings the pages
 * in line with them. The pages are reused across calls, and list_page and list_page_data stay
 * index-aligned, so page i always shows list i. The workspace listener keeps current_screen up to
 * date so that loadView can pull the view back when pages disappear. A waiting dialog for file
 * deletion is built on request, and back on it cancels the delete task of every page.
 */
package com.garsavo.tubebox.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.util.AdMob;
import com.garsavo.tubebox.util.BaseActivity;
import com.garsavo.tubebox.util.ProgressDialog;
import com.garsavo.tubebox.util.Utils;
import com.garsavo.tubebox.util.WorkspaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher screen: the playlists in pages of App.getNumFolderPerPage() over the chosen wallpaper,
 * with the bottom menu that opens the other screens.
 */
public class DashboardActivity extends BaseActivity {
	/**
	 * The only dialog id onCreateDialog answers to; any other id gets null.
	 */
	private static final int PROGRESS_DELETE_FILES = 0;
	final static int arr_wallpaper_id[] = { R.drawable.bg_main_0, R.drawable.bg_main_1, R.drawable.bg_main_2,
			R.drawable.bg_main_3, R.drawable.bg_main_4, R.drawable.bg_main_5, R.drawable.bg_main_6, R.drawable.bg_main_7,
			R.drawable.bg_main_8};

	/**
	 * Its background is set from arr_wallpaper_id on each loadView.
	 */
	private View rl_main_bg;
	private WorkspaceView work;
	/**
	 * Starting screen handed to the WorkspaceView, then rewritten by its listener on each page
	 * change; loadView compares it with the new page count.
	 */
	private int current_screen = 0;
	/** Pages are kept and refilled, so a page's running delete task can still be cancelled. */
	private List<FolderPageView> list_page = new ArrayList<FolderPageView>();
	/**
	 * Entry i is the list behind page i's adapter. loadView refills it in place rather than
	 * replacing it, then notifies that adapter.
	 */
	private List<List<Folder>> list_page_data = new ArrayList<List<Folder>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tb_dashboard);

		rl_main_bg = findViewById(R.id.rl_main_bg);
		// The listener is the only writer of current_screen after creation.
		work = new WorkspaceView(this, null, current_screen, new WorkspaceView.OnToScreenListener() {
			@Override
			public void ToScreenEvent(int CurrScreen) {
				current_screen = CurrScreen;
			}
		});
		work.setTouchSlop(50);
		((ViewGroup) findViewById(R.id.tb_folder_pager)).addView(work,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		findViewById(R.id.tb_btn_addplaylist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogAddFolder();
			}
		});
		findViewById(R.id.tb_btn_addvideo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DashboardActivity.this, YouTubeActivity.class));
			}
		});
		findViewById(R.id.tb_btn_editfolder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DashboardActivity.this, FolderListActivity.class));
			}
		});
		findViewById(R.id.tb_btn_downloads).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DashboardActivity.this, DownloadActivity.class));
			}
		});
		findViewById(R.id.tb_btn_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DashboardActivity.this, SettingActivity.class));
			}
		});

		// The ad view is initialised once per creation and placed in ll_ad_mob; startAdmob then
		// runs on every onStart.
		AdMob.initAdView(this);
		((ViewGroup) findViewById(R.id.ll_ad_mob)).addView(AdMob.getAdView());
	}

	@Override
	protected void onStart() {
		super.onStart();
		AdMob.startAdmob();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding here means the wallpaper preference and the playlist list are read again each
		// time the screen comes back to the front, not only at creation.
		loadView();
	}

	/**
	 * One page per App.getNumFolderPerPage() playlists; when every page is full (or there are
	 * none), one more page holds only the add tile.
	 */
	public void loadView() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored value is an index into arr_wallpaper_id; with nothing stored, 0 gives
		// bg_main_0.
		int index_wallpaper = prefs.getInt(getString(R.string.pref_wallpaper), 0);
		rl_main_bg.setBackgroundResource(arr_wallpaper_id[index_wallpaper]);

		List<Folder> folders = DB.getInstance().getFolderList();
		int per_page = App.getNumFolderPerPage();
		// Integer division plus one. With 6 per page, 13 playlists give 3 pages (0–5, 6–11, 12)
		// and 12 playlists also give 3, the last one empty. No playlists gives a single empty
		// page.
		int page_count = folders.size() / per_page + 1;
		for (int i = 0; i < page_count; i++) {
			// subList is only a view of folders, so both branches copy its items instead of
			// keeping it.
			List<Folder> data = folders.subList(i * per_page, Math.min(folders.size(), (i + 1) * per_page));
			// Pages that already exist are refilled, so the page objects, and any task they run,
			// survive a reload.
			if (i < list_page.size()) {
				list_page_data.get(i).clear();
				list_page_data.get(i).addAll(data);
				((BaseAdapter) list_page.get(i).getAdapter()).notifyDataSetChanged();
			} else {
				List<Folder> page_data = new ArrayList<Folder>(data);
				FolderPageView page = new FolderPageView(this, page_data);
				list_page_data.add(page_data);
				list_page.add(page);
				work.addView(page);
			}
		}
		// Pages past the new count are dropped from the end, from the workspace and from both
		// lists together, so the indexes stay aligned.
		while (list_page.size() > page_count) {
			work.removeView(list_page.remove(list_page.size() - 1));
			list_page_data.remove(list_page_data.size() - 1);
		}
		// If the user was on a page that no longer exists, for example page 2 after the count fell
		// from 3 to 2, the view moves to the new last page.
		if (current_screen >= page_count) {
			work.scrollToScreen(page_count - 1);
		}
	}

	/**
	 * Built as the passcode dialogs of FolderPageView; an empty trimmed name is refused and the
	 * dialog stays, a passcode locks the new playlist.
	 */
	public void showDialogAddFolder() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_playlist, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog is created before the listeners are set because they close it by reference.
		// The zero spacing lets the inflated layout fill it.
		final AlertDialog dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);

		LinearLayout ll_dialog = (LinearLayout) view.findViewById(R.id.ll_dialog);
		ImageView imv_icon = (ImageView) view.findViewById(R.id.icon_dialog);
		TextView tv_title = (TextView) view.findViewById(R.id.title_dialog);
		Button btn_ok = (Button) view.findViewById(R.id.btn_positive);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_negative);
		final EditText et_name = (EditText) view.findViewById(R.id.et_1);
		final EditText et_pass = (EditText) view.findViewById(R.id.et_2);
		final CheckBox chk_show_pass = (CheckBox) view.findViewById(R.id.check_show_pass);

		ll_dialog.setMinimumWidth(Utils.getDefaultDialogWidth(this));
		imv_icon.setImageResource(R.drawable.ic_plus);
		tv_title.setText(getString(R.string.create_playlist));
		et_name.setHint(getString(R.string.enter_playlist_name));
		et_pass.setHint(getString(R.string.enter_playlist_pass));
		// The passcode starts masked; the checkbox switches between masked and plain text.
		et_pass.setTransformationMethod(new PasswordTransformationMethod());

		chk_show_pass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (chk_show_pass.isChecked()) {
					et_pass.setTransformationMethod(null);
				} else {
					et_pass.setTransformationMethod(new PasswordTransformationMethod());
				}
			}
		});

		btn_ok.setText(getString(R.string.ok));
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String playlist_name = et_name.getText().toString().trim();
				String playlist_pass = et_pass.getText().toString().trim();
				if (playlist_name.length() > 0) {
					Folder folder = new Folder();
					folder.setTitle(playlist_name);
					folder.setPasscode(playlist_pass);
					// An empty trimmed passcode leaves the playlist unlocked, and any non-empty
					// one locks it.
					folder.setSecure(playlist_pass.length() > 0);
					DB.getInstance().addFolder(folder);
					// Reloading shows the new playlist at once; if it fills the last page, an
					// extra page appears.
					loadView();
					dialog.dismiss();
					HideSoftKeyboard();
				} else {
					Toast.makeText(DashboardActivity.this, getString(R.string.please_enter_playlist_name), Toast.LENGTH_SHORT).show();
				}
			}
		});

		btn_cancel.setText(getString(R.string.cancel));
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				HideSoftKeyboard();
			}
		});

		dialog.show();
		// The keyboard is opened for the name field as the dialog appears.
		ShowSoftKeyboard(et_name);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != PROGRESS_DELETE_FILES) return null;
		AlertDialog waitingDialog = new ProgressDialog(this);
		waitingDialog.setMessage(getString(R.string.deleting));
		// Back on the dialog cancels the delete task of every page. It does not track which page
		// started the deletion.
		waitingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					for (FolderPageView page : list_page) {
						page.CancelDeleteVideoTask();
					}
				}
				// True is returned for every key, back included, so keys never reach the dialog's
				// own handling.
				return true;
			}
		});
		return waitingDialog;
	}
}
