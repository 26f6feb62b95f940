package com.garsavo.tubebox.data;

/**
 * One subscription of the account; XMLDataParser fills the fields directly.
 */
public class Subcription {
	String mId;
	String mTitle;
	String mUserName;
	/**
	 * The subscribed channel's thumbnail URL.
	 */
	String mLink;

	public String getmId() {
		return mId;
	}
	public String getmUserName() {
		return mUserName;
	}
	public String getmLink() {
		return mLink;
	}
}
