package com.garsavo.tubebox.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Playback state handed between YouTubePlayerActivity and AudioService through App: the list of
 * video ids, the position of the playing one in it, the seek position in ms and the loop mode
 * (0 off, 1 repeat the video, 2 repeat the list).
 */
public class MediaData {

	private List<String> mVideoIDs = new ArrayList<String>();
	private int mIndex;
	private int mSeek;
	private int mLoopMode;
	/**
	 * Id of the video at mIndex when it was set, or null when the index was outside the list.
	 */
	private String mVideoIDPlaying;
	
	public MediaData() {
	}
	
	/**
	 * The ids are copied: the player clears and refills its own list on every resume.
	 */
	public void setMediaData(int index, int seek, int loopMode, List<String> videoIDs) {
		mVideoIDs = (videoIDs == null ? new ArrayList<String>() : new ArrayList<String>(videoIDs));
		mLoopMode = loopMode;
		setPlaying(index, seek);
	}
	
	/**
	 * The service's update: the video at index in the list, from seek ms.
	 */
	public void setPlaying(int index, int seek) {
		mIndex = index;
		mSeek = seek;
		mVideoIDPlaying = (index >= 0 && index < mVideoIDs.size() ? mVideoIDs.get(index) : null);
	}
	
	public String getVideoIDPlaying() {
		return mVideoIDPlaying;
	}
	
	public int getCurrentSeek() {
		return mSeek;
	}
	
	public int getIndex() {
		return mIndex;
	}
	
	public int getLoopMode() {
		return mLoopMode;
	}
	
	public List<String> getVideoIDs() {
		return mVideoIDs;
	}
}
