package com.garsavo.tubebox.util;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.ui.YTFeedCommentActivity;
import com.garsavo.tubebox.ui.YTFeedContentActivity;
import com.garsavo.tubebox.ui.YouTubePlayerActivity;

import java.io.File;
import java.util.List;

/**
 * The player's menu: a popup of layout quickaction above its anchor, one view an action. A tap on
 * an action closes the popup and runs it on the video given to show.
 */
public class QuickAction {

	private static final String WATCH_URL = "http://www.youtube.com/watch?v=";
	private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
	private static final String TWITTER_PACKAGE = "com.twitter.android";
	
	private BaseActivity mActivity;
	private PopupWindow mPopup;
	private View mRootView;
	
	private Video mVideo;
	private int folder_id;
	private String video_path;
	
	public QuickAction(BaseActivity activity) {
		mActivity = activity;
		mRootView = LayoutInflater.from(mActivity).inflate(R.layout.quickaction, null);
		
		mPopup = new PopupWindow(mRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup, or back, close it.
		mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopup.setOutsideTouchable(true);
		mPopup.setAnimationStyle(R.style.Animations_PopUpMenu_Right);
		
		int[] actions = {R.id.action_add, R.id.action_detail, R.id.action_related, R.id.action_upload,
				R.id.action_opening, R.id.action_email, R.id.action_facebook, R.id.action_twitter,
				R.id.action_rotate};
		for (int id : actions) {
			View v = mRootView.findViewById(id);
			if (v != null) {
				v.setOnClickListener(onActionClick);
			}
		}
	}
	
	/**
	 * Opens the menu for this video above the anchor, its right edge on the anchor's. video_path is
	 * what the player plays (a local file or a stream link), or null before it has one.
	 */
	public void show(Video video, View anchor, int folder_id, String video_path) {
		mVideo = video;
		this.folder_id = folder_id;
		this.video_path = video_path;
		
		mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int popupWidth = mRootView.getMeasuredWidth();
		int popupHeight = mRootView.getMeasuredHeight();
		
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int x = Math.max(0, location[0] + anchor.getWidth() - popupWidth);
		int y = location[1] - popupHeight;
		if (y < 0) {
			// No room above: below the anchor instead.
			y = location[1] + anchor.getHeight();
		}
		mPopup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}
	
	private View.OnClickListener onActionClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mPopup.dismiss();
			
			int id = v.getId();
			if (id == R.id.action_add) {
				showDialogChoosePlaylist();
			} else if (id == R.id.action_detail) {
				Intent intent = new Intent(mActivity, YTFeedCommentActivity.class);
				intent.putExtra("Feed_ID", mVideo.getVideoID());
				intent.putExtra("Feed_Name", mVideo.getTitle());
				mActivity.startActivity(intent);
			} else if (id == R.id.action_related) {
				openFeed(2, mVideo.getVideoID(), mActivity.getString(R.string.related_video));
			} else if (id == R.id.action_upload) {
				// The feed reads users/<name>/uploads.
				openFeed(3, mVideo.getAuthorName(), mActivity.getString(R.string.uploader_video));
			} else if (id == R.id.action_opening) {
				openInOtherPlayer();
			} else if (id == R.id.action_email) {
				sendEmail();
			} else if (id == R.id.action_facebook) {
				shareTo(FACEBOOK_PACKAGE, R.string.install_facebook);
			} else if (id == R.id.action_twitter) {
				shareTo(TWITTER_PACKAGE, R.string.install_twitter);
			} else if (id == R.id.action_rotate) {
				if (mActivity instanceof YouTubePlayerActivity) {
					((YouTubePlayerActivity) mActivity).rotateScreen();
				}
			}
		}
	};
	
	private String getWatchLink() {
		return WATCH_URL + mVideo.getVideoID();
	}
	
	private void openFeed(int feed_type, String feed_id, String feed_name) {
		Intent intent = new Intent(mActivity, YTFeedContentActivity.class);
		intent.putExtra("Feed_Type", feed_type);
		intent.putExtra("Feed_ID", feed_id);
		intent.putExtra("Feed_Name", feed_name);
		intent.putExtra("Folder_ID", folder_id);
		mActivity.startActivity(intent);
	}
	
	/**
	 * A local file is handed as a file URI, a stream link as it is.
	 */
	private void openInOtherPlayer() {
		if (video_path == null || video_path.length() == 0) {
			Toast.makeText(mActivity, mActivity.getString(R.string.cannot_play_video), Toast.LENGTH_SHORT).show();
			return;
		}
		Uri uri = video_path.startsWith("/") ? Uri.fromFile(new File(video_path)) : Uri.parse(video_path);
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "video/*");
			mActivity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mActivity, mActivity.getString(R.string.no_video_app), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void sendEmail() {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_SUBJECT, mVideo.getTitle());
			intent.putExtra(Intent.EXTRA_TEXT, mActivity.getString(R.string.email_content) + "\n" + getWatchLink());
			mActivity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mActivity, mActivity.getString(R.string.no_email_app), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sends the watch link to the given app; when it is not installed, asks to install it.
	 */
	private void shareTo(String packageName, int installMessage) {
		try {
			mActivity.getPackageManager().getPackageInfo(packageName, 0);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.setPackage(packageName);
			intent.putExtra(Intent.EXTRA_TEXT, getWatchLink());
			mActivity.startActivity(intent);
		} catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(mActivity, mActivity.getString(installMessage), Toast.LENGTH_SHORT).show();
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mActivity, mActivity.getString(installMessage), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The radio list over the playlists other than the player's; OK adds the video to the checked
	 * one. With no other playlist it only says so.
	 */
	private void showDialogChoosePlaylist() {
		final Video video = mVideo;
		final List<Folder> list_other_folder = DB.getInstance().getListOtherFoder(folder_id);
		if (list_other_folder.size() == 0) {
			Toast.makeText(mActivity, mActivity.getString(R.string.no_playlist_to_add), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Index i in the names matches index i in list_other_folder.
		String arr_folder_name[] = new String[list_other_folder.size()];
		for (int i = 0; i < list_other_folder.size(); i++) {
			arr_folder_name[i] = list_other_folder.get(i).getTitle().trim();
		}
		
		View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_listview, null);
		Builder builder = new AlertDialog.Builder(mActivity);
		final AlertDialog dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		
		LinearLayout ll_dialog = (LinearLayout) view.findViewById(R.id.ll_dialog);
		ImageView imv_icon = (ImageView) view.findViewById(R.id.icon_dialog);
		TextView tv_title = (TextView) view.findViewById(R.id.title_dialog);
		Button btn_ok = (Button) view.findViewById(R.id.btn_positive);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_negative);
		ListView lv_content = (ListView) view.findViewById(R.id.lv_content);
		
		ll_dialog.setMinimumWidth(Utils.getDefaultDialogWidth(mActivity));
		final ListViewAdapterRadio adapter = new ListViewAdapterRadio(mActivity, arr_folder_name);
		lv_content.setAdapter(adapter);
		
		imv_icon.setImageResource(R.drawable.ic_playlist);
		tv_title.setText(mActivity.getString(R.string.select_playlist));
		
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				int folder_id_select = list_other_folder.get(adapter.getSelectedIndex()).getID();
				// DB.actionAddVideo files the row under the video's own folder ID, so it is set
				// for the add and put back afterwards.
				int old_folder_id = video.getFolderID();
				video.setFolderID(folder_id_select);
				DB.getInstance().actionAddVideo(video, folder_id_select);
				video.setFolderID(old_folder_id);
				Toast.makeText(mActivity, mActivity.getString(R.string.done), Toast.LENGTH_SHORT).show();
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
