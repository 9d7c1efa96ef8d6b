/*
 * Opens the childlock.db SQLite file at schema version 1 and, when the file is first created,
 * builds the applock table keyed by account.
 */
package com.yunos.tv.childlock.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "childlock.db";
    public static final int VERSION = 1;

    public DBHelper(Context context) {

        this(context, null);
    }

    public DBHelper(Context context, SQLiteDatabase.CursorFactory factory) {

        super(context, DATABASE_NAME, factory, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.i("DBHelper", "-----db-------onCreate-----");

        // IF NOT EXISTS makes a repeat run harmless. account is the primary key, so there is one
        // row per account, and islock is stored as an integer.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + " 'applock' ('account' TEXT PRIMARY KEY, 'name' TEXT, 'appname' TEXT, 'pawd' TEXT, 'islock' INTEGER, 'date' INTEGER, 'extend1' TEXT, 'extend2' TEXT, 'extend3' TEXT);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
