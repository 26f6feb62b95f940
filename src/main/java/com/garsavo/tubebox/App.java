package com.garsavo.tubebox;

import android.app.Application;

import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.dm.DownloadManager;
import com.garsavo.tubebox.player.MediaData;

/**
 * The one Application: opens the database and brings back stored downloads at start, and holds
 * the settings and the playback state shared by screens and services.
 */
public class App extends Application {

	/**
	 * 3 columns by 3 rows on the dashboard.
	 */
	private static final int NUM_FOLDER_PER_PAGE = 9;

	private static App sInstance = null;

	private Config mConfig;
	private MediaData mMediaData;

	public static App getInstance() {
		return sInstance;
	}

	public static int getNumFolderPerPage() {
		return NUM_FOLDER_PER_PAGE;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;

		// Every DB call needs the helper made here, and load() needs the DB.
		DB.getInstance().createDB(this);
		DownloadManager.getInstance().load();
	}

	public synchronized Config getConfig() {
		if (mConfig == null) {
			mConfig = new Config(this);
		}
		return mConfig;
	}

	public synchronized MediaData getMediaData() {
		if (mMediaData == null) {
			mMediaData = new MediaData();
		}
		return mMediaData;
	}
}
