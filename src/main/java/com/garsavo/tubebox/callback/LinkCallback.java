/*
 * Adds an onSuccess overload taking a String; it and onFailure do nothing unless a subclass
 * overrides them.
 */
package com.garsavo.tubebox.callback;

import com.garsavo.tubebox.net.MBError;

public class LinkCallback extends APICallback {
	public void onSuccess(String link) {

	}

	@Override
	public void onFailure(MBError exception) {
		super.onFailure(exception);
	}
}
