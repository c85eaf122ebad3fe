/*
 * Reads the vehicle's pending trouble codes (OBD mode 07) and shows each one with a description,
 * and can clear stored codes (mode 04) and then scan again. onCreate picks the link from
 * preferences. Over Bluetooth, GetTroubleCodesTask runs the obd library's command classes. Over
 * Wi-Fi, Wifi_07_task sends raw AT commands on a TCP socket and decodes the reply itself with
 * handleResponse. Both routes pass the raw reply through filtreden_Gecir and post the code list,
 * one code per line, to mHandler, which runs dataOk on the UI thread. dataOk looks each code up in
 * the local dtc table by brand and UI language, fills the list, and logs each code to a server
 * with Volley, keeping the outcome in a local log database.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.eltabex.net.dtcfix.Komutlar.TroubleCodes_07;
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

/**
 * Activity that hosts both scan routes and the clear action. Its fields are shared by the
 * background tasks, the clear thread and the UI-thread handler, so sock, dev and wSocket hold
 * whichever connection the last task opened.
 */
public class DTC_07 extends AppCompatActivity {

    /**
     * Message codes that the background work posts to mHandler; each value selects one case in
     * handleMessage.
     */
    private static final int NO_BLUETOOTH_DEVICE_SELECTED = 0;
    private static final int CANNOT_CONNECT_TO_DEVICE = 1;
    private static final int NO_DATA = 3;
    private static final int DATA_OK = 4;
    private static final int CLEAR_DTC = 5;

    /**
     * Failure codes, one for each kind of exception the scan tasks catch; the handler maps each
     * one to a toast text and a Global error flag, then finishes the activity.
     */
    private static final int OBD_COMMAND_FAILURE = 10;
    private static final int OBD_COMMAND_FAILURE_IO = 11;
    private static final int OBD_COMMAND_FAILURE_UTC = 12;
    private static final int OBD_COMMAND_FAILURE_IE = 13;
    private static final int OBD_COMMAND_FAILURE_MIS = 14;
    private static final int OBD_COMMAND_FAILURE_NODATA = 15;

    /**
     * Code letters indexed by the top two bits of a code's first hex digit: digits 0-3 give P, 4-7
     * give C, 8-B give B, and C-F give U.
     */
    protected static final char[] dtcLetters = {'P', 'C', 'B', 'U'};
    /**
     * handleResponse indexes this only with the lower two bits of the first digit, so only entries
     * 0 to 3 are reached and the second character of a decoded code is always 0-3.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    private static final String TAG = DTC_07.class.getName();

    /**
     * Local log database. dataOk creates it, and saveDTCLogToLocalStorage, which is called from
     * Volley callbacks, depends on it being set by then.
     */
    private DatabaseHelper2 db_log;
    /**
     * Description database; dataOk refreshes it and opens it for writing each time results arrive.
     */
    private DatabaseHelper mDBHelper;
    private SQLiteDatabase mDb;

    /**
     * Device that GetTroubleCodesTask picks from the saved address. The Bluetooth clear path
     * reconnects to it, so a clear relies on a scan having reached that step first.
     */
    private BluetoothDevice dev = null;
    /**
     * Bluetooth socket of the latest connection; both GetTroubleCodesTask and the clear thread
     * write it.
     */
    private BluetoothSocket sock = null;
    /**
     * TCP socket to the Wi-Fi adapter, opened and closed within one run of a Wi-Fi task.
     */
    private Socket wSocket = null;

    /**
     * Spinner of whichever Wi-Fi task ran last.
     */
    private ProgressDialog wifi_PD;
    /**
     * Spinner shown while a Bluetooth scan runs; the clear thread dismisses it again before it
     * starts a new scan.
     */
    private ProgressDialog progressDialog;

    /**
     * Bluetooth address read from preferences; a null or empty value sends the user to the
     * settings screen instead of scanning.
     */
    private String remoteDevice;

    /**
     * onCreate assigns this from the default shared preferences, and both Wi-Fi tasks assign it
     * again.
     */
    @Inject
    SharedPreferences prefs;

    /**
     * Runs the 30 s watchdog posted in onCreate; a Bluetooth scan that completes clears it.
     */
    private final Handler timeout_handler = new Handler();

    /**
     * Bluetooth scan in flight. The watchdog polls its status, and the clear path closes the
     * socket through it and then replaces it. It stays null on the Wi-Fi route.
     */
    private GetTroubleCodesTask gtct;


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the connection settings into Global and starts exactly one of three things: the Wi-Fi
     * task, the Bluetooth task with a watchdog, or a redirect when no device is saved.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title marks the list as pending codes, which is the mode 07 request that both scan
        // routes send.
        setTitle(getString(R.string.title_activity_trouble_codes) + " (Pending)");

        // Cleared so that log records from this scan don't carry responses left in Global by an
        // earlier one; filtreden_Gecir and the Wi-Fi decoders fill them again.
        Global.FULL_RESPONSE = "";
        Global.MODIFIED_RESPONSE1 = "";
        Global.MODIFIED_RESPONSE2 = "";


        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Pins the screen to its current orientation so the display does not rotate during the
        // scan.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Defaults apply when a preference is missing. The values go to Global, where the Wi-Fi
        // tasks read them.
        Global.WIFI_ADRES = prefs.getString("wifi_baglanti_adresi_preference", "192.168.0.10");
        // The port is stored as text; a non-numeric value makes parseInt throw
        // NumberFormatException here, before any scan starts.
        Global.WIFI_PORT = Integer.parseInt(prefs.getString("wifi_baglanti_portu_preference", "35000"));
        Global.BAGLANTI_YONTEMI = prefs.getBoolean("baglanti_yontemi_preference", false);
        remoteDevice = prefs.getString("bluetooth_list_preference", null);

