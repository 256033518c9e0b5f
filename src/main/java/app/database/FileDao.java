/*
 * Stores and looks up records of files in TB_FILEDB, which are matched by file name and size.
 * Every write method synchronizes on TestDevices.lockKey, the monitor DbConnection and the other
 * DAOs also use, while the query methods run without it. findItem turns the matching rows, newest
 * first, into SaveItem objects through readItems and keeps the first one that FileUtils.fileExists
 * accepts. deleteOrphans ties this table to TB_MEMODB.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zalratec.textclip.etc.SaveItem;
import com.zalratec.textclip.etc.TestDevices;

//========================================================
// TB_FILEDB
//========================================================
//a.SEQ:  sequence no.
//b.NAME:  원본의 파일명.
//c.PATH
//d.PARENTPATH
//e.CONTENTURI
//f.STORAGE
//g.FILESIZE: 파일사이즈.
//h.FILETYPE
//i.DOCTYPE
//j.HOSTKEY : 현재는 -1로 기록한다.
//k.TIMESTAMP


public class FileDao {
	
	private SQLiteDatabase db;
	public FileDao(SQLiteDatabase db) {
		this.db=db;
    }

	public void clearAll() {
		synchronized(TestDevices.lockKey) {
			db.delete("TB_FILEDB", null, null);
		}
	}
	/**
	 * A file row survives only if some TB_MEMODB row has the same NAME and FILESIZE; the return
	 * value is the number of rows deleted.
	 */
	public int deleteOrphans() {
		synchronized(TestDevices.lockKey) {
			//not exists를 이용한 반대쪽 존재를 조건으로 삭제한다.
			String wh="SEQ IN ( SELECT B.SEQ FROM TB_FILEDB B WHERE NOT EXISTS (SELECT C.* FROM TB_MEMODB C WHERE C.NAME = B.NAME AND C.FILESIZE = B.FILESIZE) )";
			int rs=db.delete("TB_FILEDB", wh, null);
			return rs;
		}
	}
	
	public SaveItem findItem(Context ctx, long fsize, String no_path) {
		// 이름을 주고 경로를 찾을때 쓰인다.
		String no_path1=DatabaseUtils.sqlEscapeString(no_path);
		// The name is quoted by sqlEscapeString before it is concatenated: for fsize 1024 and the
		// name a'b.txt the clause becomes FILESIZE = 1024 AND NAME = 'a''b.txt'.
		String where="FILESIZE = "+fsize+" AND NAME = "+no_path1;
		Cursor c=db.query(true, "TB_FILEDB", new String[] {"SEQ", "NAME", "PATH", "PARENTPATH", "CONTENTURI", "STORAGE", "FILESIZE", "FILETYPE", "DOCTYPE", "TIMESTAMP"}, where, null, null, null, "TIMESTAMP DESC", null);
		if(c!=null) {
			// readItems reads from the current row, so the cursor must sit on its first row before
			// it is handed over.
			c.moveToFirst();
		}
		SaveItem[] itemset=readItems(c);
		int sz=itemset.length;
		// Rows come in TIMESTAMP DESC order, so the newest record whose file FileUtils.fileExists
		// reports wins; null means no stored location passed the check.
		for(int i=0;i<sz;i++) {
			SaveItem sitem = itemset[i];
			if(FileUtils.fileExists(ctx, sitem.storage,sitem.path)) {
				return sitem;//발견
			}
		}
		return null;
	}
	
	/**
	 * Converts each row of a cursor already on its first row into a SaveItem in cursor order, then
	 * closes the cursor; an empty cursor yields an empty array.
	 */
	public SaveItem[] readItems(Cursor cursor) {
        int ri_seq=cursor.getColumnIndex("SEQ");
        int ri_name=cursor.getColumnIndex("NAME");
        int ri_path=cursor.getColumnIndex("PATH");
        int ri_parent=cursor.getColumnIndex("PARENTPATH");
        int ri_contenturi=cursor.getColumnIndex("CONTENTURI");
        int ri_st=cursor.getColumnIndex("STORAGE");
        int ri_size=cursor.getColumnIndex("FILESIZE");
        int ri_type=cursor.getColumnIndex("FILETYPE");
       	int ri_doctype=cursor.getColumnIndex("DOCTYPE");
		int ri_timestamp=cursor.getColumnIndex("TIMESTAMP");

		int cnt=cursor.getCount();
        SaveItem[] set=new SaveItem[cnt];
        for(int i=0;i<cnt;i++){
        	int seq=cursor.getInt(ri_seq);
        	String name=cursor.getString(ri_name);
        	String path=cursor.getString(ri_path);
        	String parentpath=cursor.getString(ri_parent);
        	String contenturi=cursor.getString(ri_contenturi);
        	int st=cursor.getInt(ri_st);
        	long size=cursor.getLong(ri_size);
        	int type=cursor.getInt(ri_type);
        	int doctype=cursor.getInt(ri_doctype);
        	long timestamp=cursor.getLong(ri_timestamp);
        	
        	SaveItem ditem=new SaveItem();
        	ditem.name=name;
        	ditem.path=path;
        	ditem.parentPath=parentpath;
        	ditem.contentUri=contenturi;
        	ditem.storage=st;
        	ditem.fileSize=size;
        	ditem.fileType=type;
        	ditem.docType=doctype;
        	
        	ditem.timestamp=timestamp;
        	ditem.seq=seq;
        	set[i]=ditem;
        	
        	boolean movnext=cursor.moveToNext();
        	if(!movnext) {
        		break;
        	}
        }
       	cursor.close();
        return set;
    }
	/**
	 * Counts TB_MEMODB rows by size and name, using bound arguments so the name needs no escaping.
	 */
	public long countMemos(long fsize, String zname, String path) {
		String pcs="SELECT COUNT (*) FROM TB_MEMODB WHERE FILESIZE =? AND NAME=?";
		String[] values=new String[]{String.valueOf(fsize),zname};
		return DatabaseUtils.longForQuery(db, pcs, values);
	}
	public long countFiles(long fsize, String zname, String path) {
		// Matches on FILESIZE and PATH, unlike countMemos, which matches on NAME.
		String pcs="SELECT COUNT (*) FROM TB_FILEDB WHERE FILESIZE =? AND PATH=?";
		String[] values=new String[]{String.valueOf(fsize),path};
		return DatabaseUtils.longForQuery(db, pcs, values);
	}
	
	/**
	 * Each call adds a new row with HOSTKEY fixed at -1 and the current time as TIMESTAMP;
	 * insertOrThrow raises SQLException on failure and otherwise returns the new row id.
	 */
	public long insert(SaveItem item) {
		synchronized(TestDevices.lockKey) {
			ContentValues cv=new ContentValues();
			cv.put("NAME",item.name);
			cv.put("PATH",item.path);
			cv.put("PARENTPATH",item.parentPath);
			cv.put("CONTENTURI",item.contentUri);
			
			cv.put("STORAGE",item.storage);
			cv.put("FILESIZE",item.fileSize);
			cv.put("FILETYPE",item.fileType);
			cv.put("DOCTYPE",item.docType);
			cv.put("HOSTKEY",-1);
			cv.put("TIMESTAMP",System.currentTimeMillis());
			long inskey=db.insertOrThrow("TB_FILEDB",null,cv);
			return inskey;
		}
	}
	
}
