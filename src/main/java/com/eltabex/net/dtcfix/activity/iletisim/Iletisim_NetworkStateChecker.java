/*
 * On each connectivity broadcast with the network up, it reads the status-0 rows and queues one
 * Volley POST per row. The requests answer after onReceive has returned, so their callbacks reach
 * the context and database through the fields. A row whose request fails, or whose reply is not
 * JSON or has error true, keeps status 0 and is sent again on a later broadcast.
 */
package com.eltabex.net.dtcfix.activity.iletisim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.eltabex.net.dtcfix.activity.Iletisim_Activity;
import com.eltabex.net.dtcfix.config.Global;
import com.eltabex.net.dtcfix.db.VolleySingleton;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Registered by Iletisim_Activity for connectivity changes: when the network is back, it sends
 * every message stored unsent (status 0), marks each one the server took as sent and broadcasts
 * Global.DATA_SAVED_BROADCAST so the open screen reloads its list.
 */
public class Iletisim_NetworkStateChecker extends BroadcastReceiver {

    /**
     * Both fields are replaced on every onReceive, and the Volley callbacks use whatever they hold
     * when a reply arrives.
     */
    private Context context;
    private Iletisim_DatabaseHelper db;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        db = new Iletisim_DatabaseHelper(context);

        if (DetectConnection.checkInternetConnection(context)) {
            // Only rows with status 0 are returned, so rows already marked synced are not posted
            // again.
            Cursor cursor = db.getUnsyncedMesaj();
            while (cursor.moveToNext()) {
                saveMesaj(cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getInt(cursor.getColumnIndex("mesaj_tip")),
                        cursor.getString(cursor.getColumnIndex("mesaj")),
                        cursor.getString(cursor.getColumnIndex("tarih")));
            }
            // The cursor can be closed before the replies arrive because each request already
            // holds its own copies of the row's values.
            cursor.close();
        }
    }

    // Posts the message as Iletisim_Activity does, with the date it was first stored under.
    private void saveMesaj(final int id, final int mesaj_tip, final String mesaj, final String tarih) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Iletisim_Activity.URL_SAVE_MESAJ,
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        // Only a reply that parses and has error false marks the row. A reply that
                        // does not parse is logged and the row stays 0.
                        if (!obj.getBoolean("error")) {
                            db.updateMesajStatus(id, Iletisim_Activity.MESAJ_SYNCED_WITH_SERVER);
                            context.sendBroadcast(new Intent(Global.DATA_SAVED_BROADCAST));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley sends these as form fields, which must be strings, so "" + mesaj_tip
                // turns 2 into "2".
                params.put("mesaj_tip", "" + mesaj_tip);
                params.put("mesaj", mesaj);
                params.put("kayit_tarih", tarih);
                params.put("islem", "mesaj_kaydet");
                params.put("device_id", Global.DEVICE_ID);
                params.put("local_dil", Global.LOCALE_DIL);
                params.put("mail_adres", Global.MAIL_ADRES);
                params.put("app_name", "DtcFix PRO");
                return params;
            }
        };

        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }
}
