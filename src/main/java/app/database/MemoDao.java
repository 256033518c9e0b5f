/*
 * Reads and writes memo rows in TB_MEMODB over a database handle supplied by the caller. Each
 * insert, update and delete holds the shared TestDevices.lockKey monitor. Rows are turned into
 * SavedState objects by toItems, which stores each row's SEQ in flags. deleteItem and updateMemo
 * then use flags to target that same row. The memo columns map onto SavedState fields whose names
 * differ from the columns, and insertItem writes them back to the same columns.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalratec.textclip.etc.SaveItem;
import com.zalratec.textclip.etc.SavedState;
import com.zalratec.textclip.etc.TestDevices;
import com.zalratec.textclip.span.SelectionSpan;

public class MemoDao {
    /**
     * Supplied by the caller and never closed here.
     */
    private SQLiteDatabase db;

    public MemoDao(SQLiteDatabase db) {
        this.db = db;
    }

    //메모 전체 지움
    public void clearAll() {
        // Every write in this class synchronizes on this same monitor, so writes from different
        // threads run one at a time.
        synchronized (TestDevices.lockKey) {
            db.delete("TB_MEMODB", null, null);
        }
    }

    //메모 1개 지움
    public void deleteItem(SavedState item) {
        synchronized (TestDevices.lockKey) {
            // flags carries the SEQ that toItems or insertItem produced; a value that matches no
            // row deletes nothing.
            String whereClause = "SEQ = " + item.flags;
            db.delete("TB_MEMODB", whereClause, null);
        }
    }

    //메모 1개 지움
    public void deleteSpan(SelectionSpan item) {
        synchronized (TestDevices.lockKey) {
            // originalIndex is used as the row's SEQ.
            String whereClause = "SEQ = " + item.originalIndex;
            db.delete("TB_MEMODB", whereClause, null);
        }
    }

    //메모 복수 지움
    public void deleteByIds(int[] array) {
        synchronized (TestDevices.lockKey) {
            String[] strs = new String[array.length];
            for(int c=0; c<strs.length; c++) {
                strs[c] = String.valueOf(array[c]);
            }
            // The ids are turned into strings first so they can go through FileUtils.joinQuoted
            // into an IN list.
            String whereClause = "SEQ in (" + FileUtils.joinQuoted(strs) + ")";
            db.delete("TB_MEMODB", whereClause, null);
        }
    }

    //테이블 전체 불러옴
    public SavedState[] queryAll() {
        // MAX_SEQ is the highest SEQ among rows sharing NAME and FILESIZE. The group holding the
        // newest row sorts first, then the rest by NAME, FILESIZE and PREVOFFSET. Example: SEQ 1
        // (a,100), 2 (b,200), 3 (a,100) gives the a rows MAX_SEQ 3, which equals the table max of
        // 3, so SEQ 1 and 3 come first, then SEQ 2.
        String sql = "SELECT"
                + " SEQ, NAME, FILESIZE, PREVOFFSET, PREVPERCENT, PREVPAGE, VIEWPAGE, FULLPAGE, PREVDAY, PREVTEXT, MEMOTYPE, COLOR, STRIKE, ENDOFF, MEMO, TIMESTAMP"
                + " ,(SELECT MAX(B.SEQ) FROM TB_MEMODB B WHERE B.NAME = A.NAME AND B.FILESIZE = A.FILESIZE GROUP BY B.NAME, B.FILESIZE) AS MAX_SEQ"
                + " FROM TB_MEMODB A"
                + " ORDER BY"
                + " (CASE MAX_SEQ WHEN (SELECT MAX(C.SEQ) FROM TB_MEMODB C) THEN 1 ELSE 2 END),"
                + " NAME, FILESIZE, PREVOFFSET";

        Cursor cursor = db.rawQuery(sql, null);
        // toItems reads the current row before advancing, so the cursor must already sit on the
        // first row.
        if (cursor != null)
            cursor.moveToFirst();
        return toItems(cursor);
    }

    //파일명과 파일사이즈로 찾음
    public SavedState[] findByFileAndName(long filesize, String filename) {
        // The filename goes through sqlEscapeString, which wraps it in single quotes and doubles
        // any inner quote, so O'Neil becomes 'O''Neil'.
        String selection = "FILESIZE = " + filesize + " AND NAME = " + DatabaseUtils.sqlEscapeString(filename);

        // The selected columns include the unique SEQ, so the distinct flag drops no rows; results
        // come back in ascending PREVOFFSET order.
        Cursor cursor = db.query(true
                , "TB_MEMODB"
                , new String[] { "SEQ", "NAME", "FILESIZE", "PREVOFFSET", "PREVPERCENT", "PREVPAGE", "VIEWPAGE", "FULLPAGE", "PREVDAY", "PREVTEXT", "MEMOTYPE", "COLOR", "STRIKE", "ENDOFF", "MEMO", "TIMESTAMP", }
                , selection
                , null
                , null
                , null
                , "PREVOFFSET ASC"
                , null);
        if (cursor != null)
            cursor.moveToFirst();
        return toItems(cursor);
    }

    //커서의 행들을 배열로 변환하고 커서를 닫음
    public SavedState[] toItems(Cursor cursor) {
        // Indexes are looked up by name, so both queries work despite different column lists; the
        // extra MAX_SEQ column from queryAll is simply not read.
        int col0 = cursor.getColumnIndex("SEQ");
        int col1 = cursor.getColumnIndex("NAME");
        int col2 = cursor.getColumnIndex("FILESIZE");
        int col3 = cursor.getColumnIndex("PREVOFFSET");
        int col4 = cursor.getColumnIndex("PREVPERCENT");
        int col5 = cursor.getColumnIndex("PREVPAGE");
        int col6 = cursor.getColumnIndex("VIEWPAGE");
        int col7 = cursor.getColumnIndex("FULLPAGE");
        int col8 = cursor.getColumnIndex("PREVDAY");
        int col9 = cursor.getColumnIndex("PREVTEXT");
        int col10 = cursor.getColumnIndex("MEMOTYPE");
        int col11 = cursor.getColumnIndex("COLOR");
        int col12 = cursor.getColumnIndex("STRIKE");
        int col13 = cursor.getColumnIndex("ENDOFF");
        int col14 = cursor.getColumnIndex("MEMO");
        int col15 = cursor.getColumnIndex("TIMESTAMP");

        // An empty result gives a zero-length array; the loop never runs and the cursor is still
        // closed.
        SavedState[] mlist = new SavedState[cursor.getCount()];

        for (int i = 0; i < mlist.length; i++) {
            int col0v = cursor.getInt(col0);
            String name = cursor.getString(col1);
            long filesize = cursor.getLong(col2);
            int col3v = cursor.getInt(col3);
            float col4v = cursor.getFloat(col4);
            int col5v = cursor.getInt(col5);
            int col6v = cursor.getInt(col6);
            int col7v = cursor.getInt(col7);
            String col8v = cursor.getString(col8);
            String col9v = cursor.getString(col9);
            int col10v = cursor.getInt(col10);
            int col11v = cursor.getInt(col11);
            // A boolean put into ContentValues is stored as 1 or 0, so any positive value reads
            // back as true.
            boolean col12v = cursor.getInt(col12) > 0;
            int col13v = cursor.getInt(col13);
            String col14v = cursor.getString(col14);
            long col15v = cursor.getLong(col15);

            // These assignments are the inverse of insertItem; the FILESIZE column lands in
            // timestamp, TIMESTAMP lands in size, and SEQ lands in flags.
            SavedState actual = new SavedState();
            actual.title = name;
            actual.timestamp = filesize;
            actual.position = col3v;
            actual.spacing = col4v;
            actual.textColor = col5v;
            actual.backgroundColor = col6v;
            actual.pageWidth = col7v;
            actual.author = col8v;
            actual.bookPath = col9v;
            actual.format = col10v;
            actual.startOffset = col11v;
            actual.bookmarked = col12v;
            actual.pageIndex = col13v;
            actual.text = col14v;
            actual.size = col15v;
            actual.flags = col0v;

            mlist[i] = actual;

            // Stops once the last row is consumed, so the loop never reads past the end.
            if (!cursor.moveToNext()) break;
        }

        // The cursor is closed here, so callers must not use it after this returns.
        cursor.close();
        return mlist;
    }


    //SaveItem으로 메모 추가
    public long insertSaveItem(SaveItem item) {
        synchronized (TestDevices.lockKey) {
            ContentValues values = new ContentValues();
            values.put("NAME", item.name);
            values.put("FILESIZE", item.fileSize);
            values.put("PREVOFFSET", item.prevOffset);
            values.put("PREVPERCENT", item.prevPercent);
            values.put("PREVPAGE", item.prevPage);
            values.put("VIEWPAGE", item.viewPage);
            values.put("FULLPAGE", item.fullPage);
            values.put("PREVDAY", item.prevDay);
            values.put("PREVTEXT", item.prevText);
            // These four columns get fixed values instead of values from the item: memo type 1,
            // color -1, no strike and end offset -1.
            values.put("MEMOTYPE", 1);
            values.put("COLOR", -1);
            values.put("STRIKE", false);
            values.put("ENDOFF", -1);
            values.put("MEMO", item.memo);
            values.put("TIMESTAMP", System.currentTimeMillis());
            // insertOrThrow throws an SQLException instead of returning -1, for example when a NOT
            // NULL column such as NAME is null; otherwise it returns the new SEQ.
            return db.insertOrThrow("TB_MEMODB", null, values);
        }
    }


    //메모 추가
    public long insertItem(SavedState item) {
        synchronized (TestDevices.lockKey) {
            ContentValues values = new ContentValues();
            values.put("NAME", item.title);
            values.put("FILESIZE", item.timestamp);
            values.put("PREVOFFSET", item.position);
            values.put("PREVPERCENT", item.spacing);
            values.put("PREVPAGE", item.textColor);
            values.put("VIEWPAGE", item.backgroundColor);
            values.put("FULLPAGE", item.pageWidth);
            values.put("PREVDAY", item.author);
            values.put("PREVTEXT", item.bookPath);
            values.put("MEMOTYPE", item.format);
            values.put("COLOR", item.startOffset);
            values.put("STRIKE", item.bookmarked);
            values.put("ENDOFF", item.pageIndex);
            values.put("MEMO", item.text);
            // TIMESTAMP always takes the current time, so the item's size value is not written
            // back.
            values.put("TIMESTAMP", System.currentTimeMillis());
            // SEQ is an INTEGER PRIMARY KEY and so is the rowid; the returned value is the new
            // SEQ, which a caller can put in flags for later updates or deletes.
            long rowID = db.insertOrThrow("TB_MEMODB", null, values);
            Log.d("debug DBHandlerMemo", "insertOrThrow rowID:" + rowID);
            return rowID;
        }
    }

    //메모 업데이트
    public void updateMemo(SavedState item) {
        synchronized (TestDevices.lockKey) {
            ContentValues values = new ContentValues();
            // Only MEMO and TIMESTAMP change; position and page columns keep their stored values.
            values.put("MEMO", item.text);
            values.put("TIMESTAMP", System.currentTimeMillis());
            String whereClause = "SEQ = " + item.flags;
            db.update("TB_MEMODB", values, whereClause, null);
        }
    }

    //메모 업데이트
    public void updateSpan(SelectionSpan item) {
        synchronized (TestDevices.lockKey) {
            ContentValues values = new ContentValues();
            // Only color, strike, memo text and timestamp are rewritten; offsets and page fields
            // stay as stored.
            values.put("COLOR", item.highlightColor);
            values.put("STRIKE", item.strikethrough);
            values.put("MEMO", item.note);
            values.put("TIMESTAMP", System.currentTimeMillis());
            String whereClause = "SEQ = " + item.originalIndex;
            db.update("TB_MEMODB", values, whereClause, null);
        }
    }
}
