/*
 * Opens the app's SQLite database through DataDbHelper while holding the shared
 * TestDevices.lockKey monitor, and keeps the helper and one writable or readable handle that
 * callers pass into the DAO classes.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalratec.textclip.etc.TestDevices;

public class DbConnection {
	private DataDbHelper helper=null;
	private SQLiteDatabase db=null;
	
	public DbConnection(Context ctx,boolean writable) {
		// DB생성 하거나, 업그레이드할때는 이 컨스트럭터를 써야 한다.
		synchronized(TestDevices.lockKey) {
			helper = new DataDbHelper(ctx);
			if(writable) {
				db=helper.getWritableDatabase();
			}else {
				db=helper.getReadableDatabase();
			}
		}
	}
	public void close() {
		helper.close();
	}

	public SQLiteDatabase getDb() {			return db;		}
	
}
