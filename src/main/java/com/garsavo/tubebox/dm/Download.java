/*
 * Holds the record of one video download: its identifiers and display fields, byte counts, a
 * status code and timestamps, filled by the constructors and plain accessors. The status constants
 * are the states that the three status checks read. Offset is the number of bytes already written
 * and size is the expected total, both counted in bytes as int.
 */
package com.garsavo.tubebox.dm;

import java.util.Date;

public class Download {
	/**
	 * Status codes stored in mStatus; PENDING is the starting state set by both constructors, and
	 * VideoConnection moves the record through DOWNLOADING, PAUSED, FINISHED and ERROR.
	 */
	public static final int STATUS_PENDING = 0;
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_PAUSED = 2;
	public static final int STATUS_FINISHED = 3;
	public static final int STATUS_ERROR = 4;
	
	/**
	 * Stays 0 until setID is called; neither constructor sets it.
	 */
	private int mID;
	private String mVideoID;
	private String mVideoTitle;
	private String mVideoThumb;
	/**
	 * Total length in bytes, zero until set; VideoConnection fills it from the response content
	 * length while it is not positive.
	 */
	private int mSize;
	private int mSpeed;
	/**
	 * Bytes already written to the cached file; a positive value makes the next transfer send a
	 * range request from here and append to that file.
	 */
	private int mOffset;
	private int mStatus;
	private Date mCreatedAt;
	private Date mFinishedAt;
	/**
	 * Media URL the transfer reads from, set by VideoConnection before each download starts.
	 */
	private String mDirectLink;
	/**
	 * Leaves the video fields and the link null; only offset, status and creation time get
	 * starting values.
	 */
	public Download() {
		mOffset = 0;
		mStatus = STATUS_PENDING;
		mCreatedAt = new Date();
	}
	
	public Download(String videoID, String videoTitle, String videoThumb) {
		mVideoID = videoID;
		mVideoTitle = videoTitle;
		mVideoThumb = videoThumb;
		mCreatedAt = new Date();
		mStatus = STATUS_PENDING;
		mOffset = 0;
	}
	
	
	public int getID() {
		return mID;
	}
	public void setID(int iD) {
		this.mID = iD;
	}
	public String getVideoID() {
		return mVideoID;
	}
	public void setVideoID(String videoID) {
		this.mVideoID = videoID;
	}
	public String getVideoTitle() {
		return mVideoTitle;
	}
	public void setVideoTitle(String videoTitle) {
		this.mVideoTitle = videoTitle;
	}
	public String getVideoThumb() {
		return mVideoThumb;
	}
	public void setVideoThumb(String videoThumb) {
		this.mVideoThumb = videoThumb;
	}
	public int getSize() {
		return mSize;
	}
	public void setSize(int size) {
		this.mSize = size;
	}
	public int getSpeed() {
		return mSpeed;
	}
	public void setSpeed(int speed) {
		this.mSpeed = speed;
	}
	public int getStatus() {
		return mStatus;
	}
	public void setStatus(int status) {
		this.mStatus = status;
	}
	
	public int getOffset() {
		return mOffset;
	}

	public void setOffset(int offset) {
		this.mOffset = offset;
	}

	public Date getCreatedAt() {
		return mCreatedAt;
	}
	public void setCreatedAt(Date createdAt) {
		this.mCreatedAt = createdAt;
	}
	public Date getFinishedAt() {
		return mFinishedAt;
	}
	public void setFinishedAt(Date finishedAt) {
		this.mFinishedAt = finishedAt;
	}
	public String getDirectLink() {
		return mDirectLink;
	}
	public void setDirectLink(String link) {
		this.mDirectLink = link;
	}
	
	public boolean isPaused() {
		return mStatus == STATUS_PAUSED;
	}
	public boolean isFinished() {
		return mStatus == STATUS_FINISHED;
	}
	public boolean isError() {
		return mStatus == STATUS_ERROR;
	}
}
