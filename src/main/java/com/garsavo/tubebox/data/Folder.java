/*
 * Holds one folder's id, title, secure flag with its passcode, index, count and creation time
 * through plain getters and setters, with no checks between fields.
 */
package com.garsavo.tubebox.data;

import java.util.Date;

/**
 * Plain holder for one folder (playlist) row; a new folder is stamped with the time it is made.
 */
public class Folder {
	/**
	 * 0 until setID is called, as are mIndex and mCount; mSecure starts false.
	 */
	private int mID;
	private String mTitle;
	private boolean mSecure;
	private String mPasscode;
	private int mIndex;
	private int mCount;
	private Date mCreatedAt;

	/**
	 * Until setCreatedAt replaces it, getCreatedAt returns this construction time and is never
	 * null.
	 */
	public Folder() {
		mCreatedAt = new Date();
	}

	public int getID() {
		return mID;
	}
	public void setID(int iD) {
		this.mID = iD;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		this.mTitle = title;
	}
	public boolean isSecure() {
		return mSecure;
	}
	public void setSecure(boolean secure) {
		this.mSecure = secure;
	}
	public String getPasscode() {
		return mPasscode;
	}
	public void setPasscode(String passcode) {
		this.mPasscode = passcode;
	}
	public int getIndex() {
		return mIndex;
	}
	public void setIndex(int index) {
		this.mIndex = index;
	}
	public int getCount() {
		return mCount;
	}
	public void setCount(int count) {
		this.mCount = count;
	}
	public Date getCreatedAt() {
		return mCreatedAt;
	}
	public void setCreatedAt(Date createdAt) {
		this.mCreatedAt = createdAt;
	}
}
