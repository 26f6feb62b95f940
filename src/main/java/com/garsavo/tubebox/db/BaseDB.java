/*
 * Declares the SQLite schema for five tables (folders, items, item_links, downloads, caches) and
 * the open helpers that build it. Both helper classes send onCreate and onUpgrade to the same
 * private static methods, so the schema is defined once. An instance holds one helper, made by
 * createDB; recover closes it, deletes the database file and makes a new helper.
 */
package com.garsavo.tubebox.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class BaseDB {

	public final static String TAG = "DB";

	// #################
	// TABLE FOLDERS
	// #################

	private static final String CREATE_TBL_FOLDERS =
			"CREATE TABLE IF NOT EXISTS folders(" +
					"z_id \t\t\tINTEGER PRIMARY KEY AUTOINCREMENT," +
					"z_title \t\t\tTEXT not null," +
					"z_secure \t\tINTEGER," +
					"z_passcode \t\tTEXT," +
					"z_page \t\t\tINTEGER," +
					"z_index \t\t\tINTEGER," +
					"z_color \t\t\tINTEGER," +
					"z_count \t\t\tINTEGER," +
					"z_type \t\t\tINTEGER," +
					"z_created_at \tTEXT," +
					"z_updated_at \tTEXT" +
					");";

	// #################
	// TABLE ITEMS
	// #################

	private static final String CREATE_TBL_ITEMS =
			"CREATE TABLE IF NOT EXISTS items(" +
					"z_id \t\t\tINTEGER PRIMARY KEY AUTOINCREMENT," +
					"z_video_id \t\tTEXT not null," +
					"z_title \t\t\tTEXT," +
					"z_duration \t\tINTEGER," +
					"z_thumb_url \t\tTEXT," +
					"z_item_url \t\tTEXT," +
					"z_local_path \tTEXT," +
					"z_folder \t\tINTEGER," +
					"z_type \t\t\tINTEGER," +
					"z_index \t\t\tINTEGER," +
					"z_author \t\tINTEGER," +
					"z_author_name \tTEXT," +
					"z_created_at \tTEXT," +
					"z_updated_at \tTEXT" +
					");";

	// #################
	// TABLE LINKS
	// #################

	private static final String CREATE_TBL_LINKS =
			"CREATE TABLE IF NOT EXISTS item_links(" +
					"z_video_id \t\tTEXT PRIMARY KEY," +
					"z_video_link \tTEXT," +
					"z_type \t\t\tINTEGER," +
					"z_time \t\t\tINTEGER" +
					");";

	// #################
	// TABLE DOWNLOADS
	// #################

	private static final String CREATE_TBL_DOWNLOADS =
			"CREATE TABLE IF NOT EXISTS downloads(" +
					"z_id \t\t\tINTEGER PRIMARY KEY AUTOINCREMENT," +
					"z_video_id \t\tTEXT not null," +
					"z_video_name \tTEXT," +
					"z_thumb_link \tTEXT," +
					"z_link \t\t\tTEXT," +
					"z_type \t\t\tINTEGER," +
					"z_status \t\tINTEGER," +
					"z_size \t\t\tINTEGER," +
					"z_offset \t\tINTEGER," +
					"z_path \t\t\tTEXT," +
					"z_created_at \tTEXT," +
					"z_finished_at \tTEXT" +
					");";

	// #################
	// TABLE LOCAL CACHES
	// #################

	private static final String CREATE_TBL_CACHES =
			"CREATE TABLE IF NOT EXISTS caches(" +
					"z_key     \t\tTEXT PRIMARY KEY," +
					"z_time \t\t\tINTEGER" +
					");";

	/**
	 * Both helpers open with this version, but onUpgrade has an empty body, so raising it changes
	 * no existing table.
	 */
	public static final int VERSION = 1;
	/**
	 * removeDB resolves this same name with getDatabasePath, so it deletes the file that
	 * DataStorageHelper opens.
	 */
	public static final String DBNAME = "tube2.db";

	public static class DataStorageHelper extends SQLiteOpenHelper {

		DataStorageHelper(Context context) {
			super(context, DBNAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			BaseDB.onCreate(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			BaseDB.onUpgrade(db, oldVersion, newVersion);
		}
	}

	/**
	 * One constructor wraps a Context-based DataStorageHelper; the other passes a name and VERSION
	 * to SQLiteOpenHelperX. Either way schema calls reach BaseDB's static methods.
	 */
	public static class DataStorageHelperX extends SQLiteOpenHelperX {

		DataStorageHelperX(Context context) {
			super(new DataStorageHelper(context));
		}

		DataStorageHelperX(String dbName) {
			super(dbName, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			BaseDB.onCreate(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			BaseDB.onUpgrade(db, oldVersion, newVersion);
		}
	}

	/**
	 * Every statement uses IF NOT EXISTS, so on a database that already has some of these tables
	 * only the missing ones are created.
	 */
	private static void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TBL_FOLDERS);
		db.execSQL(CREATE_TBL_ITEMS);
		db.execSQL(CREATE_TBL_LINKS);
		db.execSQL(CREATE_TBL_DOWNLOADS);
		db.execSQL(CREATE_TBL_CACHES);
	}

	private static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Null until createDB runs; recover replaces it.
	 */
	protected DataStorageHelperX mStoreHelper;

	public void createDB(Context context) {
		mStoreHelper = new DataStorageHelperX(context);
	}

	public boolean recover(Context context) {

		boolean retVal = true;

		// The helper is closed before the file is deleted, so no open connection still holds it.
		if (mStoreHelper != null) {
			mStoreHelper.close();
		}

		retVal = removeDB(context);

		// If the delete fails, no new helper is made and mStoreHelper still refers to the closed
		// one.
		if (retVal) {
			createDB(context);
			// The new expression never yields null, so this is true whenever createDB returns.
			retVal = mStoreHelper != null;
		}

		return retVal;
	}

	private boolean removeDB(Context context) {
		File f = context.getDatabasePath(DBNAME);
		// File.delete returns false when the file is absent as well as when it cannot be removed,
		// so recover with no database file returns false.
		return f.delete();
	}
}
