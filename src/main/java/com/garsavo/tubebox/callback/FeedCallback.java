/*
 * Adds an onSuccess overload for a Video list; onFailure is overridden with an empty body, so both
 * do nothing until overridden.
 */
package com.garsavo.tubebox.callback;

import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.net.MBError;

import java.util.List;

public class FeedCallback extends APICallback {

	public void onSuccess(List<Video> videos) {

	}

	@Override
	public void onFailure(MBError exception) {

	}
}
