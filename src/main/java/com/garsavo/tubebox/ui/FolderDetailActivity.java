/*
 * Shows the videos stored in one folder, named by the Folder_ID and Folder_Name intent extras. The
 * user can play them, add more through YouTubeActivity, and in edit mode select rows to remove,
 * move or copy to another folder. displayView reloads the list from DB on every resume and after
 * each change. The inner adapter reads the activity's list_video directly, so that one field
 * drives both the row count and the row contents. Selection lives in the adapter as row positions;
 * getSelectPlaylist turns it into Video objects in list_video_select, which the dialogs and the
 * two background tasks then read. File deletion and cache clearing run in AsyncTasks behind
 * managed progress dialogs built in onCreateDialog.
 */
package com.garsavo.tubebox.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.dm.DownloadManager;
import com.garsavo.tubebox.util.BaseActivity;
import com.garsavo.tubebox.util.ListViewAdapterRadio;
import com.garsavo.tubebox.util.ProgressDialog;
import com.garsavo.tubebox.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class FolderDetailActivity extends BaseActivity {
	/**
	 * Request code used when starting YouTubeActivity; onActivityResult does nothing with it, and
	 * the list is refreshed by onResume instead.
	 */
	private final static int REQUEST_CODE_YOUTUBE = 0;

	/**
	 * Ids for the managed progress dialogs built in onCreateDialog; each is shown with showDialog
	 * and removed with removeDialog, so the next showDialog builds a fresh dialog.
	 */
	private static final int PROGRESS_DELETE_FILES = 0;
	private static final int PROGRESS_CLEAR_CACHES = 1;
	
	// VIEW ***************************************************************
	private TextView tv_title;
	/**
	 * Header right button whose text doubles as the mode state: the edit string means normal mode
	 * and the done string means edit mode.
	 */
	private Button btn_edit;
	private ImageButton btn_close;
	private TextView tv_no_item;
	/**
	 * Created after initView; on each bind it reads list_video and isEditMode from this activity.
	 */
	private ListViewAdapterVideo adapter;
	private ListView lv_video;
	/**
	 * Footer row under the list showing the video count followed by the localized items word, e.g.
	 * "3 items".
	 */
	private TextView footer_video_count;
	
	/**
	 * Bottom bars for normal and edit mode; displayView keeps exactly one of them visible.
	 */
	private LinearLayout ll_normal_mode;
	private LinearLayout ll_edit_mode;
	private ImageView imv_add;	
	private ImageView imv_play;
	private ImageView imv_download;
	private ImageView imv_task;
	private ImageView imv_remove_confirm;
    
    // VARIABLE ******************************************************
    private List<Video> list_video;	
    /**
     * DB singleton, set only when the folder id is valid, before any method that reads it can run.
     */
    private DB db;
    
    /**
     * True while rows show selection checkboxes; displayView forces it to false when the folder is
     * empty.
     */
    private boolean isEditMode = false;
    
    private ClearCachesTask clearCachesTask;
    private DeleteVideoTask deleteVideoTask;

    /**
     * Holds the most recently created progress dialog; each onCreateDialog case overwrites it.
     */
    private AlertDialog waitingDialog;
    /**
     * Confirmation dialog from showDialogConfirmRemove, kept as a field so the caller-supplied OK
     * listener can dismiss it.
     */
    private AlertDialog dialogTask;    
    
    /**
     * Videos chosen in edit mode, copied from the adapter's selection when the task or remove
     * button is pressed; the move/copy chooser and both AsyncTasks iterate this list.
     */
    private List<Video> list_video_select;
    /**
     * Videos with no .mp4 in the video directory. The download button or the task dialog's
     * download entry builds it, and the download confirmation's OK listener consumes it.
     */
    private List<Video> list_video_not_cached;
    /**
     * Folders other than this one, loaded once in onCreate; it feeds the move/copy chooser and
     * decides whether those entries are shown.
     */
    private List<Folder> list_other_folder;
    
    /**
     * Id from the Folder_ID extra, or -1 when the extra is missing.
     */
    private int folder_id;
    private String folder_name;
    
	/**
	 * Only forwards to the superclass; videos added in YouTubeActivity appear because onResume
	 * calls displayView when this activity returns to the front.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
 	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.tb_folder_detail);
        
        // A missing Folder_ID yields -1, and any negative id ends the activity.
        folder_id = getIntent().getIntExtra("Folder_ID", -1);
        folder_name = getIntent().getStringExtra("Folder_Name");
        if(folder_id<0){
        	Toast.makeText(this, "Folder is not exist!", Toast.LENGTH_SHORT).show();
        	// Calling finish inside onCreate makes the system skip onStart and onResume, so
        	// displayView never runs with db and the views unset.
        	finish();
        }else{
	        db = DB.getInstance();	
	        list_video = db.getVideoListByFolderID(folder_id);
	        list_other_folder = db.getListOtherFolder(folder_id);
			// initView runs before setAdapter because it adds the footer view, which older
			// ListView versions accept only before an adapter is set.
			initView(); 
	    
			adapter = new ListViewAdapterVideo(this);
			lv_video.setAdapter(adapter);
        }
    }    
    
    @Override
	protected void onResume() {
		super.onResume();
		// Reloads from the database each time the activity comes to the front, picking up changes
		// made on other screens.
		displayView();
	}
    
    /**
     * Binds views, sets the initial normal-mode state and attaches every button listener; the
     * visible content itself comes from displayView.
     */
    private void initView() {
    	tv_title = (TextView)findViewById(R.id.tv_header_title);
    	btn_edit = (Button)findViewById(R.id.btn_right);
    	btn_close = (ImageButton)findViewById(R.id.btn_left);
    	tv_no_item = (TextView)findViewById(R.id.tv_no_items);
    	
    	lv_video = (ListView)findViewById(R.id.lv_content);
    	
    	ll_normal_mode = (LinearLayout)findViewById(R.id.ll_normal_mode);
    	ll_edit_mode = (LinearLayout)findViewById(R.id.ll_edit_mode);
    	imv_add = (ImageView)findViewById(R.id.imv_add);
    	imv_play = (ImageView)findViewById(R.id.imv_play);
    	imv_download = (ImageView)findViewById(R.id.imv_downloads);
    	imv_task = (ImageView)findViewById(R.id.imv_task);
    	
    	imv_remove_confirm = (ImageView)findViewById(R.id.imv_remove_confirm);
    	
		// Added once here, so the footer persists across every later refresh of the adapter.
		footer_video_count = (TextView)LayoutInflater.from(this).inflate(R.layout.footer_textview, null);
		lv_video.addFooterView(footer_video_count);
    	
    	// Initialize    	
		tv_title.setText(folder_name);
		ll_normal_mode.setVisibility(View.VISIBLE);
		ll_edit_mode.setVisibility(View.GONE);
		btn_close.setImageResource(R.drawable.ic_back);
    	
    	// Action button close
		btn_close.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				finish();				
			}
		});
    	
    	// Action button edit
		btn_edit.setText(getString(R.string.edit));  	
		// Toggles mode by comparing the button text with the edit string: the edit text becomes
		// done with isEditMode true, and the reverse. The click does nothing while the folder is
		// empty, so edit mode needs at least one row.
		btn_edit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(list_video!=null){
					if(list_video.size()>0){
				    	String currentText = btn_edit.getText().toString();
				    	if(currentText.equals(getString(R.string.edit))){
				    		btn_edit.setText(getString(R.string.done));
				    		isEditMode = true;
				    	} else{
				    		btn_edit.setText(getString(R.string.edit));
				    		isEditMode = false;
				    	}
				    	// Reloads the list, swaps the bottom bars and refreshes the adapter, which
				    	// also clears any selection.
				    	displayView();
					}
				}
			}
		});
		
		// Action button add
		imv_add.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Passes this folder's id so YouTubeActivity can add videos into it.
				Intent intentYouTube = new Intent(FolderDetailActivity.this, YouTubeActivity.class);
				intentYouTube.putExtra("Folder_ID", folder_id);
				startActivityForResult(intentYouTube, REQUEST_CODE_YOUTUBE);				
			}
		});
		
		// Action button play
		imv_play.setOnClickListener(new OnClickListener() {
			public void onClick(View v) { 
				if(list_video!=null && list_video.size()!=0){
					// Plays the first video in folder order; an empty folder shows the no-item
					// toast instead.
					displayVideo(list_video.get(0).getVideoID(), folder_id);
					return;
				}else{
					Toast.makeText(FolderDetailActivity.this, getString(R.string.no_item), Toast.LENGTH_SHORT).show();
					return;
				}
			}
		});
		
		// Action button download
		imv_download.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try{
					// Scans the whole folder for videos whose <id>.mp4 is absent from the video
					// directory. With 5 videos and 2 files present, 3 entries result and a
					// confirmation opens; with 0 missing, the all-cached toast shows.
					if(list_video!=null && list_video.size()!=0){
						list_video_not_cached = new ArrayList<Video>();
						for(int i=0;i<list_video.size();i++){
							Video playAllVideo = list_video.get(i);							
					    	File video_file = new File(Utils.getVideoDir(), playAllVideo.getVideoID() + ".mp4");
					    	if(!video_file.exists()){
					    		list_video_not_cached.add(playAllVideo);
					    	}
						}
						
						if(list_video_not_cached.size()==0){
							Toast.makeText(FolderDetailActivity.this, getString(R.string.all_cach_download), Toast.LENGTH_SHORT).show();
							return;
						}else{
							showDialogConfirmDownloadCaches();
							return;
						}							
					}else{
						Toast.makeText(FolderDetailActivity.this, getString(R.string.no_item), Toast.LENGTH_SHORT).show();
						return;
					}
				}catch(Exception e){
					// Any exception, including one from Utils.getVideoDir, is only printed, and
					// the click does nothing further.
					e.printStackTrace();
				}
			}
		});
		
		// Action button task
		imv_task.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				list_video_select = new ArrayList<Video>();				
				// Snapshot of the checked rows; the quick action dialog and its move/copy chooser
				// act on this list.
				list_video_select = adapter.getSelectPlaylist();	
				if(list_video_select==null || list_video_select.size()==0){
					Toast.makeText(FolderDetailActivity.this, getString(R.string.select_one_video), Toast.LENGTH_SHORT).show();
					return;
				}else{
					showQuickAction();
				}			
			}
		});
		
		// Action button remove confirm 
		imv_remove_confirm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				list_video_select = new ArrayList<Video>();				
				list_video_select = adapter.getSelectPlaylist();				
				if(list_video_select==null || list_video_select.size()==0){
					Toast.makeText(FolderDetailActivity.this, getString(R.string.select_one_video), Toast.LENGTH_SHORT).show();
					return;
				}else{
					// On Yes, records are deleted first on the UI thread. The progress dialog then
					// shows and DeleteVideoTask removes downloads and files for the same selection
					// in the background, while the list refreshes at once.
					showDialogConfirmRemove(getString(R.string.remove_video), getString(R.string.remove_video_confirm), new OnClickListener() {						
						public void onClick(View v) {
							// Delete video records	
							for(int i=0;i<list_video_select.size();i++){
								Video playOwnerVideo = list_video_select.get(i);
								String video_id = playOwnerVideo.getVideoID();
								// The third argument drops by one per deleted video and the fourth
								// is the loop index: with 5 videos and 2 selected, the calls get
								// (5, 0) then (4, 1).
								db.deleteVideo(video_id, folder_id, list_video.size()-i, i);
							}	
							// Delete cache files Async
							showDialog(PROGRESS_DELETE_FILES);	
							deleteVideoTask = new DeleteVideoTask();
							deleteVideoTask.execute();
							dialogTask.dismiss();
							// Reassigns list_video and clears the adapter's selection but leaves
							// list_video_select untouched, so the background task still sees the
							// chosen videos.
							displayView();
						}
					});
				}				
			}
		});
	}
    
    /**
     * Reloads the folder from DB and updates list versus empty-state visibility, the footer count
     * and the mode bars; every change made on this screen ends by calling it.
     */
    private void displayView(){
    	list_video = db.getVideoListByFolderID(folder_id);
		if(list_video==null || list_video.size()==0){
			lv_video.setVisibility(View.GONE);
			tv_no_item.setVisibility(View.VISIBLE);
			// An empty folder cannot stay in edit mode, so the normal bar is shown below.
			isEditMode = false;	
		}else{
			lv_video.setVisibility(View.VISIBLE);
			tv_no_item.setVisibility(View.GONE);
			footer_video_count.setText(list_video.size() + " " + getString(R.string.items));
			// refreshView clears the row selection as well as notifying the ListView, so any
			// reload drops checked rows.
			adapter.refreshView();
		}
		
		if(isEditMode){
			ll_normal_mode.setVisibility(View.GONE);
			ll_edit_mode.setVisibility(View.VISIBLE);
			btn_edit.setText(getString(R.string.done));
		}else{
			ll_normal_mode.setVisibility(View.VISIBLE);
			ll_edit_mode.setVisibility(View.GONE);
			btn_edit.setText(getString(R.string.edit));
			imv_download.setVisibility(View.GONE);
		}
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the edit bar is visible and the window has focus, any key press, not only back,
		// leaves edit mode and is consumed; otherwise the superclass handles the key.
		if(hasWindowFocus() && ll_edit_mode.getVisibility()==View.VISIBLE){
			btn_edit.setText(getString(R.string.edit));
			isEditMode = false;
			displayView();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}		
	}
    
    /**
     * Builds a yes/no dialog from dialog_textview with the caller's OK listener, while cancel only
     * dismisses. The dialog is stored in dialogTask so the OK listener can close it through that
     * field.
     */
    private void showDialogConfirmRemove(String title, String content, OnClickListener actionOnCLick){
    	View view = LayoutInflater.from(this).inflate(R.layout.dialog_textview, null);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		dialogTask = builder.create();
		dialogTask.setView(view, 0, 0, 0, 0);
		
		LinearLayout ll_dialog = (LinearLayout)view.findViewById(R.id.ll_dialog);
		ImageView imv_icon = (ImageView)view.findViewById(R.id.icon_dialog);
    	TextView tv_title = (TextView)view.findViewById(R.id.title_dialog);
    	Button btn_ok = (Button)view.findViewById(R.id.btn_positive);
    	Button btn_cancel = (Button)view.findViewById(R.id.btn_negative);
    	TextView tv_content = (TextView)view.findViewById(R.id.tv_content);
    	
    	// Minimum width comes from Utils, so every custom dialog here shares one width.
    	ll_dialog.setMinimumWidth(Utils.getDefaultDialogWidth(this));
    	imv_icon.setImageResource(R.drawable.ic_remove_checked);
    	tv_title.setText(title);
    	tv_content.setText(content);
    	
    	// OK button
		btn_ok.setText(getResources().getString(R.string.yes));
		btn_ok.setOnClickListener(actionOnCLick);
		// Cancel button
		btn_cancel.setText(getResources().getString(R.string.no));
		btn_cancel.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				dialogTask.dismiss();
			}
		});
		dialogTask.show();
    }
    
    /**
     * Asks before queuing downloads for every entry in list_video_not_cached, which the caller
     * must fill first.
     */
    private void showDialogConfirmDownloadCaches(){
    	View view = LayoutInflater.from(this).inflate(R.layout.dialog_textview, null);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		
		LinearLayout ll_dialog = (LinearLayout)view.findViewById(R.id.ll_dialog);
		ImageView imv_icon = (ImageView)view.findViewById(R.id.icon_dialog);
    	TextView tv_title = (TextView)view.findViewById(R.id.title_dialog);
    	Button btn_ok = (Button)view.findViewById(R.id.btn_positive);
    	Button btn_cancel = (Button)view.findViewById(R.id.btn_negative);
    	TextView tv_content = (TextView)view.findViewById(R.id.tv_content);
    	
    	ll_dialog.setMinimumWidth(Utils.getDefaultDialogWidth(this));
    	imv_icon.setImageResource(R.drawable.btn_downloads_normal);
    	tv_title.setText(getString(R.string.download_caches_title));
    	
    	String content = getString(R.string.download_caches_content);
    	// Puts the app name in place of the [APP_NAME] placeholder in the localized message.
    	content = content.replace("[APP_NAME]", getString(R.string.app_name));
    	tv_content.setText(content);
    	
    	// OK button
		btn_ok.setText(getResources().getString(R.string.yes));
		btn_ok.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				DownloadManager dm = DownloadManager.getInstance();				
				// Each missing video gets a download entry keyed by its video id, with title and
				// thumbnail URL passed along.
				for(int i=0;i<list_video_not_cached.size();i++){
					Video downloadVideo = list_video_not_cached.get(i);
					// Create download data
					dm.addConnection(downloadVideo.getVideoID(), downloadVideo.getTitle(), downloadVideo.getThumbURL());            			
				}
	            // Refresh view
	            displayView();
	            dialog.dismiss();
			}
		});
		// Cancel button
		btn_cancel.setText(getResources().getString(R.string.no));
		btn_cancel.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
    }
    	
    // ACTION ****************************************************************
    	
    private void CancelDeleteVideoTask(){
    	// A cancelled AsyncTask does not run onPostExecute, so the progress dialog must be removed
    	// here; removing it first works even when no task exists.
    	removeDialog(PROGRESS_DELETE_FILES);
    	if(deleteVideoTask != null){
    		deleteVideoTask.cancel(true);
    	}    	
    }
    
    /**
     * Same pattern for cache clearing: drop the dialog, then request interruption of
     * ClearCachesTask.
     */
    private void CancelClearCachesTask(){
    	removeDialog(PROGRESS_CLEAR_CACHES);
    	clearCachesTask.cancel(true);
    }
    
	@Override
	protected Dialog onCreateDialog(int id){
		switch(id){
	    case PROGRESS_DELETE_FILES:		
	    	waitingDialog = new ProgressDialog(this);
	    	waitingDialog.setMessage(getString(R.string.deleting));
	    	waitingDialog.setOnKeyListener(new Dialog.OnKeyListener() { 
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
					// The listener returns true for every key, so the dialog swallows all keys,
					// and back also cancels the delete task.
					if (keyCode == KeyEvent.KEYCODE_BACK)
						CancelDeleteVideoTask();					
					    return true; 
				} 
			});

		    return waitingDialog;
	    case PROGRESS_CLEAR_CACHES:		
	    	waitingDialog = new ProgressDialog(this);
	    	waitingDialog.setMessage(getString(R.string.clear_caching));
	    	waitingDialog.setOnKeyListener(new Dialog.OnKeyListener() { 
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
					// Same handling for the cache-clearing dialog: back cancels ClearCachesTask,
					// and all keys are consumed.
					if (keyCode == KeyEvent.KEYCODE_BACK)
						CancelClearCachesTask();					
					    return true; 
				} 
			});

		    return waitingDialog;
		}
		return null;
	}		
	
	// ACTION ****************************************************************
	
	private void showQuickAction(){
		// Task dialog for the current selection. Move and copy appear only when another folder
		// exists; download and clear caches get listeners but are hidden before show, so the user
		// sees at most move and copy.
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_task, null);
    	Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		
		LinearLayout ll_dialog = (LinearLayout)view.findViewById(R.id.ll_dialog);
		ImageView imv_icon = (ImageView)view.findViewById(R.id.icon_dialog);
    	TextView tv_title = (TextView)view.findViewById(R.id.title_dialog);
    	TextView tv_move = (TextView)view.findViewById(R.id.tv_move);
    	TextView tv_copy = (TextView)view.findViewById(R.id.tv_copy);
    	TextView tv_download = (TextView)view.findViewById(R.id.tv_download);
    	TextView tv_clear_caches = (TextView)view.findViewById(R.id.tv_clear_caches);
    	
    	ll_dialog.setMinimumWidth(Utils.getDefaultDialogWidth(this));
    	imv_icon.setImageResource(R.drawable.btn_setting_normal);
    	tv_title.setText(getResources().getString(R.string.select_action));
    	
    	// list_other_folder comes from onCreate and is not reloaded here.
    	if(list_other_folder.size()==0){
    		tv_move.setVisibility(View.GONE);
        	tv_copy.setVisibility(View.GONE);
    	}else{
    		tv_move.setVisibility(View.VISIBLE);
        	tv_copy.setVisibility(View.VISIBLE);
    	}
    	
    	tv_move.setOnClickListener(new OnClickListener() {			
			public void onClick(View view) {
				// Action 0 means move and 1 means copy in showDialogChoosePlaylist.
				showDialogChoosePlaylist(0);
				dialog.dismiss();
			}
		});
    	
    	tv_copy.setOnClickListener(new OnClickListener() {			
			public void onClick(View view) {
				showDialogChoosePlaylist(1);
				dialog.dismiss();
			}
		});
    	
    	tv_download.setOnClickListener(new OnClickListener() {			
			public void onClick(View view) {
				try{
					// Same missing-file scan as the download button, but limited to the selected
					// videos and queuing downloads without asking first.
					list_video_not_cached = new ArrayList<Video>();
					for(int i=0;i<list_video_select.size();i++){
						Video playOwnerVideo = list_video_select.get(i);				
				    	File video_file = new File(Utils.getVideoDir(), playOwnerVideo.getVideoID() + ".mp4");
				    	if(!video_file.exists()){
				    		list_video_not_cached.add(playOwnerVideo);
				    	}
					}
					if(list_video_not_cached.size()==0){
						Toast.makeText(FolderDetailActivity.this, getString(R.string.all_cach_download), Toast.LENGTH_SHORT).show();
					}else{
						DownloadManager dm = DownloadManager.getInstance();				
						for(int i=0;i<list_video_not_cached.size();i++){
							Video downloadVideo = list_video_not_cached.get(i);
							// Create download data
							dm.addConnection(downloadVideo.getVideoID(), downloadVideo.getTitle(), downloadVideo.getThumbURL());            			
						}
			            // Refresh view
			            displayView();
					}					
				}catch(Exception e){
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		});
    	
    	tv_clear_caches.setOnClickListener(new OnClickListener() {			
			public void onClick(View view) {
				// On Yes, shows the clear-caches progress dialog and starts ClearCachesTask, which
				// reads list_video_select in the background.
				showDialogConfirmRemove(getString(R.string.clear_caches), getString(R.string.clear_caches_content), new OnClickListener() {						
					public void onClick(View v) {
			    		showDialog(PROGRESS_CLEAR_CACHES);
			    		clearCachesTask = new ClearCachesTask();
			    		clearCachesTask.execute();
			    		dialogTask.dismiss();
					}
				});
				// The task dialog closes right away, leaving only the confirmation open.
				dialog.dismiss();
			}
		});
    	
    	// Download and clear caches actions are hidden
    	tv_download.setVisibility(View.GONE);
    	tv_clear_caches.setVisibility(View.GONE);
    	dialog.show();
	}
	
	/**
	 * Lets the user pick a target folder by radio button, then moves (action 0) or copies (action
	 * 1) each selected video there.
	 */
	private void showDialogChoosePlaylist(final int action){
		// Names are trimmed and kept in list_other_folder order, so the adapter's selected index
		// maps straight back to a Folder.
		String arr_folder_name[] = new String[list_other_folder.size()];
		for(int i=0;i<list_other_folder.size();i++){
			arr_folder_name[i] = list_other_folder.get(i).getTitle().trim();
		}
		
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_listview, null);
    	Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		
		LinearLayout ll_dialog = (LinearLayout)view.findViewById(R.id.ll_dialog);
		ImageView imv_icon = (ImageView)view.findViewById(R.id.icon_dialog);
    	TextView tv_title = (TextView)view.findViewById(R.id.title_dialog);
    	Button btn_ok = (Button)view.findViewById(R.id.btn_positive);
    	Button btn_cancel = (Button)view.findViewById(R.id.btn_negative);
    	ListView lv_content = (ListView)view.findViewById(R.id.lv_content);
    	
    	ll_dialog.setMinimumWidth(Utils.getDefaultDialogWidth(this));
    	final ListViewAdapterRadio adapter = new ListViewAdapterRadio(this, arr_folder_name);
    	lv_content.setAdapter(adapter);
    	
    	imv_icon.setImageResource(R.drawable.ic_playlist);
    	tv_title.setText(getResources().getString(R.string.select_playlist));
    	
    	// OK button
		btn_ok.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				dialog.dismiss();
				
				// The radio index indexes list_other_folder: index 1 picks the second other
				// folder, and its id becomes the target.
				Folder folder_select = list_other_folder.get(adapter.getSelectedIndex());
				int folder_id_select = folder_select.getID();
				
				switch(action){
					// Move
					case 0:
						// delete video
						for(int i=0;i<list_video_select.size();i++){
							Video playOwnerVideo = list_video_select.get(i);
							// Move removes this folder's record before adding the video to the
							// target; the third argument counts down from the list size by one per
							// video, and the fourth is the video's stored index.
							db.deleteVideoRecord(playOwnerVideo.getVideoID(), folder_id, list_video.size()-i, playOwnerVideo.getIndex());							
							// Add video into selected folder
							playOwnerVideo.setFolderID(folder_id_select);
							db.actionAddVideo(playOwnerVideo, folder_id_select);
						}
						// Refresh view
			            displayView();
			            break;
					// Copy
					case 1:
						// Add video into selected folder
						for(int i=0;i<list_video_select.size();i++){
							Video playOwnerVideo = list_video_select.get(i);
							playOwnerVideo.setFolderID(folder_id_select);
							db.actionAddVideo(playOwnerVideo, folder_id_select);
						}
						// Refresh view
			            displayView();
			            break;
				}
			}
		});
		// Cancel button
		btn_cancel.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
    	
    // DATA ****************************************************************
    
    private class ListViewAdapterVideo extends BaseAdapter {
    	/**
    	 * Pattern passed to FormatDateTime for each row's creation date.
    	 */
    	static final String VIDEO_CREATE_DATE_FORMAT = "MMM dd, yyyy";
    	
		/**
		 * Checked rows keyed by list position, with the value repeating the key. Positions rather
		 * than video ids are stored, so every reload of list_video must clear it, as refreshView
		 * does.
		 */
		private Hashtable<Integer, Integer> select_list;		
		private LayoutInflater mInflater;

		public ListViewAdapterVideo(Activity context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			select_list = new Hashtable<Integer, Integer>();		
		}

		/**
		 * The number of items in the list is the number of videos in the folder.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
	    	if(list_video==null){
	    		return 0;
	    	}else{
	    		return list_video.size();
	    	}			
		}

		/**
		 * Returns the position of the item.
		 * 
		 * @see android.widget.ListAdapter#getItem(int) 
		 */
		public Object getItem(int position) {
			// Returns the boxed position, not the Video; rows look up list_video themselves.
			return position;
		}

		/**
		 * Use the item position as its ID
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {			
			final ListContent content;
			// A ViewHolder keeps references to children views to avoid unneccesary calls
			// to findViewById() on each row
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_video, null);
				
				// Creates a ViewHolder for caching the list contents in memory
				content = new ListContent();
				
				// Bind data
				content.imv_remove = (ImageView)convertView.findViewById(R.id.imv_remove);
				content.imv_image = (VideoThumbView)convertView.findViewById(R.id.imv_image);
				content.rl_item_video = (RelativeLayout)convertView.findViewById(R.id.rl_item_video);
				content.tv_video_name = (TextView)convertView.findViewById(R.id.tv_video_name);
				content.tv_cach_status = (TextView)convertView.findViewById(R.id.tv_cach_status);
				content.tv_date = (TextView)convertView.findViewById(R.id.tv_date);
				content.tv_duration = (TextView)convertView.findViewById(R.id.tv_duration);
				content.tv_file_size = (TextView)convertView.findViewById(R.id.tv_file_size);
				content.imv_drag = (ImageView)convertView.findViewById(R.id.imv_drag);

				// Store the ViewHolder object inside the view
				convertView.setTag(content);
			} else {
				// Cached views are retrieved and manipulated
				content = (ListContent) convertView.getTag();
			}			

			// Rows read list_video directly, so the adapter must be notified whenever displayView
			// replaces it.
			final Video video = list_video.get(position);
			final String video_id = video.getVideoID();
			
			// Image
			content.imv_image.load(video.getThumbURL(), video.getVideoID().trim());

			// Title
			content.tv_video_name.setText(video.getTitle().trim());

			// Cache status and file size
			try{
				// A file in the video directory shows cached and its size in decimal megabytes,
				// e.g. 15,500,000 bytes gives "15.5 MB". Otherwise a file in the cached directory
				// shows caching, and no file shows not cached.
				File video_file = new File(Utils.getVideoDir(), video_id + ".mp4");
				if(video_file.exists()){
					content.tv_cach_status.setText(getString(R.string.cached));
					content.tv_file_size.setText(String.format("%.1f", video_file.length()/1000000f) +  " MB");
				} else{
					File video_file_cached = new File(Utils.getCachedDir(), video_id + ".mp4");
					String cached_string = (video_file_cached.exists() ? getString(R.string.caching) : getString(R.string.not_cached));
					content.tv_cach_status.setText(cached_string);
					content.tv_file_size.setText("");
				}
			}catch(Exception e){
				// A failure, for instance from the directory lookups, blanks both fields instead
				// of breaking the row.
				content.tv_cach_status.setText("");
				content.tv_file_size.setText("");
			}
			
			// Create date	
			content.tv_date.setText(FormatDateTime(VIDEO_CREATE_DATE_FORMAT, video.getCreatedAt()));

			// Video duration
			int video_duration = video.getDuration();
			// Seconds split into zero-padded minutes and seconds with no hour part: 125 gives
			// "02:05" and 3725 gives "62:05".
			int minutes = video_duration/60;
			int second = video_duration%60;
			content.tv_duration.setText(String.format("%02d", minutes) + ":" + String.format("%02d", second));
			
			// Author name
			content.tv_cach_status.setText(video.getAuthorName());
			content.tv_file_size.setText("");
			
			// Check edit mode
			if(isEditMode){
				content.imv_remove.setVisibility(View.VISIBLE);
				content.imv_drag.setVisibility(View.GONE);
				
				// Recycled views may carry another row's state, so the checkbox is reset to
				// unchecked, then re-checked from select_list for this position. The
				// "true"/"false" string tag is what controlCheck reads.
				content.imv_remove.setImageResource(R.drawable.ic_remove_unchecked);
				content.imv_remove.setTag("false");
				// Control remove video
		    	if(select_list.containsKey(position)){
		    		content.imv_remove.setImageResource(R.drawable.ic_remove_checked);
		    		content.imv_remove.setTag("true");
		    	}						
						
				// The checkbox, the thumbnail and the whole row all toggle the same selection.
				content.imv_remove.setOnClickListener(new OnClickListener() {			
					public void onClick(View v) {
						controlCheck(content.imv_remove, position);
					}
				});
						
				content.imv_image.setOnClickListener(new OnClickListener() {			
					public void onClick(View view) {
						controlCheck(content.imv_remove, position);
					}
				});
						
				content.rl_item_video.setOnClickListener(new OnClickListener() {			
					public void onClick(View view) {
						controlCheck(content.imv_remove, position);
					}
				});
			}else{
				// In normal mode the remove and drag icons are hidden, and tapping the row or
				// thumbnail plays that video within this folder.
				content.imv_remove.setVisibility(View.GONE);
				content.imv_drag.setVisibility(View.GONE);
				
				content.rl_item_video.setOnClickListener(new OnClickListener() {			
					public void onClick(View view) {
						displayVideo(video_id, folder_id);
					}
				});
				
				content.imv_image.setOnClickListener(new OnClickListener() {			
					public void onClick(View view) {
						displayVideo(video_id, folder_id);
					}
				});
			}
					
			return convertView;
		}
		
		/**
		 * Flips the check using the image's string tag as the current state and mirrors the change
		 * into select_list; tag "false" at position 3 becomes "true" and adds key 3.
		 */
		private void controlCheck(ImageView imv, int position) {
			// Toggle the selected state
			boolean isRemoveBefore = Boolean.parseBoolean(imv.getTag().toString());
			if(isRemoveBefore){
				imv.setImageResource(R.drawable.ic_remove_unchecked);
				imv.setTag("false");
				select_list.remove(position);
			}else{
				imv.setImageResource(R.drawable.ic_remove_checked);
				imv.setTag("true");
				select_list.put(position, position);
			}
		}
		
		private class ListContent {
			ImageView imv_remove;
			VideoThumbView imv_image;
			RelativeLayout rl_item_video;
			TextView tv_video_name;
			TextView tv_cach_status;
			TextView tv_date;
			TextView tv_duration;
			TextView tv_file_size;
			ImageView imv_drag;
		}
		
		/**
		 * Clears the selection and redraws rows, so after any refresh no row is checked.
		 */
		public void refreshView(){
			select_list.clear();
			notifyDataSetChanged();
		}
		
		/**
		 * Walks list_video in order and returns the videos whose positions are checked: checks at
		 * 2 and 0 of a 4-video list give videos 0 and 2, in that order.
		 */
		public List<Video> getSelectPlaylist(){
			List<Video> list_video_select = new ArrayList<Video>();
			for(int i=0;i<list_video.size();i++){
				if(select_list.containsKey(i)){
					Video playOwnerVideo = list_video.get(i);
					list_video_select.add(playOwnerVideo);
				}
			}
			return list_video_select;
		}
	}
    
    /**
     * Removes download entries and real files for list_video_select off the UI thread; the caller
     * has already deleted the database records before this starts.
     */
    private class DeleteVideoTask extends AsyncTask<Boolean, Integer, String> {
		@Override
		protected String doInBackground(Boolean... params) {
			DownloadManager dm = DownloadManager.getInstance();
			for(int i=0;i<list_video_select.size();i++){
				Video playOwnerVideo = list_video_select.get(i);
				String video_id = playOwnerVideo.getVideoID();
				dm.deleteDownloadForVideo(video_id);
				db.deleteRealFileVideo(video_id);				
			}
			return "";
		}
    	
    	@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Closes the progress dialog; the list was refreshed when the task was started.
			removeDialog(PROGRESS_DELETE_FILES);
		}
    }
    
    /**
     * Deletes each selected video's file from the video directory and its download entry, then
     * refreshes so rows show the new state.
     */
    private class ClearCachesTask extends AsyncTask<Boolean, Integer, String> {
		@Override
		protected String doInBackground(Boolean... params) {
			try {
				DownloadManager dm = DownloadManager.getInstance();
				for(int i=0;i<list_video_select.size();i++){
					Video playOwnerVideo = list_video_select.get(i);
					String video_id = playOwnerVideo.getVideoID();
				    File video_file = new File(Utils.getVideoDir(), video_id + ".mp4");
				    // Delete file
				    if(video_file.exists()){
				    	video_file.delete();
				    }
				    // Delete download record
				    dm.deleteDownloadForVideo(video_id);
				}				
			} catch (IOException e) {
				// An IOException anywhere in the loop skips the remaining videos and is only
				// printed.
				e.printStackTrace();
			}
			return "";
		}
    	
    	@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			removeDialog(PROGRESS_CLEAR_CACHES);
			
			// Runs on the UI thread after the files are gone, so the rows are redrawn.
			displayView();
		}
    }
}
