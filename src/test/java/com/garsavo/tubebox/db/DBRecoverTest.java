/*
 * Stores one of each kind of data through DB (two folders, a video link, a last-updated time and a
 * download) and calls recover. It then checks that every read comes back empty and every write
 * works again on the same DB instance.
 */
package com.garsavo.tubebox.db;

import android.app.Application;

import com.garsavo.tubebox.StandInTestRunner;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.dm.Download;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** BaseDB.recover drops the stored data and leaves a fresh database that works. */
@RunWith(StandInTestRunner.class)
public class DBRecoverTest {

	private static int addFolder(DB db, String title) {
		Folder f = new Folder();
		f.setTitle(title);
		return db.addFolder(f);
	}

	@Test
	public void recoverLeavesAFreshWorkingDatabase() {
		Application app = RuntimeEnvironment.getApplication();
		DB db = DB.getInstance();
		addFolder(db, "Old");
		addFolder(db, "Older");
		db.updateVideoLink("v1", "http://old/link");
		db.setLastUpdated("feed", 123L);
		db.addDownload(new Download("v1", "Old video", "thumb"));
		// The two folders are checked before recovery, so the emptiness checks below show that
		// recover dropped them.
		assertEquals(2, db.getFolderList().size());

		// The DB instance taken before recover is used for every check below, so that instance
		// itself must keep working afterwards.
		assertTrue(db.recover(app));

		// Every table is empty again...
		assertTrue(db.getFolderList().isEmpty());
		assertNull(db.getVideoLink("v1"));
		// A feed with no stored time reads as 0.
		assertEquals(0L, db.getLastUpdated("feed"));
		assertTrue(db.getDownloads().isEmpty());
		assertEquals(0, db.checkVideoExist("v1"));

		// ...and each one takes new rows, ids counting from the start.
		assertEquals(1, addFolder(db, "New"));
		assertEquals("New", db.getFolderList().get(0).getTitle());
		db.updateVideoLink("v2", "http://new/link");
		assertEquals("http://new/link", db.getVideoLink("v2"));
		db.setLastUpdated("feed", 456L);
		assertEquals(456L, db.getLastUpdated("feed"));
		assertEquals(1, db.addDownload(new Download("v2", "New video", "thumb")));
		assertEquals("v2", db.getDownloads().get(0).getVideoID());
		// After the new writes, the database file named BaseDB.DBNAME is found again under the
		// app's database path.
		assertTrue(app.getDatabasePath(BaseDB.DBNAME).exists());
	}
}
