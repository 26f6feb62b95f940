/*
 * Mutable holder for one video's fields, read and written only through its getters and setters;
 * XMLDataParser.parseVideoList fills it from a feed entry and keeps it only when the video ID was
 * set.
 */
package com.garsavo.tubebox.data;

import java.util.Date;

public class Video {
	/**
	 * XMLDataParser sets none of mID, mFolderID, mType, size or mIndex, so they keep their zero
	 * defaults unless a setter is called elsewhere.
	 */
	private int mID;
	/**
	 * Filled from the yt:videoid text; parseVideoList drops any Video whose ID is still null after
	 * parsing.
	 */
	private String mVideoID;
	private String mTitle;
	/**
	 * Filled from a media:thumbnail url attribute, taking the second thumbnail whenever the feed
	 * lists more than one.
	 */
	private String mThumbURL;
	private String mDescription;
	private String mAuthorID;
	private String mAuthorName;
	/**
	 * Parsed from the entry's published text through Utils.parseDate.
	 */
	private Date mCreatedAt;
	/**
	 * Taken from the media:content duration attribute through Utils.parseInt.
	 */
	private int mDuration;
	/**
	 * Like and dislike counts are kept as the raw yt:rating attribute text; DOM getAttribute gives
	 * an empty string, not null, when the attribute is missing.
	 */
	private String mLikeCount;
	private String mDislikeCount;
	/**
	 * Taken from the yt:statistics viewCount attribute through Utils.parseInt.
	 */
	private int mViewCount;
	private int mFolderID;
	private int mType;
	private long size;
	private int mIndex;
	
	public String getDescription() {
		return mDescription;
	}
	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}
	public String getLikeCount() {
		return mLikeCount;
	}
	public void setLikeCount(String mLikeCount) {
		this.mLikeCount = mLikeCount;
	}
	public String getDislikeCount() {
		return mDislikeCount;
	}
	public void setDislikeCount(String mDislikeCount) {
		this.mDislikeCount = mDislikeCount;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public int getID() {
		return mID;
	}
	public void setID(int mID) {
		this.mID = mID;
	}
	public String getVideoID() {
		return mVideoID;
	}
	public void setVideoID(String mVideoID) {
		this.mVideoID = mVideoID;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}
	public int getDuration() {
		return mDuration;
	}
	public void setDuration(int mDuration) {
		this.mDuration = mDuration;
	}
	public int getViewCount() {
		return mViewCount;
	}
	public void setViewCount(int mViewCount) {
		this.mViewCount = mViewCount;
	}
	public String getThumbURL() {
		return mThumbURL;
	}
	public void setThumbURL(String mThumbURL) {
		this.mThumbURL = mThumbURL;
	}
	public int getFolderID() {
		return mFolderID;
	}
	public void setFolderID(int mFolderID) {
		this.mFolderID = mFolderID;
	}
	public int getType() {
		return mType;
	}
	public void setType(int mType) {
		this.mType = mType;
	}

	public Date getCreatedAt() {
		return mCreatedAt;
	}
	public void setCreatedAt(Date mCreatedAt) {
		this.mCreatedAt = mCreatedAt;
	}
	public String getAuthorID() {
		return mAuthorID;
	}
	public void setAuthorID(String mAuthor) {
		this.mAuthorID = mAuthor;
	}
	public String getAuthorName() {
		return mAuthorName;
	}
	public void setAuthorName(String mAuthorName) {
		this.mAuthorName = mAuthorName;
	}
	public int getIndex() {
		return mIndex;
	}
	public void setIndex(int mIndex) {
		this.mIndex = mIndex;
	}
}
