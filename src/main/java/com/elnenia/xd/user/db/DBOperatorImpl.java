package com.elnenia.xd.user.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnenia.xd.user.model.PicInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite database: the startup pictures and the goods search history. init(Context) is
 * called once by the application before getInstance() is used.
 */
public class DBOperatorImpl {
    private static final String DB_NAME = "xd_user.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE_STARTUP_PIC = "startup_pic";
    private static final String TABLE_SEARCH_HISTORY = "search_history";

    private static DBOperatorImpl mInstance = null;

    private DBHelper mHelper;

    private DBOperatorImpl(Context context) {
        mHelper = new DBHelper(context);
    }

    public static synchronized void init(Context context) {
        mInstance = new DBOperatorImpl(context.getApplicationContext());
    }

    public static synchronized DBOperatorImpl getInstance() {
        return mInstance;
    }

    public synchronized void clearStartupPics() {
        mHelper.getWritableDatabase().delete(TABLE_STARTUP_PIC, null, null);
    }

    public synchronized void addStartupPics(List<PicInfo> infos) {
        if (infos == null) {
            return;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (PicInfo info : infos) {
                ContentValues values = new ContentValues();
                values.put("start_date", info.start_date);
                values.put("end_date", info.end_date);
                values.put("image", info.image);
                db.insert(TABLE_STARTUP_PIC, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized List<PicInfo> getAllStartupPics() {
        List<PicInfo> list = new ArrayList<PicInfo>();
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE_STARTUP_PIC,
                new String[] { "start_date", "end_date", "image" }, null, null, null, null, "_id ASC");
        try {
            while (cursor.moveToNext()) {
                PicInfo info = new PicInfo();
                info.start_date = cursor.getLong(0);
                info.end_date = cursor.getLong(1);
                info.image = cursor.getString(2);
                list.add(info);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * The search words, newest first.
     */
    public synchronized List<String> getHistorySearchList() {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE_SEARCH_HISTORY,
                new String[] { "item" }, null, null, null, null, "_id DESC");
        try {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public synchronized void clearSearchHistory() {
        mHelper.getWritableDatabase().delete(TABLE_SEARCH_HISTORY, null, null);
    }

    public synchronized void addSearchItem(String item) {
        ContentValues values = new ContentValues();
        values.put("item", item);
        mHelper.getWritableDatabase().insert(TABLE_SEARCH_HISTORY, null, values);
    }

    private static class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_STARTUP_PIC
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, start_date INTEGER, end_date INTEGER, image TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_SEARCH_HISTORY
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, item TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
