/*
 * Reads stored trouble codes from an OBD adapter over Bluetooth or a Wi-Fi TCP socket and keeps
 * only some powertrain codes. It looks up a localized description for each code in a local SQLite
 * table, shows the results in a list, and logs each code to a server and to a local log database.
 * onCreate picks the path from preferences and starts GetTroubleCodesTask or Wifi_03_task. Each
 * task posts DATA_OK with a result string to mHandler, and dataOk splits that string at newlines
 * on the UI thread. A failure instead posts its own message code, which shows a toast, sets a
 * Global flag and finishes the activity. filtreden_Gecir cleans the raw adapter text on both paths
 * and stores it in Global response fields, which saveDTCLogToServer sends later; the clear-codes
 * menu item sends a clear command and then reads the codes again.
 */
package com.eltabex.net.dtcfix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.eltabex.net.dtcfix.Komutlar.TroubleCodes_03;
import com.eltabex.net.dtcfix.R;
import com.eltabex.net.dtcfix.config.Global;
import com.eltabex.net.dtcfix.db.DatabaseHelper;
import com.eltabex.net.dtcfix.db.DatabaseHelper2;
import com.eltabex.net.dtcfix.db.VolleySingleton;
import com.eltabex.net.dtcfix.io.BluetoothManager;
import com.github.pires.obd.commands.protocol.EchoOffCommand;
import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import com.github.pires.obd.commands.protocol.ObdResetCommand;
import com.github.pires.obd.commands.protocol.ResetTroubleCodesCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.enums.ObdProtocols;
import com.github.pires.obd.exceptions.MisunderstoodCommandException;
import com.github.pires.obd.exceptions.NoDataException;
import com.github.pires.obd.exceptions.UnableToConnectException;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DTC_03_Transmission extends AppCompatActivity {

    /**
     * Supplies the second character of a decoded code: the decode loops compute ch2 from two bits,
     * so only '0' to '3' are ever taken from it.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Indexed by the top two bits of a code's first hex digit: 0 gives P, 1 gives C, 2 gives B and
     * 3 gives U.
     */
    protected static final char[] dtcLetters = {'P', 'C', 'B', 'U'};
    private static final String TAG = DTC_03_Transmission.class.getName();
    /**
     * Set by GetTroubleCodesTask from the saved address; the Bluetooth clear path reconnects to
     * this same device, so a read must have run before a clear.
     */
    private BluetoothDevice dev = null;
    private BluetoothSocket sock = null;
    /**
     * Shared by both Wi-Fi tasks; each task opens a new socket here and closes it in its finally
     * block.
     */
    private Socket wSocket = null;
    private ProgressDialog progressDialog;
    private ProgressDialog wifi_PD;
    /**
     * Message codes for mHandler: background threads post them and the handler acts on them on the
     * UI thread.
     */
    private static final int NO_BLUETOOTH_DEVICE_SELECTED = 0;
    private static final int CANNOT_CONNECT_TO_DEVICE = 1;
    private static final int NO_DATA = 3;
    private static final int DATA_OK = 4;
    private static final int CLEAR_DTC = 5;
    private static final int OBD_COMMAND_FAILURE = 10;
    private static final int OBD_COMMAND_FAILURE_IO = 11;
    private static final int OBD_COMMAND_FAILURE_UTC = 12;
    private static final int OBD_COMMAND_FAILURE_IE = 13;
    private static final int OBD_COMMAND_FAILURE_MIS = 14;
    private static final int OBD_COMMAND_FAILURE_NODATA = 15;
    /**
     * Bluetooth address from preferences; null or empty means no device was chosen, which sends
     * the user to settings.
     */
    private String remoteDevice;

    @Inject
    SharedPreferences prefs;

    /**
     * The current Bluetooth read task; the watchdog checks its status through this field, and the
     * Bluetooth clear path closes its socket and replaces it with a new task.
     */
    private GetTroubleCodesTask gtct;
    private DatabaseHelper mDBHelper;
    /**
     * Writable handle opened in dataOk and used only for the description lookups.
     */
    private SQLiteDatabase mDb;
    private DatabaseHelper2 db_log;

    /**
     * Runs the 30-second watchdog posted in onCreate; a successful read calls
     * removeCallbacksAndMessages(null) on it, which drops everything queued on this handler.
     */
    private final Handler timeout_handler = new Handler();

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper: messages posted from task and worker threads are handled on the UI thread, where
     * toasts, finish and list updates must run.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        public boolean handleMessage(Message msg) {
            Log.d(TAG, "Message received on handler");

            switch (msg.what) {
                case CLEAR_DTC:

                    break;
                case NO_DATA:
                    makeToastLong(getString(R.string.text_dtc_no_data));
                    DTC_03_Transmission.this.finish();
                    break;
                case DATA_OK:
                    // msg.obj is the non-null result string posted by a task's onPostExecute.
                    dataOk((String) msg.obj);
                    break;

                case CANNOT_CONNECT_TO_DEVICE:
                    makeToastLong(getString(R.string.text_bluetooth_error_connecting));
                    DTC_03_Transmission.this.finish();
                    break;

                case NO_BLUETOOTH_DEVICE_SELECTED:
                    makeToastLong(getString(R.string.text_bluetooth_nodevice));
                    // Opens the settings screen so a device can be picked, then closes this
                    // screen.
                    DTC_03_Transmission.this.startActivity(new Intent(getApplicationContext(), ConfigActivity.class));
                    DTC_03_Transmission.this.finish();
                    break;

                //obd hatası
                case OBD_COMMAND_FAILURE:
                    // Each failure case below shows a toast, records one Global flag
                    // (ELM_BAGLANTI_HATA, ELM_ERISIM_HATA or ELM_BAGLANTI_KONTAK_HATA) and
                    // finishes; the suffix in the toast names the exception type the task caught.
                    makeToastLong(getString(R.string.text_obd_command_failure));
                    Global.ELM_BAGLANTI_HATA = true;
                    DTC_03_Transmission.this.finish();
                    break;
                case OBD_COMMAND_FAILURE_IO:
                    makeToastLong(getString(R.string.text_obd_command_failure_2) + " IO");
                    Global.ELM_ERISIM_HATA = true;
                    DTC_03_Transmission.this.finish();
                    break;
                case OBD_COMMAND_FAILURE_IE:
                    makeToastLong(getString(R.string.text_obd_command_failure) + " IE");
                    Global.ELM_BAGLANTI_HATA = true;
                    DTC_03_Transmission.this.finish();
                    break;
                case OBD_COMMAND_FAILURE_UTC:
                    makeToastLong(getString(R.string.text_obd_command_failure_2) + " UTC");
                    Global.ELM_BAGLANTI_KONTAK_HATA = true;
                    DTC_03_Transmission.this.finish();
                    break;
                case OBD_COMMAND_FAILURE_MIS:
                    makeToastLong(getString(R.string.text_obd_command_failure) + " MIS");
                    Global.ELM_BAGLANTI_HATA = true;
                    DTC_03_Transmission.this.finish();
                    break;
                case OBD_COMMAND_FAILURE_NODATA:
                    makeToastLong(getString(R.string.text_obd_command_failure));
                    Global.ELM_ERISIM_HATA = true;
                    DTC_03_Transmission.this.finish();
                    break;
            }
            // Returning false lets Handler.handleMessage run as well, and the plain Handler's
            // version does nothing.
            return false;
        }

    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.title_activity_trouble_codes)+" (Transmission)");

        // Cleared first so that the server and local log entries of this run never carry responses
        // captured by an earlier run.
        Global.FULL_RESPONSE = "";
        Global.MODIFIED_RESPONSE1 = "";
        Global.MODIFIED_RESPONSE2 = "";

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Locking the current orientation keeps a rotation from recreating the activity while a
        // task still refers to it and to its dialogs.
        int flags = getResources().getConfiguration().orientation;
        if (flags == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        // Connection settings are copied into Global for the Wi-Fi tasks; parseInt throws
        // NumberFormatException if the stored port is not a number, and that is not caught here.
        Global.WIFI_ADRES = prefs.getString("wifi_baglanti_adresi_preference", "192.168.0.10");
        Global.WIFI_PORT = Integer.parseInt(prefs.getString("wifi_baglanti_portu_preference", "35000"));
        // true selects the Wi-Fi path, false selects Bluetooth.
        Global.BAGLANTI_YONTEMI = prefs.getBoolean("baglanti_yontemi_preference", false);

        this.remoteDevice = prefs.getString("bluetooth_list_preference", null);

        // The Wi-Fi path gets no watchdog here; its reads are bounded instead by the socket
        // timeout the task sets.
        if (Global.BAGLANTI_YONTEMI) {

            Wifi_03_task fg = new Wifi_03_task(this);
            fg.execute("");


        } else if (this.remoteDevice == null || "".equals(this.remoteDevice)) {
            // Posted rather than handled inline, so the toast and finish run after onCreate
            // returns.
            mHandler.obtainMessage(NO_BLUETOOTH_DEVICE_SELECTED).sendToTarget();
        } else {


            gtct = new GetTroubleCodesTask();
            gtct.execute(this.remoteDevice);


            // After 30 s a Bluetooth read that is still running is cancelled with interruption: a
            // pending wait(550) in doInBackground then throws InterruptedException, and the
            // activity finishes with the timeout flag set. A task that has already finished is
            // left alone.
            timeout_handler.postDelayed(() -> {
                if (gtct.getStatus() == AsyncTask.Status.RUNNING) {
                    gtct.cancel(true);
                    Global.ELM_BAGLANTI_TIMEOUT_HATA = true;
                    DTC_03_Transmission.this.finish();
                }
            }, 1000*30);

        }
    }

    /**
     * Returns a single byte holding the hex value of c in its high nibble, for example '7' gives
     * 0x70 and 'C' gives 0xC0; the decode loops read only its top four bits. A char that is not
     * hex gives digit -1, which becomes 0xF0 and decodes as U3.
     */
    private byte hexStringToByteArray(char c) {
        int firstDigit = Character.digit(c, 16);
        return (byte) (firstDigit << 4);
    }

    /**
     * Appends a carriage return, which the adapter takes as the end of a command, and flushes so
     * the bytes leave before the caller starts reading the reply.
     */
    private void sendCmd(Socket sock, String cmd) throws IOException {
        String SENDED = null;
        SENDED = cmd + "\r";
        OutputStream os;
        os = sock.getOutputStream();
        byte[] buffer = SENDED.getBytes();
        os.write(buffer);
        os.flush();
    }

    /**
     * Pauses 400 ms and reads up to the '>' prompt, then strips every CR, LF and space, so a reply
     * of several lines comes back as one compact string. filtreden_Gecir matches prefixes such as
     * 'SEARCHING...43' in this compact form. A read timeout set on the socket surfaces here as an
     * IOException.
     */
    private String readVinData(Socket sock, int func) throws Exception {
        String raw_data = "";

        Thread.sleep(400);
        byte b = 0;
        InputStream is = sock.getInputStream();
        StringBuilder res = new StringBuilder();

        // read until the '>' prompt; a link that ends before it fails the read
        int r;
        // Bytes are cast to char one at a time, which suits the adapter's ASCII replies; the '>'
        // itself is consumed and not stored.
        while ((r = is.read()) != '>') {
            if (r == -1) {
                throw new IOException("connection closed before the prompt");
            }
            b = (byte) r;
            res.append((char) b);

        }
        raw_data = res.toString().trim();
        raw_data = raw_data.replaceAll("[\n]|[\r]|[ ]", "");

        return raw_data;
    }

    private String readDigerData(Socket sock, int func) throws Exception {
        String raw_data = "";


        Thread.sleep(400);
        byte b = 0;
        InputStream is = sock.getInputStream();

        StringBuilder res = new StringBuilder();

        // read until the '>' prompt; a link that ends before it fails the read
        int r;
        while ((r = is.read()) != '>') {
            if (r == -1) {
                throw new IOException("connection closed before the prompt");
            }
            b = (byte) r;
            res.append((char) b);
        }
        // Only trimmed, so inner line breaks and spaces stay, unlike readVinData. Callers pass the
        // text to publishProgress, whose handler ignores it; the read consumes the reply up to the
        // prompt so that it cannot mix into the next command's reply.
        raw_data = res.toString().trim();


        return raw_data;
    }


    /**
     * Routes the command's getResult through filtreden_Gecir, the same filter the Wi-Fi path
     * calls, so its Global side effects also happen on the Bluetooth path.
     */
    public class ModifiedDTC extends TroubleCodes_03 {
        @Override
        public String getResult() {
            return filtreden_Gecir(rawData);
        }
    }

    /**
     * getResult returns the raw reply text of the reset-codes command without formatting.
     */
    public class ClearDTC extends ResetTroubleCodesCommand {
        @Override
        public String getResult() {
            return rawData;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.trouble_codes, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            // Only the clear-codes item is handled here; any other item goes to the default
            // handler.
            case R.id.action_clear_codes:

                DTC_Sil();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void DTC_Sil() {
        DTC_Sil_showAlertDialog();
    }

    /**
     * Asks for confirmation first. Only the positive button acts: it replaces the list with a
     * loading line, which stays until the follow-up read posts DATA_OK again.
     */
    private void DTC_Sil_showAlertDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.dikkat_uyari_title));
        dialog.setMessage(getString(R.string.silme_uyari));
        dialog.setPositiveButton(getString(R.string.devam),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        final List<String> ditems = new ArrayList<>();
                        ditems.add(getString(R.string.dialog_loading_body));

                        final ListView lv = findViewById(R.id.listView);
                        final ArrayAdapter<String> aa = new ArrayAdapter<>(DTC_03_Transmission.this, android.R.layout.simple_list_item_1, ditems);
                        lv.setAdapter(aa);
                        lv.setTextFilterEnabled(true);

                        dialog.dismiss();

                        // Wi-Fi sends the clear command and the re-read in one task; Bluetooth
                        // clears on a worker thread and then starts a new GetTroubleCodesTask.
                        if (Global.BAGLANTI_YONTEMI) {

                            Wifi_ClearDtc_task fg = new Wifi_ClearDtc_task(DTC_03_Transmission.this);
                            fg.execute("");

                        } else {


                            // Off the UI thread, since connect blocks.
                            new Thread(() -> {
                                //ölçüm yapmak için socket aç
                                try {
                                    // Reuses dev from the earlier read; a connect failure posts
                                    // CANNOT_CONNECT_TO_DEVICE, which finishes the activity.
                                    sock = BluetoothManager.connect(dev);
                                } catch (Exception e) {
                                    mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget();
                                    return;
                                }

                                // Any failure of the clear command is swallowed, so the codes are
                                // read again either way, and the list then shows whether any
                                // remain.
                                try {

                                    ResetTroubleCodesCommand commandclear = new ResetTroubleCodesCommand();
                                    commandclear.run(sock.getInputStream(), sock.getOutputStream());
                                    String s = commandclear.getFormattedResult();

                                } catch (Exception e) {
                                }

                                // AsyncTask.execute must be called on the UI thread, so the socket
                                // is closed and the new read is started there; the new task opens
                                // its own socket after this one is closed.
                                runOnUiThread(() -> {
                                    gtct.closeSocket(sock);


                                    // Dismisses the dialog created by the earlier read task; the
                                    // new task's onPreExecute then replaces the field with its own
                                    // dialog.
                                    progressDialog.dismiss();
                                    gtct = new GetTroubleCodesTask();
                                    gtct.execute(remoteDevice);
                                });
                            }).start();
                        }

                    }
                });


        dialog.show();
    }

    /**
     * Pairs two string-array resources by index, so names[i] maps to mean[i]. A repeated name
     * keeps its last meaning, and the value array must be at least as long as the key array, or
     * the loop throws.
     */
    Map<String, String> getDict(int key, int value) {
        String[] names = getResources().getStringArray(key);
        String[] mean = getResources().getStringArray(value);

        Map<String, String> dic = new HashMap<>();

        for (int index = 0; index < names.length; ++index) {
            dic.put(names[index], mean[index]);
        }

        return dic;
    }


    public void makeToast(String str) {
        Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
    }

    public void makeToastLong(String str) {
        Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
    }


    /**
     * Runs on the UI thread for DATA_OK. Each newline-separated code in result is looked up in the
     * dtc table, shown as 'code : description' and logged through saveDTCLogToServer. A null or
     * empty result shows the no-errors line and is logged once with an empty code.
     */
    private void dataOk(String result) {

        db_log = new DatabaseHelper2(this);

        mDBHelper = new DatabaseHelper(this);

        ////////////////////////////////
        /////// SQLite section /////////
        try {
            // A failure here is turned into an Error that nothing catches, so the app stops rather
            // than showing a list without its description table.
            mDBHelper.updateDataBase();
        } catch (IOException mIOException) {
            throw new Error("UnableToUpdateDatabase");
        }

        // Open the database
        mDb = mDBHelper.getWritableDatabase();

        ////////////////////////////
        final List<String> ditems = new ArrayList<>();
        boolean reason = true;
        final int[] yavuz = {0};
        final ListView lv = findViewById(R.id.listView);
        final Map<String, String> dictionary = getDict(R.array.dtc_keys, R.array.dtc_values);

        if (result != null && !result.equals("")) {
            // split drops trailing empty strings, so 'P0701\nP0802\n' yields two codes, not three.
            String[] dtc_parts = result.split("\n");


            for (String dtc : dtc_parts) {
                String meaning = null;
                // The lookup tries rows for Global.MARKA_ID first, then rows with MARKA_ID '0',
                // then the code under any brand; the first cursor that has rows wins, and its
                // first row is used.
                Cursor cur = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE MARKA_ID=? AND DTC=? ", new String[]{String.valueOf(Global.MARKA_ID), dtc});
                // Becomes '1' once any lookup finds a row and stays '0' otherwise; it is sent to
                // the server as the detail flag.
                String detay_varmi = "0";
                if (cur != null && cur.getCount() > 0) {
                    cur.moveToFirst();
                    detay_varmi = "1";
                    // Chooses the column by locale: tr_ or az_ takes column 0, de_ column 2, ru_
                    // column 3, fr_ column 4 and any other locale column 1. Matching ignores case
                    // and may hit anywhere in the string, so 'de_DE' gives column 2 and 'en_US'
                    // gives column 1.
                    if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*")) {
                        meaning = cur.getString(0);

                    } else if (Global.LOCALE_DIL.matches("(?i).*de_.*")) {
                        meaning = cur.getString(2);

                    } else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) {
                        meaning = cur.getString(3);

                    } else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) {
                        meaning = cur.getString(4);

                    } else {
                        meaning = cur.getString(1);

                    }
                    cur.close();

                } else {
                    // The text shown when no lookup finds the code.
                    meaning = "...";

                    // When MARKA_ID is already '0', the first query was already the universal one,
                    // so no fallback runs and the code shows '...'.
                    if (!Global.MARKA_ID.equals("0")) {
                        // marka unutmuş olabilir evrensel select at
                        Cursor cur2 = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE MARKA_ID='0' AND DTC=? ", new String[]{dtc});
                        if (cur2 != null && cur2.getCount() > 0) {
                            cur2.moveToFirst();
                            detay_varmi = "1";
                            if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*")) {
                                meaning = cur2.getString(0);

                            } else if (Global.LOCALE_DIL.matches("(?i).*de_.*")) {
                                meaning = cur2.getString(2);

                            } else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) {
                                meaning = cur2.getString(3);

                            } else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) {
                                meaning = cur2.getString(4);

                            } else {
                                meaning = cur2.getString(1);

                            }
                            cur2.close();

                        } else {

                            // marka bilgisi tamamen yanlış select kısmını yeniden yaz
                            Cursor cur3 = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE DTC=? ", new String[]{dtc});
                            if (cur3 != null && cur3.getCount() > 0) {
                                cur3.moveToFirst();
                                detay_varmi = "1";
                                if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*")) {
                                    meaning = cur3.getString(0);

                                } else if (Global.LOCALE_DIL.matches("(?i).*de_.*")) {
                                    meaning = cur3.getString(2);

                                } else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) {
                                    meaning = cur3.getString(3);

                                } else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) {
                                    meaning = cur3.getString(4);

                                } else {
                                    meaning = cur3.getString(1);

                                }
                                cur3.close();

                            } else {
                                meaning = "...";
                            }
                        }

                    }
                }

                if (!reason) {
                    detay_varmi = detay_varmi+" ##";
                }

                // Sends one server request per code, queued by Volley; the requests complete later
                // and may finish in any order.
                saveDTCLogToServer(dtc, detay_varmi);

                // The list text is 'code : meaning', for example 'P0701 : ...' when no description
                // was found.
                ditems.add(dtc + " : " + meaning);
                yavuz[0]++;
            }


            if (!reason) {
                ditems.clear();
                ditems.add(getString(R.string.dikkat_uyari_title) + " " + yavuz[0] + " " + getString(R.string.abonelik_uyarisi));
            }

        } else {

            ditems.add(getString(R.string.text_noerrors));
            // A read with no codes is logged with an empty code and this tag in place of the
            // detail flag, so it still leaves a log entry.
            String abun_durum = "03_trans";

            if (!reason) {
                abun_durum = abun_durum+" ##";
            }

            saveDTCLogToServer("", abun_durum);

        }

        // The list is filled only after every code has been looked up and its request has been
        // queued.
        final ArrayAdapter<String> aa = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ditems);
        lv.setAdapter(aa);
        lv.setTextFilterEnabled(true);

        if (!reason) {
            lv.setOnItemClickListener((parent, view, position, id) -> {
                Global.ABONE_OL = true;
                DTC_03_Transmission.this.finish();
            });
        }

    }

    /**
     * Bluetooth read: onPreExecute shows a spinner, doInBackground connects, prepares the adapter
     * and sends the codes command, and onPostExecute passes the text on. Each failure posts its
     * own message code and returns null, so onPostExecute then posts nothing.
     */
    private class GetTroubleCodesTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            // Kept in the activity field so that the Bluetooth clear path can dismiss it later.
            progressDialog = new ProgressDialog(DTC_03_Transmission.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(getString(R.string.dialog_loading_title));
            progressDialog.setMessage(getString(R.string.dialog_loading_body));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            // Progress steps 1 to 5 mark the preparation commands on the way to the codes command.
            progressDialog.setMax(5);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // wait(550) needs this task's monitor, so the whole body holds it, and each wait
            // releases it for 550 ms. A cancel(true) from the watchdog interrupts the thread, and
            // a pending wait then throws InterruptedException, which is reported as
            // OBD_COMMAND_FAILURE_IE.
            synchronized (this) {
                String result = "";

                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                dev = btAdapter.getRemoteDevice(params[0]);
                try {
                    // Discovery is stopped before connecting because a running scan slows a
                    // Bluetooth connection.
                    btAdapter.cancelDiscovery();
                } catch (SecurityException se) {
                    // without the scan permission it can't be stopped; the connect still runs
                }

                //ölçüm yapmak için socket aç
                try {
                    // On a connect failure this posts CANNOT_CONNECT_TO_DEVICE and returns before
                    // the try and finally below, so there is no socket to close.
                    sock = BluetoothManager.connect(dev);
                } catch (Exception e) {
                    mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget();
                    return null;
                }

                try {
                    try {
                        onProgressUpdate(1);
                        // A failed reset is ignored, so the remaining preparation commands still
                        // run.
                        ObdResetCommand rc = new ObdResetCommand();
                        try {
                            rc.run(sock.getInputStream(), sock.getOutputStream());
                        } catch (Exception ex) {

                        }

                        onProgressUpdate(2);
                        wait(550);

                        // Echo off, line feeds off and automatic protocol selection run in that
                        // order before the codes command; an exception from any of them skips the
                        // rest and lands in the catches below.
                        EchoOffCommand e = new EchoOffCommand();
                        e.run(sock.getInputStream(), sock.getOutputStream());

                        onProgressUpdate(3);
                        wait(550);

                        LineFeedOffCommand l = new LineFeedOffCommand();
                        l.run(sock.getInputStream(), sock.getOutputStream());

                        onProgressUpdate(4);
                        wait(550);

                        // With automatic protocol selection the adapter may print 'SEARCHING...'
                        // ahead of its first reply; filtreden_Gecir removes that text.
                        SelectProtocolCommand pc = new SelectProtocolCommand(ObdProtocols.AUTO);
                        pc.run(sock.getInputStream(), sock.getOutputStream());

                        onProgressUpdate(5);
                        wait(550);

                        ModifiedDTC dtcCommand = new ModifiedDTC();
                        dtcCommand.run(sock.getInputStream(), sock.getOutputStream());

                        result = dtcCommand.getFormattedResult();
                        Log.e("sonuc", result);


                        onProgressUpdate(6);

                        // Success cancels the 30-second watchdog, so it cannot finish the activity
                        // while the codes are shown.
                        timeout_handler.removeCallbacksAndMessages(null);

                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        Log.e("DTCERR", ioe.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
                        return null;
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                        // The watchdog's interrupt carries no message, which Log refuses.
                        Log.e("DTCERR", String.valueOf(ie.getMessage()));
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget();
                        return null;
                    } catch (UnableToConnectException utce) {
                        utce.printStackTrace();
                        Log.e("DTCERR", utce.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget();
                        return null;
                    } catch (MisunderstoodCommandException mis) {
                        mis.printStackTrace();
                        Log.e("DTCERR", mis.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget();
                        return null;
                    } catch (NoDataException nd) {
                        Log.e("DTCERR", nd.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
                        return null;
                    } catch (Exception ioe) {

                        Log.e("DTCERR", ioe.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
                        return null;
                    }


                } finally {
                    // Runs on every exit, including the early returns from the catches;
                    // closeSocket skips a null socket.
                    closeSocket(sock);
                }

                return result;
            }
        }

        /**
         * Also called by the Bluetooth clear thread through gtct; a close error is only logged.
         */
        public void closeSocket(BluetoothSocket socket) {
            if (socket != null)
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // The DATA_OK message is queued on the main looper and handled only after this method
            // returns, so the setContentView below has already set up the list layout when dataOk
            // looks up listView.
            progressDialog.dismiss();
            if (result != null) {
                mHandler.obtainMessage(DATA_OK, result).sendToTarget();
            }
            setContentView(R.layout.trouble_codes);
        }

    }


    /**
     * Queues a Volley POST for one code with the device, VIN, locale, app name, mail address and
     * the Global response strings. If the reply's JSON 'error' is false, a local log entry is
     * stored with status 1; if it is true, or the request fails, the entry gets status 0. A reply
     * that is not valid JSON, or that lacks the field, stores nothing.
     */
    private void saveDTCLogToServer(final String dtc, final String detay_varmi) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Global.LOG_URL_SAVE_ADDRES,
                response -> {

                    try {
                        JSONObject obj = new JSONObject(response);

                        if (!obj.getBoolean("error")) {
                            saveDTCLogToLocalStorage(dtc, detay_varmi, 1, Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2, Global.BAGLANTI_YONTEMI_STR);
                        } else {
                            saveDTCLogToLocalStorage(dtc, detay_varmi, 0, Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2, Global.BAGLANTI_YONTEMI_STR);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    saveDTCLogToLocalStorage(dtc, detay_varmi, 0, Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2, Global.BAGLANTI_YONTEMI_STR);
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Seconds since the epoch, sent as text.
                long unxTime = System.currentTimeMillis() / 1000L;
                Map<String, String> params = new HashMap<>();
                params.put("islem", "vin_log_kaydet");
                params.put("device_id", Global.DEVICE_ID);
                params.put("vin_number", Global.VIN_CODE);
                params.put("dtc_code", dtc);
                params.put("dtc_detay", detay_varmi);
                params.put("kayit_tarih", "" + unxTime);
                params.put("local_dil", Global.LOCALE_DIL);
                params.put("app_name", getString(R.string.app_name) + " - " + Global.APP_VERSIYON);
                // parametreleri gönder
                params.put("full_response", Global.FULL_RESPONSE);
                params.put("modified_response1", Global.MODIFIED_RESPONSE1);
                params.put("modified_response2", Global.MODIFIED_RESPONSE2);
                params.put("baglanti_yontemi_str", Global.BAGLANTI_YONTEMI_STR);
                params.put("mail_adres", Global.MAIL_ADRES);
                return params;
            }
        };

        //adding the request to volley
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Global.VIN_CODE goes ahead of the code and its detail flag. db_log is created in dataOk,
     * which is the only caller of saveDTCLogToServer, so it exists before any callback gets here.
     */
    private void saveDTCLogToLocalStorage(String dtc_code, String detay_varmi, int status, String full_response, String modified_response1, String modified_response2, String baglanti_yontemi_str) {

        String kayit_durumu = "";

        // The status passed in is 1 only after the server has reported no error.
        db_log.add_vin_dtc_log(Global.VIN_CODE, dtc_code, detay_varmi, Global.DEVICE_ID, status, full_response, modified_response1, modified_response2, baglanti_yontemi_str, kayit_durumu, Global.BAGLANTI_ISLEM_ID);

    }

    /**
     * Cleans a raw codes reply into a string of code digits. It stores the input in
     * Global.FULL_RESPONSE and the output in Global.MODIFIED_RESPONSE1, both read later by
     * saveDTCLogToServer. The steps run in order: line breaks become spaces, prefix-specific cuts,
     * a cut at ' 41', a long chain removing adapter messages and fixed patterns, and finally the
     * joining of up to five frames split at ' 43'.
     */
    public String filtreden_Gecir(String datavin) {
        String datavinStr = "";

        Log.d("HATA", datavin);

        Global.FULL_RESPONSE = datavin;

        // Line breaks become spaces so the checks below see a single line; then the listed filler
        // patterns and any bare ' 43 ' token are removed.
        datavinStr = datavin.replace("\r", " ").replace("\n", " ").replaceAll("FFFFFFFFFF|5555555555|43000000000000", "").replaceAll("555555", "").replaceAll(" 43 ", "");


        // These prefix checks apply only to strings of at least 15 chars, so substring(0, 15)
        // cannot fail. Each branch fires only when the reply starts with 'SEARCHING...' plus that
        // token, and it removes the token wherever it recurs.
        if (datavinStr.length() > 14) {
            if (datavinStr.substring(0, 15).equals("SEARCHING...00A") && datavinStr.matches("(?i).*00A.*")) {
                datavinStr = datavinStr.replace("555555", "").replace("5555", "");
            } else if (datavinStr.substring(0, 15).equals("SEARCHING...00C") && datavinStr.matches("(?i).*00C.*")) {
                datavinStr = datavinStr.replaceAll("[ ]4300|^4300|[\n\r]4300", "");
            } else if (datavinStr.substring(0, 15).equals("SEARCHING...010") && datavinStr.matches("(?i).*010.*")) {
                datavinStr = datavinStr.replaceAll("SEARCHING...010|[ ]010|^010|[\n\r]010", "");
            } else if (datavinStr.substring(0, 15).equals("SEARCHING...012") && datavinStr.matches("(?i).*012.*")) {
                datavinStr = datavinStr.replaceAll("SEARCHING...012|[ ]012|^012|[\n\r]012", "");
            } else if (datavinStr.substring(0, 15).equals("SEARCHING...014") && datavinStr.matches("(?i).*014.*")) {
                datavinStr = datavinStr.replaceAll("SEARCHING...014|[ ]014|^014|[\n\r]014", "");
            } else if (datavinStr.substring(0, 15).equals("SEARCHING...016") && datavinStr.matches("(?i).*016.*")) {
                datavinStr = datavinStr.replaceAll("SEARCHING...016|[ ]016|^016|[\n\r]016", "");
            } else if (datavinStr.substring(0, 14).equals("SEARCHING...43")) {

                int length = datavinStr.length();
                if (length > 67) {
                    datavinStr = datavinStr.substring(0, 54) + " " + datavinStr.substring(54, 68);

                } else if (length > 53) {
                    datavinStr = datavinStr.substring(0, 40) + " " + datavinStr.substring(40, 54);

                } else if (length > 39) {
                    datavinStr = datavinStr.substring(0, 26) + " " + datavinStr.substring(26, 40);

                } else if (length > 27) {
                    datavinStr = datavinStr.substring(0, 12) + " " + datavinStr.substring(12, 28);
                } else if (length > 25) {
                    datavinStr = datavinStr.substring(0, 12) + " " + datavinStr.substring(12, 26);
                }
            }

        }


        // Replies at least 19 chars long that start with '03 SEARCHING... ' and a listed token
        // lose every '03' followed by a space or line break; the 01A variant instead loses only
        // that whole prefix.
        if (datavinStr.length() > 18) {

            if (datavinStr.substring(0, 19).equals("03 SEARCHING... 00C")) {
                datavinStr = datavinStr.replaceAll("03[ ]|03[\n\r]", "");
            } else if (datavinStr.substring(0, 19).equals("03 SEARCHING... 00A")) {
                datavinStr = datavinStr.replaceAll("03[ ]|03[\n\r]", "");
            } else if (datavinStr.substring(0, 19).equals("03 SEARCHING... 01A")) {
                datavinStr = datavinStr.replaceAll("03 SEARCHING... 01A", "");
            } else if (datavinStr.substring(0, 19).equals("03 SEARCHING... 008")) {
                datavinStr = datavinStr.replaceAll("03[ ]|03[\n\r]", "");
            } else if (datavinStr.substring(0, 19).equals("03 SEARCHING... 014")) {
                datavinStr = datavinStr.replaceAll("03[ ]|03[\n\r]", "");
            } else if (datavinStr.substring(0, 19).equals("03 SEARCHING... 00E")) {
                datavinStr = datavinStr.replaceAll("03[ ]|03[\n\r]", "");
            } else if (datavinStr.substring(0, 19).equals("03 SEARCHING... 010")) {
                datavinStr = datavinStr.replaceAll("03[ ]|03[\n\r]", "");
            }

        }

        // When the reply has the '03 SEARCHING... 43' form anywhere, every '03 ' is dropped.
        if (datavinStr.matches("(?i).*03 SEARCHING... 43.*")) {
            datavinStr = datavinStr.replace("03 ", "");
        }
        // In ':'-framed replies containing 0:0A43, the listed 0A430n headers are removed.
        if (datavinStr.matches("(?i).*0:0A43.*")) {
            datavinStr = datavinStr.replace("0A4301", "").replace("0A4302", "").replace("0A4303", "").replace("0A4304", "").replace("0A4305", "");
        }
        // Everything from the first ' 41' on is cut; for example, '43 0701 41 00' keeps only '43
        // 0701'.
        if (datavinStr.matches("(?i).* 41.*")) {
            int ind = datavinStr.indexOf(" 41");
            datavinStr = datavinStr.substring(0, ind);
        }

        // The chain runs strictly in order, so a longer pattern goes before a shorter one it
        // contains, such as 'SEARCHING...' before single dots. In the replaceAll patterns a '.'
        // matches any char, so 'SEARCHING...' removes SEARCHING plus whatever three chars follow
        // it. The [\n\r] alternatives remove any remaining line break. Fixed patterns are removed
        // wherever they occur, even inside other data. Spaces are kept, because the ' 43' split
        // below depends on them; the final trim drops only the outer ones.
        datavinStr = datavinStr.replaceAll("[ ]0902SEARCHING...|^0902SEARCHING...|[\n\r]0902SEARCHING...|[\n\r]|0902SEARCHING...", "").replaceAll("[ ]SEARCHING...|^SEARCHING...|[\n\r]SEARCHING...|[\n\r]|SEARCHING...", "").replaceAll("[ ]RXERROR|^RXERROR|[\n\r]RXERROR|[\n\r]|RXERROR", "").replaceAll("[ ]UNABLETOCONNECT|^UNABLETOCONNECT|[\n\r]UNABLETOCONNECT|[\n\r]|UNABLETOCONNECT", "").replaceAll("[ ]NOTCONNECTED|^NOTCONNECTED|[\n\r]NOTCONNECTED|[\n\r]|NOTCONNECTED", "").replaceAll("[ ]CANInitial-FAIL|^CANInitial-FAIL|[\n\r]CANInitial-FAIL|[\n\r]|CANInitial-FAIL", "").replace("000044000000004400B9", "").replace("010D410D00STOPPED", "").replace("010D410D00410D00", "").replace("010F410F57STOPPED", "").replace("STOPPED", "").replaceAll("^BUSINIT:OK|[\r\n]BUSINIT:OK|[\r\n]", "")
                .replaceAll("[ ]00C|^00C|[\n\r]00C", "").replaceAll("[ ]00A|^00A|[\n\r]00A", "").replaceAll("[ ]00E|^00E|[\n\r]00E", "")
                .replaceAll("[ ]008|^008|[\n\r]008", "").replace("410088188000", "").replace("4100BF9FE891", "")
                .replace("410080400001", "").replace("410080180011", "").replace("4100BF9FA891", "").replace("4100BF9FF991", "")
                .replace("4100BE3EA811", "").replace("4100983F8011", "").replace("4100BE1FF810", "").replace("4100BE1FA811", "")
                .replace("4100BF9FB900", "").replace("4100BF9FB990", "").replace("4100BE3E8010", "").replace("4100BE1FB810", "")
                .replace("4100BE3FB810", "").replace("4100BE3FB811", "").replace("4100BE1EA811", "").replace("4100BE3EB811", "")
                .replace("4100BE3EF811", "").replace("4100BE3FB813", "").replace("4100BE1FB811", "").replace("4100BE1FE811", "")
                .replace("4100983B0011", "").replace("410080000001", "").replace("4100BE3EE811", "").replace("410098188011", "")
                .replace("4100BFBFB993", "").replace("4100BE3FA813", "").replace("4100983A8013", "").replace("4100983B8010", "")
                .replace("4100BE3EB810", "").replace("4100BE3FA811", "").replace("4100BF9FB991", "").replace("410088180011", "")
                .replace("4100BFBEA881", "").replace("4100983B0013", "").replace("4100BFBEB993", "").replace("4100983B8011", "")
                .replace("4100BE3EB011", "").replace("4100BE1FB010", "").replace("4100BE3EB800", "").replace("4100981FA011", "")


                .replace("FFFF5786", "").replace("000007E203618E", "")
                .replace("000007E8024300", "").replace("000007EB024300", "")
                .replace("00000772004300", "").replace("000007E8044301", "")
                .replace("000007EA044301", "").replace("000007EF064302", "")
                .replace("000007E8064302", "").replace("000007E9064302", "")
                .replace("0000075E410080", "").replace("0000075E013400", "")
                .replace("1:0000079200", "").replace("1:000007E802", "")
                .replace("1:000007E902", "").replace("1:000007EE02", "")
                .replace("2:000007EE02", "").replace("2:000007E902", "").replace("2:00000789037F07", "")
                .replace("000007EA024300", "").replace("0000077F004300", "")
                .replace("000007E810", "").replace("000007E821", "")
                .replace("000007BC0F", "").replace("000007BC3B", "").replace("000007BC25", "")

                .replace("0000079300", "").replace("0000078D00", "")
                .replace("0000078801", "").replace("0000079400", "")

                .replace("7E8024300", "").replace("7E9024300", "")
                .replace("7E806", "").replace("7E804", "")
                .replace("18DAF11110", "").replace("18DAF11121", "").replace("18DAF11D02", "").replace("18DAF11002", "").replace("18DAF11802", "").replace("18DAF10102", "").replace("18DAF10202", "").replace("18DAF10602", "").replace("18DAF10E02", "")
                .replace("AAAAAA", "").replace("AAAA", "").replace("AA", "")
                .replace("69F8CD", "").replace("69FF69", "").replace("C16B8F", "").replace("C1EF8F", "").replace("C1E98F", "").replace("037F0312", "").replace("618F01", "").replace("618F02", "").replace("618F03", "").replace("618D8F", "").replace("618EFF", "").replace("83F110", "").replace("87F110", "").replace("87F11A", "").replace("87F111", "").replace("7F0321", "").replace("7F0312", "").replace("7F037F", "").replace("7F0322", "").replace("7F0380", "").replace("7F0780", "").replace("7F0378", "").replace("7F0310", "").replace("7F0311", "").replace("7F0111", "").replace("7F8111", "").replace("7F0711", "").replace("7F0313", "").replace("7F5C57", "").replace("7F0778", "").replace("7F1011", "").replace("87F17A", "").replace("87F118", "").replace("87F17A", "")

                .replace("1:024300", "").replace("034300", "").replace("00000B00", "").replaceAll("[ ]43000000000000|^43000000000000|[\n\r]43000000000000|[\n\r]|43000000000000", "")
                .replaceAll("4300[ ]|4300[\n\r]", "")

                .replaceAll("[ ]010|[\n\r]010", "").replaceAll("[ ]012|[\n\r]012", "").replaceAll("[ ]014|[\n\r]014", "").replaceAll("[ ]016|[\n\r]016", "").replaceAll("[ ]018|[\n\r]018", "").replaceAll("[ ]020|[\n\r]020", "").replace("00 2:50", "").replace("06 2:60", "")
                .replace("00 0:", "").replace("000:", "").replace(" 3:34000000000000", "").replace(" 4:35000000000000", "").replace(" 5:36000000000000", "").replace(" 6:37000000000000", "").replace(" 7:38000000000000", "")
                .replace(" 5:00000000000000", "").replace(" 6:00000000000000", "").replace(" 7:00000000000000", "").replaceAll("[ ]0:4303|^0:4303|[\n\r]0:4303|[\n\r]|0:4303", "")
                .replaceAll("[ ]0:4304|^0:4304|[\n\r]0:4304|[\n\r]|0:4304", "").replaceAll("[ ]0:4305|^0:4305|[\n\r]0:4305|[\n\r]|0:4305", "")
                .replaceAll("[ ]0:4306|^0:4306|[\n\r]0:4306|[\n\r]|0:4306", "").replaceAll("[ ]0:4307|^0:4307|[\n\r]0:4307|[\n\r]|0:4307", "")
                .replaceAll("[ ]0:4308|^0:4308|[\n\r]0:4308|[\n\r]|0:4308", "").replaceAll("[ ]0:4309|^0:4309|[\n\r]0:4309|[\n\r]|0:4309", "")
                .replaceAll("[ ]0:430A|^0:430A|[\n\r]0:430A|[\n\r]|0:430A", "")

                .replaceAll("[ ]0:|^0:|[\n\r]0:|[\n\r]|0:", "").replaceAll("[ ]1:|^1:|[\n\r]1:|[\n\r]|1:", "")
                .replaceAll("[ ]2:|^2:|[\n\r]2:|[\n\r]|2:", "").replaceAll("[ ]3:|^3:|[\n\r]3:|[\n\r]|3:", "")
                .replaceAll("[ ]4:|^4:|[\n\r]4:|[\n\r]|4:", "").replaceAll("[ ]5:|^5:|[\n\r]5:|[\n\r]|5:", "")
                .replaceAll("[ ]6:|^6:|[\n\r]6:|[\n\r]|6:", "").replaceAll("[ ]7:|^7:|[\n\r]7:|[\n\r]|7:", "")


                .replace("084300", "").replace("084301", "").replace("084302", "").replace("084303", "").replace("084304", "").replace("084305", "")
                .replace("084306", "").replace("084307", "").replace("084308", "").replace("084309", "").replace("...", "").replace("..", "").replace(".", "")
                .replace("ATSP0", "").replace("ATH0", "").replace("OK", "").replace("ELM327v21", "").replace("ELM327v15", "").replace("LVRESET", "").replace("NODATA", "").trim();


        Log.d("baaaaaaakkk", datavinStr);


        // Frame joining runs only when ' 43' is present. The first piece is the text before it,
        // minus any run of ten zeros. A leading 43 is cut as 4 chars when the piece is at most 20
        // long and a multiple of 4, or as 2 when its length leaves 2 over a multiple of 4. For
        // example, '43010701' becomes '0701' and '430701' becomes '0701'.
        if (datavinStr.matches("(?i).* 43.*")) {
            int ind = datavinStr.indexOf(" 43");
            int lenn = datavinStr.length();
            String slice1 = datavinStr.substring(ind, lenn);

            String piece;

            piece = datavinStr.substring(0, datavinStr.length() - slice1.length());
            piece = piece.replaceAll("0000000000", "");

            String joined = "";

            if (piece.substring(0, 2).equals("43") && piece.length() <= 20 && piece.length() % 4 == 0) {
                piece = piece.substring(4, piece.length());
            } else if (piece.substring(0, 2).equals("43") && piece.length() % 4 == 2) {
                piece = piece.substring(2, piece.length());
            }


            joined = piece;

            int ind2 = 0;
            int lenn2 = 0;
            String slice2 = "";

            // Each further step takes the text from the next '43' up to the following ' 43', or to
            // the end, trims its header by the same rule and appends it. A step runs only while
            // the previous piece, read as a regex, is followed by ' 43'; at most five pieces are
            // joined.
            if (datavinStr.matches("(?i).*" + joined + " 43.*")) {
                ind2 = datavinStr.indexOf(" 43") + 1;
                lenn2 = datavinStr.length();
                slice2 = datavinStr.substring(ind2, lenn2);
                lenn2 = 0;

                if (slice2.matches("(?i).* 43.*")) {
                    lenn2 = slice2.indexOf(" 43");
                    lenn2 = slice2.substring(lenn2, slice2.length()).length();
                }
                piece = slice2.substring(0, slice2.length() - lenn2);


                if (piece.substring(0, 2).equals("43") && piece.length() <= 20 && piece.length() % 4 == 0) {
                    piece = piece.substring(4, piece.length());
                } else if (piece.substring(0, 2).equals("43") && piece.length() % 4 == 2) {
                    piece = piece.substring(2, piece.length());
                }

                joined += piece;


                if (slice2.matches("(?i).*" + piece + " 43.*")) {
                    ind2 = slice2.indexOf(" 43") + 1;
                    lenn2 = slice2.length();
                    slice1 = slice2.substring(ind2, lenn2);
                    lenn2 = 0;

                    if (slice1.matches("(?i).* 43.*")) {
                        lenn2 = slice1.indexOf(" 43");
                        lenn2 = slice1.substring(lenn2, slice1.length()).length();
                    }
                    piece = slice1.substring(0, slice1.length() - lenn2);

                    if (piece.substring(0, 2).equals("43") && piece.length() <= 20 && piece.length() % 4 == 0) {
                        piece = piece.substring(4, piece.length());
                    } else if (piece.substring(0, 2).equals("43") && piece.length() % 4 == 2) {
                        piece = piece.substring(2, piece.length());
                    }

                    joined += piece;


                    if (slice1.matches("(?i).*" + piece + " 43.*")) {
                        ind2 = slice1.indexOf(" 43") + 1;
                        lenn2 = slice1.length();
                        slice2 = slice1.substring(ind2, lenn2);
                        lenn2 = 0;

                        if (slice2.matches("(?i).* 43.*")) {
                            lenn2 = slice2.indexOf(" 43");
                            lenn2 = slice2.substring(lenn2, slice2.length()).length();
                        }
                        piece = slice2.substring(0, slice2.length() - lenn2);

                        if (piece.substring(0, 2).equals("43") && piece.length() <= 20 && piece.length() % 4 == 0) {
                            piece = piece.substring(4, piece.length());
                        } else if (piece.substring(0, 2).equals("43") && piece.length() % 4 == 2) {
                            piece = piece.substring(2, piece.length());
                        }

                        joined += piece;


                        if (slice2.matches("(?i).*" + piece + " 43.*")) {
                            ind2 = slice2.indexOf(" 43") + 1;
                            lenn2 = slice2.length();
                            slice1 = slice2.substring(ind2, lenn2);
                            lenn2 = 0;

                            if (slice1.matches("(?i).* 43.*")) {
                                lenn2 = slice1.indexOf(" 43");
                                lenn2 = slice1.substring(lenn2, slice1.length()).length();
                            }
                            piece = slice1.substring(0, slice1.length() - lenn2);

                            if (piece.substring(0, 2).equals("43") && piece.length() <= 20 && piece.length() % 4 == 0) {
                                piece = piece.substring(4, piece.length());
                            } else if (piece.substring(0, 2).equals("43") && piece.length() % 4 == 2) {
                                piece = piece.substring(2, piece.length());
                            }

                            joined += piece;

                        }


                    }


                }

            }


            // Every '4300' and '0000' left in the joined digits is removed; for example,
            // '07010000' becomes '0701'.
            String sonData = joined.replace("4300", "").replace("0000", "");
            Log.d("sonData____", sonData);

            datavinStr = sonData;
        }

        Global.MODIFIED_RESPONSE1 = datavinStr;

        return datavinStr;
    }


    ///////WIFI TASK

    private class Wifi_03_task extends AsyncTask<String, String, String> {
        /**
         * Wi-Fi read task: it opens a TCP socket to the adapter, prepares the adapter with AT
         * commands and sends the codes command. It filters and decodes the reply itself and
         * returns newline-separated codes, or null after posting a failure code.
         */
        String result = "";
        final SharedPreferences DTCPref = getApplicationContext().getSharedPreferences("DtcFixPROPref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor DTCPrefEdit = DTCPref.edit();
        DTC_03_Transmission main;

        public Wifi_03_task(DTC_03_Transmission main) {
            this.main = main;
        }


        @Override
        protected void onProgressUpdate(String... values) {
            if (values[1].equalsIgnoreCase("result")) {

            } else if (values[1].equalsIgnoreCase("diger")) {
            }
        }

        @Override
        protected void onPreExecute() {
            wifi_PD = new ProgressDialog(DTC_03_Transmission.this);
            wifi_PD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            wifi_PD.setTitle(getString(R.string.status_bluetooth_connecting));
            wifi_PD.setMessage(getString(R.string.dialog_loading_body));

            wifi_PD.setCancelable(false);
            wifi_PD.setIndeterminate(false);
            wifi_PD.show();
        }

        @Override
        protected String doInBackground(String... voids) {
            String sonuc = null;
            try {

                prefs = PreferenceManager.getDefaultSharedPreferences(DTC_03_Transmission.this);
                // Connects to the address and port read in onCreate; the constructor blocks until
                // it connects or throws an IOException.
                wSocket = new Socket(Global.WIFI_ADRES, Global.WIFI_PORT);
                // An adapter that stops answering fails the read after 30 s, as on Bluetooth.
                wSocket.setSoTimeout(30000);

                // reset ac
                sendCmd(wSocket, "AT Z");
                // Each command's reply is read up to the '>' prompt before the next command is
                // sent, so replies never run together.
                publishProgress(readDigerData(wSocket, 1), "diger");

                // echo kapat
                sendCmd(wSocket, "AT E0");
                publishProgress(readDigerData(wSocket, 1), "diger");

                // lecturfeed kapat
                sendCmd(wSocket, "AT L0");
                publishProgress(readDigerData(wSocket, 1), "diger");

                // otomatik protokol sec
                sendCmd(wSocket, "AT SP 0");
                publishProgress(readDigerData(wSocket, 1), "diger");

                // arıza kodlarını okuyoruz
                sendCmd(wSocket, "03");

                // readVinData returns the reply with all whitespace removed; filtreden_Gecir then
                // strips the adapter noise and joins the frames.
                sonuc = readVinData(wSocket, 1);

                sonuc = filtreden_Gecir(sonuc);

                publishProgress(sonuc, "result");

                // An empty or header-only reply becomes '0000', which decodes to P0000; that code
                // lies outside the kept groups, so the result is empty and dataOk shows no errors.
                // On empty input this also keeps the substring calls below from failing.
                if (sonuc.length() == 0 || sonuc.equals("03") || sonuc.equals("43")) {
                    sonuc = "0000";
                }

                String cleanData = sonuc.replaceAll("[ ]|[\r\n]", "");
                int cleanLength = cleanData.length();
                String workData;
                int begin = 0;
                // Chooses where decoding starts and what is cut first. A compact reply starting
                // with 43, at most 28 chars long and a multiple of 4, drops every '4300' and
                // starts after its first 4 chars; for example, '43010701' decodes '0701' as P0701.
                if (cleanData.substring(0, 2).equals("43") && cleanLength <= 28 && cleanLength % 4 == 0) {
                    workData = cleanData.replaceAll("4300", "");
                    begin = 4;
                } else if (sonuc.contains(":")) {
                    workData = sonuc.replaceAll("[\r\n].:", "");
                    begin = 7;
                } else if (cleanData.substring(0, 4).equals("0343")) {
                    workData = sonuc.replaceAll("[\r\n]", "");
                    if (workData.length() % 4 == 0) {
                        workData = workData + "00";
                    }
                    begin = 6;
                } else {
                    // Otherwise every 43 at the start or after a space or line break is removed
                    // along with the line breaks. The string is then padded with zeros to a
                    // multiple of 4; for example, '070180' becomes '07018000'.
                    workData = sonuc.replaceAll("[ ]43|^43|[\r\n]43|[\r\n]", "");
                    if (workData.length() % 4 == 2) {
                        workData = workData + "00";
                    } else if (workData.length() % 4 == 1) {
                        workData = workData + "000";
                    } else if (workData.length() % 4 == 3) {
                        workData = workData + "0";
                    }
                }

                // Stored before decoding, so the server log gets exactly the string that was
                // decoded.
                Global.MODIFIED_RESPONSE2 = workData;

                // every 4 hex digits form one code; only P07xx, P08xx, P09xx, P17xx, P18xx and P27xx are kept
                StringBuilder dtcBuilder = new StringBuilder();
                // Takes the first digit's top two bits as the letter and its low two bits as the
                // second character, then copies the other three digits. For example, '0701' gives
                // P0701 and '1803' gives P1803, and both are kept, while 'C123' gives U0123 and is
                // dropped.
                for (int i = begin; i < workData.length(); i += 4) {
                    byte b1 = hexStringToByteArray(workData.charAt(i));
                    int ch1 = (b1 & 0xC0) >> 6;
                    int ch2 = (b1 & 0x30) >> 4;
                    String dtc = "" + dtcLetters[ch1] + hexArray[ch2] + workData.substring(i + 1, i + 4);
                    String group = workData.substring(i + 1, i + 2);
                    // group is the third character of the code; the digit check keeps
                    // Integer.parseInt from failing on A to F, and groups with such letters are
                    // never kept.
                    if (group.matches("\\d+") && ch1 == 0 && (ch2 == 0
                            && (Integer.parseInt(group) == 7 || Integer.parseInt(group) == 8 || Integer.parseInt(group) == 9)
                            || ch2 == 1 && (Integer.parseInt(group) == 7 || Integer.parseInt(group) == 8)
                            || ch2 == 2 && Integer.parseInt(group) == 7)) {
                        if (dtc.equals("P0000") || dtc.equals("U3FFF") || dtc.equals("U3F00")) {
                            break;
                        }
                        dtcBuilder.append(dtc);
                        dtcBuilder.append('\n');
                    }
                }

                Log.e("SONUC", sonuc);
                // Dismissed here only on success; every failure path posts a message that finishes
                // the activity instead.
                wifi_PD.dismiss();
                return dtcBuilder.toString();

            } catch (IOException e) {
                e.printStackTrace();
                Log.e("DTCERR", e.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
                return null;
            } catch (InterruptedException ie) {
                ie.printStackTrace();
                Log.e("DTCERR", ie.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget();
                return null;
            } catch (UnableToConnectException utce) {
                utce.printStackTrace();
                Log.e("DTCERR", utce.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget();
                return null;
            } catch (MisunderstoodCommandException mis) {
                mis.printStackTrace();
                Log.e("DTCERR", mis.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget();
                return null;
            } catch (NoDataException nd) {
                Log.e("DTCERR", nd.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
                return null;
            } catch (Exception ioe) {

                Log.e("DTCERR", ioe.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
                result = null;
            } finally {
                // Runs on every exit from the try, including the returns inside it and inside the
                // catches.
                closeSocket(wSocket);
            }


            // Reached only after the generic catch, which sets result to null; every other path
            // returns earlier.
            return result;
        }

        /**
         * Same as the Bluetooth closeSocket, but for a plain TCP socket.
         */
        public void closeSocket(Socket socket) {
            if (socket != null)
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
        }

        @Override
        protected void onPostExecute(String result) {

            // Same order as in the Bluetooth task: the posted DATA_OK runs after setContentView
            // has set up the list.
            if (result != null) {
                mHandler.obtainMessage(DATA_OK, result).sendToTarget();
            }
            setContentView(R.layout.trouble_codes);
        }
    }

    //// ARAÇ DTC SIL
    ///////WIFI TASK

    private class Wifi_ClearDtc_task extends AsyncTask<String, String, String> {
        /**
         * Wi-Fi clear task: the same flow as Wifi_03_task, except that the clear command '04' is
         * sent first. The codes read at the end are what the list then shows.
         */
        String result = "";
        final SharedPreferences DTCPref = getApplicationContext().getSharedPreferences("DtcFixPROPref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor DTCPrefEdit = DTCPref.edit();
        DTC_03_Transmission main;

        public Wifi_ClearDtc_task(DTC_03_Transmission main) {
            this.main = main;
        }


        @Override
        protected void onProgressUpdate(String... values) {
            if (values[1].equalsIgnoreCase("result")) {

            } else if (values[1].equalsIgnoreCase("diger")) {
            }
        }

        @Override
        protected void onPreExecute() {
            // Uses the same wifi_PD field as the read task, so this dialog replaces any earlier
            // Wi-Fi dialog in that field.
            wifi_PD = new ProgressDialog(DTC_03_Transmission.this);
            wifi_PD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            wifi_PD.setTitle(getString(R.string.dialog_loading_title));
            wifi_PD.setMessage(getString(R.string.dialog_loading_body));

            wifi_PD.setCancelable(false);
            wifi_PD.setIndeterminate(false);
            wifi_PD.show();
        }

        @Override
        protected String doInBackground(String... voids) {
            String sonuc = null;
            try {

                prefs = PreferenceManager.getDefaultSharedPreferences(DTC_03_Transmission.this);
                wSocket = new Socket(Global.WIFI_ADRES, Global.WIFI_PORT);
                // An adapter that stops answering fails the read after 30 s, as on Bluetooth.
                wSocket.setSoTimeout(30000);

                // arıza kodlarını sil
                sendCmd(wSocket, "04");
                // The clear reply is read up to the prompt and discarded; whether the clear worked
                // shows only in the codes read at the end.
                publishProgress(readDigerData(wSocket, 1), "diger");

                // reset ac
                sendCmd(wSocket, "AT Z");
                // The adapter reset drops its earlier settings, so echo, line feed and protocol
                // are set again before reading.
                publishProgress(readDigerData(wSocket, 1), "diger");

                // echo kapat
                sendCmd(wSocket, "AT E0");
                publishProgress(readDigerData(wSocket, 1), "diger");

                // lecturfeed kapat
                sendCmd(wSocket, "AT L0");
                publishProgress(readDigerData(wSocket, 1), "diger");

                // otomatik protokol sec
                sendCmd(wSocket, "AT SP 0");
                publishProgress(readDigerData(wSocket, 1), "diger");

                // arıza kodlarını okuyoruz
                sendCmd(wSocket, "03");

                sonuc = readVinData(wSocket, 1);

                sonuc = filtreden_Gecir(sonuc);

                publishProgress(sonuc, "result");

                if (sonuc.length() == 0 || sonuc.equals("03") || sonuc.equals("43")) {
                    sonuc = "0000";
                }

                String cleanData = sonuc.replaceAll("[ ]|[\r\n]", "");
                int cleanLength = cleanData.length();
                String workData;
                int begin = 0;
                // The decoding from here on is the same as in Wifi_03_task, so a change to one
                // belongs in both.
                if (cleanData.substring(0, 2).equals("43") && cleanLength <= 28 && cleanLength % 4 == 0) {
                    workData = cleanData.replaceAll("4300", "");
                    begin = 4;
                } else if (sonuc.contains(":")) {
                    workData = sonuc.replaceAll("[\r\n].:", "");
                    begin = 7;
                } else if (cleanData.substring(0, 4).equals("0343")) {
                    workData = sonuc.replaceAll("[\r\n]", "");
                    if (workData.length() % 4 == 0) {
                        workData = workData + "00";
                    }
                    begin = 6;
                } else {
                    workData = sonuc.replaceAll("[ ]43|^43|[\r\n]43|[\r\n]", "");
                    if (workData.length() % 4 == 2) {
                        workData = workData + "00";
                    } else if (workData.length() % 4 == 1) {
                        workData = workData + "000";
                    } else if (workData.length() % 4 == 3) {
                        workData = workData + "0";
                    }
                }

                Global.MODIFIED_RESPONSE2 = workData;

                // every 4 hex digits form one code; only P07xx, P08xx, P09xx, P17xx, P18xx and P27xx are kept
                StringBuilder dtcBuilder = new StringBuilder();
                // Same 4-digit decode and group filter as the read task.
                for (int i = begin; i < workData.length(); i += 4) {
                    byte b1 = hexStringToByteArray(workData.charAt(i));
                    int ch1 = (b1 & 0xC0) >> 6;
                    int ch2 = (b1 & 0x30) >> 4;
                    String dtc = "" + dtcLetters[ch1] + hexArray[ch2] + workData.substring(i + 1, i + 4);
                    String group = workData.substring(i + 1, i + 2);
                    if (group.matches("\\d+") && ch1 == 0 && (ch2 == 0
                            && (Integer.parseInt(group) == 7 || Integer.parseInt(group) == 8 || Integer.parseInt(group) == 9)
                            || ch2 == 1 && (Integer.parseInt(group) == 7 || Integer.parseInt(group) == 8)
                            || ch2 == 2 && Integer.parseInt(group) == 7)) {
                        if (dtc.equals("P0000") || dtc.equals("U3FFF") || dtc.equals("U3F00")) {
                            break;
                        }
                        dtcBuilder.append(dtc);
                        dtcBuilder.append('\n');
                    }
                }

                Log.e("SONUC", sonuc);
                wifi_PD.dismiss();
                return dtcBuilder.toString();

            } catch (IOException e) {
                e.printStackTrace();
                Log.e("DTCERR", e.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
                return null;
            } catch (InterruptedException ie) {
                ie.printStackTrace();
                Log.e("DTCERR", ie.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget();
                return null;
            } catch (UnableToConnectException utce) {
                utce.printStackTrace();
                Log.e("DTCERR", utce.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget();
                return null;
            } catch (MisunderstoodCommandException mis) {
                mis.printStackTrace();
                Log.e("DTCERR", mis.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget();
                return null;
            } catch (NoDataException nd) {
                Log.e("DTCERR", nd.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
                return null;
            } catch (Exception ioe) {

                Log.e("DTCERR", ioe.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
                result = null;
            } finally {
                // Runs on every exit from the try, including the returns inside it and inside the
                // catches.
                closeSocket(wSocket);
            }


            // Reached only after the generic catch, which sets result to null.
            return result;
        }

        public void closeSocket(Socket socket) {
            if (socket != null)
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
        }

        @Override
        protected void onPostExecute(String result) {

            // As in the other tasks, DATA_OK is handled after setContentView below has run.
            if (result != null) {
                mHandler.obtainMessage(DATA_OK, result).sendToTarget();
            }
            setContentView(R.layout.trouble_codes);
        }
    }
}
