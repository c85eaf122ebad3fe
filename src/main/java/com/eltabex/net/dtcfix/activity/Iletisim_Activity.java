/*
 * Shows a message thread between the user and a server, kept in the local SQLite table dtc_mesaj.
 * Each onResume reads the saved mail address, asks the user to pick an account if none is saved,
 * and otherwise runs sync_kontrol. sync_kontrol deletes the synced rows, posts a one-time welcome
 * message, and starts StoreJSonDataInToSQLiteClass, which downloads the server's rows into the
 * table and then reloads the list. Sent text is posted with Volley and stored locally as synced or
 * unsynced depending on the reply. Two receivers are registered in onCreate and unregistered in
 * onDestroy.
 */
package com.eltabex.net.dtcfix.activity;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.eltabex.net.dtcfix.R;
import com.eltabex.net.dtcfix.activity.iletisim.DetectConnection;
import com.eltabex.net.dtcfix.activity.iletisim.HttpServiceClass;
import com.eltabex.net.dtcfix.activity.iletisim.Iletisim_DatabaseHelper;
import com.eltabex.net.dtcfix.activity.iletisim.Iletisim_Mesaj;
import com.eltabex.net.dtcfix.activity.iletisim.Iletisim_NameAdapter;
import com.eltabex.net.dtcfix.activity.iletisim.Iletisim_NetworkStateChecker;
import com.eltabex.net.dtcfix.config.Global;
import com.eltabex.net.dtcfix.config.LocaleHelper;
import com.eltabex.net.dtcfix.db.VolleySingleton;
import com.google.android.gms.common.AccountPicker;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Iletisim_Activity extends AppCompatActivity implements View.OnClickListener{

    public static final String URL_SAVE_MESAJ = Global.LOG_URL_SAVE_ADDRES;
    /**
     * Values of the status column: 1 marks a row the server holds, 0 a row kept only on the
     * device.
     */
    public static final int MESAJ_SYNCED_WITH_SERVER = 1;
    public static final int MESAJ_NOT_SYNCED_WITH_SERVER = 0;
    SQLiteDatabase database;
    /**
     * MAIL_SECILDIMI is the id passed to showDialog for the account prompt; MAIL_SEC is the
     * request code whose result onActivityResult handles.
     */
    private static final int MAIL_SECILDIMI = 1;
    private static final int MAIL_SEC = 2;

    private Button buttonSave;
    private EditText editTextName;
    private ListView listViewNames;

    ProgressDialog loadingDialog;
    ProgressDialog syncDialog;

    /**
     * In-memory rows behind the list adapter: refilled by loadMesajlar and appended to by
     * saveMesajToLocalStorage.
     */
    private List<Iletisim_Mesaj> mesajlar;

    private Iletisim_DatabaseHelper db;
    private Iletisim_NameAdapter mesajAdapter;
    private BroadcastReceiver dataSavedReceiver;
    private BroadcastReceiver networkStateReceiver;

    //method to load all the messages from the database with time
    private void loadMesajlar() {
        // Clearing first keeps a reload from listing rows twice.
        mesajlar.clear();
        Cursor cursor = db.getMesaj();
        // moveToFirst is false on an empty cursor, so an empty table gives an empty list but the
        // adapter is still set.
        if (cursor.moveToFirst()) {
            do {
                Iletisim_Mesaj mesaj = new Iletisim_Mesaj(
                        cursor.getInt(cursor.getColumnIndex("mesaj_tip")),
                        cursor.getString(cursor.getColumnIndex("mesaj")),
                        cursor.getString(cursor.getColumnIndex("tarih")),
                        cursor.getInt(cursor.getColumnIndex("status")));
                mesajlar.add(mesaj);
            } while (cursor.moveToNext());
        }

        // A new adapter is built on each reload instead of updating the previous one.
        mesajAdapter = new Iletisim_NameAdapter(this, R.layout.iletisim_mesaj, mesajlar);
        listViewNames.setAdapter(mesajAdapter);
        // Items fill the view from the bottom, so the cursor's last rows sit lowest, as in a chat.
        listViewNames.setStackFromBottom(true);
    }

    private void refreshList() {

    }

    //saving the message to the local storage
    private void saveMesajToLocalStorage(int mesaj_tip,String mesaj_info,String tarih,int status) {
        editTextName.setText("");
        // The row goes to SQLite and to the in-memory list, so both hold the message.
        db.addMesaj(mesaj_tip,mesaj_info,tarih,status);
        Iletisim_Mesaj mesaj = new Iletisim_Mesaj(mesaj_tip,mesaj_info,tarih,status);
        mesajlar.add(mesaj);
        refreshList();
    }

    //method to save a message to server
    private void saveMesajToServer(final int mesaj_tip,final String mesaj_info) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.mesaj_gonderiliyor));
        dialog.show();

        // Unix seconds at send time, used as the local tarih; for example 1234567 ms becomes
        // "1234".
        final String save_tarih =  "" + System.currentTimeMillis()/1000;

        // Sends a form-encoded POST whose fields come from getParams below; the two listeners run
        // on the main thread.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_SAVE_MESAJ,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dialog.dismiss();
                        // If the reply is not JSON or has no "error" field, the exception is only
                        // printed and the message is not stored locally.
                        try {
                            //converting response to json object
                            JSONObject obj = new JSONObject(response);

                            //if no error in response
                            if (!obj.getBoolean("error")) {
                                //saving the message to sqlite with status synced
                                saveMesajToLocalStorage(mesaj_tip,mesaj_info,save_tarih,MESAJ_SYNCED_WITH_SERVER);
                            } else {
                                //saving the message to sqlite with status unsynced
                                saveMesajToLocalStorage(mesaj_tip,mesaj_info,save_tarih,MESAJ_NOT_SYNCED_WITH_SERVER);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //on error storing the message to sqlite with status unsynced
                        dialog.dismiss();
                        // Network failures and error status codes store the message as unsynced,
                        // so the delete in sync_kontrol keeps it.
                        saveMesajToLocalStorage(mesaj_tip,mesaj_info,save_tarih,MESAJ_NOT_SYNCED_WITH_SERVER);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                // kayit_tarih is computed when Volley builds the body, so it can lag save_tarih by
                // the time the request waits in the queue.
                long tsLong = System.currentTimeMillis()/1000;

                Map<String, String> params = new HashMap<>();

                params.put("mesaj_tip",""+mesaj_tip);
                params.put("mesaj",mesaj_info);
                params.put("kayit_tarih",""+tsLong);
                params.put("islem","mesaj_kaydet");
                // Global values are read when the body is built; MAIL_ADRES is set in onResume and
                // onActivityResult.
                params.put("device_id", Global.DEVICE_ID);
                params.put("local_dil", Global.LOCALE_DIL);
                params.put("mail_adres",Global.MAIL_ADRES);

                params.put("app_name", "DtcFix PRO");
                return params;
            }

        };

        //adding request to the queue
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Resources of this activity are resolved through the context that LocaleHelper.onAttach
        // returns.
        super.attachBaseContext(LocaleHelper.onAttach(context));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the account picker's result is handled; other request codes and cancelled picks
        // leave the saved address unchanged.
        if (requestCode == MAIL_SEC) {
            if (resultCode == RESULT_OK) {
                // Make sure the request was successful
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                // Same file and key that onResume reads; apply updates the in-memory preferences
                // at once, so the onResume that follows the picker sees the new address.
                SharedPreferences ayarlar = Iletisim_Activity.this.getApplicationContext().getSharedPreferences("Ayarlar", MODE_PRIVATE);

                SharedPreferences.Editor editor = ayarlar.edit();
                editor.putString("user_mail_adres", accountName);
                editor.apply();
                Global.MAIL_ADRES = accountName;
            }
        }
    }

    /**
     * Text sent from here uses mesaj_tip 1; the welcome message in sync_kontrol uses 2.
     */
    @Override
    public void onClick(View v) {
        //저장버튼을 눌렀을때 해당 편집기에 내용이 없다면 실행을 하지 않도록 한다.
        if(!editTextName.getText().toString().equals("") && !editTextName.getText().toString().equals(" "))
            saveMesajToServer(1,editTextName.getText().toString().trim());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.sorun_bildir));

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        setContentView(R.layout.activity_iletisim);

        //registering the broadcast receiver to update sync status

        networkStateReceiver = new Iletisim_NetworkStateChecker();
        // Listens for connectivity changes; what it does on them lives in
        // Iletisim_NetworkStateChecker.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        db = new Iletisim_DatabaseHelper(this);
        // The list must exist before loadMesajlar or saveMesajToLocalStorage run.
        mesajlar = new ArrayList<>();

        buttonSave = findViewById(R.id.buttonSave);

        editTextName = findViewById(R.id.editTextName);

        listViewNames = findViewById(R.id.listViewNames);

        buttonSave.setOnClickListener(this);

        //BroadcastReceiver to update status of uploaded entries
        dataSavedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Rebuilds the whole list from SQLite whenever the data-saved broadcast arrives.
                loadMesajlar();
            }
        };

        // SwipeRefreshLayout
        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.pullToRefresh);

        // implement setOnRefreshListener event on SwipeRefreshLayout
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        sync_kontrol();
                        // The pull indicator stops at once because sync_kontrol shows its own
                        // spinner and finishes asynchronously.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        // Registered after db, the list and its view exist, because its handler uses all three.
        registerReceiver(dataSavedReceiver, new IntentFilter(Global.DATA_SAVED_BROADCAST));


    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Only MAIL_SECILDIMI builds a dialog; any other id returns null.
        switch (id) {
            case MAIL_SECILDIMI:
                return new AlertDialog.Builder(this)
                        .setTitle(this.getString(R.string.title_contact))
                        .setMessage(this.getString(R.string.eposta_seciniz))
                        .setPositiveButton(this.getString(R.string.devam),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The picker offers only accounts of type "com.google";
                                        // the chosen name returns through onActivityResult with
                                        // MAIL_SEC.
                                        Intent googlePicker = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                                                false, null, null, null, null);
                                        startActivityForResult(googlePicker, MAIL_SEC);
                                    }
                                })
                        .setNegativeButton(this.getString(R.string.vazgec),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Declining closes the activity, since it needs an address
                                        // to sync.
                                        finish();
                                    }
                                })
                        .setCancelable(false)
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                                // Every key, back included, closes the activity and is consumed;
                                // with setCancelable(false) the user can only continue or leave.
                                finish();
                                return true;
                            }
                        })
                        .create();
            default:
                dialog = null;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_mesajlar, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers were registered in onCreate, so each is unregistered exactly once here.
        unregisterReceiver(dataSavedReceiver);
        unregisterReceiver(networkStateReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_mesaj_yenile:
                sync_kontrol();
                return true;
            case R.id.action_cikis:
                finish();
                return true;
            default:
                // The action bar's up arrow closes the activity like the exit item.
                switch (item.getItemId()){
                    case android.R.id.home:
                        finish();
                        return true;
                    default:
                        return super.onOptionsItemSelected(item);
                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences ayarlar = Iletisim_Activity.this.getApplicationContext().getSharedPreferences("Ayarlar", MODE_PRIVATE);
        // A missing key yields "", which opens the account prompt; after the picker returns,
        // onResume runs again and reads the saved address.
        Global.MAIL_ADRES = ayarlar.getString("user_mail_adres", "");
        if(Global.MAIL_ADRES.equals("")){
            showDialog(MAIL_SECILDIMI);
        }else{
            // With an address but no connection the activity shows a toast and closes; otherwise
            // it syncs every time it returns to the foreground.
            if(!DetectConnection.checkInternetConnection(this)){
                Toast.makeText(this.getApplicationContext(),this.getString(R.string.iletisim_internet_gerekiyor), Toast.LENGTH_SHORT).show();
                finish();
            }else{
                sync_kontrol();
            }
        }
    }

    /**
     * Rebuilds the local thread from the server: keeps unsynced rows, drops synced ones, then lets
     * the background task insert what the server returns.
     */
    public void sync_kontrol(){

        // A new spinner per call replaces the field; each task keeps its own in its sync field.
        syncDialog = new ProgressDialog(Iletisim_Activity.this);
        syncDialog.setCancelable(true);
        syncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        syncDialog.setMessage(getString(R.string.check_mesajlar));
        syncDialog.show();

        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = info.versionName;

        // SDK levels 17 through 21 stop here with a toast and close the activity; for example 21
        // stops, while 22 or 16 go on to sync.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1){

            syncDialog.dismiss();
            Toast.makeText(Iletisim_Activity.this.getApplicationContext(),getString(R.string.check_android_5_1), Toast.LENGTH_SHORT).show();
            finish();

        }else{

            // This connection passes to the task through its db field and is closed in
            // onPostExecute.
            database = openOrCreateDatabase(Global.DATABASE_NAME, MODE_PRIVATE, null);
            // Empties the synced rows of dtc_mesaj so that after the sync they are the rows the
            // server returns. A message kept only on the device (unsynced) stays to be sent later.
            database.execSQL("DELETE FROM dtc_mesaj WHERE status = ?", new Object[]{MESAJ_SYNCED_WITH_SERVER});

            SharedPreferences ayarlar=Iletisim_Activity.this.getApplicationContext().getSharedPreferences("Ayarlar", MODE_PRIVATE);
            SharedPreferences.Editor editor = ayarlar.edit();
            String ilk_mesaj = ayarlar.getString("iletisim_ilk_mesaj", "");
            // The flag is saved before the welcome post, so the welcome is sent once, whatever the
            // reply.
            if(ilk_mesaj.equals("")){
                editor.putString("iletisim_ilk_mesaj","1");
                editor.apply();
                saveMesajToServer(2,this.getString(R.string.iletisim_hosgeldin_mesaji));
            }

            // The download and inserts run off the main thread; the list reload runs afterwards on
            // it.
            new StoreJSonDataInToSQLiteClass(Iletisim_Activity.this).execute();

        }

    }


    /**
     * Downloads the server's messages for this mail address and device and inserts them into
     * dtc_mesaj as synced rows.
     */
    public class StoreJSonDataInToSQLiteClass extends AsyncTask<Void, Void, Void> {

        /**
         * Used for the toasts and the loading dialog.
         */
        public Context context;
        // This sync's own connection and spinners: a sync started before this one ends replaces
        // the activity's fields, and each task closes and dismisses only its own.
        private final SQLiteDatabase db = database;
        private final ProgressDialog sync = syncDialog;
        /**
         * Set in onPreExecute and dismissed in onPostExecute.
         */
        private ProgressDialog loading;

        public StoreJSonDataInToSQLiteClass(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // The server selects rows by the table, mail address and device id passed in the query
            // string.
            HttpServiceClass httpService = new HttpServiceClass(Global.HttpJSonURL+"?tablo=mesaj&du_bid=YOUR_DU_BID&email="+Global.MAIL_ADRES+"&device_id="+Global.DEVICE_ID);

            try {
                httpService.ExecutePostRequest();

                // On any status other than 200 only a toast is shown; because the synced rows were
                // already deleted, the list then holds unsynced rows until the next sync.
                if (httpService.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    String response = httpService.getResponse();

                    if(response != null) {

                        try {
                            // Expects an array of objects whose C1, C2 and C3 hold mesaj_tip,
                            // mesaj and tarih.
                            JSONArray jsonArray = new JSONArray(response);

                            for (int i = 0; i < jsonArray.length(); i++) {



                                JSONObject json_data = jsonArray.getJSONObject(i);

                                String mesaj_tip = json_data.getString("C1");
                                String mesaj = json_data.getString("C2");
                                // Downloaded rows are marked synced, so the next sync deletes and
                                // replaces them.
                                int status = MESAJ_SYNCED_WITH_SERVER;
                                String tarih =json_data.getString("C3");

                                String insertQuery = "INSERT INTO dtc_mesaj (mesaj_tip,mesaj,status,tarih) VALUES(?, ?, ?, ?);";
                                // Values are bound as arguments rather than spliced into the SQL
                                // text.
                                db.execSQL(insertQuery, new Object[]{mesaj_tip, mesaj, status, tarih});
                            }

                        } catch (JSONException e) {
                            // A bad element stops the loop; rows inserted before it stay.
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    // Toasts must be shown on the main thread, so they are posted with the
                    // activity's runOnUiThread.
                    runOnUiThread(() -> Toast.makeText(context,httpService.getErrorMessage(), Toast.LENGTH_SHORT).show());
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception during the request or reading the reply ends in this toast, and
                // the task still reaches onPostExecute.
                runOnUiThread(() -> Toast.makeText(context,getString(R.string.iletisim_internet_gerekiyor), Toast.LENGTH_SHORT).show());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Closes only this task's connection, after all inserts in doInBackground.
            db.close();
            loading.dismiss();
            sync.dismiss();
            // The reload shows the downloaded rows together with the unsynced ones kept by the
            // delete.
            loadMesajlar();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is kept in the task and in the activity field; the task dismisses its own
            // copy.
            loading = loadingDialog = new ProgressDialog(context);
            loadingDialog.setTitle(getString(R.string.dialog_loading_title));
            loadingDialog.setCancelable(true);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setMessage(getString(R.string.dialog_loading_body));
            loadingDialog.show();
        }


    }
}
