package com.eltabex.net.dtcfix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.eltabex.net.dtcfix.config.Global;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The fault-code database (tables dtc, parametre, marka, model and motor). It ships as the SQL
 * file assets/dtc.sql and is built from it on the device.
 */
public class DatabaseHelper {

    private static final String DB_NAME = "dtc.db";
    private static final String DB_SQL = "dtc.sql";

    private final Context mContext;

    public DatabaseHelper(Context context) {
        mContext = context;
    }

    /**
     * Builds the tables from assets/dtc.sql when the database is new or its version is not
     * Global.DB1_VERSION. The file drops each table before creating it, and the version is only
     * stored together with the whole file, so a failed run is repeated next time.
     */
    public void updateDataBase() throws IOException {
        SQLiteDatabase db = getWritableDatabase();
        try {
            if (db.getVersion() != Global.DB1_VERSION) {
                db.beginTransaction();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(DB_SQL), StandardCharsets.UTF_8))) {
                    // A statement ends with the line that ends in ";". Comment lines are skipped.
                    StringBuilder komut = new StringBuilder();
                    String satir;
                    while ((satir = reader.readLine()) != null) {
                        if (satir.startsWith("--")) {
                            continue;
                        }
                        komut.append(satir).append('\n');
                        if (satir.trim().endsWith(";")) {
                            db.execSQL(komut.toString());
                            komut.setLength(0);
                        }
                    }
                    db.setVersion(Global.DB1_VERSION);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } finally {
            db.close();
        }
    }

    public SQLiteDatabase getWritableDatabase() {
        return mContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
    }
}
