/*
 * Keeps the saved host entries of TB_HOSTDB, each with a storage type, host name, path and
 * shortcut. getRecent reads up to 1000 rows, highest SEQ first, and readItems turns them into
 * HostItem objects. deleteItems removes entries by the SEQ values those objects carry, and insert
 * adds one stamped with the current time. Writes synchronize on TestDevices.lockKey, which the
 * other DAOs share.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalratec.textclip.etc.HostItem;
import com.zalratec.textclip.etc.TestDevices;

//=======================================
// TB_HOSTDB
//=======================================
//i.SEQ
//j.STORAGE
//k.HOSTNAME
//l.HOSTPATH
//m.SHORTCUT
//n.TIMESTAMP

public class HostDao {
	private SQLiteDatabase db;
	public HostDao(SQLiteDatabase db) {
		this.db=db;
    }

	public void clearAll() {
		synchronized(TestDevices.lockKey) {
			db.delete("TB_HOSTDB", null, null);
		}
	}

	public void deleteItems(HostItem[] hitems) {
		synchronized(TestDevices.lockKey) {
			// Only each item's seq is used; FileUtils.joinQuoted joins the values into the IN list
			// that selects the rows to remove.
			String[] splits=new String[hitems.length];
			for(int i=0;i<hitems.length;i++) {
				String item=String.valueOf(hitems[i].seq);
				splits[i]=item;
			}
			String pats=FileUtils.joinQuoted(splits);
			String wh="SEQ in ("+pats+")";
			db.delete("TB_HOSTDB", wh, null);
			return;
		}
	}
	public HostItem[] getRecent() {
		// The limit is passed as the string "1000", so at most 1000 entries come back, and the
		// cursor is moved to its first row because readItems reads from the current row.
		Cursor c=db.query(true, "TB_HOSTDB", new String[] {"SEQ", "STORAGE", "HOSTNAME", "HOSTPATH", "SHORTCUT", "TIMESTAMP"}, null, null, null, null, "SEQ DESC", "1000");
		if(c!=null) {
			c.moveToFirst();
		}
		HostItem[] itemset=readItems(c);
		return itemset;
	}
	

	/**
	 * Needs a cursor on its first row with all six columns; it builds one HostItem per row, closes
	 * the cursor and returns an empty array for an empty result.
	 */
	public HostItem[] readItems(Cursor cursor) {
        int ri_seq=cursor.getColumnIndex("SEQ");
        int ri_storage=cursor.getColumnIndex("STORAGE");
        int ri_host=cursor.getColumnIndex("HOSTNAME");
        int ri_hostpath=cursor.getColumnIndex("HOSTPATH");
        int ri_shortcut=cursor.getColumnIndex("SHORTCUT");
        int ri_timestamp=cursor.getColumnIndex("TIMESTAMP");

        int cnt=cursor.getCount();
        HostItem[] set=new HostItem[cnt];
        for(int i=0;i<cnt;i++){
        	int seq=cursor.getInt(ri_seq);
        	int storage=cursor.getInt(ri_storage);
        	String host=cursor.getString(ri_host);
        	String hostpath=cursor.getString(ri_hostpath);
        	String shortcut=cursor.getString(ri_shortcut);
        	long timestamp=cursor.getLong(ri_timestamp);
        	
        	HostItem ditem=new HostItem();
        	ditem.seq=seq;
        	ditem.storage=storage;
        	ditem.hostName=host;
        	ditem.hostPath=hostpath;
        	ditem.shortcut=shortcut;
        	ditem.timestamp=timestamp;
        	// state is not among the selected columns, so every loaded item starts at 0.
        	ditem.state=0;
        	
        	set[i]=ditem;
        	boolean movnext=cursor.moveToNext();
        	if(!movnext) {
        		break;
        	}
        }
       	cursor.close();
        return set;
    }
	public long insert(HostItem hitem) {
		synchronized(TestDevices.lockKey) {
			ContentValues cv=new ContentValues();
			cv.put("STORAGE",hitem.storage);
			cv.put("HOSTNAME",hitem.hostName);
			cv.put("HOSTPATH",hitem.hostPath);
			cv.put("SHORTCUT",hitem.shortcut);
			// SEQ is not written here; insertOrThrow returns the new row id or throws
			// SQLException.
			cv.put("TIMESTAMP",System.currentTimeMillis());
			long inskey=db.insertOrThrow("TB_HOSTDB",null,cv);
			return inskey;
		}
	}
}
