/*
 * Creates and migrates the app's SQLite file with four tables: hosts, history, files and memos.
 * SQLiteOpenHelper calls onCreate when the file has no schema yet. It calls onUpgrade when the
 * stored version is lower than VERSION. The upgrade either adds the CONTENTURI column in place or
 * drops everything and rebuilds it through onCreate, so every path ends with the same set of
 * columns.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataDbHelper extends SQLiteOpenHelper {
    /**
     * Schema version handed to SQLiteOpenHelper; raising it makes the helper call onUpgrade with
     * the stored and new numbers, and version 2 is the schema whose history and file tables carry
     * CONTENTURI.
     */
    private final static int VERSION = 2;

    public DataDbHelper(Context context) {
        // A null factory means cursors are created with the default cursor factory.
        super(context, "DB_DATA.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for a file with no schema yet, and again after dropAllTables; SEQ is
        // AUTOINCREMENT, so deleted row ids are never handed out again.
        db.execSQL("CREATE TABLE TB_HOSTDB ("
                + "SEQ          INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "STORAGE      INTEGER NOT NULL, "
                + "HOSTNAME     TEXT    NOT NULL, "
                + "HOSTPATH     TEXT    NOT NULL, "
                + "SHORTCUT     TEXT,              "
                + "TIMESTAMP    FLOAT   NOT NULL "
                + ");");

        // CONTENTURI sits in the middle here, but the 1 to 2 upgrade appends it at the end, so
        // code must read columns by name rather than by position.
        db.execSQL("CREATE TABLE TB_HISTDB ("
                + "SEQ           INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "NAME          TEXT    NOT NULL, "
                + "PATH          TEXT    NOT NULL, "
                + "PARENTPATH    TEXT    NOT NULL, "
                + "CONTENTURI    TEXT, "
                + "STORAGE       INTEGER NOT NULL, "
                + "FILESIZE      FLOAT   NOT NULL, "
                + "FILETYPE      INTEGER NOT NULL, "
                + "DOCTYPE       INTEGER NOT NULL, "
                + "PREVOFFSET    INTEGER NOT NULL, "
                + "PREVPERCENT   FLOAT NOT NULL, "
                + "PREVPAGE      INTEGER NOT NULL, "
                + "VIEWPAGE      INTEGER NOT NULL, "
                + "FULLPAGE      INTEGER NOT NULL, "
                + "PREVDAY       TEXT, "
                + "PREVTEXT      TEXT, "
                + "HOSTKEY       INTEGER NOT NULL, "
                + "TIMESTAMP     FLOAT   NOT NULL  "
                + ");");

        db.execSQL("CREATE TABLE TB_FILEDB ("
                + "SEQ           INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "NAME          TEXT    NOT NULL, "
                + "PATH          TEXT    NOT NULL, "
                + "PARENTPATH    TEXT    NOT NULL, "
                + "CONTENTURI    TEXT, "
                + "STORAGE       INTEGER NOT NULL, "
                + "FILESIZE      FLOAT   NOT NULL, "
                + "FILETYPE      INTEGER NOT NULL, "
                + "DOCTYPE       INTEGER NOT NULL, "
                + "HOSTKEY       INTEGER NOT NULL, "
                + "TIMESTAMP     FLOAT   NOT NULL  "
                + ");");

        // Holds the rows MemoDao reads and writes; it has no CONTENTURI column, so the in-place
        // upgrade leaves it untouched.
        db.execSQL("CREATE TABLE TB_MEMODB ("
                + "SEQ           INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "NAME          TEXT    NOT NULL, "
                + "FILESIZE      FLOAT   NOT NULL, "
                + "PREVOFFSET    INTEGER NOT NULL, "
                + "PREVPERCENT   FLOAT NOT NULL, "
                + "PREVPAGE      INTEGER NOT NULL, "
                + "VIEWPAGE      INTEGER NOT NULL, "
                + "FULLPAGE      INTEGER NOT NULL, "
                + "PREVDAY       TEXT, "
                + "PREVTEXT      TEXT, "
                + "MEMOTYPE      INTEGER NOT NULL, "
                + "COLOR         INTEGER NOT NULL, "
                + "STRIKE        BOOLEAN NOT NULL, "
                + "ENDOFF        INTEGER NOT NULL, "
                + "MEMO          TEXT, "
                + "TIMESTAMP     FLOAT   NOT NULL  "
                + ");");
    }

    /**
     * 버전 1 -> 2: TEXT::CONTENTURI 컬럼 추가
     * 그 외: 모두 폐기 후 재생성
     * */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the exact step from 1 to 2 keeps data; any other pair falls to the drop branch and
        // loses every row in all four tables.
        if (oldVersion == 1 && newVersion == 2) {
            addContentUriColumns(db);
        } else {
            dropAllTables(db);
        }
    }

    /**
     * 1. 모두 폐기 후 재생성
     * */
    private void dropAllTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS TB_HOSTDB");
        db.execSQL("DROP TABLE IF EXISTS TB_HISTDB");
        db.execSQL("DROP TABLE IF EXISTS TB_FILEDB");
        db.execSQL("DROP TABLE IF EXISTS TB_MEMODB");
        // Rebuilding through onCreate keeps a wiped database identical to a fresh install.
        onCreate(db);
    }
    /**
     * 1. TB_HISTDB Column추가
     * 2. TB_FILEDB Column추가
     * 실패하면 모두 폐기 후 재생성
     * */
    private void addContentUriColumns(SQLiteDatabase db) {
        // If either ALTER fails, for example because the column already exists, the catch wipes
        // and recreates all tables, so no half-migrated schema survives.
        try {
            db.execSQL("ALTER TABLE TB_HISTDB ADD COLUMN CONTENTURI TEXT");
            db.execSQL("ALTER TABLE TB_FILEDB ADD COLUMN CONTENTURI TEXT");
        } catch (Exception e) {
            e.printStackTrace();
            dropAllTables(db);
        }
    }
}
