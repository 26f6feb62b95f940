/*
 * Adds an onSuccess overload for a Playlist list; onFailure is overridden with an empty body, so
 * both do nothing until overridden.
 */
package com.garsavo.tubebox.callback;

import com.garsavo.tubebox.data.Playlist;
import com.garsavo.tubebox.net.MBError;

import java.util.List;

public class PlaylistCallback extends APICallback {

	public void onSuccess(List<Playlist> playlists) {

	}

	@Override
	public void onFailure(MBError exception) {

	}
}
