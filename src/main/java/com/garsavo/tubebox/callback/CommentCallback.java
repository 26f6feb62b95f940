/*
 * Adds an onSuccess overload taking a Comment list; it and onFailure do nothing unless a subclass
 * overrides them.
 */
package com.garsavo.tubebox.callback;

import com.garsavo.tubebox.data.Comment;
import com.garsavo.tubebox.net.MBError;

import java.util.List;

public class CommentCallback extends APICallback {

	public void onSuccess(List<Comment> comments) {

	}

	@Override
	public void onFailure(MBError exception) {
		super.onFailure(exception);
	}
}
