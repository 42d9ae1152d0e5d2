/*
 * Keeps a log of decoded barcodes in an SQLite table that holds the symbology, the barcode text
 * and a time blob. open must be called before any other method, because it creates the helper and
 * sets db, and close releases it. insertRow caps the table at MAX_COUNT rows by deleting the first
 * row returned by an unordered query before each insert made at the cap.
 */
package pelvatia.kdc.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.ref.WeakReference;

class KDCSWDecoderDB {
    /**
     * Row cap: when count() reaches it, insertRow first removes one row, so the count stays at
     * 1000.
     */
    private final static int MAX_COUNT = 1000;

    private final static String DATABASE_NAME = "SWDecode.db";
    private final static int DATABASE_VERSION = 1;
    private SQLiteDatabase db;
    private WeakReference<Context> wrContext;
    private DatabaseHelper dbHelper;

    KDCSWDecoderDB( Context _context ){
        wrContext = new WeakReference<>(_context);
    }

    KDCSWDecoderDB open() throws SQLException {
        Context context = wrContext.get();
        dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The first call creates the table through DatabaseHelper.onCreate.
        db = dbHelper.getWritableDatabase();
        return this;
    }

    void close()
    {
        db.close();
    }

    long insertRow(int symbology, String barcode, byte [] time)
    {
        // Example: with 1000 rows, one row is deleted and one inserted, so 1000 rows remain.
        if (count() >= MAX_COUNT)
        {
            deleteFirstRow();
        }

        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.SYMBOLOGY, symbology);
        values.put(DatabaseHelper.BARCODE, barcode);
        values.put(DatabaseHelper.TIME, time);

        // Returns the new row id, or -1 if SQLiteDatabase.insert fails.
        return db.insert(DatabaseHelper.TABLE_NAME, null, values);
    }

    Cursor selectRows()
    {
        // Returns all rows and columns; the caller owns the cursor and must close it.
        return db.query(DatabaseHelper.TABLE_NAME, null, null, null, null, null, null);
    }

    void deleteAllRows()
    {
        db.delete(DatabaseHelper.TABLE_NAME, null, null);
    }

    int count()
    {
        return (int)DatabaseUtils.queryNumEntries(db, DatabaseHelper.TABLE_NAME);
    }

    private void deleteFirstRow()
    {
        Cursor cursor = db.query(DatabaseHelper.TABLE_NAME, null, null, null, null, null, null);
        cursor.moveToFirst();

        // The query has no ORDER BY, so the row removed is the first one the query returns; it is
        // then deleted by its id.
        int id = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.ID));
        db.delete(DatabaseHelper.TABLE_NAME, DatabaseHelper.ID + "=" + id, null);

        cursor.close();
    }

    class DatabaseHelper extends SQLiteOpenHelper
    {
        static final String ID = "id";
        static final String SYMBOLOGY = "symbology";
        static final String BARCODE = "barcode";
        static final String TIME = "time";
        static final String TABLE_NAME = "swdecoder_table";

        DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version, null);
        }

        public void onCreate(SQLiteDatabase db) {
            StringBuffer sb = new StringBuffer();
            // AUTOINCREMENT keeps ids of deleted rows from being reused; TIME stores the byte
            // array given to insertRow as a BLOB.
            sb.append(" CREATE TABLE ").append(TABLE_NAME).append(" ( ")
                    .append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                    .append(SYMBOLOGY).append(" INTEGER, ")
                    .append(BARCODE).append(" TEXT, ")
                    .append(TIME).append(" BLOB ) ");
            db.execSQL(sb.toString());
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops every stored row and recreates the empty table.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}
