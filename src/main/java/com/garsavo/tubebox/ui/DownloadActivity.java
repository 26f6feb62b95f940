/*
 * Lists the downloads held by the DownloadManager singleton and lets the user act on them one at a
 * time or all together. The activity keeps the list that getConnectionList returns and reads every
 * row from it, so after a manager call, reloadData only needs to notify the adapter. Each
 * VideoConnection caches its own DownloadItemView, which getView reuses in place of convertView.
 * Those cached views are cleared when the activity is created and again when it is destroyed, so
 * rows are always built with this activity's context. Tapping a row opens a per-download dialog,
 * and the edit button opens a dialog whose actions apply to all downloads.
 */
package com.garsavo.tubebox.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.dm.DownloadItemView;
import com.garsavo.tubebox.dm.DownloadManager;
import com.garsavo.tubebox.dm.VideoConnection;
import com.garsavo.tubebox.util.Utils;

import java.util.List;

public class DownloadActivity extends Activity {
	private ImageButton	btn_back, btn_edit;
	private TextView tv_header_title, tv_no_items;
	private Context mContext;
	private ListView mListView;
	/**
	 * This is the list the manager returned, and the adapter indexes it on every call to count or
	 * draw rows.
	 */
	private List<VideoConnection> mConnectionList;
	private DownloadListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);	
		
		tv_header_title = (TextView)findViewById(R.id.tv_header_title);
		tv_no_items = (TextView)findViewById(R.id.tv_no_items);
		mListView = (ListView)findViewById(R.id.tb_download_list);		
		mContext = this;
		tv_header_title.setText(getString(R.string.downloads));
		tv_no_items.setText(getString(R.string.no_item));
		
		btn_edit = (ImageButton)findViewById(R.id.btn_right);
		btn_back = (ImageButton)findViewById(R.id.btn_left);
		DownloadManager dManager = DownloadManager.getInstance();
		mConnectionList = dManager.getConnectionList();
		
		btn_back.setImageResource(R.drawable.ic_back);
		btn_edit.setImageResource(R.drawable.btn_ic_edit_selector);
		
		//set event onItemClick
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// pos can index mConnectionList directly because each adapter row is one entry of
				// that list, in the same order.
				final VideoConnection dl = mConnectionList.get(pos);
				View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_download, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				final AlertDialog dialog = builder.create();
				// Zero spacing lets the inflated layout fill the dialog with no extra padding
				// around it.
				dialog.setView(dialogView, 0, 0, 0, 0);
				LinearLayout download_dialog = (LinearLayout) dialogView.findViewById(R.id.download_dialog);
				TextView tv_title = (TextView) dialogView.findViewById(R.id.title_dialog);
				tv_title.setText(dl.getData().getVideoTitle());
				ImageView icon = (ImageView) dialogView.findViewById(R.id.icon_dialog);
				icon.setImageResource(R.drawable.ic_move);
				TextView btn_pause = (TextView) dialogView.findViewById(R.id.tv_pause_all);
				TextView btn_resume = (TextView) dialogView.findViewById(R.id.tv_resume_all);
				TextView btn_remove = (TextView) dialogView.findViewById(R.id.tv_clear_all);
				//set text for button
				btn_pause.setText(getResources().getString(R.string.pause_download));
				btn_resume.setText(getResources().getString(R.string.resume_download));
				btn_remove.setText(getResources().getString(R.string.remove_download));
				// Only one of pause or resume is offered. An unfinished download that is paused or
				// has an error gets resume, a running one gets pause, and a finished one gets
				// neither, with remove relabelled to remove it from the list only.
				if (!dl.getData().isFinished()) {
					if(dl.isPause() || dl.getData().isError()){
						btn_resume.setVisibility(View.VISIBLE);
						btn_pause.setVisibility(View.GONE);
					}
					else{
						btn_resume.setVisibility(View.GONE);
						btn_pause.setVisibility(View.VISIBLE);
					}
					btn_remove.setText(getResources().getString(R.string.remove_download));
				}
				else{
					btn_pause.setVisibility(View.GONE);
					btn_resume.setVisibility(View.GONE);
					btn_remove.setText(getResources().getString(R.string.remove_from_list));
				}
				download_dialog.setMinimumWidth(Utils.getDefaultDialogWidth(DownloadActivity.this));
				//button remove download item
				btn_remove.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DownloadManager.getInstance().removeDownload(dl);
						// Removal changes the list's length, so the adapter is notified before the
						// dialog closes; the pause and resume handlers below only dismiss.
						reloadData();
						dialog.dismiss();
					}
				});
				//button pause
				btn_pause.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						DownloadManager.getInstance().pauseDownload(dl);
						dialog.dismiss();
					}
				});
				//button resume
				btn_resume.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						DownloadManager.getInstance().resumeDownload(dl);
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
		//close DownloadActivity
		btn_back.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//show the actions dialog for all downloads
		btn_edit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDownloadDialog();
			}
		});

		// Dropping views cached by an earlier activity instance makes getView build fresh
		// DownloadItemViews with this activity as their context.
		for (VideoConnection connection : mConnectionList) {
			connection.setView(null);
		}
		tv_no_items.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		mAdapter = new DownloadListAdapter(this);
		mListView.setAdapter(mAdapter);
		// With zero rows, ListView hides itself and shows tv_no_items, which overrides the
		// visibility set just above.
		mListView.setEmptyView(tv_no_items);
	}

	@Override
	public void onDestroy() {
		// This detaches the views again so no connection keeps a row view of this finished
		// activity.
		for (VideoConnection connection : mConnectionList) {
			connection.setView(null);
		}
		super.onDestroy();
	}
	
	/**
	 * The adapter ignores convertView and keeps one view per connection, so the same connection
	 * always returns the same row view.
	 */
	private class DownloadListAdapter extends BaseAdapter {
		Context mContext;
		
		public DownloadListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VideoConnection conn = mConnectionList.get(position);
			DownloadItemView v = conn.getView();
			// A view is created and cached on the connection only the first time its row is drawn
			// after the cache was cleared.
			if (v == null) {
				v = new DownloadItemView(mContext);
				conn.setView(v);
			}
			// Data is re-applied and the view refreshed on every draw, so a reused view shows the
			// connection's current state.
			v.setData(conn.getData());
			v.updateView();
			return v;
		}

		@Override
		public int getCount() {
			// An empty or missing list gives zero rows, and the list's empty view, tv_no_items, shows.
			return mConnectionList != null ? mConnectionList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mConnectionList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows carry no stable id, and the click handler relies on pos instead.
			return 0;
		}
	}
	
	/**
	 * Because the adapter reads mConnectionList live, a notify is enough to redraw after the
	 * manager changes that list.
	 */
	private void reloadData(){
		mAdapter.notifyDataSetChanged();
	}
	
	//show dialog with actions for all downloads
	public void showDownloadDialog(){
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_download, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		LinearLayout download_dialog = (LinearLayout) view.findViewById(R.id.download_dialog);
		TextView tv_title = (TextView) view.findViewById(R.id.title_dialog);
		ImageView imv_icon = (ImageView) view.findViewById(R.id.icon_dialog);
		TextView btn_removeComplete = (TextView) view.findViewById(R.id.tv_clear_all);
		TextView btn_pauseAll = (TextView) view.findViewById(R.id.tv_pause_all);
		TextView btn_resumeAll = (TextView) view.findViewById(R.id.tv_resume_all);
		
		download_dialog.setMinimumWidth(Utils.getDefaultDialogWidth(this));
		tv_title.setText(getResources().getString(R.string.select_action));
		imv_icon.setImageResource(R.drawable.ic_move);
		btn_removeComplete.setText(getResources().getString(R.string.clear_completed));
		btn_pauseAll.setText(getResources().getString(R.string.pause_all));
		btn_resumeAll.setText(getResources().getString(R.string.resume_all));
		//button remove completed item
		btn_removeComplete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DownloadManager.getInstance().clearCompleted();
				reloadData();
				dialog.dismiss();
			}
		});
		//button pause all download item
		btn_pauseAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DownloadManager.getInstance().pauseAll();
				reloadData();
				dialog.dismiss();
			}
		});
		//button resume all download item
		btn_resumeAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DownloadManager.getInstance().resumeAll();
				reloadData();
				dialog.dismiss();
			}
		});
		dialog.show();
	}	
	
}
