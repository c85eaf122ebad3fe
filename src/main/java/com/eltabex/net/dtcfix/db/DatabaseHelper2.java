package com.eltabex.net.dtcfix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.eltabex.net.dtcfix.config.Global;

/**
 * The local log: one row per logged read. Rows with the same ISLEM_ID (Global.BAGLANTI_ISLEM_ID)
 * belong to one query session.
 */
public class DatabaseHelper2 extends SQLiteOpenHelper {

    private static final String DB_NAME = "dtc_log.db";
    private static final String TABLE_NAME = "vin_dtc_log";

    public DatabaseHelper2(Context context) {
        super(context, DB_NAME, null, Global.DB2_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, VIN TEXT, DTC TEXT, DETAY TEXT, " +
                "KAYIT_TARIH TEXT, ISLEM_ID TEXT, DEVICE_ID TEXT, STATUS INTEGER, FULL_RESPONSE TEXT, MODIFIED_RESPONSE1 TEXT, " +
                "MODIFIED_RESPONSE2 TEXT, BAGLANTI_YONTEMI TEXT, KAYIT_DURUMU TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Stores one entry, stamped with the current time in seconds since the epoch. status is 1 when
     * the server took the entry, else 0.
     */
    public void add_vin_dtc_log(String vin, String dtc, String detay, String device_id, int status, String full_response,
                                String modified_response1, String modified_response2, String baglanti_yontemi,
                                String kayit_durumu, Integer islem_id) {
        ContentValues values = new ContentValues();
        values.put("VIN", vin);
        values.put("DTC", dtc);
        values.put("DETAY", detay);
        values.put("KAYIT_TARIH", String.valueOf(System.currentTimeMillis() / 1000));
        values.put("ISLEM_ID", String.valueOf(islem_id));
        values.put("DEVICE_ID", device_id);
        values.put("STATUS", status);
        values.put("FULL_RESPONSE", full_response);
        values.put("MODIFIED_RESPONSE1", modified_response1);
        values.put("MODIFIED_RESPONSE2", modified_response2);
        values.put("BAGLANTI_YONTEMI", baglanti_yontemi);
        values.put("KAYIT_DURUMU", kayit_durumu);
        getWritableDatabase().insert(TABLE_NAME, null, values);
    }

    /**
     * One row per session, newest first: 0 ID, 1 VIN, 2 DTC, 3 DETAY, 4 KAYIT_TARIH, 5 ISLEM_ID,
     * all taken from the session's last entry.
     */
    public Cursor getVINSorgularim() {
        return getReadableDatabase().rawQuery("SELECT MAX(ID),VIN,DTC,DETAY,KAYIT_TARIH,ISLEM_ID FROM " + TABLE_NAME +
                " GROUP BY ISLEM_ID ORDER BY MAX(ID) DESC", null);
    }

    /**
     * The codes logged in the session islem_id, in the order they were logged (column 0). Entries
     * with an empty code, logged when a read found none, are left out.
     */
    public Cursor getSorguDetaylar(String islem_id) {
        return getReadableDatabase().rawQuery("SELECT DTC FROM " + TABLE_NAME + " WHERE ISLEM_ID=? AND DTC<>'' ORDER BY ID",
                new String[]{islem_id});
    }
}
