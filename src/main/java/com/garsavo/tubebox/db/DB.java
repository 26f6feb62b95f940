/*
 * Stores the app's folders, saved videos, cached video links, cache timestamps and download
 * records in SQLite through mStoreHelper, and keeps each folder's cover image on disk in step with
 * its contents. Most methods open a database, run one query or write, close it, and print any
 * exception instead of rethrowing, so on failure callers get 0, null, false or an empty list.
 * Folder and video lists read by position are renumbered 0..n-1 on the way out. Compound actions
 * such as actionAddVideo and the delete methods pair an items change with updateFolderCount and a
 * cover-file update. Downloads and video links keep times in seconds, while folders and items keep
 * milliseconds.
 */
package com.garsavo.tubebox.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.dm.Download;
import com.garsavo.tubebox.dm.DownloadManager;
import com.garsavo.tubebox.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DB extends BaseDB
{

    /**
     * Shared instance handed out by getInstance; it stays null until the first call.
     */
    protected static DB sDB = null;

    public static DB getInstance() { 
        
		// The first call creates the instance, and later calls return that same object.
		if (sDB == null)
		{
			sDB = new DB();
		}
		return sDB;
	}
	
	/**
	 * Returns the z_time saved for key, or 0 when there is no row or the query fails; its unit is
	 * whatever the caller passed to setLastUpdated.
	 */
	public long getLastUpdated(String key)
	{
		Cursor cursor = null;
		long ts = 0;
		try{
			SQLiteDatabase db = mStoreHelper.getReadableDatabase();
			
			cursor = db.rawQuery("SELECT z_time FROM caches WHERE z_key=?", new String[] {key});
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				ts = cursor.getLong(0);
			}
			
			db.close();	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return ts;
	}
	
	public void setLastUpdated(String key, long time)
	{
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();
			// INSERT OR REPLACE overwrites a row whose key conflicts instead of failing, so when
			// z_key is unique, repeated calls keep only the latest time.
			SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO caches(z_key, z_time) VALUES(?, ?)");
			
			stmt.bindString(1, key);
			
			stmt.bindLong(2, time);
			
			stmt.execute();
			db.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Gives the cached link only while it is under an hour old; missing, failed or stale lookups
	 * all return null, which tells the caller to fetch a new link and store it with
	 * updateVideoLink.
	 */
	public String getVideoLink(String videoID)
	{
		String link = null;
		long last = 0;
		
		try {
			SQLiteDatabase db = mStoreHelper.getReadableDatabase();
			
			Cursor cursor = db.rawQuery("SELECT z_video_link, z_time FROM item_links WHERE z_video_id=?",
					new String[] {videoID});
			
			if (cursor != null)
			{
				if (cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					link = cursor.getString(0);
					last = cursor.getLong(1);
				}
				cursor.close();
			}
				
			db.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		// A failed query leaves link null, so the age check only runs on a row that was actually
		// read.
		if (link != null) {
			//Check expired
			long now = new Date().getTime() / 1000;
			// Both values are epoch seconds. A link saved at 1000 s and read at 4601 s gives 3601
			// > 3600, so it is dropped; read at 4600 s it is still returned.
			if (now - last > 3600) {
				//Expired
				link = null;
			}
		}
		
		return link;
	}

	public void updateVideoLink(final String videoID, final String link)
	{
		try {
			// Stamped in seconds to match the expiry arithmetic in getVideoLink.
			long now = new Date().getTime() / 1000;
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();
			SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO item_links(z_video_id, z_video_link, z_time) VALUES(?, ?, ?)");
			
			stmt.bindString(1, videoID);
			stmt.bindString(2, link);
			stmt.bindLong(3, now);
			
			stmt.execute();
			db.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void removeVideoLink(String videoID)
	{
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();
			// After this delete, getVideoLink returns null for the id whatever its age.
			db.delete("item_links", "z_video_id = ?", new String[] {String.valueOf(videoID)});
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}		
	}
	
	public int addFolder(Folder folder)
	{
		try {
			
			// The new folder goes after all existing ones: with 3 folders it gets index 3.
			// getFolderList opens and closes its own connection before this method opens one.
			int folder_count = getFolderList().size();
			folder.setIndex(folder_count);
			
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("z_title", folder.getTitle());
			values.put("z_secure", folder.isSecure() ? 1 : 0);
			values.put("z_passcode", folder.getPasscode());
			values.put("z_index", folder.getIndex());
			values.put("z_count", folder.getCount());
			// Creation time is stored in milliseconds and read back unchanged by new Date(getLong)
			// in the folder readers.
			values.put("z_created_at", folder.getCreatedAt().getTime());

			// SQLiteDatabase.insert returns -1 on failure, and that value becomes the folder ID
			// that is returned. If an exception comes before the insert, the folder's previous ID
			// is returned.
			int rid =(int)db.insert("folders", null, values);
			folder.setID(rid);
			db.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return folder.getID();
	}
	
	public void updateFolder(Folder folder)
	{
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();
			ContentValues args = new ContentValues();
			args.put("z_title", folder.getTitle());
			args.put("z_secure", folder.isSecure() ? 1 : 0);
			args.put("z_passcode", folder.getPasscode());
			args.put("z_index", folder.getIndex());
			args.put("z_count", folder.getCount());

			// Rewrites every editable column of the row with this ID; z_created_at is left as
			// stored.
			db.update("folders", args, "z_id=" + folder.getID(), null);
			db.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void updateFolderCount(int folder_id, int new_count)
	{
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();
			ContentValues args = new ContentValues();
			// Only the count changes, and the caller supplies the new value already computed.
			args.put("z_count", new_count);

			db.update("folders", args, "z_id=" + folder_id, null);
			db.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void deleteFolderAndItems(int folder_id)
	{
		try {
			// Items filed under the folder are removed first and the folder row second, as two
			// separate statements; the cover file on disk is not touched here.
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();
			//Delete listing
			db.delete("items", "z_folder=" + folder_id, null);
			//Delete folder
			db.delete("folders", "z_id=" + folder_id, null);
			db.close();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns null when no folder has this ID or the query fails.
	 */
	public Folder getAFolderByFolderID(int folder_id)
	{
		Folder f = null;
		try {
			SQLiteDatabase db = mStoreHelper.getReadableDatabase();
			Cursor mCursor = db.query("folders", new String[]{"z_id", "z_title", "z_secure", "z_passcode", "z_index", "z_count", "z_created_at"}, 
					"z_id = " + folder_id, null, null, null, "z_index");
			if (mCursor.getCount() > 0) {
				mCursor.moveToPosition(0);
				f = new Folder();
				f.setID(mCursor.getInt(0));
				f.setTitle(mCursor.getString(1));
				f.setSecure(mCursor.getInt(2) != 0);
				f.setPasscode(mCursor.getString(3));
				f.setIndex(mCursor.getInt(4));
				f.setCount(mCursor.getInt(5));
				f.setCreatedAt(new Date(mCursor.getLong(6)));
			}
			mCursor.close();
			db.close();

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return f;
	}
	
	/**
	 * Rows come back ordered by z_index.
	 */
	public List<Folder> getFolderList() {

		List<Folder> list = new ArrayList<Folder>();

		try {
			SQLiteDatabase db = mStoreHelper.getReadableDatabase();

			Cursor mCursor = db.query("folders", new String[] {"z_id", "z_title", "z_secure", "z_passcode", "z_index", "z_count", "z_created_at"}, 
					null, null, null, null, "z_index");
			int c = mCursor.getCount();
			
			for (int i = 0; i < c; i++) {
				mCursor.moveToPosition(i);
				//0 z_id, 1 z_title, 2 z_secure, 3 z_passcode, 4 z_index, 5 z_count
				Folder f = new Folder();
				f.setID(mCursor.getInt(0));
				f.setTitle(mCursor.getString(1));
				f.setSecure(mCursor.getInt(2) != 0);
				f.setPasscode(mCursor.getString(3));
				f.setIndex(mCursor.getInt(4));
				f.setCount(mCursor.getInt(5));
				
				f.setCreatedAt(new Date(mCursor.getLong(6)));
				
				list.add(f);
			}
			
			mCursor.close();
			db.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		//Update index
		int c = list.size();
		// Stored indexes are overwritten with list positions, so stored values 0, 2, 5 come back
		// as 0, 1, 2. The table keeps the old values until updateFolder writes them.
		for (int i = 0; i < c; i++) {
			Folder f = (Folder)list.get(i);
			f.setIndex(i);
		}

		return list;
	}

	public List<Folder> getListOtherFolder(int folder_id) {
		List<Folder> list_folder = new ArrayList<Folder>();
		try {
			
			SQLiteDatabase db = mStoreHelper.getReadableDatabase();
			
			// The projection is null, so every column comes back in table order, and the
			// getInt(0)..getLong(6) reads below depend on that order. Unlike getFolderList, stored
			// indexes are returned without renumbering.
			Cursor mCursor = db.query(true, "folders", null, "z_id != " + folder_id, null, null, null, "z_index", null);
			
			for (int i = 0; i < mCursor.getCount(); i++) {
				mCursor.moveToPosition(i);
				
				Folder f = new Folder();
				f.setID(mCursor.getInt(0));
				f.setTitle(mCursor.getString(1));
				f.setSecure(mCursor.getInt(2) != 0);
				f.setPasscode(mCursor.getString(3));
				f.setIndex(mCursor.getInt(4));
				f.setCount(mCursor.getInt(5));
				f.setCreatedAt(new Date(mCursor.getLong(6)));
				
				list_folder.add(f);
			}

			mCursor.close();
			db.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return list_folder;
	}
	
	/**
	 * Counts item rows with this video ID across all folders, so 0 means no folder holds the
	 * video; deleteRealFileVideo relies on this.
	 */
	public int checkVideoExist(String video_id)
	{
		int c = 0;
		
		try {
			
			SQLiteDatabase db = mStoreHelper.getReadableDatabase();
			
			Cursor mCursor = db.query(true, "items", null, "z_video_id=?", new String[] {String.valueOf(video_id)}, null, null, null, null);
			
			c = mCursor.getCount();
						
			mCursor.close();
			db.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return c;
	}
	
	public Video getAVideoById(String videoId)
	{
		Video video = null;
		
		try {
			
			SQLiteDatabase db = mStoreHelper.getReadableDatabase();
			
			Cursor mCursor = db.query("items",  
					new String[] {"z_id", "z_video_id", "z_title", "z_duration", "z_thumb_url", 
					"z_folder", "z_index", "z_type", "z_author", "z_author_name", "z_created_at"}, 
					"z_video_id=?", new String[] {String.valueOf(videoId)}, null, null, "z_video_id");

			int c = mCursor.getCount();
			
			// When the same video is filed in several folders, only the first matching row is
			// turned into a Video.
			if (c > 0)
			{
				//Get one video only
				mCursor.moveToPosition(0);
				
				video = new Video();
				video.setID(mCursor.getInt(0));
				video.setVideoID(mCursor.getString(1));
				video.setTitle(mCursor.getString(2));
				video.setDuration(mCursor.getInt(3));
				video.setThumbURL(mCursor.getString(4));
				video.setFolderID(mCursor.getInt(5));
				video.setIndex(mCursor.getInt(6));
				video.setType(mCursor.getInt(7));
				video.setAuthorID(mCursor.getString(8));
				video.setAuthorName(mCursor.getString(9));
				
				// If the creation time cannot be read, that field stays unset and the video is
				// still returned.
				try {
					video.setCreatedAt(new Date(mCursor.getLong(10)));
				}
				catch(Exception ex){}
			}

			mCursor.close();
			db.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return video;
	}

	public List<Video> getVideoListByFolderID(int folder_id)
	{
		List<Video> list = new ArrayList<Video>();

		try {

			SQLiteDatabase db = mStoreHelper.getReadableDatabase();

			// Rows are ordered by z_index, then renumbered below to 0..n-1 like folders.
			Cursor mCursor = db.query("items", new String[] {"z_id", "z_video_id", "z_title", "z_duration", "z_thumb_url", 
					"z_folder", "z_index", "z_type", "z_author", "z_author_name", "z_created_at"}, 
					"z_folder=" + folder_id, null, null, null, "z_index");

			int c = mCursor.getCount();
			for (int i = 0; i < c; i++)
			{
				mCursor.moveToPosition(i);

				Video video = new Video();
				video.setID(mCursor.getInt(0));
				video.setVideoID(mCursor.getString(1));
				video.setTitle(mCursor.getString(2));
				video.setDuration(mCursor.getInt(3));
				video.setThumbURL(mCursor.getString(4));
				video.setFolderID(mCursor.getInt(5));
				video.setIndex(mCursor.getInt(6));
				video.setType(mCursor.getInt(7));
				video.setAuthorID(mCursor.getString(8));
				video.setAuthorName(mCursor.getString(9));
				try {
					video.setCreatedAt(new Date(mCursor.getLong(10)));
				}
				catch(Exception ex){
				}

				list.add(video);
			}

			mCursor.close();
			db.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		
		//Update index
		int c = list.size();
		for (int i = 0; i < c; i++) {
			Video v = (Video)list.get(i);
			v.setIndex(i);
		}
		
		//Generate thumb for folder list
		if (c > 0) {
			try {
				File folder_cover = new File(Utils.getThumbDir(), folder_id + "_cover.png");
				if (folder_cover.exists() || folder_cover.createNewFile())
				{
					File first_video_thumb = new File(Utils.getThumbDir(), list.get(0).getVideoID() + ".png");
				
					if (first_video_thumb.exists())
					{
						copyFile(first_video_thumb, folder_cover);
					}
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		return list;
	}
	
	public List<Video> getVideoList() {

		List<Video> list = new ArrayList<Video>();

		try {

			SQLiteDatabase db = mStoreHelper.getReadableDatabase();

			// Returns every item row across all folders, sorted by video ID, so a video filed in
			// two folders appears twice; indexes are returned as stored.
			Cursor mCursor = db.query("items",  
					new String[] {"z_id", "z_video_id", "z_title", "z_duration", "z_thumb_url", "z_folder", 
					"z_index", "z_type", "z_author", "z_author_name", "z_created_at"}, null, null, null, null, "z_video_id");

			int c = mCursor.getCount();
			for (int i = 0; i < c; i++) {
				mCursor.moveToPosition(i);

				Video video = new Video();
				video.setID(mCursor.getInt(0));
				video.setVideoID(mCursor.getString(1));
				video.setTitle(mCursor.getString(2));
				video.setDuration(mCursor.getInt(3));
				video.setThumbURL(mCursor.getString(4));
				video.setFolderID(mCursor.getInt(5));
				video.setIndex(mCursor.getInt(6));
				video.setType(mCursor.getInt(7));
				video.setAuthorID(mCursor.getString(8));
				video.setAuthorName(mCursor.getString(9));
				try {
					video.setCreatedAt(new Date(mCursor.getLong(10)));
				}
				catch(Exception ex){}

				list.add(video);
			}

			mCursor.close();
			db.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return list;
	}
	
	public List<Download> getDownloads() 
	{
		List<Download> list = new ArrayList<Download>();

		try {

			SQLiteDatabase db = mStoreHelper.getReadableDatabase();
			// Rows are ordered by creation time, oldest first.
			Cursor mCursor = db.query("downloads", new String[] {
					"z_id", "z_video_id", "z_video_name", "z_thumb_link", "z_status", "z_offset", "z_size", "z_created_at", "z_finished_at"}, 
					null, null, null, null, "z_created_at");

			int c = mCursor.getCount();

			for (int i = 0; i < c; i++) {
				mCursor.moveToPosition(i);

				Download dl = new Download();
				dl.setID(mCursor.getInt(0));
				dl.setVideoID(mCursor.getString(1));
				dl.setVideoTitle(mCursor.getString(2));
				dl.setVideoThumb(mCursor.getString(3));
				dl.setStatus(mCursor.getInt(4));
				dl.setOffset(mCursor.getInt(5));
				dl.setSize(mCursor.getInt(6));
				// Download times are stored in seconds, so they are multiplied back to
				// milliseconds for Date.
				dl.setCreatedAt(new Date(1000 * mCursor.getLong(7)));//Save as second
				
				list.add(dl);
			}

			mCursor.close();
			db.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return list;
	}
	
	public int deleteCompletedDownloads()
	{
		//Delete completed downloads
		int row = 0;
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();
			// Returns how many rows were removed, and 0 if the delete fails.
			row = db.delete("downloads", "z_status = 3", null); //3(finished)
			db.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return row;
	}

	public void updateDownload(Download data)
	{
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();

			ContentValues args = new ContentValues();
			args.put("z_video_id", data.getVideoID());
			args.put("z_video_name", data.getVideoTitle());
			args.put("z_status", data.getStatus());
			args.put("z_size", data.getSize());
			args.put("z_offset", data.getOffset());
			// Milliseconds are divided by 1000 so getDownloads can multiply them back.
			args.put("z_created_at", data.getCreatedAt().getTime() / 1000);//Save as second
			
			// When no finish time is set, the stored z_finished_at is left as it was instead of
			// being cleared.
			if (data.getFinishedAt() != null)
				args.put("z_finished_at", data.getFinishedAt().getTime() / 1000);//Save as second

			db.update("downloads", args, "z_id=" + data.getID(), null);
			db.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void updateDownloadStatus(Download data)
	{
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();

			ContentValues args = new ContentValues();
			// Progress-only update: just status, size and offset are written, so title and times
			// stay as stored.
			args.put("z_status", data.getStatus());
			args.put("z_size", data.getSize());
			args.put("z_offset", data.getOffset());

			db.update("downloads", args, "z_id=" + data.getID(), null);
			db.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * True when any download row exists for the video ID; false when there is none or the query
	 * fails.
	 */
	public Boolean isExistDownload(String videoID)
	{
		boolean ret = false;
		
		try {
			SQLiteDatabase db = mStoreHelper.getReadableDatabase();
			
			Cursor mCursor = db.query("downloads", new String[] {"z_video_id"},
					"z_video_id=?", new String[] {String.valueOf(videoID)}, null, null, null);
			
			if (mCursor != null)
			{
				if (mCursor.getCount() > 0)
				{
					ret = true;
				}
				else
				{
					ret = false;
				}
				
				mCursor.close();
			}
			db.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Synchronized on this instance together with deleteDownload, so the two cannot interleave.
	 * Returns the new row ID, -1 if insert fails, or 0 if an exception comes first.
	 */
	public synchronized int addDownload(Download video)
	{
		int rid = 0;
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("z_video_id", video.getVideoID());
			values.put("z_video_name", video.getVideoTitle());
			values.put("z_thumb_link", video.getVideoThumb());
			values.put("z_size", video.getSize());
			values.put("z_status", video.getStatus());

			values.put("z_created_at", video.getCreatedAt().getTime() / 1000);//Save as second

			rid = (int)db.insert("downloads", null, values);

			video.setID(rid);
			
			db.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rid;
	}
	
	public synchronized void deleteDownload(Download dl) {
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();
			// Matches on the row ID that addDownload stored on the Download.
			db.delete("downloads", "z_id = " + dl.getID(), null);
			
			db.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Inserts one item row at the given position and stores the new row ID on the video. Item and
	 * local-path columns start as empty strings.
	 */
	private int addNewVideo(Video video, int index) {
		int rid = 0;

		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("z_video_id", video.getVideoID());
			values.put("z_title", video.getTitle());
			values.put("z_duration", video.getDuration());
			values.put("z_thumb_url", video.getThumbURL());
			values.put("z_item_url", "");
			values.put("z_local_path", "");
			values.put("z_folder", video.getFolderID());
			values.put("z_type", video.getType());
			values.put("z_index", index);
			values.put("z_author", video.getAuthorID());
			values.put("z_author_name", video.getAuthorName());
			
			// If the video has no creation time, the exception skips both time columns, and the
			// row is still inserted without them.
			try {
				values.put("z_created_at", video.getCreatedAt().getTime());
				values.put("z_updated_at", 0);
			}
			catch(Exception ex){}

			rid = (int)db.insert("items", null, values);

			video.setID(rid);
		
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rid;
	}
	
	/**
	 * The new video takes position count, so a folder holding 4 videos gives it index 4 and its
	 * count becomes 5. The video is filed under folder_id, which is set on it. Two separate writes
	 * are made, so an error between them leaves the count unchanged.
	 */
	public void actionAddVideo(Video video, int folder_id) {
		
		Folder f = getAFolderByFolderID(folder_id);
		video.setFolderID(folder_id);
		addNewVideo(video, f.getCount());
		
		updateFolderCount(folder_id, f.getCount() + 1);

		//Create cover image if it not exist
		try {
			File img_cover = new File(Utils.getThumbDir(), folder_id + "_cover.png");
			File img_video_thumb = new File(Utils.getThumbDir(), video.getVideoID() + ".png");
			
			// An existing cover is kept, so only a folder's first thumbnail-backed video creates
			// one here; getVideoListByFolderID overwrites covers instead.
			if (!img_cover.exists())
			{
				if (img_video_thumb.exists())
				{
					if (img_cover.createNewFile())
					{
						copyFile(img_video_thumb, img_cover);
					}
				}
			}
		}
		catch(Exception e)
		{
			Log.i("CopyFile", e.getMessage());
		}
	}
	
	/**
	 * video_count is the folder's count before the delete, so 5 becomes 4. Only this folder's row
	 * for the video is removed; the video file stays on disk.
	 */
	public void deleteVideo(String video_id, int folder_id, int video_count, int index)
	{
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();
			//Delete listing
			db.delete("items", "z_video_id=? and z_folder=" + folder_id, new String[] {String.valueOf(video_id)});
			db.close();
			
			updateFolderCount(folder_id, video_count - 1);
			
			// Removing the first video or emptying the folder deletes the cover, so the next
			// getVideoListByFolderID call rebuilds it from the new first video.
			if (index == 0 || video_count - 1 == 0)
			{
				File folder_cover = new File(Utils.getThumbDir(), folder_id + "_cover.png");
				if (folder_cover.exists())
					folder_cover.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void deleteRealFileVideo(String video_id) {
		try {
			// The .mp4 and its download record are removed only once no folder still lists the
			// video, so call this after the folder rows are deleted.
			int exist = checkVideoExist(video_id);
			//Make sure video not exist in all folders
			if (exist == 0) {
				//Remove from download, if exist
				DownloadManager.getInstance().deleteDownloadForVideo(video_id);
				
				File f = new File(Utils.getVideoDir(), video_id + ".mp4");
				if (f.exists())
					f.delete();
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public void deleteVideoRecord(String video_id, int folder_id, int video_count, int index)
	{
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();
			//Delete listing
			db.delete("items", "z_video_id=?", new String[] {String.valueOf(video_id)});
			db.close();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// A separate try block, so the count and cover updates still run when the delete above
		// fails.
		try {
			updateFolderCount(folder_id, video_count - 1);
			
			if (index == 0 || video_count - 1 == 0)
			{
				File folder_cover = new File(Utils.getThumbDir(), folder_id + "_cover.png");
				if (folder_cover.exists())
					folder_cover.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies all of src into dst through a channel transfer. FileOutputStream truncates dst first,
	 * and both channels are closed in finally even if the copy throws.
	 */
	private void copyFile(File src, File dst) throws IOException {
	    FileChannel inChannel = new FileInputStream(src).getChannel();
	    FileChannel outChannel = null;
	    try
	    {
	        outChannel = new FileOutputStream(dst).getChannel();
	        inChannel.transferTo(0, inChannel.size(), outChannel);
	    } finally {
	        if (inChannel != null)
	            inChannel.close();
	        if (outChannel != null)
	            outChannel.close();
	    }
	}

}
