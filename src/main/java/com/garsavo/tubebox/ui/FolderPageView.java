/*
 * Shows one page of folders as a three-column grid, with a trailing tile for creating a new folder
 * whenever the page is not full. The adapter binds each Folder to a tile showing its title, its
 * count, a cached cover image and a lock icon. A tap opens the folder's detail screen and a long
 * press opens an edit dialog; both go through a passcode dialog first when the folder has a
 * passcode. Edits are saved through the shared DB, after which the hosting DashboardActivity
 * reloads. Removal deletes the folder's records and starts a background task that deletes each
 * video's download and file, while the activity shows dialog 0 as progress until that task
 * finishes or CancelDeleteVideoTask is called.
 */
package com.garsavo.tubebox.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.dm.DownloadManager;
import com.garsavo.tubebox.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FolderPageView extends GridView {
	
	/**
	 * Folders shown on this page; the same list instance is handed to the adapter.
	 */
	private List<Folder> mData;
	private FolderAdapter mAdapter;
	/**
	 * Hosting activity, used for dialogs, the soft keyboard, starting FolderDetailActivity and
	 * reloading the dashboard after changes.
	 */
	private DashboardActivity mContext;
	private DB db;
	/**
	 * Last removal task started, kept so CancelDeleteVideoTask can stop it.
	 */
	private DeleteVideoTask deleteVideoTask;
	
	/**
	 * Sets up only the base GridView: no columns, adapter, data or DB are assigned here.
	 */
	public FolderPageView(Context context) {
		super(context);
		
	}
	
	public FolderPageView(DashboardActivity context, List <Folder> data) {
		super(context);
		
		// Three columns stretched to fill the width, with 15dp between rows converted to pixels
		// for the screen density.
		setNumColumns(3);
        setStretchMode(STRETCH_COLUMN_WIDTH);
        // Clicks are handled by each tile's frame image rather than by the grid itself.
        setClickable(false);
        setVerticalSpacing(Utils.dp2px(15, context));
		
        mData = data;
        mContext = context;
		mAdapter = new FolderAdapter(mData);
		db = DB.getInstance();
		
		setAdapter(mAdapter);
	}
	
	/**
	 * Binds folders to tiles and owns the passcode dialog; the position after the last folder
	 * becomes the "add playlist" tile.
	 */
	private class FolderAdapter extends BaseAdapter {

		private List<Folder> mList;
		private LayoutInflater mInflater = LayoutInflater.from(mContext);
		
		public FolderAdapter(List<Folder> list) {
			mList = list;
		}
		
		@Override
		public int getCount() {
			// A null or empty list gives 1 (just the add tile). A list exactly
			// App.getNumFolderPerPage() long gives its own size (a full page with no add tile).
			// Any other list gives size + 1. For example, with 9 folders per page, 4 folders give
			// 5 tiles and 9 folders give 9.
			return mList != null ? mList.size() > 0 ? (mList.size() == App.getNumFolderPerPage() ? mList.size() :  mList.size() + 1) : 1 : 1;
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled tile when given one; its ListContent tag caches the child views,
			// so findViewById runs only on first inflation.
			View hView = convertView;
			ListContent holder;
			if(hView == null) { 
		        hView = mInflater.inflate(R.layout.item_folder, null);
		        holder = new ListContent();
		        holder.frame_view = (ImageView) hView.findViewById(R.id.frame_view);
		        holder.thumb_view = (ImageView) hView.findViewById(R.id.thumb_view);
		        holder.count_view = (TextView) hView.findViewById(R.id.count_view);
		        holder.title_view = (TextView) hView.findViewById(R.id.title_view);
		        holder.imv_lock = (ImageView) hView.findViewById(R.id.imv_lock);
		        hView.setTag(holder);	        
			} else {
				holder = (ListContent)hView.getTag();
			}
				
			// Positions inside the list are folder tiles; the position past the end, or the single
			// tile of an empty page, is the add tile.
			if (mList != null && mList.size() > 0 && position < mList.size()) {
				final Folder folder = mList.get(position);
				holder.title_view.setText(folder.getTitle());
				holder.count_view.setText(folder.getCount() + "");
				// Padding and frame are reset because a recycled view may have been an add tile
				// with 4dp padding and a different frame.
				holder.frame_view.setPadding(0, 0, 0, 0);
				holder.frame_view.setImageResource(R.drawable.folder_frame);
				// Cover images are read from the thumb directory as "<folderID>_cover.png"; when
				// the file is missing, the default folder thumbnail is shown.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				try {
					File image_cover = new File(Utils.getThumbDir(), folder.getID() + "_cover.png");
					if (image_cover.exists()) {
						Bitmap bitmap = BitmapFactory.decodeFile (image_cover.getAbsolutePath(), options);
						holder.thumb_view.setImageBitmap(bitmap);
					} else {
						holder.thumb_view.setImageResource(R.drawable.folder_thumb);
					}
				} catch (IOException e) {
					// An IOException from this block also falls back to the default thumbnail.
					holder.thumb_view.setImageResource(R.drawable.folder_thumb);
				}
				
				final String pass_code = folder.getPasscode();
				// A folder counts as locked when its passcode is non-null and non-empty; the lock
				// icon and both listeners use this value as captured at bind time.
				final boolean locked = pass_code != null && pass_code.length() > 0;
				holder.imv_lock.setImageResource(R.drawable.ic_lock);
				holder.imv_lock.setVisibility(locked ? View.VISIBLE : View.GONE);
				
				// A tap on a locked folder asks for the passcode and then opens details; an
				// unlocked folder opens details directly.
				holder.frame_view.setOnClickListener(new OnClickListener() {
			
					@Override
					public void onClick(View arg0) {
						if (locked) {
							showDialogEnterPasscode(folder, pass_code, true);
						} else {
							gotoFolderDetail(folder);
						}
					}
				});
				
				// A long press opens the edit dialog, behind the passcode for locked folders;
				// returning true consumes the event so no click follows.
				holder.frame_view.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						if (locked) {
							showDialogEnterPasscode(folder, pass_code, false);
						} else {
							showDialogEditPlaylist(folder);
						}							
						return true;
					}
				});
			} else {
				// add new playlist item
				holder.title_view.setText(mContext.getString(R.string.add_playlist));
				holder.count_view.setText("");
				holder.thumb_view.setImageDrawable(null);
				// On the add tile, the lock image view shows the plus icon instead.
				holder.imv_lock.setImageResource(R.drawable.ic_plus);
				holder.imv_lock.setVisibility(View.VISIBLE);
				holder.frame_view.setImageResource(R.drawable.shape_round_dot_selector);
				int padding = Utils.dp2px(4, mContext);
				holder.frame_view.setPadding(padding, padding, padding, padding);
				
				holder.frame_view.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						mContext.showDialogAddFolder();
					}
				});
				
				// Clears the long-press listener that a recycled folder tile may still carry.
				holder.frame_view.setOnLongClickListener(null);
			}
			
			return hView;
		}
		
		/**
		 * Opens FolderDetailActivity with the folder's id and title as the "Folder_ID" and
		 * "Folder_Name" extras.
		 */
		private void gotoFolderDetail(Folder folder) {
			Intent intentFolderDetail = new Intent(getContext(), FolderDetailActivity.class);
			intentFolderDetail.putExtra("Folder_ID", folder.getID());
			intentFolderDetail.putExtra("Folder_Name", folder.getTitle());
			mContext.startActivity(intentFolderDetail);
		}
		
		/**
		 * Reuses the add-playlist layout with the name field hidden, so only the password field is
		 * filled in. isGoDetails decides whether a correct passcode leads to the detail screen or
		 * to the edit dialog.
		 */
		private void showDialogEnterPasscode(final Folder folder, final String pass_code, final boolean isGoDetails) {
			View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_add_playlist, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			// The dialog is created before setView so the custom view can be set with zero
			// spacing.
			final AlertDialog dialog = builder.create();
			dialog.setView(view, 0, 0, 0, 0);
			
			LinearLayout ll_dialog = (LinearLayout)view.findViewById(R.id.ll_dialog);
			ImageView imv_icon = (ImageView)view.findViewById(R.id.icon_dialog);
			TextView tv_title = (TextView)view.findViewById(R.id.title_dialog);
			Button btn_ok = (Button)view.findViewById(R.id.btn_positive);
			Button btn_cancel = (Button)view.findViewById(R.id.btn_negative);
			final EditText et_name = (EditText)view.findViewById(R.id.et_1);
			final EditText et_pass = (EditText)view.findViewById(R.id.et_2);
			final CheckBox chk_show_pass = (CheckBox)view.findViewById(R.id.check_show_pass);
			
			ll_dialog.setMinimumWidth(Utils.getDefaultDialogWidth(mContext));
			et_pass.setHint(getResources().getString(R.string.password));
			imv_icon.setImageResource(R.drawable.ic_lock);
			tv_title.setText(getResources().getString(R.string.password));
			et_name.setVisibility(View.GONE);
			PasswordTransformationMethod method = new PasswordTransformationMethod();
			et_pass.setTransformationMethod(method);
			
			// Toggling the checkbox switches the field between masked input and plain text.
			chk_show_pass.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (chk_show_pass.isChecked()) { 
						et_pass.setTransformationMethod(null);
					} else {
						PasswordTransformationMethod method = new PasswordTransformationMethod();
						et_pass.setTransformationMethod(method);
					}
				}
			});
			
			btn_ok.setText(getResources().getString(R.string.ok));
			btn_ok.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					// The entry is trimmed and compared exactly with the stored passcode; a wrong
					// entry keeps the dialog open and shows a toast.
					String playlist_pass = et_pass.getText().toString().trim();
					if (playlist_pass.equals(pass_code)) {
						if (isGoDetails) {
							gotoFolderDetail(folder);
						} else {							
							showDialogEditPlaylist(folder);
						}
						dialog.dismiss();
					} else {
						Toast.makeText(mContext, mContext.getString(R.string.incorrect_password), Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			btn_cancel.setText(mContext.getString(R.string.cancel));
			btn_cancel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Cancel also hides the soft keyboard, which is opened for the password field
					// when the dialog appears.
					mContext.HideSoftKeyboard();
				}
			});
			
			dialog.show();
			// The keyboard is requested after show() so that the password field is already on
			// screen.
			mContext.ShowSoftKeyboard(et_pass);
		}
		
		/**
		 * View holder stored as each tile's tag.
		 */
		private class ListContent {
			ImageView frame_view;
			ImageView thumb_view;
			TextView count_view;
			TextView title_view;
			ImageView imv_lock;
		}
		
	}
	
	/**
	 * Edit dialog prefilled with the folder's title and passcode. Save requires a non-empty
	 * trimmed title, writes both fields to the Folder and the DB, and reloads the dashboard.
	 * Saving an empty passcode here unlocks the folder, since locking depends on a non-empty
	 * passcode.
	 */
	private void showDialogEditPlaylist(final Folder folder) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_add_delete_playlist, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		final AlertDialog dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		
		LinearLayout ll_dialog = (LinearLayout)view.findViewById(R.id.ll_dialog);
		ImageView imv_icon = (ImageView)view.findViewById(R.id.icon_dialog);
		TextView tv_title = (TextView)view.findViewById(R.id.title_dialog);
		ImageButton btn_remove = (ImageButton)view.findViewById(R.id.btn_right);
		Button btn_ok = (Button)view.findViewById(R.id.btn_positive);
		Button btn_cancel = (Button)view.findViewById(R.id.btn_negative);
		final EditText et_name = (EditText)view.findViewById(R.id.et_1);
		final EditText et_pass = (EditText)view.findViewById(R.id.et_2);
		final CheckBox chk_show_pass = (CheckBox)view.findViewById(R.id.check_show_pass);
		
		ll_dialog.setMinimumWidth(Utils.getDefaultDialogWidth(mContext));
		imv_icon.setImageResource(R.drawable.btn_edit_normal);
		tv_title.setText(mContext.getResources().getString(R.string.edit_playlist));
		btn_remove.setImageResource(R.drawable.ic_rubbish);
		
		// The trash button replaces this dialog with the removal confirmation.
		btn_remove.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showDialogConfirmRemove(folder.getID());
				dialog.dismiss();
			}
		});
		
		et_name.setText(folder.getTitle());
		PasswordTransformationMethod method = new PasswordTransformationMethod();
		et_pass.setTransformationMethod(method);
		// The stored passcode is prefilled masked; the checkbox below reveals it.
		et_pass.setText(folder.getPasscode());
		
		chk_show_pass.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (chk_show_pass.isChecked()) { 
					et_pass.setTransformationMethod(null);
				} else {
					PasswordTransformationMethod method = new PasswordTransformationMethod();
					et_pass.setTransformationMethod(method);
				}
			}
		});
		
		btn_ok.setText(mContext.getResources().getString(R.string.save));
		btn_ok.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
				String playlist_name = et_name.getText().toString().trim();
				String playlist_pass = et_pass.getText().toString().trim();
				if (playlist_name.length() > 0) {
					folder.setTitle(playlist_name);
					folder.setPasscode(playlist_pass);
					db.updateFolder(folder);
					mContext.loadView();
					dialog.dismiss();
				} else {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.please_enter_playlist_name), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		btn_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
		mContext.ShowSoftKeyboard(et_name);
	}
	
	/**
	 * Confirms removal of a folder by id. On yes, the folder's video list is fetched before the
	 * folder and its items are deleted from the DB, so the background task still has the ids of
	 * the files to remove.
	 */
	private void showDialogConfirmRemove(final int folder_id) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_textview, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		final AlertDialog dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		
		LinearLayout ll_dialog = (LinearLayout)view.findViewById(R.id.ll_dialog);
		ImageView imv_icon = (ImageView)view.findViewById(R.id.icon_dialog);
		TextView tv_title = (TextView)view.findViewById(R.id.title_dialog);
		Button btn_ok = (Button)view.findViewById(R.id.btn_positive);
		Button btn_cancel = (Button)view.findViewById(R.id.btn_negative);
		TextView tv_content = (TextView)view.findViewById(R.id.tv_content);
		
		ll_dialog.setMinimumWidth(Utils.getDefaultDialogWidth(mContext));
		imv_icon.setImageResource(R.drawable.ic_remove_checked);
		tv_title.setText(getResources().getString(R.string.remove_playlist));
		tv_content.setText(getResources().getString(R.string.remove_playlist_confirm));
		
		
		btn_ok.setText(getResources().getString(R.string.yes));
		btn_ok.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
				List<Video> list_video_delete = db.getVideoListByFolderID(folder_id);
				// The progress dialog and the task start only when the folder holds videos; the
				// folder is deleted either way.
				if ( list_video_delete != null && list_video_delete.size() > 0) {
					// Dialog id 0 is the activity's progress dialog, removed by
					// DeleteVideoTask.onPostExecute or by CancelDeleteVideoTask.
					mContext.showDialog(0);
					deleteVideoTask = new DeleteVideoTask();
					deleteVideoTask.execute(list_video_delete);
				}
				db.deleteFolderAndItems(folder_id);
				// The dashboard reloads right away, without waiting for file deletion to finish.
				mContext.loadView();
				dialog.dismiss();
			}
		});
		
		btn_cancel.setText(getResources().getString(R.string.no));
		btn_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Off the UI thread, removes each listed video's download through DownloadManager and its file
	 * through DB, then returns an empty string.
	 */
	private class DeleteVideoTask extends AsyncTask <List<Video>, Integer, String > {

		@Override
		protected String doInBackground(List<Video>...param) {
			List<Video> list_video_delete = param[0];
			DownloadManager downloadManager = DownloadManager.getInstance();
			for (int i = 0; i < list_video_delete.size(); i++) {
				String video_id = list_video_delete.get(i).getVideoID();
				downloadManager.deleteDownloadForVideo(video_id);
				db.deleteRealFileVideo(video_id);
			}
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread after the loop ends and removes the progress dialog.
			mContext.removeDialog(0);
		}
	}
	
	/**
	 * Removes the progress dialog and requests cancellation of the last removal task. cancel(true)
	 * may interrupt the worker thread, and onPostExecute then does not run.
	 */
	public void CancelDeleteVideoTask() {
		mContext.removeDialog(0);
		if (deleteVideoTask != null)
			deleteVideoTask.cancel(true);
	}

}
