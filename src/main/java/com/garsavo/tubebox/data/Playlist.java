package com.garsavo.tubebox.data;

/**
 * One of the account's playlists; XMLDataParser fills the fields directly.
 */
public class Playlist {
	String mId;
	String mTitle;

	public String getId() {
		return mId;
	}
	public String getTitle() {
		return mTitle;
	}
}
