/*
 * Shows one Download as a list row: a thumbnail, a title, a round progress bar and a detail line.
 * setData stores the record and fills the fixed parts once. updateView, which needs setData to
 * have run first, rereads the record's size, offset, speed and status to redraw the progress and
 * text. VideoConnection calls updateView from its progress, cancel and finish callbacks while this
 * view is attached.
 */
package com.garsavo.tubebox.dm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.ui.RoundProgress;
import com.garsavo.tubebox.ui.VideoThumbView;
import com.garsavo.tubebox.util.Utils;

public class DownloadItemView extends RelativeLayout {

	private Context mContext;
	private VideoThumbView mIconView;
	private TextView mTitleView;
	private TextView mDetailView;
	private Download mData;
	private RoundProgress mProgressBar;
	public DownloadItemView(Context context) {
		super(context);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the row layout into this view itself (attach is true), so the findViewById
		// calls below find its children.
		inflater.inflate(R.layout.item_download_view, this, true);
		mIconView = (VideoThumbView)findViewById(R.id.tb_item_download_image);
		mTitleView = (TextView)findViewById(R.id.title);
		mProgressBar = (RoundProgress)findViewById(R.id.blue_progress_bar_download);
		mDetailView = (TextView)findViewById(R.id.detail);
	}
	
	public void setData(Download video) {
		mData = video;
		mIconView.load(video.getVideoThumb(), video.getVideoID());
		mTitleView.setText(video.getVideoTitle());
	}
	
	/**
	 * Reads mData, so setData must come first; the bar's max is size and its progress is offset,
	 * e.g. 1,000,000 of 4,000,000 bytes fills a quarter.
	 */
	public void updateView() {
		Download video = mData;
		mProgressBar.setMax(video.getSize());
		mProgressBar.setProgress(video.getOffset());
		// Made visible on each call so that only the finished case below hides it.
		mProgressBar.setVisibility(View.VISIBLE);
		switch(video.getStatus()) {
		case Download.STATUS_PENDING:
			mDetailView.setText(mContext.getString(R.string.loading));
			break;
		case Download.STATUS_DOWNLOADING:
			// Detail reads as offset of size, then speed per second, each formatted by
			// Utils.getSizeString.
			mDetailView.setText(String.format("%s %s %s (%s / sec)", Utils.getSizeString(video.getOffset()), mContext.getString(R.string.of), Utils.getSizeString(video.getSize()), Utils.getSizeString(video.getSpeed())));
			break;
		case Download.STATUS_PAUSED:
			mDetailView.setText(String.format("%s - %s %s %s", mContext.getString(R.string.paused), Utils.getSizeString(video.getOffset()), mContext.getString(R.string.of), Utils.getSizeString(video.getSize())));
			break;
		case Download.STATUS_FINISHED:
			mProgressBar.setVisibility(View.GONE);
			mDetailView.setText(mContext.getString(R.string.completed) + " - " + Utils.getSizeString(video.getSize()));
			break;
		case Download.STATUS_ERROR:
			mDetailView.setText(mContext.getString(R.string.error_dot));
			break;
		}
	}
}
