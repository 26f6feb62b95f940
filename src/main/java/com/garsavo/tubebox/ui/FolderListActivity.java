/*
 * Edits the stored playlists (Folder rows from DB), mainly by deleting the ones the user selects.
 * loadData copies the database folders into list_folder, and EditFolderAdapter shows them with
 * selection. Deletion runs in order: the delete button collects the selection and asks for a
 * passcode when one selected folder has one, then a confirm dialog deletes the folders in the
 * database on the UI thread. The videos they held are then passed to DeleteVideoTask, which
 * removes downloads and files in the background behind a managed progress dialog. list_remove is
 * the state that carries the selection from the delete button through to the confirm handler.
 */
package com.garsavo.tubebox.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.dm.DownloadManager;
import com.garsavo.tubebox.dragdroplistview.DragListener;
import com.garsavo.tubebox.dragdroplistview.DropListener;
import com.garsavo.tubebox.dragdroplistview.RemoveListener;
import com.garsavo.tubebox.util.BaseActivity;
import com.garsavo.tubebox.util.EditFolderAdapter;
import com.garsavo.tubebox.util.ProgressDialog;
import com.garsavo.tubebox.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class FolderListActivity extends BaseActivity {
	private ArrayList<Folder> list_folder;
	private EditFolderAdapter adapter;
	private ListView lv_playlist;
	private DB db;
	private ImageButton btn_delete, btn_close;
	private TextView tv_header_title;
	/**
	 * Set by the delete button and read later by the confirm dialog's OK handler, so it must be
	 * filled before showDialogConfirmRemove runs.
	 */
	private List<Folder> list_remove;
	/**
	 * Id for the managed progress dialog, used with showDialog, removeDialog and onCreateDialog.
	 */
	private static final int PROGRESS_DELETE_FILES = 0;
	private DeleteVideoTask deleteVideoTask;
	/**
	 * This holds the progress dialog most recently built in onCreateDialog.
	 */
	private AlertDialog waitingDialog;
	
	/** Moves the dropped item to its new position in the data set. */
	private DropListener mDropListener = new DropListener() {
		public void onDrop(int from, int to) {
			adapter.onDrop(from, to);
			lv_playlist.invalidateViews();
		}
	};

	private RemoveListener mRemoveListener = new RemoveListener() {
		public void onRemove(int which) {
			adapter.onRemove(which);
			lv_playlist.invalidateViews();
		}
	};

	private DragListener mDragListener = new DragListener() {
		int backgroundColor = 0xe0103010;
		int defaultBackgroundColor;

		public void onDrag(int x, int y, ListView listview) {
		}

		public void onStartDrag(View itemView) {
			itemView.setVisibility(View.INVISIBLE);
			defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			itemView.setBackgroundColor(backgroundColor);
		}

		public void onStopDrag(View itemView) {
			itemView.setVisibility(View.VISIBLE);
			itemView.setBackgroundColor(defaultBackgroundColor);
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tb_folder_list);
		db = DB.getInstance();
		loadData();
		tv_header_title = (TextView) findViewById(R.id.tv_header_title);
		btn_close = (ImageButton) findViewById(R.id.btn_left);
		btn_delete = (ImageButton) findViewById(R.id.btn_right);
		lv_playlist = (ListView) findViewById(R.id.tb_folder_list);
		tv_header_title.setText(getResources().getString(R.string.edit_playlist));
		btn_close.setImageResource(R.drawable.ic_back);
		btn_delete.setImageResource(R.drawable.ic_rubbish);
		btn_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no folders loaded, the button does nothing.
				if(list_folder != null && list_folder.size() > 0){
					list_remove = adapter.getSelectPlaylist();
					if (list_remove == null || list_remove.size() == 0) {
						Toast.makeText(FolderListActivity.this, getString(R.string.select_one_playlist), Toast.LENGTH_SHORT).show();
					} 
					else {
						// The loop stops at the first selected folder with a non-empty passcode.
						// If none has one, pass ends as the last folder's null or empty value, and
						// the check below falls through to the plain confirm.
						String pass = "";
						for(int i = 0; i < list_remove.size(); i++){
							Folder f = list_remove.get(i);
							pass = f.getPasscode();
							if(pass != null && pass.length() > 0){
								break;
							}
						}
						if(pass != null && pass.length() > 0){
							// A passcode is asked for only when a single folder is selected. For
							// example, selecting one folder without a passcode and one with a
							// passcode shows a toast, and nothing is deleted.
							if(list_remove.size() == 1){
								showDialogEnterPasscode(pass);
							}else{
								Toast.makeText(FolderListActivity.this, getString(R.string.cannot_delete_private_playlist), Toast.LENGTH_SHORT).show();
							}
						}else{
							showDialogConfirmRemove();
						}
					}
				}
			}
		});
		btn_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FolderListActivity.this.finish();
			}
		});
		adapter = new EditFolderAdapter(this, list_folder, true);
		lv_playlist.setAdapter(adapter);
	}
	
	private void showDialogEnterPasscode(final String pass_code){
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_playlist, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		LinearLayout ll_dialog = (LinearLayout) view.findViewById(R.id.ll_dialog);
		ImageView imv_icon = (ImageView) view.findViewById(R.id.icon_dialog);
		TextView tv_title = (TextView) view.findViewById(R.id.title_dialog);
		Button btn_ok = (Button) view.findViewById(R.id.btn_positive);
		Button btn_cancel= (Button) view.findViewById(R.id.btn_negative);
		final EditText et_name = (EditText) view.findViewById(R.id.et_1);
		final EditText et_pass = (EditText) view.findViewById(R.id.et_2);
		// Toggling the checkbox switches the field between masked and plain text by setting or
		// clearing the transformation method.
		final CheckBox chk_show_pass = (CheckBox) view.findViewById(R.id.check_show_pass);
		ll_dialog.setMinimumWidth(Utils.getDefaultDialogWidth(this));
		et_pass.setHint(getString(R.string.password));
		imv_icon.setImageResource(R.drawable.ic_lock);
		tv_title.setText(getResources().getString(R.string.password));
		// The playlist dialog layout is reused here with its name field hidden, so only the
		// password field shows.
		et_name.setVisibility(View.GONE);
		PasswordTransformationMethod method = new PasswordTransformationMethod();
		et_pass.setTransformationMethod(method);
		chk_show_pass.setOnClickListener(new View.OnClickListener() {
			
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
		btn_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String playlist_pass = et_pass.getText().toString().trim();
				// The typed text is trimmed, but the stored passcode is compared exactly as
				// stored. On a match, the confirm dialog opens and this one closes; on a mismatch,
				// the dialog stays open with a toast.
				if(playlist_pass.equals(pass_code)){
					showDialogConfirmRemove();
					dialog.dismiss();
				}
				else{
					Toast.makeText(FolderListActivity.this, getString(R.string.incorrect_password), Toast.LENGTH_SHORT).show();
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
		// The keyboard is requested only after show(), so the password field is already in a
		// visible window.
		ShowSoftKeyboard(et_pass);
	}

	private void showDialogConfirmRemove(){
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_textview, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		LinearLayout ll_dialog = (LinearLayout) view.findViewById(R.id.ll_dialog);
		ImageView imv_icon = (ImageView) view.findViewById(R.id.icon_dialog);
		TextView tv_title = (TextView) view.findViewById(R.id.title_dialog);
		Button btn_ok = (Button) view.findViewById(R.id.btn_positive);
		Button btn_cancel= (Button) view.findViewById(R.id.btn_negative);
		TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
		ll_dialog.setMinimumWidth(Utils.getDefaultDialogWidth(this));
		imv_icon.setImageResource(R.drawable.ic_remove_checked);
		tv_title.setText(getResources().getString(R.string.remove_playlist));
		tv_content.setText(getResources().getString(
				R.string.remove_playlist_confirm));
		btn_ok.setText(getResources().getString(R.string.yes));
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each folder's videos are read before deleteFolderAndItems runs, so their ids are
				// still available for the file cleanup that follows.
				List<Video> list_video_delete = new ArrayList<Video>();
				for (int i = 0; i < list_remove.size(); i++) {
					int folder_id = list_remove.get(i).getID();
					list_video_delete.addAll(db.getVideoListByFolderID(folder_id));
					db.deleteFolderAndItems(folder_id);
				}

				// The background task and its progress dialog start only when the removed folders
				// held at least one video.
				if (list_video_delete != null && list_video_delete.size() > 0) {
					showDialog(PROGRESS_DELETE_FILES);
					deleteVideoTask = new DeleteVideoTask();
					deleteVideoTask.execute(list_video_delete);
				}

				// loadData replaces list_folder with a new list, so a new adapter is needed to
				// show it; the old adapter still held the previous list and its selection.
				loadData();
				adapter = new EditFolderAdapter(FolderListActivity.this,
						list_folder, true);
				lv_playlist.setAdapter(adapter);
				dialog.dismiss();
			}
		});
		btn_cancel.setText(getResources().getString(R.string.no));
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	private void doOnClickCancel() {
		btn_delete.setVisibility(View.INVISIBLE);
		adapter.refreshView(false);
	}

	/**
	 * Builds a fresh ArrayList from the database on each call, so callers holding the old
	 * reference keep the old contents.
	 */
	private void loadData() {
		list_folder = new ArrayList<Folder>();
		List<Folder> folderList = db.getFolderList();
		for (Folder folder : folderList) {
			list_folder.add(folder);
		}
	}

	/**
	 * This runs the slow part of a delete off the UI thread. For each video id, it first removes
	 * the download entry and then the file. The result string is unused; onPostExecute only
	 * removes the progress dialog.
	 */
	private class DeleteVideoTask extends AsyncTask<List<Video>, Integer, String> {

		@Override
		protected String doInBackground(List<Video>... params) {
			List<Video> list_video_delete = params[0];
			
			DownloadManager downloadManager = DownloadManager.getInstance();
			for(int i = 0; i < list_video_delete.size(); i++){
				String video_id = list_video_delete.get(i).getVideoID();
				downloadManager.deleteDownloadForVideo(video_id);
				db.deleteRealFileVideo(video_id);
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			removeDialog(PROGRESS_DELETE_FILES);
		}
	}
	
	/**
	 * The progress dialog's back key calls this. After cancel, AsyncTask runs onCancelled instead
	 * of onPostExecute, so the dialog is removed here rather than in the task.
	 */
	private void CancelDeleteVideoTask(){
		removeDialog(PROGRESS_DELETE_FILES);
		if(deleteVideoTask != null){
			deleteVideoTask.cancel(true);
		}
	}
	
	/**
	 * Builds the managed progress dialog for PROGRESS_DELETE_FILES, and any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog waitingDialog = null;
		switch (id) {
		case PROGRESS_DELETE_FILES:
			this.waitingDialog = new ProgressDialog(this);
			this.waitingDialog.setMessage(getString(R.string.deleting));
			this.waitingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialogInterface,
						int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						CancelDeleteVideoTask();
					}
					// Returning true for every key stops the dialog from handling keys itself, so
					// back only cancels the task through CancelDeleteVideoTask.
					return true;
				}
			});
			waitingDialog = this.waitingDialog;
			break;
		}
		return waitingDialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
