/*
 * Carries one comment's title, author id and name, text and creation time, with no checks and no
 * derived values.
 */
package com.garsavo.tubebox.data;

import java.util.Date;

/**
 * Plain holder for one comment entry; fields the feed lacks stay null.
 */
public class Comment {
	private String mTitle;
	private String mAuthorID;
	private String mAuthorName;
	private String mContent;
	/**
	 * Kept by reference, so a caller that changes the Date afterwards also changes this comment's
	 * time.
	 */
	private Date mCreatedAt;

	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		this.mTitle = title;
	}
	public String getAuthorID() {
		return mAuthorID;
	}
	public void setAuthorID(String authorID) {
		this.mAuthorID = authorID;
	}
	public String getAuthorName() {
		return mAuthorName;
	}
	public void setAuthorName(String authorName) {
		this.mAuthorName = authorName;
	}
	public String getContent() {
		return mContent;
	}
	public void setContent(String content) {
		this.mContent = content;
	}
	public Date getCreatedAt() {
		return mCreatedAt;
	}
	public void setCreatedAt(Date createdAt) {
		this.mCreatedAt = createdAt;
	}
}
