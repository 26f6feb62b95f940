package com.garsavo.tubebox.callback;

import com.garsavo.tubebox.net.MBError;

/**
 * Base for all API callbacks; both hooks are empty, so a subclass overrides only the outcomes it
 * cares about.
 */
public abstract class APICallback {
	/**
	 * Raise when Action completes successfully
	 */
	public void onSuccess() {

	}
	

	/**
	 * Raise when operation fails
	 * 
	 * @param e Error Object
	 */
	public void onFailure(MBError e) {

	}
}
