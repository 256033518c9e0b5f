/*
 * Keeps a reading history in TB_HISTDB: each insert appends a row with a file's identity and its
 * last reading position (offset, percent, pages, day, text). Writes synchronize on
 * TestDevices.lockKey, like the other DAOs. trimOldest and the delete methods prune rows.
 * getRecent returns the latest row for each file size, and findByFile returns every row for one
 * file; both convert their cursor through readItems.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zalratec.textclip.etc.SaveItem;
import com.zalratec.textclip.etc.TestDevices;

//========================================================
// TB_HISTDB
//========================================================
//a.SEQ:  sequence no.
//b.NAME:  file name
//c.PATH
//d.PARENTPATH
//e.CONTENTURI
//f.STORAGE
//g.FILESIZE: 파일사이즈.
//h.FILETYPE
//i.DOCTYPE
//********************************
//j.PREVOFFSET: int
//k.PREVPERCENT: float
//l.PREVPAGE : int
//m.VIEWPAGE: int
//n.FULLPAGE: int
//o.PREVDAY
//p.PREVTEXT
//********************************
//q.HOSTKEY : 현재는 -1로 기록한다.
//r.TIMESTAMP

public class HistoryDao {
	
	private SQLiteDatabase db;
	public HistoryDao(SQLiteDatabase db) {
		this.db=db;
    }

	public void clearAll() {
		synchronized(TestDevices.lockKey) {
			db.delete("TB_HISTDB", null, null);
		}
	}
	/**
	 * With a largest SEQ of 1200 the clause deletes SEQ below 700, which leaves rows 700 to 1200,
	 * or 501 rows when the SEQ values are consecutive.
	 */
	public void trimOldest() {
		synchronized(TestDevices.lockKey) {
			// 최근 500개보다 오래된 기록을 지운다.
			String ws="SEQ < ((select max(b.SEQ) from TB_HISTDB b) - 500)";
			db.delete("TB_HISTDB", ws, null);
			return;
		}
	}
	public void deleteBySizes(long[] arr) {
		synchronized(TestDevices.lockKey) {
			// Each size becomes a string, and FileUtils.joinQuoted builds the list inside the IN
			// clause, so rows holding any of these sizes are deleted.
			String[] splits=new String[arr.length];
			for(int i=0;i<arr.length;i++) {
				String item=String.valueOf(arr[i]);
				splits[i]=item;
			}
			String pats=FileUtils.joinQuoted(splits);
			String wh="FILESIZE in ("+pats+")";
			db.delete("TB_HISTDB", wh, null);
			return;
		}
	}
	public void deleteNewerThan(String cutoff) {
		synchronized(TestDevices.lockKey) {
			// The cutoff is bound as an argument and compared with the System.currentTimeMillis()
			// values that insert stores, which removes rows recorded after it.
			String wh="TIMESTAMP > ?";
			String[] ags=new String[]{cutoff};
			db.delete("TB_HISTDB", wh, ags);
			return;
		}
	}
	public SaveItem[] getRecent(int limit) {
		// The subquery keeps only the highest SEQ for each FILESIZE, so each size appears once
		// with its latest entry: rows SEQ 3 and 7 of size 100 and SEQ 5 of size 200 give SEQ 7
		// then 5, cut to limit rows.
		Cursor c=db.query(true, "TB_HISTDB", new String[] {"SEQ", "NAME", "PATH", "PARENTPATH", "CONTENTURI", "STORAGE", "FILESIZE", "FILETYPE", "DOCTYPE", "PREVOFFSET", "PREVPERCENT", "PREVPAGE", "VIEWPAGE", "FULLPAGE", "PREVDAY", "PREVTEXT", "TIMESTAMP"}, "SEQ in (SELECT MAX(SEQ) FROM TB_HISTDB GROUP BY FILESIZE)", null, null, null, "SEQ DESC", String.valueOf(limit));
		if(c!=null) {
			// readItems expects the cursor on its first row.
			c.moveToFirst();
		}
		SaveItem[] arr=readItems(c);
		return arr;
	}
	public SaveItem[] findByFile(long fsize, String dbPath) {
		String no_path=DatabaseUtils.sqlEscapeString(dbPath);
		// This is the same escaped, concatenated clause as FileDao.findItem, but dbPath is matched
		// against NAME, and every match is returned newest SEQ first with no check that the file
		// exists.
		String where="FILESIZE = "+fsize+" AND NAME = "+no_path;
		Cursor c=db.query(true, "TB_HISTDB", new String[] {"SEQ", "NAME", "PATH", "PARENTPATH", "CONTENTURI", "STORAGE", "FILESIZE", "FILETYPE", "DOCTYPE", "PREVOFFSET", "PREVPERCENT", "PREVPAGE", "VIEWPAGE", "FULLPAGE", "PREVDAY", "PREVTEXT", "TIMESTAMP"}, where, null, null, null, "SEQ DESC", null);
		if(c!=null) {
			c.moveToFirst();
		}
		SaveItem[] set=readItems(c);
		return set;
	}
	/**
	 * Works like FileDao.readItems but also reads the reading-position columns, so it expects the
	 * 17 columns selected by the queries here, a cursor on its first row, and it closes the cursor
	 * before returning.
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
       	
        int ri_offset=cursor.getColumnIndex("PREVOFFSET");
        int ri_prevpercent=cursor.getColumnIndex("PREVPERCENT");
        int ri_prevpage=cursor.getColumnIndex("PREVPAGE");
        int ri_viewpage=cursor.getColumnIndex("VIEWPAGE");
        int ri_fullpage=cursor.getColumnIndex("FULLPAGE");
        int ri_day=cursor.getColumnIndex("PREVDAY");
        int ri_text=cursor.getColumnIndex("PREVTEXT");
        
		int ri_timestamp=cursor.getColumnIndex("TIMESTAMP");
		
		int cnt=cursor.getCount();
        SaveItem[] set=new SaveItem[cnt];
        for(int i=0;i<cnt;i++){
        	cursor.getInt(ri_seq);
        	String name=cursor.getString(ri_name);
        	String path=cursor.getString(ri_path);
        	String parentpath=cursor.getString(ri_parent);
        	String contenturi=cursor.getString(ri_contenturi);
        	int st=cursor.getInt(ri_st);
        	long size=cursor.getLong(ri_size);
        	int type=cursor.getInt(ri_type);
        	int doctype=cursor.getInt(ri_doctype);
        	int offset=cursor.getInt(ri_offset);
        	float prevpercent=cursor.getFloat(ri_prevpercent);
        	int prevpage=cursor.getInt(ri_prevpage);
        	int viewpage=cursor.getInt(ri_viewpage);
        	int fullpage=cursor.getInt(ri_fullpage);
        	String day=cursor.getString(ri_day);
        	String text=cursor.getString(ri_text);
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
        	ditem.prevOffset=offset;
        	ditem.prevPercent=prevpercent;
        	ditem.prevPage=prevpage;
        	ditem.viewPage=viewpage;
        	ditem.fullPage=fullpage;
        	ditem.prevDay=day;
        	ditem.prevText=text;
        	
        	ditem.timestamp=timestamp;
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
	 * Each call appends a row instead of updating one, so repeated records for one file accumulate
	 * until trimOldest or a delete removes them, and getRecent then picks the highest SEQ for each
	 * size.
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
			
			cv.put("PREVOFFSET",item.prevOffset);
			cv.put("PREVPERCENT",item.prevPercent);
			cv.put("PREVPAGE",item.prevPage);
			cv.put("VIEWPAGE",item.viewPage);
			cv.put("FULLPAGE",item.fullPage);
			cv.put("PREVDAY",item.prevDay);
			cv.put("PREVTEXT",item.prevText);
			// HOSTKEY is always written as -1 and TIMESTAMP is the insert time in milliseconds;
			// insertOrThrow throws SQLException on failure.
			cv.put("HOSTKEY",-1);
			cv.put("TIMESTAMP",System.currentTimeMillis());
			long inskey=db.insertOrThrow("TB_HISTDB",null,cv);
			return inskey;
		}
	}
	
}
