/*
 * Shows the player's pop-up menu and runs the chosen action on one video. The constructor inflates
 * the menu once and gives every action view one shared listener. Each show call stores the video,
 * the playlist id and the playback path, then places the pop-up next to its anchor. A tap closes
 * the pop-up and dispatches on the view id, using the stored fields. So show must have run before
 * any action, and a later show replaces what the actions work on.
 */
package com.garsavo.tubebox.util;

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
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.ui.YTFeedCommentActivity;
import com.garsavo.tubebox.ui.YTFeedContentActivity;
import com.garsavo.tubebox.ui.YouTubePlayerActivity;

import java.io.File;

/**
 * The player's menu: a popup of layout quickaction above its anchor, one view an action. A tap on
 * an action closes the popup and runs it on the video given to show.
 */
public class QuickAction {

	/**
	 * The video id is appended to this to form the link used by email and by sharing.
	 */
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
		
		// The final true makes the pop-up focusable, so it takes key input while open.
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
			// Action views the layout does not contain are skipped, not treated as errors.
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
		
		// The menu is measured before it is shown so its size is known for placement.
		mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int popupWidth = mRootView.getMeasuredWidth();
		int popupHeight = mRootView.getMeasuredHeight();
		
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// Right edges are aligned: an anchor at x 600 and 80 wide, with a 300-wide pop-up, gives x
		// 380. A negative result is clamped to 0.
		int x = Math.max(0, location[0] + anchor.getWidth() - popupWidth);
		// An anchor top of 1000 with a 400-high pop-up gives y 600. An anchor top of 200 gives
		// -200, which triggers the fallback below.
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
			// The pop-up closes first, whatever the action does next.
			mPopup.dismiss();
			
			int id = v.getId();
			if (id == R.id.action_add) {
				// The list offered is what getListOtherFolder returns for the stored playlist id.
				ListViewAdapterVideo.showDialogChoosePlaylist(mActivity, mVideo, DB.getInstance().getListOtherFolder(folder_id));
			} else if (id == R.id.action_detail) {
				Intent intent = new Intent(mActivity, YTFeedCommentActivity.class);
				intent.putExtra("Feed_ID", mVideo.getVideoID());
				intent.putExtra("Feed_Name", mVideo.getTitle());
				mActivity.startActivity(intent);
			} else if (id == R.id.action_related) {
				// Feed type 2 is keyed by the video id.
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
				// Rotation runs only when the host activity is the player; elsewhere this action
				// does nothing.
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
		// The stored playlist id goes along to the feed screen with every feed action.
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
		// A path starting with "/" counts as a local file and becomes a file URI. Anything else,
		// such as an http link, is parsed as it is.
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
			// The message/rfc822 type asks for email apps rather than any text sharer.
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
			// getPackageInfo throws NameNotFoundException when the app is missing, so that check
			// comes before the intent is built.
			mActivity.getPackageManager().getPackageInfo(packageName, 0);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The intent is aimed only at that app, not a general chooser. If it has no matching
			// activity, the second catch shows the same install message.
			intent.setPackage(packageName);
			intent.putExtra(Intent.EXTRA_TEXT, getWatchLink());
			mActivity.startActivity(intent);
		} catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(mActivity, mActivity.getString(installMessage), Toast.LENGTH_SHORT).show();
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mActivity, mActivity.getString(installMessage), Toast.LENGTH_SHORT).show();
		}
	}
}
