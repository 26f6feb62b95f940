package com.garsavo.tubebox.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.ui.VideoThumbView;

import java.util.List;

/**
 * Rows of YouTube results (layout item_yt_video): thumbnail, title, author, view count, duration
 * and date, with a "+" that adds the video to a playlist. The list is the screen's own, which it
 * keeps appending pages to before calling notifyDataSetChanged.
 */
public class ListViewAdapterVideo extends BaseAdapter {

	static final String VIDEO_CREATE_DATE_FORMAT = "MMM dd, yyyy";
	
	private BaseActivity mActivity;
	private LayoutInflater mInflater;
	private List<Video> list_video;
	/**
	 * The playlist "+" adds to; below 0, the user picks one each time.
	 */
	private int folder_id;
	
	public ListViewAdapterVideo(BaseActivity activity, List<Video> list, int folder_id) {
		this.mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
		list_video = list;
		this.folder_id = folder_id;
	}
	
	@Override
	public int getCount() {
		return (list_video == null ? 0 : list_video.size());
	}
	
	@Override
	public Object getItem(int position) {
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ListContent holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_yt_video, null);
			holder = new ListContent();
			
			holder.imv_image = (VideoThumbView) convertView.findViewById(R.id.imv_image);
			holder.tv_video_name = (TextView) convertView.findViewById(R.id.tv_video_name);
			holder.tv_author = (TextView) convertView.findViewById(R.id.tv_author);
			holder.tv_num_view = (TextView) convertView.findViewById(R.id.tv_num_view);
			holder.tv_duration = (TextView) convertView.findViewById(R.id.tv_duration);
			holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			holder.btn_add = convertView.findViewById(R.id.btn_right);
			// A focusable button in a row would take the row's focus and clicks from the list.
			holder.btn_add.setFocusable(false);
			
			convertView.setTag(holder);
		} else {
			holder = (ListContent) convertView.getTag();
		}
		
		final Video video = list_video.get(position);
		
		holder.imv_image.load(video.getThumbURL(), video.getVideoID());
		holder.tv_video_name.setText(video.getTitle() == null ? "" : video.getTitle().trim());
		holder.tv_author.setText(video.getAuthorName());
		holder.tv_num_view.setText(video.getViewCount() + " " + mActivity.getString(R.string.views));
		
		// Duration is in seconds: 125 shows as "02:05", and 3725 as "62:05" (no hours).
		int duration = video.getDuration();
		holder.tv_duration.setText(String.format("%02d", duration / 60) + ":" + String.format("%02d", duration % 60));
		
		// A missing date shows as empty.
		holder.tv_date.setText(BaseActivity.FormatDateTime(VIDEO_CREATE_DATE_FORMAT, video.getCreatedAt()));
		
		// Set again on every bind so that a recycled row adds its current video.
		holder.btn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (folder_id >= 0) {
					addVideo(mActivity, video, folder_id);
				} else {
					showDialogChoosePlaylist(mActivity, video, DB.getInstance().getFolderList());
				}
			}
		});
		
		return convertView;
	}
	
	private class ListContent {
		VideoThumbView imv_image;
		TextView tv_video_name;
		TextView tv_author;
		TextView tv_num_view;
		TextView tv_duration;
		TextView tv_date;
		View btn_add;
	}
	
	/**
	 * DB.actionAddVideo sets the chosen folder ID on the video, so its own is put back afterwards.
	 */
	private static void addVideo(Activity activity, Video video, int folder_id_select) {
		int old_folder_id = video.getFolderID();
		DB.getInstance().actionAddVideo(video, folder_id_select);
		video.setFolderID(old_folder_id);
		Toast.makeText(activity, activity.getString(R.string.done), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The radio list over the given playlists (every one for "+", the others for the player's
	 * menu); OK adds the video to the checked one. With no playlist it only says so.
	 */
	public static void showDialogChoosePlaylist(final Activity activity, final Video video, final List<Folder> list_folder) {
		if (list_folder.size() == 0) {
			Toast.makeText(activity, activity.getString(R.string.no_playlist_to_add), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Index i in the names matches index i in list_folder.
		String arr_folder_name[] = new String[list_folder.size()];
		for (int i = 0; i < list_folder.size(); i++) {
			arr_folder_name[i] = list_folder.get(i).getTitle().trim();
		}
		
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_listview, null);
		Builder builder = new AlertDialog.Builder(activity);
		final AlertDialog dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		
		LinearLayout ll_dialog = (LinearLayout) view.findViewById(R.id.ll_dialog);
		ImageView imv_icon = (ImageView) view.findViewById(R.id.icon_dialog);
		TextView tv_title = (TextView) view.findViewById(R.id.title_dialog);
		Button btn_ok = (Button) view.findViewById(R.id.btn_positive);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_negative);
		ListView lv_content = (ListView) view.findViewById(R.id.lv_content);
		
		ll_dialog.setMinimumWidth(Utils.getDefaultDialogWidth(activity));
		final ListViewAdapterRadio adapter = new ListViewAdapterRadio(activity, arr_folder_name);
		lv_content.setAdapter(adapter);
		
		imv_icon.setImageResource(R.drawable.ic_playlist);
		tv_title.setText(activity.getString(R.string.select_playlist));
		
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				addVideo(activity, video, list_folder.get(adapter.getSelectedIndex()).getID());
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
