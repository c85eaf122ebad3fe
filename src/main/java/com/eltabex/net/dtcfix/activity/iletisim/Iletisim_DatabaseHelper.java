package com.eltabex.net.dtcfix.activity.iletisim;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.eltabex.net.dtcfix.config.Global;

/**
 * The contact screen's local copy of its messages: table dtc_mesaj in Global.DATABASE_NAME.
 * status is 1 once the server took the message, 0 while it waits to be sent.
 */
public class Iletisim_DatabaseHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;

    public Iletisim_DatabaseHelper(Context context) {
        super(context, Global.DATABASE_NAME, null, DB_VERSION);
        // Iletisim_Activity.sync_kontrol deletes dtc_mesaj's synced rows through its own
        // connection before this helper is first used, so the table is created here.
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE dtc_mesaj (id INTEGER PRIMARY KEY AUTOINCREMENT, mesaj_tip INTEGER, mesaj TEXT, status TINYINT, tarih TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS dtc_mesaj");
        onCreate(db);
    }

    public void addMesaj(int mesaj_tip, String mesaj, String tarih, int status) {
        ContentValues values = new ContentValues();
        values.put("mesaj_tip", mesaj_tip);
        values.put("mesaj", mesaj);
        values.put("tarih", tarih);
        values.put("status", status);
        getWritableDatabase().insert("dtc_mesaj", null, values);
    }

    public void updateMesajStatus(int id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        getWritableDatabase().update("dtc_mesaj", values, "id = ?", new String[]{String.valueOf(id)});
    }

    /** Every message, oldest first. */
    public Cursor getMesaj() {
        return getReadableDatabase().rawQuery("SELECT * FROM dtc_mesaj ORDER BY id ASC", null);
    }

    /** The messages the server has not taken yet (status 0). */
    public Cursor getUnsyncedMesaj() {
        return getReadableDatabase().rawQuery("SELECT * FROM dtc_mesaj WHERE status = ?", new String[]{"0"});
    }
}
