/*
 * Shows the user's past queries as an expandable list. Each group is one logged query row, headed
 * by its brand and model (for a 17-character VIN) or its raw text, then the value itself and a
 * relative time. Each group's children are that query's fault codes with localized descriptions.
 * onCreate opens the log database (DatabaseHelper2) and the code database (DatabaseHelper, updated
 * before it is opened), then builds the data in prepareListData and hands it to
 * ExpandableListAdapter. getBrandModel writes Global.MARKA_ID_SORGULARIM and getDtcDetails reads
 * it, so each row's brand lookup has to come before that row's code lookups.
 */
package com.eltabex.net.dtcfix.activity.sorgular;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;

import com.eltabex.net.dtcfix.R;
import com.eltabex.net.dtcfix.config.Global;
import com.eltabex.net.dtcfix.config.LocaleHelper;
import com.eltabex.net.dtcfix.db.DatabaseHelper;
import com.eltabex.net.dtcfix.db.DatabaseHelper2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Sorgularim extends AppCompatActivity {

    private DatabaseHelper mDBHelper;
    /**
     * Writable handle from mDBHelper; getBrandModel and getDtcDetails run all their lookups
     * against it, and onPause and onDestroy close it.
     */
    private SQLiteDatabase mDb;
    /**
     * Source of the logged query rows and of each query's stored code list.
     */
    private DatabaseHelper2 db_log;

    ExpandableListAdapter listAdapter;
    ExpandableListView expListView;
    /**
     * Header text for each group, indexed by group position.
     */
    List<String> listDataHeader;
    /**
     * Children for each group, keyed by the same 0-based position as the group's index in
     * listDataHeader.
     */
    HashMap<Integer, List<String>> listDataChild;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context goes through LocaleHelper.onAttach before attachment, and whatever
        // context it returns is the one the getString calls below resolve against.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shows the up arrow. Tapping it reaches onOptionsItemSelected as android.R.id.home, which
        // finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(getString(R.string.app_name) + " # " + getString(R.string.sorgularim));
        setContentView(R.layout.activity_sorgular);

        //DB_LOG
        db_log = new DatabaseHelper2(this);

        //DB_VERITABANI
        mDBHelper = new DatabaseHelper(this);
        try {
            // The database update has to finish before getWritableDatabase. An IOException becomes
            // an unchecked Error, so onCreate stops here instead of opening mDb.
            mDBHelper.updateDataBase();
        } catch (IOException mIOException) {
            throw new Error("UnableToUpdateDatabase");
        }
        mDb = mDBHelper.getWritableDatabase();

        //lIST
        expListView = findViewById(R.id.lvExp);
        // Must run before the adapter is built, because it creates the header list and child map
        // that the adapter receives.
        prepareListData();
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
        expListView.setAdapter(listAdapter);

        expListView.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            // Returning false means the click is not consumed, so the group keeps its default
            // expand and collapse toggling.
            return false;
        });
        // Listview Group expanded listener
        expListView.setOnGroupExpandListener(groupPosition -> {

        });
        // Listview Group collasped listener
        expListView.setOnGroupCollapseListener(groupPosition -> {
        });
        // Listview on child click listener
        expListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            // Not consumed either, so child taps get the default handling.
            return false;
        });
    }

    /**
     * Preparing the list data
     */
    private void prepareListData() {
        String sorguItem = "...";
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();
        List<String> children = new ArrayList<>();

        // Columns read from each row: 1 is the VIN or query text, 4 is a time in seconds, and 5 is
        // passed to getSorguDetaylar to fetch that row's codes.
        Cursor c = db_log.getVINSorgularim();
        // With no rows, the else branch builds a single placeholder group whose child list at key
        // 0 is empty.
        if (c != null && c.getCount() > 0) {

            if (c.moveToFirst()) {
                int groupPosition = 0;
                //sorgularım
                do {
                    // Each row starts from the generic brand id '0'.
                    Global.MARKA_ID_SORGULARIM = "0";
                    if (c.getString(1).length() == 17) {
                        // This also sets Global.MARKA_ID_SORGULARIM, which the getDtcDetails calls
                        // below depend on, so it must run first. A non-VIN row keeps the generic
                        // brand id.
                        sorguItem = getBrandModel(c.getString(1));
                    } else {
                        sorguItem = c.getString(1);
                    }
                    //zaman
                    Long timestamp = Long.parseLong(c.getString(4));
                    // The stored seconds are multiplied by 1000 to get milliseconds, shown to
                    // minute resolution. For example, a value 3600 seconds before now renders as
                    // about one hour ago. Non-numeric text in column 4 throws
                    // NumberFormatException.
                    CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(timestamp * 1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);

                    // Three header lines: resolved name, raw value, relative time. For a non-VIN
                    // row the first two lines show the same text.
                    listDataHeader.add(sorguItem + " " + "\n" + c.getString(1) + "\n" + relativeTime);

                    Cursor ca = db_log.getSorguDetaylar(c.getString(5));
                    children = new ArrayList<String>();
                    if (ca != null && ca.getCount() > 0) {
                        if (ca.moveToFirst()) {
                            do {
                                // Each code is described with the brand id set for this row just
                                // above.
                                children.add(getDtcDetails(ca.getString(0)));
                            } while (ca.moveToNext());
                        }
                    } else {
                        // A query with no stored codes gets one placeholder child instead of an
                        // empty group.
                        children.add(getString(R.string.text_norecords));
                    }
                    ca.close();

                    // Children are keyed by the group's position, so two rows with identical header
                    // text each keep their own codes.
                    listDataChild.put(groupPosition, children);
                    // Incremented only after the put, which keeps each child key equal to its
                    // header's index.
                    groupPosition++;

                } while (c.moveToNext());
            }
        } else {
            children = new ArrayList<String>();
            listDataHeader.add(getString(R.string.text_norecords));
            // The empty child list still gives the adapter an entry at key 0 for the placeholder
            // header.
            listDataChild.put(0, children);
        }
        c.close();
    }

    /**
     * Builds "brand model" from a VIN. The first three characters are looked up as WMI in marka,
     * retrying with the first two if nothing matches. Characters at indexes 3 to 7 are MOTOR_ID,
     * joined from motor to model. For VIN "ABC12345…", wmi is "ABC", the prefix is "AB" and
     * motorId is "12345". Any part not found stays "...". Needs at least eight characters; the
     * caller passes only 17.
     */
    public String getBrandModel(String vin) {
        Cursor getBrandName;
        String wmi = vin.substring(0, 3);
        String wmiPrefix = vin.substring(0, 2);
        String brand_name = "...";
        String motorId;

        getBrandName = mDb.rawQuery("SELECT MARKA,MARKA_ID FROM marka WHERE WMI=?", new String[]{wmi});
        if (getBrandName != null && getBrandName.getCount() > 0) {
            if (getBrandName.moveToFirst()) {
                // When several rows match, the last one wins for both the name and
                // Global.MARKA_ID_SORGULARIM. With no match at all, the global keeps the '0' that
                // prepareListData sets for each row.
                do {
                    brand_name = getBrandName.getString(0);
                    Global.MARKA_ID_SORGULARIM = getBrandName.getString(1);
                } while (getBrandName.moveToNext());
                getBrandName.close();
            }
        } else {
            getBrandName.close();
            // Fallback on the two-character prefix, tried only when the three-character WMI
            // matched no row.
            getBrandName = mDb.rawQuery("SELECT MARKA,MARKA_ID FROM marka WHERE WMI=?", new String[]{wmiPrefix});
            if (getBrandName != null && getBrandName.getCount() > 0) {
                if (getBrandName.moveToFirst()) {
                    do {
                        brand_name = getBrandName.getString(0);
                        Global.MARKA_ID_SORGULARIM = getBrandName.getString(1);
                    } while (getBrandName.moveToNext());
                }
            }
            getBrandName.close();
        }
        //model
        motorId = vin.substring(3, 8);
        String model_name = "...";
        // Several matching rows leave the last one's MODEL as the name.
        Cursor getModelName = mDb.rawQuery("SELECT M.MODEL,E.MOTOR,E.KASA FROM motor E, model M WHERE M.ID=E.MODEL_ID AND E.MOTOR_ID=?", new String[]{motorId});
        getModelName.moveToFirst();
        if (getModelName != null && getModelName.getCount() > 0) {
            if (getModelName.moveToFirst()) {
                do {
                    model_name = getModelName.getString(0);
                } while (getModelName.moveToNext());
            }
        }
        getModelName.close();
        // For example, with neither lookup matching, the result is "... ...".
        return brand_name+" "+model_name;
    }

    /**
     * Describes one code. An 8-character code is matched against DTC_FULL, a 5-character one
     * against DTC, and any other length gets "..". The current brand id is tried first, then the
     * generic brand '0'. The result is "code: text", e.g. "P0300: …", or "P0300: ..." when no row
     * exists.
     */
    public String getDtcDetails(String dtcCode) {
        int length = dtcCode.length();
        String dtc_detay="...";
        if (length == 8) {
            Cursor getDesc = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE MARKA_ID=? AND DTC_FULL=? ", new String[]{Global.MARKA_ID_SORGULARIM, dtcCode});
            if (getDesc != null && getDesc.getCount() > 0) {
                if (getDesc.moveToFirst()) {
                    // Only the first row is read. LOCALE_DIL is searched case-insensitively
                    // anywhere in the string: "tr_" or "az_" picks column 0, "de_" 2, "ru_" 3,
                    // "fr_" 4, and anything else, including an empty string, picks column 1.
                    if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*")) {
                        dtc_detay = getDesc.getString(0);
                    } else if (Global.LOCALE_DIL.matches("(?i).*de_.*")) {
                        dtc_detay = getDesc.getString(2);
                    } else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) {
                        dtc_detay = getDesc.getString(3);
                    } else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) {
                        dtc_detay = getDesc.getString(4);
                    } else {
                        dtc_detay = getDesc.getString(1);
                    }
                }
                getDesc.close();
            } else {
                getDesc.close();
                // When the brand id is already "0", the first query already covered the generic
                // brand, so no retry is made.
                if (!Global.MARKA_ID_SORGULARIM.equals("0")) {
                    getDesc = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE MARKA_ID='0' AND DTC_FULL=? ", new String[]{dtcCode});
                    if (getDesc != null && getDesc.getCount() > 0) {
                        if (getDesc.moveToFirst()) {
                            if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*")) {
                                dtc_detay = getDesc.getString(0);
                            } else if (Global.LOCALE_DIL.matches("(?i).*de_.*")) {
                                dtc_detay = getDesc.getString(2);
                            } else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) {
                                dtc_detay = getDesc.getString(3);
                            } else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) {
                                dtc_detay = getDesc.getString(4);
                            } else {
                                dtc_detay = getDesc.getString(1);
                            }
                        }
                    }
                    getDesc.close();
                }
            }
        } else if (dtcCode.length() == 5) {
            // Same lookup as the 8-character branch, but on the shorter DTC column.
            Cursor getDesc = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE MARKA_ID=? AND DTC=? ", new String[]{Global.MARKA_ID_SORGULARIM, dtcCode});
            if (getDesc != null && getDesc.getCount() > 0) {
                if (getDesc.moveToFirst()) {
                    if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*")) {
                        dtc_detay = getDesc.getString(0);
                    } else if (Global.LOCALE_DIL.matches("(?i).*de_.*")) {
                        dtc_detay = getDesc.getString(2);
                    } else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) {
                        dtc_detay = getDesc.getString(3);
                    } else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) {
                        dtc_detay = getDesc.getString(4);
                    } else {
                        dtc_detay = getDesc.getString(1);
                    }
                }
                getDesc.close();
            } else {
                getDesc.close();
                // Same generic-brand retry as for 8-character codes.
                if (!Global.MARKA_ID_SORGULARIM.equals("0")) {
                    getDesc = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE MARKA_ID='0' AND DTC=? ", new String[]{dtcCode});
                    if (getDesc != null && getDesc.getCount() > 0) {
                        if (getDesc.moveToFirst()) {
                            if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*")) {
                                dtc_detay = getDesc.getString(0);
                            } else if (Global.LOCALE_DIL.matches("(?i).*de_.*")) {
                                dtc_detay = getDesc.getString(2);
                            } else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) {
                                dtc_detay = getDesc.getString(3);
                            } else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) {
                                dtc_detay = getDesc.getString(4);
                            } else {
                                dtc_detay = getDesc.getString(1);
                            }
                        }
                    }
                    getDesc.close();
                }
            }
        } else{
            // Two dots, unlike the three-dot not-found text, so a wrong-length code such as "P03"
            // shows "P03: ..".
            dtc_detay = "..";
        }
        return dtcCode + ": " + dtc_detay;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("TAG", "INSIDE: onPause");
        // Closes mDb on every pause. The list was already built in onCreate, so the shown items do
        // not depend on it afterwards.
        mDb.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDb.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home finishes the activity, and the item is still passed on to super.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
