/*
 * Adds an onSuccess overload for a Subcription list; onFailure is overridden with an empty body,
 * so both do nothing until overridden.
 */
package com.garsavo.tubebox.callback;

import com.garsavo.tubebox.data.Subcription;
import com.garsavo.tubebox.net.MBError;

import java.util.List;

public class SubscriptionCallback extends APICallback {

	public void onSuccess(List<Subcription> subcriptions) {

	}

	@Override
	public void onFailure(MBError exception) {

	}

}
