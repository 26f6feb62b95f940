/*
 * Builds one row of up to three video thumbnails from an inflated layout, each inside a clickable
 * frame that shares the caller's listener. Each frame's tag holds its video's global position, so
 * the listener can tell which one was tapped. setSelection gives one frame a green background
 * after resetting the filled frames to white. Any exception while building the row is shown as a
 * toast instead of being thrown.
 */
package com.garsavo.tubebox.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.util.BaseActivity;

import java.util.List;

public class GalleryPortraitItemView {

	private BaseActivity activity;
	private View view;
	private List<Video> arrVideo;
	
	/**
	 * Frames and thumbnails are kept in parallel arrays, so index i addresses the same slot in
	 * both.
	 */
	private RelativeLayout[] arrFrame; 
	
	private VideoThumbView[] arrImvThumb;
	
	private RelativeLayout rl_frame_1;
	private RelativeLayout rl_frame_2;
	private RelativeLayout rl_frame_3;
	
	private VideoThumbView imv_1;
	private VideoThumbView imv_2;
	private VideoThumbView imv_3;
	
	public GalleryPortraitItemView(BaseActivity main, List<Video> data, View.OnClickListener listener, int index) {
		
		try{
			activity = main;
			arrVideo = data;
			
			LayoutInflater li = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			view = li.inflate(R.layout.item_video_thumb_view_horizontal, null, false);
			view.setClickable(true);
			
			rl_frame_1 = (RelativeLayout) view.findViewById(R.id.rl_frame_1);
			rl_frame_2 = (RelativeLayout) view.findViewById(R.id.rl_frame_2);
			rl_frame_3 = (RelativeLayout) view.findViewById(R.id.rl_frame_3);
			
			imv_1 = (VideoThumbView) view.findViewById(R.id.imv_thumb_view_1);
			imv_2 = (VideoThumbView) view.findViewById(R.id.imv_thumb_view_2);
			imv_3 = (VideoThumbView) view.findViewById(R.id.imv_thumb_view_3);
			
			arrFrame = new RelativeLayout[]{rl_frame_1, rl_frame_2, rl_frame_3};
			arrImvThumb = new VideoThumbView[]{imv_1, imv_2, imv_3};
			
			int i;
			// All three frames start hidden and share the listener; only the slots filled below
			// become visible, so a short row leaves its trailing slots blank.
			for (i=0; i<arrFrame.length; i++){
				arrFrame[i].setVisibility(View.INVISIBLE);
				arrFrame[i].setOnClickListener(listener);
			}
			
			// Each video takes one slot in order, so the list fits at most three entries.
			for (i=0; i<arrVideo.size(); i++){
				Video v = arrVideo.get(i);
				arrImvThumb[i].load(v.getThumbURL(), v.getVideoID());
				arrFrame[i].setVisibility(View.VISIBLE);
				// index is the position just past this row's last video, so slot i is tagged index
				// - size + i; for example, index 6 with 3 videos tags the slots 3, 4 and 5.
				arrFrame[i].setTag(index - arrVideo.size() + i);
				arrFrame[i].setBackgroundResource(R.drawable.shape_white);
			}
		} catch (Exception e ) {
			Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Only filled slots are reset; hidden slots keep their background.
	 */
	public void resetFrame(){
		for (int i=0; i<arrVideo.size(); i++){
			arrFrame[i].setBackgroundResource(R.drawable.shape_white);
		}
	}
	
	public View getView (){
		return view;
	}
	
	/**
	 * i is a slot index from 0 to 2 within this row, not the global position stored in the tag.
	 */
	public void setSelection(int i){
		resetFrame();
		arrFrame[i].setBackgroundResource(R.drawable.shape_green);
	}
	
	
}
