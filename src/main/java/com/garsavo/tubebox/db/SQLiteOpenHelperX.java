package com.garsavo.tubebox.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garsavo.tubebox.App;

import java.io.File;

/**
 * Gives DB its databases either through a Context-based SQLiteOpenHelper or by opening a named
 * file itself. DB closes every database it gets, so each get hands out one reference of its own:
 * that close releases only the caller's reference, and a database another thread is still using
 * stays open until close() here.
 */
public abstract class SQLiteOpenHelperX {

	private SQLiteOpenHelper mHelper;

	private File mFile;
	private int mVersion;
	private SQLiteDatabase mDatabase;

	public SQLiteOpenHelperX(SQLiteOpenHelper helper) {
		mHelper = helper;
	}

	/**
	 * A plain name is placed where a Context-based helper would put it (the app's database
	 * folder); an absolute path is used as it is.
	 */
	public SQLiteOpenHelperX(String dbName, int version) {
		File f = new File(dbName);
		mFile = f.isAbsolute() ? f : App.getInstance().getDatabasePath(dbName);
		mVersion = version;
	}

	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = (mHelper != null) ? mHelper.getReadableDatabase() : open();
		db.acquireReference();
		return db;
	}

	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = (mHelper != null) ? mHelper.getWritableDatabase() : open();
		db.acquireReference();
		return db;
	}

	public synchronized void close() {
		if (mHelper != null) {
			mHelper.close();
		}
		else if (mDatabase != null) {
			if (mDatabase.isOpen()) {
				mDatabase.close();
			}
			mDatabase = null;
		}
	}

	/**
	 * Opens the file, creating it when missing. Version 0 is a new file and gets onCreate; an
	 * older version gets onUpgrade; a newer one is left as it is.
	 */
	private SQLiteDatabase open() {
		if (mDatabase != null && mDatabase.isOpen()) {
			return mDatabase;
		}

		File dir = mFile.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}

		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mFile, null);
		int oldVersion = db.getVersion();
		if (oldVersion < mVersion) {
			db.beginTransaction();
			try {
				if (oldVersion == 0) {
					onCreate(db);
				} else {
					onUpgrade(db, oldVersion, mVersion);
				}
				db.setVersion(mVersion);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		mDatabase = db;
		return db;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
