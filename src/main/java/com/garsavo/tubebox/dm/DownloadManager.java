/*
 * Keeps the in-memory list of VideoConnection objects, one per download, reached through the
 * shared instance that getInstance creates on first use. New downloads are saved to the DB before
 * their connection starts. load rebuilds the list from the DB when it is empty and restarts those
 * in error. The pause, resume, clear and remove methods pick connections by their Download status
 * and keep the list, DB rows, stored links and cached files in step.
 */
package com.garsavo.tubebox.dm;

import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadManager {
	private List<VideoConnection> mConnectionList;
	
	/**
	 * Shared instance, created by the first getInstance call.
	 */
	private static DownloadManager sInst = null;
	public DownloadManager() {
		mConnectionList = new ArrayList<VideoConnection>();
	}
	
	/**
	 * Saves the record in the DB before the transfer begins, then starts it at once.
	 */
	public void addConnection(String videoId, String videoTitle, String videoThumb) {
		Download item = new Download(videoId, videoTitle, videoThumb);
		DB.getInstance().addDownload(item);
		VideoConnection con = new VideoConnection(item);
		mConnectionList.add(con);
		con.start();
	}
	
	/**
	 * On an empty list, builds one connection per stored download but starts only those in error;
	 * otherwise restarts the errored ones already listed. Paused and pending records are listed
	 * but not started.
	 */
	public void load() {
		if (mConnectionList == null || mConnectionList.size() == 0) {
			mConnectionList = new ArrayList<VideoConnection>();
			List<Download> items = DB.getInstance().getDownloads();
			for (Download item : items) {
				VideoConnection con = new VideoConnection(item);
				mConnectionList.add(con);
				if (item.isError()) {
					con.start();
				}
			}
		}
		else {
			for (int i=0; i<mConnectionList.size(); i++) {
				VideoConnection conn = mConnectionList.get(i);
				if (conn.getData().isError()) {
					conn.start();
				}
			}
		}
	}
	
	public void pauseAll() {
		for (VideoConnection con : mConnectionList) {
			// Pending ones are included because start may still be looking up the link; pause
			// marks them paused.
			if (con.getData().getStatus() == Download.STATUS_DOWNLOADING || con.getData().getStatus() == Download.STATUS_PENDING) {
				con.pause();
			}
		}
	}
	
	public void resumeAll() {
		for (VideoConnection con : mConnectionList) {
			if (con.getData().isPaused() || con.getData().isError()) {
				con.start();
			}
		}
	}
	
	/**
	 * Rebuilds the list from a copy so finished items can be dropped while iterating; dropped
	 * connections are detached from their row views.
	 */
	public void clearCompleted() {
		try {
			List<VideoConnection> list = new ArrayList<VideoConnection>();
			list.addAll(mConnectionList);
			mConnectionList.clear();
			for (VideoConnection con : list) {
				if (con.getData().isFinished()) {
					con.setView(null);
				}
				else {
					mConnectionList.add(con);
				}
			}
			// Removes finished records from the DB after the list is rebuilt.
			DB.getInstance().deleteCompletedDownloads();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Null is ignored; only paused or failed downloads restart, so a running transfer is not
	 * started a second time.
	 */
	public void resumeDownload(VideoConnection connection) {
		if (connection != null) {
			if (connection.getData().isPaused() || connection.getData().isError())
				connection.start();
		}
	}
	
	public void pauseDownload(VideoConnection connection) {
		if (connection != null) {
			if (connection.getData().isFinished()) return;
			connection.pause();
		}

	}
	
	/**
	 * Stops the transfer, then deletes the DB record and the stored link, drops the connection
	 * from the list and deletes the cached file. Any exception is printed and skips the remaining
	 * steps.
	 */
	public void removeDownload(VideoConnection connection) {
		try {
			connection.pause();
			String videoID = connection.getData().getVideoID();
			DB.getInstance().deleteDownload(connection.getData());
			DB.getInstance().removeVideoLink(videoID);
			
			mConnectionList.remove(connection);
			// Only the cached copy is deleted; a finished file that onPostExecute moved to the
			// video directory stays.
			File f = new File(Utils.getCachedDir(), videoID + ".mp4");
			if (f.exists()) {
				f.delete();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns at once when the DB has no download for this video; otherwise it finds the first
	 * matching connection and tears it down as removeDownload does. If no listed connection
	 * matches, nothing is deleted.
	 */
	public void deleteDownloadForVideo(String videoID) {
		DB db = DB.getInstance();
		if (!db.isExistDownload(videoID)) {
			return;
		}
		try {
			VideoConnection dl = null;
			for (VideoConnection con : mConnectionList) {
				if (videoID.equals(con.getData().getVideoID())) {
					dl = con;
					break;
				}
			}
			if (dl != null) {
				dl.pause();
				db.deleteDownload(dl.getData());
				db.removeVideoLink(videoID);
		
				mConnectionList.remove(dl);
				File f = new File(Utils.getCachedDir(), videoID + ".mp4");
				if (f.exists()) {
					f.delete();
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the live list, so callers see and change the same entries the manager uses.
	 */
	public List<VideoConnection> getConnectionList() {
		return mConnectionList;
	}
	
	public static DownloadManager getInstance() {
		if (sInst == null) {
			sInst = new DownloadManager();
		}
		return sInst;
	}
	
}