        // true selects Wi-Fi. That route posts no watchdog; a stalled read there ends through the
        // socket's 30 s read timeout instead.
        if (Global.BAGLANTI_YONTEMI) {
            new Wifi_07_task(this).execute("");
        } else {
            // The message is handled on the UI thread after onCreate returns; it opens
            // ConfigActivity and then finishes this activity.
            if (remoteDevice == null || "".equals(remoteDevice)) {
                mHandler.obtainMessage(NO_BLUETOOTH_DEVICE_SELECTED).sendToTarget();
            } else {
                gtct = new GetTroubleCodesTask();
                gtct.execute(remoteDevice);

                // After 30 s, a scan that is still RUNNING is cancelled with an interrupt, which
                // breaks its wait(550) pauses, and the activity finishes with the timeout flag
                // set. A scan that reached its last step has already removed this callback, so it
                // does not fire.
                timeout_handler.postDelayed(() -> {
                    if (gtct.getStatus() == AsyncTask.Status.RUNNING) {
                        gtct.cancel(true);
                        Global.ELM_BAGLANTI_TIMEOUT_HATA = true;
                        finish();
                    }
                }, 30000);
            }
        }
    }


    /**
     * Puts the hex digit's value into the high nibble of a byte: '1' gives 0x10 and 'C' gives 0xC0
     * (-64 as a byte). A non-hex character gives digit -1, which becomes -16 (0xF0) and so decodes
     * like F.
     */
    private byte hexStringToByteArray(char a) {
        return (byte) ((Character.digit(a, 16) << 4));
    }

    /**
     * Writes a single command line; readDigerData or readVinData collects the reply separately.
     */
    private void sendCmd(Socket socket, String cmd) throws IOException {
        OutputStream out;
        out = socket.getOutputStream();
        // The adapter takes a carriage return as the end of a command.
        cmd += "\r";
        byte[] buf = cmd.getBytes();
        out.write(buf);
        out.flush();
    }

    /**
     * Reads the full reply to the scan command. After a 400 ms pause it collects characters up to
     * the '>' prompt, then removes every line break and space, so the result is one unbroken
     * string such as 47010133.
     */
    private String readVinData(Socket socket, int func) throws Exception {

        // Gives the adapter time to answer before reading; the loop below still blocks until the
        // prompt arrives or the socket's read timeout throws.
        Thread.sleep(400);

        InputStream in = socket.getInputStream();
        StringBuilder res = new StringBuilder();
        char c;
        byte b;

        do {
            int r = in.read();
            // a link that ends before the prompt fails the read
            if (r == -1)
                throw new IOException("connection closed before the prompt");
            // Each byte is taken as one character, which matches the adapter's ASCII replies.
            b = (byte) r;
            c = (char) b;
            // The prompt ends the reply and is not kept.
            if (c == '>')
                break;
            res.append(c);

        } while (true);
        String s = res.toString();

        // As a result, Wi-Fi replies reach filtreden_Gecir with no spaces at all, so its patterns
        // that need a space never match on this route.
        s = s.trim().replaceAll("[\n]|[\r]|[ ]", "");

        return s;
    }

    /**
     * Reads the reply to a setup command the same way readVinData does, but only trims the ends,
     * so inner line breaks and spaces are kept.
     */
    private String readDigerData(Socket socket, int func) throws Exception {

        Thread.sleep(400);
        InputStream in = socket.getInputStream();
        char c;
        byte b;
        StringBuilder res = new StringBuilder();
        do {
            int r = in.read();
            // a link that ends before the prompt fails the read
            if (r == -1)
                throw new IOException("connection closed before the prompt");
            b = (byte) r;
            c = (char) b;

            if (c == '>')
                break;
            res.append(c);

        } while (true);
        String s = res.toString();

        s = s.trim();

        return s;
    }


    /**
     * Inflates the menu that holds the clear-codes action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.trouble_codes, menu);

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Only the clear action is handled here; every other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return (item.getItemId() == R.id.action_clear_codes) ?
                DTC_Sil() : super.onOptionsItemSelected(item);

    }

    /**
     * Returns true so the menu click counts as handled; the clearing itself waits for the dialog's
     * confirm button.
     */
    private boolean DTC_Sil() {

        DTC_Sil_showAlertDialog();
        return true;
    }

    /**
     * Asks for confirmation. Only the positive button is set, so closing the dialog any other way
     * leaves the codes alone.
     */
    private void DTC_Sil_showAlertDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);


        alertDialogBuilder.setTitle(getString(R.string.dikkat_uyari_title));


        alertDialogBuilder.setMessage(getString(R.string.silme_uyari));


        alertDialogBuilder.setPositiveButton(getString(R.string.devam), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Replaces the list with a single loading line while the clear and rescan run;
                // findViewById relies on the layout that a finished scan's onPostExecute set.
                List<String> list = new ArrayList<>();
                list.add(getString(R.string.dialog_loading_body));
                ListView listv = findViewById(R.id.listView);
                listv.setAdapter(new ArrayAdapter<>(DTC_07.this, android.R.layout.simple_list_item_1, list));
                listv.setTextFilterEnabled(true);
                dialog.dismiss();


                boolean isIstememiz = true;

                if (isIstememiz == true) {

                    // Wi-Fi clears and rescans in one task, while Bluetooth uses a thread followed
                    // by a fresh GetTroubleCodesTask.
                    if (Global.BAGLANTI_YONTEMI) {
                        new Wifi_ClearDtc_task(DTC_07.this).execute("");
                    } else {

                        // Off the UI thread, since connect blocks.
                        new Thread(() -> {
                            try {
                                // Reconnects to dev, the device chosen by the last Bluetooth scan.
                                // A failure posts CANNOT_CONNECT_TO_DEVICE and ends the thread
                                // without a rescan.
                                sock = BluetoothManager.connect(dev);
                            } catch (Exception e2) {
                                mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget();
                                return;
                            }


                            // Any failure of ResetTroubleCodesCommand is ignored; the scan started
                            // below shows which codes remain.
                            try {
                                ResetTroubleCodesCommand dtcCommand = new ResetTroubleCodesCommand();
                                dtcCommand.run(sock.getInputStream(), sock.getOutputStream());
                                dtcCommand.getFormattedResult();
                            } catch (Exception e) {
                            }

                            // Moves back to the UI thread, because AsyncTask.execute and the
                            // dialog call must run there.
                            runOnUiThread(() -> {
                                // Closes the socket this thread opened before the new scan opens
                                // its own; gtct is used here only for its closeSocket helper.
                                gtct.closeSocket(sock);

                                progressDialog.dismiss();

                                // The rescan posts no watchdog of its own. The only watchdog is
                                // the one from onCreate, and the first scan cleared it on success.
                                gtct = new GetTroubleCodesTask();
                                gtct.execute(remoteDevice);
                            });
                        }).start();
                    }
                } else {
                    Global.ABONE_OL = true;
                    finish();
                }
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();

    }


    /**
     * Builds a lookup from two parallel string arrays, mapping keys[i] to values[i]. A later
     * duplicate key overwrites the earlier one, and a values array shorter than keys throws
     * ArrayIndexOutOfBoundsException.
     */
    Map<String, String> getDict(int keysId, int valuesId) {
        String[] keys = getResources().getStringArray(keysId);
        String[] values = getResources().getStringArray(valuesId);
        Map<String, String> dict = new HashMap<String, String>();
        for (int i = 0, length = keys.length; i < length; i++) {
            dict.put(keys[i], values[i]);
        }
        return dict;

    }


    /**
     * Created on the UI thread while the activity is built, so messages posted from worker threads
     * are handled here on the UI thread, where toasts, finish and dataOk belong.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.d(TAG, "Message received on handler");
            switch (msg.what) {
                // Sends the user to the settings screen to pick a device, then closes this
                // activity.
                case NO_BLUETOOTH_DEVICE_SELECTED:
                    makeToastLong(getString(R.string.text_bluetooth_nodevice));
                    startActivity(new Intent(getApplicationContext(), ConfigActivity.class));
                    finish();
                    break;
                case CANNOT_CONNECT_TO_DEVICE:
                    makeToastLong(getString(R.string.text_bluetooth_error_connecting));
                    finish();
                    break;
                case NO_DATA:
                    makeToastLong(getString(R.string.text_dtc_no_data));
                    finish();
                    break;
                // msg.obj is the code list, one code per line, or an empty string when no codes
                // were found.
                case DATA_OK:
                    dataOk((String) msg.obj);
                    break;
                // The failure cases follow one pattern: toast, Global flag, finish. IO and NODATA
                // set ELM_ERISIM_HATA, UTC sets ELM_BAGLANTI_KONTAK_HATA, and the remaining cases
                // set ELM_BAGLANTI_HATA.
                case OBD_COMMAND_FAILURE:
                    makeToastLong(getString(R.string.text_obd_command_failure));
                    Global.ELM_BAGLANTI_HATA = true;
                    finish();
                    break;

                case OBD_COMMAND_FAILURE_IO:
                    makeToastLong(getString(R.string.text_obd_command_failure_2) + " IO");
                    Global.ELM_ERISIM_HATA = true;
                    finish();
                    break;

                case OBD_COMMAND_FAILURE_UTC:
                    makeToastLong(getString(R.string.text_obd_command_failure_2) + " UTC");
                    Global.ELM_BAGLANTI_KONTAK_HATA = true;
                    finish();
                    break;

                case OBD_COMMAND_FAILURE_IE:
                    makeToastLong(getString(R.string.text_obd_command_failure) + " IE");
                    Global.ELM_BAGLANTI_HATA = true;
                    finish();
                    break;

                case OBD_COMMAND_FAILURE_MIS:
                    makeToastLong(getString(R.string.text_obd_command_failure) + " MIS");
                    Global.ELM_BAGLANTI_HATA = true;
                    finish();
                    break;

                case OBD_COMMAND_FAILURE_NODATA:
                    makeToastLong(getString(R.string.text_obd_command_failure));
                    Global.ELM_ERISIM_HATA = true;
                    finish();
                    break;

                default:
                    break;
            }
            // Returning false also passes the message to the Handler's own handleMessage, which
            // does nothing because it is not overridden.
            return false;
        }
    });


    public void makeToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void makeToastLong(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }


    /**
     * Turns the newline-separated code list into display lines of the form "CODE : description"
     * and sends one server log per code. Empty input shows the no-errors text and logs a single
     * record with an empty code.
     */
    private void dataOk(String data) {

        //LOG DB INIT
        db_log = new DatabaseHelper2(this);

        mDBHelper = new DatabaseHelper(this);

        // An IOException here is rethrown as an Error, which nothing in this class catches.
        try {
            mDBHelper.updateDataBase();
        } catch (IOException mIOException) {
            throw new Error("UnableToUpdateDatabase");
        }

        mDb = mDBHelper.getWritableDatabase();


        ListView listView = findViewById(R.id.listView);

        Map<String, String> dict = getDict(R.array.dtc_keys, R.array.dtc_values);

        boolean isIstememiz = true;

        List<String> troubleCodesArray = new ArrayList<>();

        // Both routes deliver codes one per line; null or empty means none were found.
        if (data != null && !data.equals("")) {
            // split drops trailing empty strings, so "P0133\nP0300\n" gives two codes, not three.
            String[] dtcCodes = data.split("\n");
            int ort = 0;


            for (String dtcCodeStr : dtcCodes) {

                // detay_varmi tells the server whether a description was found: "1" means found,
                // "0" means not.
                String detay = "";
                String detay_varmi = "0";
                String query = "SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE MARKA_ID=? AND DTC=? ";

                // First lookup: the row for the selected brand (Global.MARKA_ID) and this exact
                // code.
                Cursor dt_cursor = mDb.rawQuery(query, new String[]{Global.MARKA_ID, dtcCodeStr});
                Cursor dt_cursor2;


                if (dt_cursor != null && dt_cursor.getCount() > 0) {
                    dt_cursor.moveToFirst();
                    // Picks the column by UI language, matched anywhere in LOCALE_DIL regardless
                    // of case: tr_ or az_ take DETAY_TR, de_ takes DETAY_DE, ru_ takes DETAY_RU,
                    // fr_ takes DETAY_FR, and anything else takes DETAY_EN. For example, "de_DE"
                    // reads column 2. Both fallbacks below repeat the same choice.
                    if (Global.LOCALE_DIL.matches("(?i).*tr_.*")
                            || Global.LOCALE_DIL.matches("(?i).*az_.*")) {
                        detay = dt_cursor.getString(0);
                    } else if (Global.LOCALE_DIL.matches("(?i).*de_.*")) {
                        detay = dt_cursor.getString(2);
                    } else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) {
                        detay = dt_cursor.getString(3);
                    } else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) {
                        detay = dt_cursor.getString(4);
                    } else {
                        detay = dt_cursor.getString(1);
                    }
                    dt_cursor.close();
                    detay_varmi = "1";
                } else {

                    //MARKA ALANI 0 ya bak
                    if (!Global.MARKA_ID.equals("0")) {
                        dt_cursor2 = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE MARKA_ID='0' AND DTC=? ", new String[]{dtcCodeStr});
                        if (dt_cursor2 != null && dt_cursor2.getCount() > 0) {
                            dt_cursor2.moveToFirst();
                            if (Global.LOCALE_DIL.matches("(?i).*tr_.*")
                                    || Global.LOCALE_DIL.matches("(?i).*az_.*")) {
                                detay = dt_cursor2.getString(0);
                            } else if (Global.LOCALE_DIL.matches("(?i).*de_.*")) {
                                detay = dt_cursor2.getString(2);
                            } else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) {
                                detay = dt_cursor2.getString(3);
                            } else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) {
                                detay = dt_cursor2.getString(4);
                            } else {
                                detay = dt_cursor2.getString(1);
                            }


                            dt_cursor2.close();
                            detay_varmi = "1";
                        } else {
                            // Look the code up under any brand
                            dt_cursor2 = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE DTC=? ", new String[]{dtcCodeStr});
                            if (dt_cursor2 != null && dt_cursor2.getCount() > 0) {
                                dt_cursor2.moveToFirst();
                                if (Global.LOCALE_DIL.matches("(?i).*tr_.*")
                                        || Global.LOCALE_DIL.matches("(?i).*az_.*")) {
                                    detay = dt_cursor2.getString(0);
                                } else if (Global.LOCALE_DIL.matches("(?i).*de_.*")) {
                                    detay = dt_cursor2.getString(2);
                                } else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) {
                                    detay = dt_cursor2.getString(3);
                                } else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) {
                                    detay = dt_cursor2.getString(4);
                                } else {
                                    detay = dt_cursor2.getString(1);
                                }
                                dt_cursor2.close();
                                detay_varmi = "1";
                            } else {
                                // "..." marks a code with no description, and detay_varmi stays
                                // "0".
                                detay = "...";
                            }
                        }
                    } else {
                        detay = "...";
                    }
                }

                // When isIstememiz is false, the log entry gets a " ##" suffix.
                if (!isIstememiz) detay_varmi = detay_varmi.concat(" ##");

                // Sent once per code, before the list is shown; each request completes on its own
                // later.
                saveDTCLogToServer(dtcCodeStr, detay_varmi);
                troubleCodesArray.add(dtcCodeStr + " : " + detay);
                ort++;
            }
            // When isIstememiz is false, the codes are replaced by a single warning line that
            // carries their count, ort.
            if (!isIstememiz) {
                troubleCodesArray.clear();
                troubleCodesArray.add(getString(R.string.dikkat_uyari_title) + " " + ort + " " + getString(R.string.abonelik_uyarisi));
            }


        } else {
            troubleCodesArray.add(getString(R.string.text_noerrors));
            // An empty scan still produces one log record, with no code and "07" as the detail.
            saveDTCLogToServer("", (!isIstememiz) ? "07 ##" : "07");
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, troubleCodesArray));
        listView.setTextFilterEnabled(true);

        // Only in that case does tapping a line set Global.ABONE_OL and close the activity.
        if (!isIstememiz) {
            listView.setOnItemClickListener((parent, view, position, id) -> {
                Global.ABONE_OL = true;
                finish();
            });
        }

    }


    /**
     * Posts one log record for a code to Global.LOG_URL_SAVE_ADDRES, then records it locally with
     * status 1 when the server answers with error false, and with status 0 when it answers with
     * error true or the request fails.
     */
    private void saveDTCLogToServer(final String kod, final String detay) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Global.LOG_URL_SAVE_ADDRES,
                response -> {
                    try {
                        //converting response to json object
                        JSONObject obj = new JSONObject(response);

                        //if no error in response
                        if (!obj.getBoolean("error")) {
                            saveDTCLogToLocalStorage(kod, detay, 1, Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2, Global.BAGLANTI_YONTEMI_STR);
                        } else {
                            saveDTCLogToLocalStorage(kod, detay, 0, Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2, Global.BAGLANTI_YONTEMI_STR);
                        }
                    } catch (JSONException e) {
                        // A reply that isn't such JSON leaves no local record at all.
                        e.printStackTrace();
                    }
                },
                error -> saveDTCLogToLocalStorage(kod, detay, 0, Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2, Global.BAGLANTI_YONTEMI_STR)) {

            // Volley asks for these values when it builds the request body, so the Global fields
            // are read at that point, not when saveDTCLogToServer was called.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                //Creating parameters
                Map<String, String> params = new HashMap<>();

                //current time in unix time
                long tsLong = System.currentTimeMillis() / 1000;

                //Adding parameters
                params.put("islem", "vin_log_kaydet");
                params.put("device_id", Global.DEVICE_ID);
                params.put("vin_number", Global.VIN_CODE);
                params.put("dtc_code", kod);
                params.put("dtc_detay", detay);
                // The timestamp is in whole seconds since the Unix epoch.
                params.put("kayit_tarih", tsLong + "");
                params.put("local_dil", Global.LOCALE_DIL);
                params.put("app_name", getString(R.string.app_name) + " - " + Global.APP_VERSIYON);
                params.put("full_response", Global.FULL_RESPONSE);
                params.put("modified_response1", Global.MODIFIED_RESPONSE1);
                params.put("modified_response2", Global.MODIFIED_RESPONSE2);
                params.put("baglanti_yontemi_str", Global.BAGLANTI_YONTEMI_STR);
                params.put("mail_adres", Global.MAIL_ADRES);


                //returning the params
                return params;
            }
        };

        // Queued on the shared Volley queue, so this method returns immediately.
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Passes the VIN, device id and connection id from Global, together with the given fields, to
     * db_log as one log row.
     */
    private void saveDTCLogToLocalStorage(final String kod, final String detay, final int kayit_durum, final String full_response, final String modified_response1, final String modified_response2, final String baglanti_yontemi_str) {

        db_log.add_vin_dtc_log(Global.VIN_CODE, kod, detay, Global.DEVICE_ID, kayit_durum, full_response, modified_response1, modified_response2, baglanti_yontemi_str, "", Global.BAGLANTI_ISLEM_ID);
    }


    /**
     * Mode 07 command whose result is the filtered text: getResult hands rawData to
     * filtreden_Gecir, which also stores the raw and filtered forms in Global.
     */
    public class ModifiedDTC extends TroubleCodes_07 {

        @Override
        public String getResult() {
            return filtreden_Gecir(rawData);
        }
    }


    /**
     * Reset command whose getResult returns the adapter's raw reply unchanged.
     */
    public class ClearDTC extends ResetTroubleCodesCommand {

        @Override
        public String getResult() {
            return rawData;
        }
    }


    /**
     * Bluetooth scan: connects to the saved device, runs reset, echo off, line feed off and
     * automatic protocol selection, then the mode 07 request, and hands the filtered result to
     * mHandler through onPostExecute. A failure after connecting posts its message code and
     * returns null, and the finally block closes the socket.
     */
    private class GetTroubleCodesTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(DTC_07.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(getString(R.string.dialog_loading_title));
            progressDialog.setMessage(getString(R.string.dialog_loading_body));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(20);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            // Holding this task's monitor is what allows wait(550) below to run; wait serves as a
            // 550 ms pause that cancel(true) can interrupt.
            synchronized (this) {
                BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();

                // Kept in dev so the Bluetooth clear path can reconnect to the same device.
                dev = mBtAdapter.getRemoteDevice(params[0]);
                try {
                    mBtAdapter.cancelDiscovery();
                } catch (SecurityException e) {
                    // without the scan permission it can't be cancelled; the connect still runs
                }

                try {
                    // A failed connect returns before the try below, so the finally that closes
                    // the socket does not run in that case.
                    sock = BluetoothManager.connect(dev);
                } catch (Exception e2) {
                    mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget();
                    return null;
                }

                try {

                    onProgressUpdate(1);
                    // A reset that fails does not stop the scan; only the commands after it report
                    // errors.
                    try {
                        ObdResetCommand resetCmd = new ObdResetCommand();
                        resetCmd.run(sock.getInputStream(), sock.getOutputStream());
                    } catch (Exception e) {
                    }

                    onProgressUpdate(2);
                    // Each pause gives the adapter 550 ms between commands. The watchdog's
                    // interrupt ends a pause with InterruptedException, which is reported as
                    // OBD_COMMAND_FAILURE_IE.
                    wait(550);
                    EchoOffCommand echoOffCmd = new EchoOffCommand();
                    echoOffCmd.run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(3);
                    wait(550);
                    LineFeedOffCommand lineOffCmd = new LineFeedOffCommand();
                    lineOffCmd.run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(4);
                    wait(550);
                    // AUTO leaves protocol detection to the adapter.
                    SelectProtocolCommand selectProcCmd = new SelectProtocolCommand(ObdProtocols.AUTO);
                    selectProcCmd.run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(5);
                    wait(550);

                    ModifiedDTC dtcCommand;
                    dtcCommand = new ModifiedDTC();
                    dtcCommand.run(sock.getInputStream(), sock.getOutputStream());
                    // result goes back to onPostExecute, which posts it to mHandler as DATA_OK.
                    result = dtcCommand.getFormattedResult();
                    Log.e("sonuc", result);

                    onProgressUpdate(5);
                    // Removes every pending callback on timeout_handler, including the 30 s
                    // watchdog, so it cannot finish the activity after a completed scan.
                    timeout_handler.removeCallbacksAndMessages(null);

                } catch (IOException e) {
                    // Socket read and write errors land here as OBD_COMMAND_FAILURE_IO. The more
                    // specific library exceptions are caught next, then a catch-all.
                    e.printStackTrace();
                    Log.e("DTCERR", e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
                    return null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // the timeout's interrupt carries no message, which Log refuses
                    Log.e("DTCERR", String.valueOf(e.getMessage()));
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget();
                    return null;
                } catch (UnableToConnectException e) {
                    e.printStackTrace();
                    Log.e("DTCERR", e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget();
                    return null;
                } catch (MisunderstoodCommandException e) {
                    e.printStackTrace();
                    Log.e("DTCERR", e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget();
                    return null;
                } catch (NoDataException e) {
                    Log.e("DTCERR", e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
                    return null;
                } catch (Exception e) {
                    // Any other exception maps to OBD_COMMAND_FAILURE.
                    Log.e("DTCERR", e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
                    return null;
                } finally {
                    // Runs after every outcome inside the try, so the socket is closed before
                    // onPostExecute runs.
                    closeSocket(sock);
                }
            }
            return result;
        }

        /**
         * Closes a socket and only logs a close failure; null is skipped. The clear thread also
         * calls this through gtct.
         */
        public void closeSocket(BluetoothSocket socket) {
            if (socket != null) {
                try {
                    socket.close();

                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }


        /**
         * Sets the dialog's progress value; doInBackground calls it directly with step numbers 1
         * to 5.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        /**
         * A failed scan returns null after posting its failure; it doesn't reach dataOk.
         */
        @Override
        protected void onPostExecute(String result) {
            // The spinner closes on success and on failure alike.
            progressDialog.dismiss();
            if (result != null) {
                // The message is queued rather than handled immediately, so setContentView below
                // runs before dataOk looks up the list view.
                mHandler.obtainMessage(DATA_OK, result).sendToTarget();
            }

            // The layout is set on every outcome; on failure the activity is already finishing.
            setContentView(R.layout.trouble_codes);
        }
    }


    /**
     * Cleans a raw mode 07 reply down to bare hex data. It stores the raw text in
     * Global.FULL_RESPONSE, strips adapter status words, echoes, frame labels and a fixed list of
     * byte runs, joins up to five " 47" blocks, and stores the result in
     * Global.MODIFIED_RESPONSE1. Every step is a literal or regex replacement that works on the
     * output of the step before, so their order matters.
     */
    public String filtreden_Gecir(String RawData_Deger) {

        Log.d("HATA", RawData_Deger);

        Global.FULL_RESPONSE = RawData_Deger;


        // Line breaks become spaces first, so reply lines are separated by single spaces for the
        // prefix tests below.
        String RawData = RawData_Deger
                .replace("\r", " ")
                .replace("\n", " ")
                .replaceAll("FFFFFFFFFF|5555555555|47000000000000", "")
                .replaceAll("555555", "")
                .replaceAll(" 47 ", "");


        // The guard keeps substring(0, 15) in range. Each branch removes its header only when the
        // reply begins with SEARCHING... followed by that header; inside the regexes the dots
        // match any character.
        if (RawData.length() > 14) {
            if (RawData.substring(0, 15).equals("SEARCHING...00A")
                    && RawData.matches("(?i).*00A.*")) {
                RawData = RawData
                        .replace("555555", "")
                        .replace("5555", "");
            } else if (RawData.substring(0, 15).equals("SEARCHING...00C")
                    && RawData.matches("(?i).*00C.*")) {
                RawData = RawData
                        .replaceAll("[ ]4700|^4700|[\n\r]4700", "");
            } else if (RawData.substring(0, 15).equals("SEARCHING...010")
                    && RawData.matches("(?i).*010.*")) {
                RawData = RawData
                        .replaceAll("SEARCHING...010|[ ]010|^010|[\n\r]010", "");
            } else if (RawData.substring(0, 15).equals("SEARCHING...012")
                    && RawData.matches("(?i).*012.*")) {
                RawData = RawData
                        .replaceAll("SEARCHING...012|[ ]012|^012|[\n\r]012", "");
            } else if (RawData.substring(0, 15).equals("SEARCHING...014")
                    && RawData.matches("(?i).*014.*")) {
                RawData = RawData
                        .replaceAll("SEARCHING...014|[ ]014|^014|[\n\r]014", "");
            } else if (RawData.substring(0, 15).equals("SEARCHING...016")
                    && RawData.matches("(?i).*016.*")) {
                RawData = RawData
                        .replaceAll("SEARCHING...016|[ ]016|^016|[\n\r]016", "");
            }
            else if (RawData.substring(0, 14).equals("SEARCHING...47"))
            {
                // For a reply that starts with SEARCHING...47, the text is cut to a length step
                // and a space is inserted before its last part. A length of 30 keeps 28
                // characters: "SEARCHING..." plus a space plus the next 16. Above 67 only the
                // first 68 characters remain, with the space at 54; characters past the cut are
                // dropped.
                int talep_msg_uzunluk2 = RawData.length();
                if (talep_msg_uzunluk2 > 67) {
                    RawData = RawData.substring(0,54) + " " + RawData.substring(54,68);
                }
                else if (talep_msg_uzunluk2 > 53) {
                    RawData = RawData.substring(0,40) + " " + RawData.substring(40,54);
                }
                else if (talep_msg_uzunluk2 > 39) {
                    RawData = RawData.substring(0,26) + " " + RawData.substring(26,40);
                }
                else if (talep_msg_uzunluk2 > 27) {
                    RawData = RawData.substring(0,12) + " " + RawData.substring(12,28);
                }
                else if (talep_msg_uzunluk2 > 25) {
                    RawData = RawData.substring(0,12) + " " + RawData.substring(12,26);
                }

            }
        }

        // Same idea for replies that begin with an echoed "07" and a spaced SEARCHING.... These
        // prefixes contain spaces, which Wi-Fi input never has because readVinData removes them.
        if (RawData.length() > 18) {
            // The 22-character prefix is tested first, behind its own length check; the other
            // prefixes need only 19 characters.
            if (RawData.length() > 21
                    && RawData.substring(0, 22).equals("07 SEARCHING... 7F0711")) {
                RawData = RawData
                        .replace("7F0711", "")
                        .replaceAll("07[ ]|07[\n\r]", "");
            } else if (RawData.substring(0, 19).equals("07 SEARCHING... 00C")) {
                RawData = RawData
                        .replaceAll("07[ ]|07[\n\r]", "");
            } else if (RawData.substring(0, 19).equals("07 SEARCHING... 00A")) {
                RawData = RawData
                        .replaceAll("07[ ]|07[\n\r]", "");
            } else if (RawData.substring(0, 19).equals("07 SEARCHING... 01A")) {
                // This branch removes only the prefix itself; the other branches remove every "07"
                // that is followed by a space.
                RawData = RawData
                        .replaceAll("07 SEARCHING... 01A", "");
            } else if (RawData.substring(0, 19).equals("07 SEARCHING... 008")) {
                RawData = RawData
                        .replaceAll("07[ ]|07[\n\r]", "");
            } else if (RawData.substring(0, 19).equals("07 SEARCHING... 014")) {
                RawData = RawData
                        .replaceAll("07[ ]|07[\n\r]", "");
            } else if (RawData.substring(0, 19).equals("07 SEARCHING... 00E")) {
                RawData = RawData
                        .replaceAll("07[ ]|07[\n\r]", "");
            } else if (RawData.substring(0, 19).equals("07 SEARCHING... 010")) {
                RawData = RawData
                        .replaceAll("07[ ]|07[\n\r]", "");
            }
        }

        // "07 " is removed everywhere in the text, not only at the start.
        if (RawData.matches("(?i).*07 SEARCHING... 47.*")) {
            RawData = RawData
                    .replace("07 ", "");
        }

        // In that case the pieces 0A4701 to 0A4705 are cut out wherever they occur.
        if (RawData.matches("(?i).*0:0A47.*")) {
            RawData = RawData
                    .replace("0A4701", "")
                    .replace("0A4702", "")
                    .replace("0A4703", "")
                    .replace("0A4704", "")
                    .replace("0A4705", "");
        }

        // The match needs a space before 41, so a 41 inside a run of digits is kept; the text from
        // that space onward is dropped.
        if (RawData.matches("(?i).* 41.*"))
            RawData = RawData.substring(0, RawData.indexOf(" 41"));//ilk 41 den sonraki verileri kesiyoruz


        // Bulk removal in a fixed order: adapter status words, fixed byte runs, frame labels 0: to
        // 7:, dots, AT echoes and version banners. Longer runs come before the shorter ones they
        // contain (AAAAAA before AA, 0:4703 before 0:, ... before .), so reordering the steps
        // changes the result. Patterns with a bare [\n\r] alternative also drop line breaks.
        RawData = RawData
                .replaceAll("[ ]0902SEARCHING...|^0902SEARCHING...|[\n\r]0902SEARCHING...|[\n\r]|0902SEARCHING...", "")
                .replaceAll("[ ]SEARCHING...|^SEARCHING...|[\n\r]SEARCHING...|[\n\r]|SEARCHING...", "")
                .replaceAll("[ ]RXERROR|^RXERROR|[\n\r]RXERROR|[\n\r]|RXERROR", "")
                .replaceAll("[ ]UNABLETOCONNECT|^UNABLETOCONNECT|[\n\r]UNABLETOCONNECT|[\n\r]|UNABLETOCONNECT", "")
                .replaceAll("[ ]NOTCONNECTED|^NOTCONNECTED|[\n\r]NOTCONNECTED|[\n\r]|NOTCONNECTED", "")
                .replaceAll("[ ]CANInitial-FAIL|^CANInitial-FAIL|[\n\r]CANInitial-FAIL|[\n\r]|CANInitial-FAIL", "")
                .replace("7F81110000004400B9", "")
                .replace("010D410D00STOPPED", "")
                .replace("010D410D00410D00", "")
                .replace("010F410F57STOPPED", "")
                .replace("STOPPED", "")
                .replaceAll("^BUSINIT:OK|[\r\n]BUSINIT:OK|[\r\n]", "")
                .replaceAll("[ ]00C|^00C|[\n\r]00C", "")
                .replaceAll("[ ]00A|^00A|[\n\r]00A", "")
                .replaceAll("[ ]00E|^00E|[\n\r]00E", "")
                .replaceAll("[ ]008|^008|[\n\r]008", "")
                .replace("SEARCH4700", "")
                .replace("18DAF11110", "")
                .replace("18DAF11121", "")
                .replace("18DAF11D02", "")
                .replace("18DAF11002", "")
                .replace("18DAF11802", "")
                .replace("18DAF10102", "")
                .replace("18DAF10202", "")
                .replace("18DAF10602", "")
                .replace("18DAF10E02", "")
                .replace("AAAAAA", "")
                .replace("AAAA", "")
                .replace("AA", "")
                .replace("410088188000", "")
                .replace("4100BF9FE891", "")
                .replace("410080400001", "")
                .replace("410080180011", "")
                .replace("4100BF9FA891", "")
                .replace("4100BF9FF991", "")
                .replace("4100BE3EA811", "")
                .replace("4100983F8011", "")
                .replace("4100BE1FF810", "")
                .replace("4100BE1FA811", "")
                .replace("4100BF9FB900", "")
                .replace("4100BF9FB990", "")
                .replace("4100BE3E8010", "")
                .replace("4100BE1FB810", "")
                .replace("4100BE3FB810", "")
                .replace("4100BE3FB811", "")
                .replace("4100BE1EA811", "")
                .replace("4100BE3EB811", "")
                .replace("4100BE3EF811", "")
                .replace("4100BE3FB813", "")
                .replace("4100BE1FB811", "")
                .replace("4100BE1FE811", "")
                .replace("4100983B0011", "")
                .replace("410080000001", "")
                .replace("4100BE3EE811", "")
                .replace("410098188011", "")
                .replace("4100BFBFB993", "")
                .replace("4100BE3FA813", "")
                .replace("4100983A8013", "")
                .replace("4100983B8010", "")
                .replace("4100BE3EB810", "")
                .replace("4100BE3FA811", "")
                .replace("4100BF9FB991", "")
                .replace("410088180011", "")
                .replace("4100BFBEA881", "")
                .replace("4100983B0013", "")
                .replace("4100BFBEB993", "")
                .replace("4100983B8011", "")
                .replace("4100BE3EB011", "")
                .replace("4100BE1FB010", "")
                .replace("4100BE3EB800", "")
                .replace("4100981FA011", "")
                .replace("FFFF5786", "")
                .replace("000007E203618E", "")
                .replace("7F0700000011", "")
                .replace("1:0000079200", "")
                .replace("1:000007E802", "")
                .replace("1:000007E902", "")
                .replace("1:000007EE02", "")
                .replace("2:000007EE02", "")
                .replace("2:000007E902", "")
                .replace("2:00000789037F07", "")
                .replace("000007E8064702", "")
                .replace("000007EA024700", "")
                .replace("000007E8024700", "")
                .replace("00000772004700", "")
                .replace("00000773004700", "")
                .replace("0000077F004700", "")
                .replace("000007EB024700", "")
                .replace("000007E8044701", "")
                .replace("00000772004701", "")
                .replace("00000773004701", "")
                .replace("0000077F004701", "")
                .replace("0000075E013400", "")
                .replaceAll("[ ]7E8044701|7E8044701", "")
                .replace("000007EF100C47", "")
                .replace("0000075E410180", "")
                .replace("000007E821", "")
                .replace("000007BC0F", "")
                .replace("000007BC3B", "")
                .replace("000007BC25", "")
                .replace("0000079400", "")
                .replace("7E8024700", "")
                .replace("7E9024700", "")
                .replace("7E806", "")
                .replace("7E804", "")
                .replace("69F8CD", "")
                .replace("69FF69", "")
                .replace("C1E98F", "")
                .replace("C1EF8F", "")
                .replace("C16B8F", "")
                .replace("87F110", "")
                .replace("87F11A", "")
                .replace("87F111", "")
                .replace("618EFF", "")
                .replace("618F01", "")
                .replace("618F02", "")
                .replace("618F03", "")
                .replace("618D81", "")
                .replace("618D8F", "")
                .replace("7F0321", "")
                .replace("7F0713", "")
                .replace("7F0710", "")
                .replace("7F0711", "")
                .replace("7F0300", "")
                .replace("7F0721", "")
                .replace("7F0722", "")
                .replace("7F0780", "")
                .replace("7F0380", "")
                .replace("7F0778", "")
                .replace("7F077F", "")
                .replace("7F0111", "")
                .replace("7F8111", "")
                .replace("7F0313", "")
                .replace("7F1011", "")
                .replace("87F17A", "")
                .replace("87F118", "")
                .replace("87F17A", "")
                .replace("20012100", "")
                .replace("074700", "")
                .replace("1:024700", "")
                .replace("00000B00", "")
                .replaceAll("[ ]47000000000000|^47000000000000|[\n\r]47000000000000|[\n\r]|47000000000000", "")
                .replaceAll("4700[ ]|4700[\n\r]", "")
                .replaceAll("[ ]010|[\n\r]010", "")
                .replaceAll("[ ]012|[\n\r]012", "")
                .replaceAll("[ ]014|[\n\r]014", "")
                .replaceAll("[ ]016|[\n\r]016", "")
                .replaceAll("[ ]018|[\n\r]018", "")
                .replaceAll("[ ]020|[\n\r]020", "")
                .replace("00 2:50", "")
                .replace("06 2:60", "")
                .replace("00 0:", "")
                .replace("000:", "")
                .replace(" 3:34000000000000", "")
                .replace(" 4:35000000000000", "")
                .replace(" 5:36000000000000", "")
                .replace(" 6:37000000000000", "")
                .replace(" 7:38000000000000", "")
                .replace(" 5:00000000000000", "")
                .replace(" 6:00000000000000", "")
                .replace(" 7:00000000000000", "")
                .replaceAll("[ ]0:4703|^0:4703|[\n\r]0:4703|[\n\r]|0:4703", "")
                .replaceAll("[ ]0:4704|^0:4704|[\n\r]0:4704|[\n\r]|0:4704", "")
                .replaceAll("[ ]0:4705|^0:4705|[\n\r]0:4705|[\n\r]|0:4705", "")
                .replaceAll("[ ]0:4706|^0:4706|[\n\r]0:4706|[\n\r]|0:4706", "")
                .replaceAll("[ ]0:4707|^0:4707|[\n\r]0:4707|[\n\r]|0:4707", "")
                .replaceAll("[ ]0:4708|^0:4708|[\n\r]0:4708|[\n\r]|0:4708", "")
                .replaceAll("[ ]0:4709|^0:4709|[\n\r]0:4709|[\n\r]|0:4709", "")
                .replaceAll("[ ]0:470A|^0:470A|[\n\r]0:470A|[\n\r]|0:470A", "")

                .replaceAll("[ ]0:|^0:|[\n\r]0:|[\n\r]|0:", "")
                .replaceAll("[ ]1:|^1:|[\n\r]1:|[\n\r]|1:", "")
                .replaceAll("[ ]2:|^2:|[\n\r]2:|[\n\r]|2:", "")
                .replaceAll("[ ]3:|^3:|[\n\r]3:|[\n\r]|3:", "")
                .replaceAll("[ ]4:|^4:|[\n\r]4:|[\n\r]|4:", "")
                .replaceAll("[ ]5:|^5:|[\n\r]5:|[\n\r]|5:", "")
                .replaceAll("[ ]6:|^6:|[\n\r]6:|[\n\r]|6:", "")
                .replaceAll("[ ]7:|^7:|[\n\r]7:|[\n\r]|7:", "")
                .replace("084700", "")
                .replace("084701", "")
                .replace("084702", "")
                .replace("084703", "")
                .replace("084704", "")
                .replace("084705", "")
                .replace("084706", "")
                .replace("084707", "")
                .replace("084708", "")
                .replace("084709", "")
                .replace("...", "")
                .replace("..", "")
                .replace(".", "")
                .replace("ATSP0", "")
                .replace("ATH0", "")
                .replace("OK", "")
                .replace("ELM327v21", "")
                .replace("ELM327v15", "")
                .replace("LVRESET", "")
                .replace("NODATA", "")
                .trim();


        Log.d("baaaaaaakkk", RawData);
        // Join up to five " 47" response blocks into one string
        if (RawData.matches("(?i).* 47.*")) {

            // This first slice always starts with " 47", so tailLength is its whole length. piece
            // then becomes the text before the first " 47", with runs of ten zeros removed.
            // Example: "47010133 47010300" gives the blocks "0133" and "0300" and msgs "01330300".
            String slice = RawData.substring(RawData.indexOf(" 47"), RawData.length());
            // tailLength counts the characters from the first " 47" to the end; subtracting it
            // leaves the text before that block.
            int tailLength = 0;
            if (slice.matches("(?i).* 47.*"))
                tailLength = slice.substring(slice.indexOf(" 47"), slice.length()).length();

            String piece = RawData.substring(0, RawData.length() - tailLength)
                    .replaceAll("0000000000", "");

            // A block that still starts with 47 loses its first four characters when it is at most
            // 20 long and a multiple of 4 ("47010133" gives "0133"). It loses only the 47 when its
            // length is 2 more than a multiple of 4 ("470133" gives "0133"). Other blocks are left
            // as they are. A piece shorter than 2 characters makes substring throw to the caller.
            if (piece.substring(0, 2).equals("47") && piece.length() <= 20 && piece.length() % 4 == 0)
                piece = piece.substring(4, piece.length());
            else if (piece.substring(0, 2).equals("47") && piece.length() % 4 == 2)
                piece = piece.substring(2, piece.length());

            String msgs = piece;

            // The next block is taken only if the block just used is directly followed by " 47".
            // piece is inserted into the pattern unescaped.
            if (RawData.matches("(?i).*" + piece + " 47.*")) {

                // Second block: from the first " 47" of RawData, without its space, up to the next
                // " 47" if there is one.
                slice = RawData.substring(RawData.indexOf(" 47") + 1, RawData.length());
                tailLength = 0;
                if (slice.matches("(?i).* 47.*"))
                    tailLength = slice.substring(slice.indexOf(" 47"), slice.length()).length();

                piece = slice.substring(0, slice.length() - tailLength);

                if (piece.substring(0, 2).equals("47") && piece.length() <= 20 && piece.length() % 4 == 0)
                    piece = piece.substring(4, piece.length());
                else if (piece.substring(0, 2).equals("47") && piece.length() % 4 == 2)
                    piece = piece.substring(2, piece.length());

                // Block pieces are concatenated with no separator.
                msgs += piece;

                // Each deeper level moves slice forward to its own next " 47" and repeats the same
                // trimming; after the fifth block nothing more is taken.
                if (slice.matches("(?i).*" + piece + " 47.*")) {

                    slice = slice.substring(slice.indexOf(" 47") + 1, slice.length());
                    tailLength = 0;
                    if (slice.matches("(?i).* 47.*"))
                        tailLength = slice.substring(slice.indexOf(" 47"), slice.length()).length();

                    piece = slice.substring(0, slice.length() - tailLength);

                    if (piece.substring(0, 2).equals("47") && piece.length() <= 20 && piece.length() % 4 == 0)
                        piece = piece.substring(4, piece.length());
                    else if (piece.substring(0, 2).equals("47") && piece.length() % 4 == 2)
                        piece = piece.substring(2, piece.length());

                    msgs += piece;

                    if (slice.matches("(?i).*" + piece + " 47.*")) {

                        slice = slice.substring(slice.indexOf(" 47") + 1, slice.length());
                        tailLength = 0;
                        if (slice.matches("(?i).* 47.*"))
                            tailLength = slice.substring(slice.indexOf(" 47"), slice.length()).length();

                        piece = slice.substring(0, slice.length() - tailLength);

                        if (piece.substring(0, 2).equals("47") && piece.length() <= 20 && piece.length() % 4 == 0)
                            piece = piece.substring(4, piece.length());
                        else if (piece.substring(0, 2).equals("47") && piece.length() % 4 == 2)
                            piece = piece.substring(2, piece.length());

                        msgs += piece;

                        if (slice.matches("(?i).*" + piece + " 47.*")) {

                            slice = slice.substring(slice.indexOf(" 47") + 1, slice.length());
                            tailLength = 0;
                            if (slice.matches("(?i).* 47.*"))
                                tailLength = slice.substring(slice.indexOf(" 47"), slice.length()).length();

                            piece = slice.substring(0, slice.length() - tailLength);

                            if (piece.substring(0, 2).equals("47") && piece.length() <= 20 && piece.length() % 4 == 0)
                                piece = piece.substring(4, piece.length());
                            else if (piece.substring(0, 2).equals("47") && piece.length() % 4 == 2)
                                piece = piece.substring(2, piece.length());

                            msgs += piece;
                        }
                    }
                }
            }
            // Finally every 4700 and 0000 in the joined text is removed; in the two-block example,
            // "01330300" stays as it is.
            RawData = msgs
                    .replace("4700", "")
                    .replace("0000", "");
        }

        // Kept in Global for the log record; the Wi-Fi decoders store their own later step in
        // MODIFIED_RESPONSE2.
        Global.MODIFIED_RESPONSE1 = RawData;

        return RawData;
    }


    /**
     * Wi-Fi scan: opens a TCP connection to the configured adapter, sends reset, echo off, line
     * feed off and automatic protocol as AT commands, then the mode 07 request. It decodes the
     * filtered reply itself into one code per line for mHandler.
     */
    private class Wifi_07_task extends AsyncTask<String, String, String> {
        String sonuc = "";
        DTC_07 main;
        final SharedPreferences DTCPref = getApplicationContext().getSharedPreferences("DtcFixPROPref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor DTCPrefEdit = DTCPref.edit();

        public Wifi_07_task(DTC_07 main) {
            this.main = main;
        }

        @Override
        protected void onProgressUpdate(String... params) {
            if (params[1].equalsIgnoreCase("result")) {
            } else if (params[1].equalsIgnoreCase("diger")) {
            }
        }

        @Override
        protected void onPreExecute() {
            // The user can't cancel the spinner. The worker dismisses it on success, and on
            // failure the activity finishes.
            wifi_PD = new ProgressDialog(DTC_07.this);
            wifi_PD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            wifi_PD.setTitle(getString(R.string.status_bluetooth_connecting));
            wifi_PD.setMessage(getString(R.string.dialog_loading_body));
            wifi_PD.setCancelable(false);
            wifi_PD.setIndeterminate(false);
            wifi_PD.show();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // Setup commands, in the order they are sent; each reply is read in full before
                // the next command goes out.
                final String ATZ = "AT Z";
                final String E0 = "AT E0";
                final String L0 = "AT L0";
                final String SP_0 = "AT SP 0";
                // Mode 07 request for pending codes.
                final String TARAMA_KOMUTU = "07";
                String cmd_response;


                prefs = PreferenceManager.getDefaultSharedPreferences(DTC_07.this);

                // Connects on the worker thread. A refused or unreachable address throws
                // IOException, which is reported as OBD_COMMAND_FAILURE_IO.
                wSocket = new Socket(Global.WIFI_ADRES, Global.WIFI_PORT);
                // An adapter that stops answering fails the read after 30 s, as on Bluetooth.
                wSocket.setSoTimeout(30000);

                // Setup replies are read only to consume them up to the prompt; publishProgress
                // passes them on with the tag diger.
                sendCmd(wSocket, ATZ);
                cmd_response = readDigerData(wSocket, 1);
                publishProgress(cmd_response, "diger");

                sendCmd(wSocket, E0);
                cmd_response = readDigerData(wSocket, 1);
                publishProgress(cmd_response, "diger");

                sendCmd(wSocket, L0);
                cmd_response = readDigerData(wSocket, 1);
                publishProgress(cmd_response, "diger");

                sendCmd(wSocket, SP_0);
                cmd_response = readDigerData(wSocket, 1);
                publishProgress(cmd_response, "diger");

                sendCmd(wSocket, TARAMA_KOMUTU);
                // The scan reply is read with readVinData, so it arrives without spaces or line
                // breaks.
                String rawData = readVinData(wSocket, 1);

                String RawData_filtreli = filtreden_Gecir(rawData);


                publishProgress(RawData_filtreli, "result");

                // A reply that filters down to nothing, or to a lone 07 or 47, becomes "0000".
                // That decodes to P0000 and stops at once, so the list is empty and dataOk shows
                // the no-errors text.
                if (RawData_filtreli.length() == 0 || RawData_filtreli.equals("07") || RawData_filtreli.equals("47")) {
                    RawData_filtreli = "0000";
                }
                // Spaces and line breaks are removed only for the format tests; some branches
                // below still work on RawData_filtreli.
                String RawDataBuffer = RawData_filtreli
                        .replaceAll("[ ]|[\r\n]", "");

                int RawData_uzunluk = RawDataBuffer.length();

                String RawData_duzenli;
                int index = 0;
                // First case: a single compact 47 reply of at most 28 characters in whole 4-digit
                // groups. Every 4700 is removed and decoding starts after the first 4 characters,
                // so "47010133" decodes from index 4 to P0133. A buffer of 1 to 3 characters
                // throws StringIndexOutOfBoundsException at one of these substring tests, which
                // ends in OBD_COMMAND_FAILURE.
                if (RawDataBuffer.substring(0, 2).equals("47") && RawData_uzunluk <= 28 && RawData_uzunluk % 4 == 0) {
                    RawData_duzenli = RawDataBuffer.replaceAll("4700", "");
                    index = 4;
                } else if (RawData_filtreli.contains(":")) {
                    RawData_duzenli = RawData_filtreli.replaceAll("[\r\n].:", "");
                    index = 7;
                } else if (RawDataBuffer.substring(0, 4).equals("0747")) {
                    RawData_duzenli = RawData_filtreli.replaceAll("[\r\n]", "");
                    if (RawData_duzenli.length() % 4 == 0)
                        RawData_duzenli += "00";
                    index = 6;
                } else {
                    // Otherwise, 47 markers at the start or after a space are removed along with
                    // all line breaks, and decoding starts at 0. Joined block output such as
                    // "01330300" lands here and gives P0133 and P0300.
                    RawData_duzenli = RawData_filtreli
                            .replaceAll("[ ]47|^47|[\r\n]47|[\r\n]", "");
                    // Zeros pad the length to a multiple of 4 so the last group is whole: 7
                    // characters get one zero, 6 get two, and 5 get three.
                    if (RawData_duzenli.length() % 4 == 2)
                        RawData_duzenli += "00";
                    else if (RawData_duzenli.length() % 4 == 1)
                        RawData_duzenli += "000";
                    else if (RawData_duzenli.length() % 4 == 3)
                        RawData_duzenli += "0";
                }
                // Stored for the log record before decoding.
                Global.MODIFIED_RESPONSE2 = RawData_duzenli;

                String dtcListesi = handleResponse(index, RawData_duzenli);
                Log.e("SONUC", RawData_filtreli);
                wifi_PD.dismiss();

                return dtcListesi;

            } catch (IOException e) {
                // Connect and read failures, including the 30 s read timeout, are IOExceptions and
                // map to OBD_COMMAND_FAILURE_IO.
                e.printStackTrace();
                Log.e("DTCERR", e.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
                return null;
            } catch (InterruptedException e) {
                // Only the read helpers' Thread.sleep can throw this here.
                e.printStackTrace();
                Log.e("DTCERR", e.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget();
                return null;
            } catch (UnableToConnectException e) {
                e.printStackTrace();
                Log.e("DTCERR", e.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget();
                return null;
            } catch (MisunderstoodCommandException e) {
                e.printStackTrace();
                Log.e("DTCERR", e.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget();
                return null;
            } catch (NoDataException e) {
                Log.e("DTCERR", e.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
                return null;
            } catch (Exception e) {
                // Unlike the other catches, this one does not return; the null in sonuc is
                // returned after the finally block.
                Log.e("DTCERR", e.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
                sonuc = null;
            } finally {
                // Closes the socket on success and on failure alike. If the connect itself failed,
                // wSocket still holds the previous run's socket, or null.
                closeSocket(wSocket);
            }
            return sonuc;
        }

        /**
         * Decodes 4-character groups starting at index. The first character of each group gives
         * the letter and the code's first digit, and the next three are copied, so "C123" decodes
         * to U0123 and "0133" to P0133. Decoding stops at P0000, U3FFF or U3F00, which come from
         * the groups 0000, FFFF and FF00. Each code is followed by a newline.
         */
        private String handleResponse(int index, String result) {
            StringBuilder res = new StringBuilder();
            // A last group shorter than 4 characters makes substring throw
            // StringIndexOutOfBoundsException, which the caller's catch-all reports as
            // OBD_COMMAND_FAILURE.
            for (int i = index; i < result.length(); i += 4) {
                byte b = hexStringToByteArray((result).charAt(i));

                String dtc = "";

                // b is negative for the digits 8 to F, but masking with 0xC0 after widening to int
                // still gives 0 to 3 after the shift.
                dtc += dtcLetters[((b & 0xC0) >> 6)];
                dtc += hexArray[(b & 0x30) >> 4];

                dtc += ((result).substring(i + 1, i + 4));

                Log.e("dtc", dtc);

                // Stopping here drops every group after the first terminator, including non-zero
                // ones.
                if (dtc.equals("P0000")) {
                    break;
                } else if (dtc.equals("U3FFF") || dtc.equals("U3F00")) {
                    break;
                } else
                    res.append(dtc).append('\n');
            }

            return res.toString();
        }

        /**
         * Closes the socket and only logs a close failure; null is skipped.
         */
        public void closeSocket(Socket socket) {
            if (socket != null) {
                try {
                    socket.close();

                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }

        /**
         * As on Bluetooth, DATA_OK is queued and handled only after setContentView below has set
         * the list layout.
         */
        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                mHandler.obtainMessage(DATA_OK, result).sendToTarget();
            }

            setContentView(R.layout.trouble_codes);
        }
    }

    /**
     * Wi-Fi clear: sends the clear request 04 first, then the same setup and mode 07 scan as
     * Wifi_07_task. It decodes the reply the same way, so the list shows the codes still pending
     * after the clear.
     */
    private class Wifi_ClearDtc_task extends AsyncTask<String, String, String> {
        String sonuc = "";
        DTC_07 main;
        final SharedPreferences DTCPref = getApplicationContext().getSharedPreferences("DtcFixPROPref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor DTCPrefEdit = DTCPref.edit();

        public Wifi_ClearDtc_task(DTC_07 main) {
            this.main = main;
        }

        @Override
        protected void onProgressUpdate(String... params) {
            if (params[1].equalsIgnoreCase("result")) {
            } else if (params[1].equalsIgnoreCase("diger")) {
            }
        }

        @Override
        protected void onPreExecute() {
            wifi_PD = new ProgressDialog(DTC_07.this);
            wifi_PD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            wifi_PD.setTitle(getString(R.string.dialog_loading_title));
            wifi_PD.setMessage(getString(R.string.dialog_loading_body));
            wifi_PD.setCancelable(false);
            wifi_PD.setIndeterminate(false);
            wifi_PD.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                // This local String hides the class's int message code CLEAR_DTC within this
                // method.
                final String CLEAR_DTC = "04";
                final String ATZ = "AT Z";
                final String E0 = "AT E0";
                final String L0 = "AT L0";
                final String SP_0 = "AT SP 0";
                String cmd_response;


                prefs = PreferenceManager.getDefaultSharedPreferences(DTC_07.this);

                wSocket = new Socket(Global.WIFI_ADRES, Global.WIFI_PORT);
                // An adapter that stops answering fails the read after 30 s, as on Bluetooth.
                wSocket.setSoTimeout(30000);

                // 04 goes out on the fresh connection before any setup command; its reply is read
                // up to the prompt and set aside.
                sendCmd(wSocket, CLEAR_DTC);
                cmd_response = readDigerData(wSocket, 1);
                publishProgress(cmd_response, "diger");


                // The adapter is reset after the clear and then set up again before the rescan.
                sendCmd(wSocket, ATZ);

                cmd_response = readDigerData(wSocket, 1);
                publishProgress(cmd_response, "diger");

                sendCmd(wSocket, E0);
                cmd_response = readDigerData(wSocket, 1);
                publishProgress(cmd_response, "diger");

                sendCmd(wSocket, L0);
                cmd_response = readDigerData(wSocket, 1);
                publishProgress(cmd_response, "diger");

                sendCmd(wSocket, SP_0);
                cmd_response = readDigerData(wSocket, 1);
                publishProgress(cmd_response, "diger");

                // Rescans with the same mode 07 request; from here on the steps match
                // Wifi_07_task.doInBackground.
                sendCmd(wSocket, "07");
                String rawData = readVinData(wSocket, 1);

                String RawData_filtreli = filtreden_Gecir(rawData);


                publishProgress(RawData_filtreli, "result");

                // Same normalisation and decoding as in Wifi_07_task; a change to one copy has to
                // be repeated in the other to keep the two routes alike.
                if (RawData_filtreli.length() == 0 || RawData_filtreli.equals("07") || RawData_filtreli.equals("47")) {
                    RawData_filtreli = "0000";
                }
                String RawDataBuffer = RawData_filtreli
                        .replaceAll("[ ]|[\r\n]", "");

                int RawData_uzunluk = RawDataBuffer.length();

                String RawData_duzenli;
                int index = 0;
                if (RawDataBuffer.substring(0, 2).equals("47") && RawData_uzunluk <= 28 && RawData_uzunluk % 4 == 0) {
                    RawData_duzenli = RawDataBuffer.replaceAll("4700", "");
                    index = 4;
                } else if (RawData_filtreli.contains(":")) {
                    RawData_duzenli = RawData_filtreli.replaceAll("[\r\n].:", "");
                    index = 7;
                } else if (RawDataBuffer.substring(0, 4).equals("0747")) {
                    RawData_duzenli = RawData_filtreli.replaceAll("[\r\n]", "");
                    if (RawData_duzenli.length() % 4 == 0)
                        RawData_duzenli += "00";
                    index = 6;
                } else {
                    RawData_duzenli = RawData_filtreli
                            .replaceAll("[ ]47|^47|[\r\n]47|[\r\n]", "");
                    if (RawData_duzenli.length() % 4 == 2)
                        RawData_duzenli += "00";
                    else if (RawData_duzenli.length() % 4 == 1)
                        RawData_duzenli += "000";
                    else if (RawData_duzenli.length() % 4 == 3)
                        RawData_duzenli += "0";
                }
                Global.MODIFIED_RESPONSE2 = RawData_duzenli;

                String dtcListesi = handleResponse(index, RawData_duzenli);
                Log.e("SONUC", RawData_filtreli);
                wifi_PD.dismiss();

                return dtcListesi;

            } catch (IOException e) {
                e.printStackTrace();
                Log.e("DTCERR", e.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
                return null;
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e("DTCERR", e.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget();
                return null;
            } catch (UnableToConnectException e) {
                e.printStackTrace();
                Log.e("DTCERR", e.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget();
                return null;
            } catch (MisunderstoodCommandException e) {
                e.printStackTrace();
                Log.e("DTCERR", e.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget();
                return null;
            } catch (NoDataException e) {
                Log.e("DTCERR", e.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
                return null;
            } catch (Exception e) {
                Log.e("DTCERR", e.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
                sonuc = null;
            } finally {
                closeSocket(wSocket);
            }
            return sonuc;
        }

        /**
         * Same decoding as Wifi_07_task.handleResponse, stopping at P0000, U3FFF or U3F00.
         */
        private String handleResponse(int index, String result) {
            StringBuilder res = new StringBuilder();
            for (int i = index; i < result.length(); i += 4) {
                byte b = hexStringToByteArray((result).charAt(i));

                String dtc = "";

                dtc += dtcLetters[((b & 0xC0) >> 6)];
                dtc += hexArray[(b & 0x30) >> 4];

                dtc += ((result).substring(i + 1, i + 4));

                Log.e("dtc", dtc);

                if (dtc.equals("P0000")) {
                    break;
                } else if (dtc.equals("U3FFF") || dtc.equals("U3F00")) {
                    break;
                } else
                    res.append(dtc).append('\n');
            }

            return res.toString();
        }

        public void closeSocket(Socket socket) {
            if (socket != null) {
                try {
                    socket.close();

                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }

        /**
         * DATA_OK with the codes left after the clear is handled after setContentView below; the
         * Bluetooth route instead starts a new GetTroubleCodesTask for the rescan.
         */
        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                mHandler.obtainMessage(DATA_OK, result).sendToTarget();
            }

            setContentView(R.layout.trouble_codes);
        }
    }
}
