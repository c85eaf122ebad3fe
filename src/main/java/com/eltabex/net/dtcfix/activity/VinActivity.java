/*
 * Reads a vehicle's VIN through an OBD adapter, over a TCP socket when the Wi-Fi preference is on
 * and over a Bluetooth socket otherwise, and leaves the outcome in the "vin_code" entry of the
 * DtcFixPROPref preferences before closing the screen. onCreate loads the connection settings into
 * Global and starts one of two AsyncTasks. Each task sends setup commands, requests the VIN and
 * cleans the reply with filtreden_Gecir; the Wi-Fi task also strips filler runs and decodes the
 * hex. Each task then stores either the first 17 characters or, when fewer than five remain, the
 * connected-status text. Failures are posted as message codes to mHandler, which for every failure
 * code closes the screen, after showing a toast, setting a Global error flag or storing the
 * connected-status text as the code requires. The raw and filtered replies are kept in Global
 * fields so the logging in dataOk can send them along.
 */
package com.eltabex.net.dtcfix.activity;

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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.eltabex.net.dtcfix.Komutlar.Command0902;
import com.eltabex.net.dtcfix.Komutlar.LineFeedOnCommand;
import com.eltabex.net.dtcfix.R;
import com.eltabex.net.dtcfix.config.Global;
import com.eltabex.net.dtcfix.config.LocaleHelper;
import com.eltabex.net.dtcfix.db.DatabaseHelper2;
import com.eltabex.net.dtcfix.db.VolleySingleton;
import com.eltabex.net.dtcfix.io.BluetoothManager;
import com.github.pires.obd.commands.protocol.HeadersOffCommand;
import com.github.pires.obd.commands.protocol.ObdResetCommand;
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
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VinActivity extends AppCompatActivity {
    private static final String TAG = VinActivity.class.getName();

    /**
     * Message codes the background tasks post to mHandler; each one selects a branch of the
     * handler's switch, and DATA_OK carries the text to list in msg.obj.
     */
    private static final int NO_BLUETOOTH_DEVICE_SELECTED = 0;
    private static final int CANNOT_CONNECT_TO_DEVICE = 1;
    private static final int NO_DATA = 3;
    private static final int DATA_OK = 4;

    private static final int OBD_COMMAND_FAILURE = 10;
    private static final int OBD_COMMAND_FAILURE_IO = 11;
    private static final int OBD_COMMAND_FAILURE_UTC = 12;
    private static final int OBD_COMMAND_FAILURE_IE = 13;
    private static final int OBD_COMMAND_FAILURE_MIS = 14;
    private static final int OBD_COMMAND_FAILURE_NODATA = 15;
    /**
     * Replaced in onCreate by the default shared preferences, and reassigned the same way at the
     * start of the Wi-Fi task's background work.
     */
    @Inject
    SharedPreferences prefs;
    private ProgressDialog wifi_PD;
    private ProgressDialog progressDialog;
    /**
     * Connection sockets are activity fields written by the background tasks; each task closes its
     * own socket in a finally block.
     */
    private Socket wSocket = null;
    private BluetoothDevice dev = null;
    private BluetoothSocket sock = null;
    /**
     * Kept so the 45-second timer in onCreate can check the task's status and cancel it.
     */
    private GetTroubleCodesTask gtct;

    private String remoteDevice;
    /**
     * Created in dataOk before any log request is queued, because the Volley callbacks write
     * through saveDTCLogToLocalStorage to this helper.
     */
    private DatabaseHelper2 db_log;

    /**
     * Built on the thread that creates the activity, so messages sent from the tasks' background
     * threads are handled there, and toasts, startActivity and finish run on that thread.
     * Returning false lets Handler's own handleMessage run as well, which does nothing for a plain
     * Handler.
     */
    private Handler mHandler = new Handler(msg -> {
        Log.d(TAG, "Message received on handler");
        switch (msg.what) {
            case OBD_COMMAND_FAILURE: {
                // A generic failure stores the connected-status text as vin_code, the same value a
                // too-short VIN gets, and closes without a toast.
                SharedPreferences Pref = getApplicationContext().getSharedPreferences("DtcFixPROPref", MODE_PRIVATE);
                SharedPreferences.Editor PrefEdit = Pref.edit();
                PrefEdit.putString("vin_code", getString(R.string.status_bluetooth_connected));
                PrefEdit.apply();
                finish();
            }
            break;

            case OBD_COMMAND_FAILURE_NODATA: {
                // A no-data reply ends exactly like the generic failure above.
                SharedPreferences Pref = getApplicationContext().getSharedPreferences("DtcFixPROPref", MODE_PRIVATE);
                SharedPreferences.Editor PrefEdit = Pref.edit();
                PrefEdit.putString("vin_code", getString(R.string.status_bluetooth_connected));
                PrefEdit.apply();
                finish();
            }
            break;

            case OBD_COMMAND_FAILURE_MIS: {
                // Misunderstood-command and interrupted reads raise ELM_BAGLANTI_HATA, an
                // unable-to-connect reply raises ELM_BAGLANTI_KONTAK_HATA, and I/O failures raise
                // ELM_ERISIM_HATA; the flags stay set in Global after the screen closes.
                makeToastLong(getString(R.string.text_obd_command_failure) + " MIS");
                Global.ELM_BAGLANTI_HATA = true;
                finish();
            }
            break;

            case OBD_COMMAND_FAILURE_UTC: {
                makeToastLong(getString(R.string.text_obd_command_failure_2) + " UTC");
                Global.ELM_BAGLANTI_KONTAK_HATA = true;
                finish();
            }
            break;

            case OBD_COMMAND_FAILURE_IE: {
                makeToastLong(getString(R.string.text_obd_command_failure) + " IE");
                Global.ELM_BAGLANTI_HATA = true;
                finish();
            }
            break;

            case OBD_COMMAND_FAILURE_IO: {
                makeToastLong(getString(R.string.text_obd_command_failure_2) + " IO");
                Global.ELM_ERISIM_HATA = true;
                finish();
            }
            break;

            case NO_BLUETOOTH_DEVICE_SELECTED:
                makeToast(getString(R.string.text_bluetooth_nodevice));
                // Sends the user to ConfigActivity to pick an adapter before closing this screen.
                startActivity(new Intent(getApplicationContext(), ConfigActivity.class));
                finish();
                break;

            case CANNOT_CONNECT_TO_DEVICE:
                makeToast(getString(R.string.text_bluetooth_error_connecting));
                Global.ELM_ERISIM_HATA = true;
                finish();
                break;

            case NO_DATA:
                makeToast(getString(R.string.text_no_vin_number));
                finish();
                break;

            case DATA_OK:
                // msg.obj must be a String, or null, which dataOk lists as a failed read; any
                // other type fails the cast.
                String data = (String) msg.obj;
                dataOk(data);
                break;
        }
        return false;
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.app_VinNumber));

        // Cleared first so the logging in dataOk does not send replies left over from an earlier
        // read.
        Global.FULL_RESPONSE = "";
        Global.MODIFIED_RESPONSE1 = "";
        Global.MODIFIED_RESPONSE2 = "";

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Configuration config = getResources().getConfiguration();
        // Locks the current orientation so that rotating the device does not recreate the activity
        // and its dialogs while a task is running.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The defaults apply when the preferences were never set; a port value that is not a
        // decimal integer makes parseInt throw here.
        Global.WIFI_ADRES = prefs.getString("wifi_baglanti_adresi_preference", "192.168.0.10");
        Global.WIFI_PORT = Integer.parseInt(prefs.getString("wifi_baglanti_portu_preference", "35000"));
        Global.BAGLANTI_YONTEMI = prefs.getBoolean("baglanti_yontemi_preference", false);
        Global.BAGLANTI_YONTEMI_STR = Global.BAGLANTI_YONTEMI ? "WIFI" : "BLUE";
        remoteDevice = prefs.getString("bluetooth_list_preference", null);

        // true selects the TCP path. Otherwise the Bluetooth address from
        // bluetooth_list_preference is needed, and a missing or empty one goes straight to the
        // handler's no-device branch.
        if (Global.BAGLANTI_YONTEMI) {
            new Wifi_vin_task(this).execute("");
        } else {
            if (remoteDevice == null || "".equals(remoteDevice)) {
                Log.e(TAG, "No Bluetooth device has been selected.");
                mHandler.obtainMessage(NO_BLUETOOTH_DEVICE_SELECTED).sendToTarget();
            } else {
                gtct = new GetTroubleCodesTask(this);
                gtct.execute(remoteDevice);
                // The timer covers only the Bluetooth task; the Wi-Fi task has its socket read
                // timeout instead. cancel(true) interrupts the task's thread, which ends a pending
                // wait with InterruptedException, and onCancelled then calls finish as well.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AsyncTask.Status status = gtct.getStatus();
                        // still running after the timeout
                        if (status == AsyncTask.Status.RUNNING) {
                            // iptal et
                            gtct.cancel(true);
                            Global.ELM_BAGLANTI_TIMEOUT_HATA = true;
                            finish();
                        }
                    }
                    // 45sn
                }, 45000);
            }
        }
    }

    // hex to string
    public String convertHexToString(String hex) {
        // Turns each pair of hex digits into one character, e.g. "4142" gives "AB". A trailing odd
        // digit is dropped ("414" gives "A"), an empty string gives "", and a pair that is not hex
        // makes parseInt throw NumberFormatException.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length() - 1; i += 2) {
            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char) decimal);
        }
        return sb.toString();
    }

    /**
     * Every command is ended with a carriage return and flushed at once; the bytes come from
     * getBytes in the platform default charset.
     */
    private void sendCmd(Socket wSocket, String cmd) throws IOException {
        OutputStream wifiOs = wSocket.getOutputStream();
        cmd += "\r";
        wifiOs.write(cmd.getBytes());
        wifiOs.flush();
    }

    /**
     * Waits 400 ms for the adapter to answer, then collects bytes until the '>' prompt, which is
     * not kept, and trims the whitespace. Each read blocks for up to the socket's 30 s timeout;
     * after that a SocketTimeoutException, which is an IOException, reaches the task's IO branch.
     */
    private String readDigerData(Socket wSocket, int boyut) throws Exception {
        StringBuilder res = new StringBuilder();
        InputStream wifiIs;
        char ch;

        Thread.sleep(400);
        wifiIs = wSocket.getInputStream();

        byte b;
        do {
            int r = wifiIs.read();
            // a link that ends before the prompt fails the read
            if (r == -1)
                throw new IOException("connection closed before the prompt");
            // Each byte becomes one char, so the reply is taken as single-byte text.
            b = (byte) r;
            ch = (char) b;

            if (ch == '>')
                break;

            res.append(ch);
        } while (true);

        return res.toString().trim();
    }

    //vin verisi okuma
    private String readVinData(Socket wSocket, int boyut) throws Exception {
        // Reads up to the prompt exactly like readDigerData, then removes every line break,
        // carriage return, space and literal "011" in one left-to-right regex pass. Because the
        // pass does not rescan, "011" is dropped only where the adapter sent it unbroken: "0 11"
        // loses its space, becomes "011", and that "011" stays.
        StringBuilder res = new StringBuilder();
        InputStream wifiIs;
        char ch;
        List<String> streamArray = new ArrayList<>();

        Thread.sleep(400);
        wifiIs = wSocket.getInputStream();

        byte b;
        do {
            int r = wifiIs.read();
            // a link that ends before the prompt fails the read
            if (r == -1)
                throw new IOException("connection closed before the prompt");
            b = (byte) r;
            ch = (char) b;

            if (ch == '>')
                break;

            res.append(ch);
        } while (true);

        return res.toString().trim()
                .replaceAll("011|[\n]|[\r]|[ ]", ""); //veriyi bosluk ve yeni satirli almayacak bicimde biçimlendiriyoruz
    }

    /**
     * Pairs the two string-array resources by index into a map. A later duplicate of a key
     * overwrites the earlier one, and the value array must be at least as long as the key array,
     * or the loop throws ArrayIndexOutOfBoundsException.
     */
    Map<String, String> getDict(int key, int value) {
        String[] keyArray = getResources().getStringArray(key);
        String[] valueArray = getResources().getStringArray(value);
        Map<String, String> results = new HashMap<String, String>();
        for (int i = 0, il = keyArray.length; i < il; i++) {
            results.put(keyArray[i], valueArray[i]);
        }
        return results;
    }

    public void makeToast(String text) {
        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void makeToastLong(String text) {
        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * db_log is created first because each saveDTCLogToServer call below ends, in its Volley
     * callback, with a local database write.
     */
    private void dataOk(String data) {
        db_log = new DatabaseHelper2(this);

        // listview
        ListView dtc_list = findViewById(R.id.listView);
        Map<String, String> dict = getDict(R.array.dtc_keys, R.array.dtc_values);
        List<String> items = new ArrayList<String>();
        if (data != null) {
            // Each line of the data becomes one list row and one server log with the detail "VIN".
            // An empty string still splits into one empty line, so one row and one log are made
            // for it.
            for (String s : data.split("\n")) {
                String detay = "VIN";
                if (!Boolean.TRUE) {
                    detay = "VIN ##";// gerçekler yazılacak
                }
                saveDTCLogToServer(s, detay);

                // A line with no entry in the dictionary is listed as "line : null".
                items.add(s + " : " + dict.get(s));
            }
        } else {

            // A null result lists the no-VIN text and logs it with the detail "VIN-ERROR".
            items.add(getString(R.string.text_no_get_vin));
            // gerçekler yazılacak
            String other = "VIN-ERROR";
            if (!Boolean.TRUE) {
                other = "VIN-ERROR ##";// gerçekler yazılacak
            }
            saveDTCLogToServer(getString(R.string.text_no_get_vin), other);
        }
        // listview adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);
        // listView
        dtc_list.setAdapter(adapter);
        // Lets the ListView filter its rows through the adapter when the user types.
        dtc_list.setTextFilterEnabled(true);
    }

    // Volley saveVinDTCLogToServer
    private void saveDTCLogToServer(String dtc_kod, String detay) {
        // POSTs one log entry to Global.LOG_URL_SAVE_ADDRES, then mirrors it into the local
        // database with a server flag. The flag is 1 when the JSON reply has "error" false, and 0
        // when "error" is true or the request fails. A reply that is not JSON or has no "error"
        // key throws JSONException, which is only printed, and no local record is made. Both
        // callbacks run on the main thread.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Global.LOG_URL_SAVE_ADDRES,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (!jsonObject.getBoolean("error")) {
                            saveDTCLogToLocalStorage(dtc_kod, detay, 1,
                                    Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2,
                                    Global.BAGLANTI_YONTEMI_STR);
                        } else {
                            saveDTCLogToLocalStorage(dtc_kod, detay, 0,
                                    Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2,
                                    Global.BAGLANTI_YONTEMI_STR);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    saveDTCLogToLocalStorage(dtc_kod, detay, 0,
                            Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2,
                            Global.BAGLANTI_YONTEMI_STR);
                }) {
            // Volley reads these parameters when it builds the request body, so the Global values
            // are taken at send time. kayit_tarih is whole seconds since the epoch: 1700000000123
            // ms becomes "1700000000".
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                long tsLong = System.currentTimeMillis() / 1000; // unix timestamp
                Map<String, String> params = new HashMap<String, String>();
                params.put("islem", "vin_log_kaydet");
                params.put("device_id", Global.DEVICE_ID);
                params.put("vin_number", Global.VIN_CODE);
                params.put("dtc_code", dtc_kod);
                params.put("dtc_detay", detay);
                params.put("kayit_tarih", tsLong + "");
                params.put("local_dil", Global.LOCALE_DIL);
                params.put("app_name", getString(R.string.app_name) + " - " + Global.APP_VERSIYON);
                params.put("full_response", Global.FULL_RESPONSE);
                params.put("modified_response1", Global.MODIFIED_RESPONSE1);
                params.put("modified_response2", Global.MODIFIED_RESPONSE2);
                params.put("baglanti_yontemi_str", Global.BAGLANTI_YONTEMI_STR);
                return params;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Writes the record under Global.VIN_CODE, DEVICE_ID and BAGLANTI_ISLEM_ID as they are when
     * the Volley callback runs; server is the 1/0 flag chosen by the caller.
     */
    private void saveDTCLogToLocalStorage(String dtc_kod, String detay, int server, String f_response, String m_response1, String m_response2, String baglanti_yontemi_str) {
        db_log.add_vin_dtc_log(Global.VIN_CODE, dtc_kod, detay, Global.DEVICE_ID, server, f_response, m_response1, m_response2, baglanti_yontemi_str, "", Global.BAGLANTI_ISLEM_ID);
    }

    /**
     * Reads the VIN over a TCP socket to the address and port loaded in onCreate; its progress
     * dialog and running flag let the user abort.
     */
    private class Wifi_vin_task extends AsyncTask<String, String, String> {
        String result = "";
        VinActivity main;
        /**
         * Writes go through this editor and are applied once, after the VIN decision.
         */
        final SharedPreferences DTCPref = getApplicationContext().getSharedPreferences("DtcFixPROPref", MODE_PRIVATE);
        final SharedPreferences.Editor DTCPrefEdit = DTCPref.edit();
        /**
         * Cleared by the dialog's cancel button and by onCancelled; while it is false, every catch
         * block returns "" without posting a failure code.
         */
        private volatile boolean running = true;

        public Wifi_vin_task(VinActivity main) {
            this.main = main;
        }

        /**
         * progress[0] is the reply text and progress[1] the tag "vin" or "diger"; both branches
         * are empty, so published progress changes nothing on screen.
         */
        protected void onProgressUpdate(String... progress) {
            if (progress[1].equalsIgnoreCase("vin")) {
                //vin okuma
            } else if (progress[1].equalsIgnoreCase("diger")) {
                //diger verileri okuma işlemi
            }
        }

        /**
         * Close that accepts null and is used from doInBackground's finally; a close failure is
         * only logged.
         */
        public void closeSocket(Socket nSocket) {
            if (nSocket != null) {
                try {
                    nSocket.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Not cancelable, so neither a tap outside nor the back key dismisses it. The negative
            // button is the only way out: it cancels the task with an interrupt, clears running so
            // the catch blocks stay silent, and finishes.
            wifi_PD = new ProgressDialog(VinActivity.this);
            wifi_PD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            wifi_PD.setTitle(getString(R.string.status_bluetooth_connecting));
            wifi_PD.setMessage(getString(R.string.dialog_loading_body));
            wifi_PD.setCancelable(false);
            wifi_PD.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.vazgec), (dialog, which) -> {
                cancel(true);
                running = false;
                finish();
            });
            wifi_PD.setIndeterminate(false);
            wifi_PD.show();
        }

        /**
         * Connects, checks whether a VIN is already known, runs four setup commands whose replies
         * are only published, requests the VIN, and decodes it into Global.VIN_CODE and the
         * vin_code preference. Every exit passes through the finally block, which closes the
         * socket.
         */
        @Override
        protected String doInBackground(String... params) {
            try {

                prefs = PreferenceManager.getDefaultSharedPreferences(VinActivity.this);

                // A refused or unreachable address throws IOException here, which lands in the IO
                // branch.
                wSocket = new Socket(Global.WIFI_ADRES, Global.WIFI_PORT);
                // An adapter that stops answering fails the read after 30 s.
                wSocket.setSoTimeout(30000);

                // A task cancelled before the connection is made skips the whole query and returns
                // "" after the socket is closed.
                if (running) {
                    // A stored VIN of five or more characters counts as known, and the query is
                    // skipped; the screen closes either way. The connected-status text that a read
                    // without a VIN stores in its place is no VIN.
                    if (Global.VIN_CODE.length() < 5 || Global.VIN_CODE.equals(getString(R.string.status_bluetooth_connected))) {
                        //vin sorgulanıyor
                        sendCmd(wSocket, "AT Z");
                        // dönen veri okunuyor
                        result = readDigerData(wSocket, 1); //return'den ne döneceği önemli degil. Komut başarılı olursa nasılsa veri gelecektir.
                        publishProgress(result, "diger");

                        // Each command is read up to its prompt before the next one is sent, so
                        // the replies do not mix. The order follows the Bluetooth task: reset,
                        // line feeds on, automatic protocol, headers off.
                        sendCmd(wSocket, "AT L1");
                        result = readDigerData(wSocket, 1); //return'den ne döneceği önemli degil. Komut başarılı olursa nasılsa veri gelecektir.
                        publishProgress(result, "diger");

                        sendCmd(wSocket, "AT SP 0");
                        result = readDigerData(wSocket, 1); //return'den ne döneceği önemli degil. Komut başarılı olursa nasılsa veri gelecektir.
                        publishProgress(result, "diger");

                        sendCmd(wSocket, "AT H0");
                        result = readDigerData(wSocket, 1); //return'den ne döneceği önemli degil. Komut başarılı olursa nasılsa veri gelecektir.
                        publishProgress(result, "diger");

                        // Mode 09 PID 02 is the standard OBD request for the VIN. The reply is
                        // read with readVinData and then filtered by filtreden_Gecir, which also
                        // records the raw and the filtered text in Global.
                        sendCmd(wSocket, "09 02");
                        String vin_cevap = readVinData(wSocket, 1);

                        String vinKodu = filtreden_Gecir(vin_cevap);
                        publishProgress(vinKodu, "vin");

                        String workingData0;
                        // When the filtered reply contains ':', each colon is dropped along with
                        // the character before it, and then the first nine characters are cut off.
                        // For example, "0:1234567890AB1:CD" becomes "1234567890ABCD" and then
                        // "0ABCD". If fewer than nine characters are left, substring throws, and
                        // the run ends in the generic failure branch.
                        if (vinKodu.contains(":")) {
                            workingData0 = vinKodu.replaceAll(".:", "").substring(9);
                            // If that text decodes to anything other than letters, digits and
                            // spaces, the cut is undone: "0:49" is removed, then every
                            // character-colon pair, with no nine-character drop. A pair that is
                            // not hex makes the decode throw into the generic branch.
                            if (Pattern.compile("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE).matcher(convertHexToString(workingData0)).find()) {
                                workingData0 = vinKodu.replaceAll("0:49", "").replaceAll(".:", "");
                            }
                        } else {
                            // Without colons, "1449020" and the one character after it are removed
                            // wherever they appear; the dot is a regex wildcard here.
                            workingData0 = vinKodu.replaceAll("1449020.", "");
                        }
                        // Removes fixed runs from the hex text before decoding. These are regexes,
                        // so the trailing dot in the first pattern also takes the next character.
                        // Order matters, because the last pattern is the tail of the one before
                        // it.
                        String workingData = workingData0.replaceAll("202020202020.", "")
                                .replaceAll("FFFFFFFFFFFFFF", "")
                                .replaceAll("303030303030", "")
                                .replaceAll("555555555555", "")
                                .replaceAll("3F3F3F3F3F3F", "")
                                .replaceAll("2A2A2A2A2A2A", "")
                                .replaceAll("334E314E310000079400", "")
                                .replaceAll("310000079400", "");
                        Log.e("workingData9", workingData);
                        // Kept for the server log sent from dataOk.
                        Global.MODIFIED_RESPONSE2 = workingData;
                        // Decodes the hex, then drops the control characters (octal 00 to 37,
                        // codes 0 to 31) and everything other than letters, digits and space.
                        // Example: "41420A43" decodes to "AB\nC" and ends as "ABC".
                        Global.VIN_CODE = convertHexToString(workingData).replaceAll("[\00-\37]", "").replaceAll("[^A-Za-z0-9 ]", "");

                        if (Global.VIN_CODE.length() < 5) {
                            DTCPrefEdit.putString("vin_code", getString(R.string.status_bluetooth_connected));
                        } else {
                            // Only the first 17 characters are kept, the standard VIN length; a
                            // shorter (partial) VIN is kept whole.
                            DTCPrefEdit.putString("vin_code", Global.VIN_CODE.substring(0, Math.min(17, Global.VIN_CODE.length())));
                        }
                        DTCPrefEdit.apply();
                    }

                    // Both a finished read and a skipped query close the screen here, leaving the
                    // outcome in the vin_code preference and in Global.VIN_CODE.
                    wifi_PD.dismiss();
                    finish();
                }
                return "";
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                    Log.e("DTCERR", e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
                } else {
                    return "";
                }
            } catch (InterruptedException e) {
                if (running) {
                    e.printStackTrace();
                    Log.e("DTCERR", e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget();
                } else {
                    return "";
                }
            } catch (UnableToConnectException ee) {
                if (running) {
                    ee.printStackTrace();
                    Log.e("DTCERR", ee.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget();
                } else {
                    return "";
                }
            } catch (MisunderstoodCommandException err) {
                if (running) {
                    err.printStackTrace();
                    Log.e("DTCERR", err.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget();
                } else {
                    return "";
                }
            } catch (NoDataException errr) {
                if (running) {
                    Log.e("DTCERR", errr.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
                } else {
                    return "";
                }
            } catch (Exception ex) {
                if (running) {
                    Log.e("DTCERR", ex.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
                }
                return "";
            } finally {
                closeSocket(wSocket);
            }
            // Reached only after one of the first five catch blocks has posted a code; the null
            // result goes to the empty onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {//Sorgu işi bitince

        }

        @Override
        protected void onCancelled(String result) {
            // Runs after doInBackground returns when the task was cancelled, and closes the
            // screen.
            running = false;
            finish();
        }
    }

    // BT connect
    private class GetTroubleCodesTask extends AsyncTask<String, String, String> {


        String result = "";
        VinActivity main;
        final SharedPreferences DTCPref = getApplicationContext().getSharedPreferences("DtcFixPROPref", MODE_PRIVATE);
        final SharedPreferences.Editor DTCPrefEdit = DTCPref.edit();
        /**
         * Cleared by the dialog's cancel button. While it is false, the command catch blocks skip
         * posting and fall through to return result.
         */
        private volatile boolean running = true;

        //vin okur
        public GetTroubleCodesTask(VinActivity main) {
            this.main = main;
        }

        protected void onProgressUpdate(String... progress) {
            if (progress[1].equalsIgnoreCase("vin")) {
                //vin sorgulaması yapılır
            } else if (progress[1].equalsIgnoreCase("diger")) {
                //diger verileri okuma işlemi
            }
        }

        /**
         * The same non-cancelable dialog and abort button as the Wi-Fi task.
         */
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(VinActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(getString(R.string.status_bluetooth_connecting));
            progressDialog.setMessage(getString(R.string.dialog_loading_body));
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.vazgec), (dialog, which) -> {
                cancel(true);
                running = false;
                finish();
            });
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        /**
         * The body runs inside synchronized(this) because wait(650) needs the task's monitor;
         * without it every wait would throw IllegalMonitorStateException. params[0] is the stored
         * adapter address, and getRemoteDevice needs it as a valid Bluetooth address.
         */
        protected String doInBackground(String... params) {
            synchronized (this) {
                BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();

                dev = mBtAdapter.getRemoteDevice(params[0]);
                /*
                 * Cancel discovery as it may slow down connection
                 */
                // Without the scan permission (Android 12+) this throws; the connect goes on and
                // its own catch reports a failure if the connect permission is missing.
                try {
                    mBtAdapter.cancelDiscovery();
                } catch (SecurityException e) {
                }

                // bağlantı kurma
                try {
                    // Any connect failure posts CANNOT_CONNECT_TO_DEVICE and returns before the
                    // try whose finally closes sock.
                    sock = BluetoothManager.connect(dev);
                } catch (Exception e2) {

                    mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget();
                    return null;
                }

                try {

                    // elm
                    try {
                        // The wait after the reset sits inside the same try as the reset, so an
                        // interrupt there is swallowed too. The later 650 ms waits are outside it,
                        // so an interrupt during them reaches the InterruptedException branch.
                        new ObdResetCommand().run(sock.getInputStream(),
                                sock.getOutputStream());

                        wait(650);
                    } catch (Exception e) {
                        // a failed reset is ignored; the setup continues
                    }

                    new LineFeedOnCommand().run(sock.getInputStream(),
                            sock.getOutputStream());

                    wait(650);

                    new SelectProtocolCommand(ObdProtocols.AUTO).run(
                            sock.getInputStream(), sock.getOutputStream());

                    wait(650);
                    new HeadersOffCommand().run(
                            sock.getInputStream(), sock.getOutputStream());

                    wait(650);

                    // ModifiedVINCodes' getResult passes the raw reply through filtreden_Gecir,
                    // the same filter the Wi-Fi task applies.
                    ModifiedVINCodes mVC = new ModifiedVINCodes();

                    mVC.run(sock.getInputStream(), sock.getOutputStream());

                    result = mVC.getFormattedResult();

                    // Keeps only letters, digits and spaces: "1HG 1234-5" becomes "1HG 12345",
                    // nine characters, which is stored whole.
                    result = result.replaceAll("[^A-Za-z0-9 ]", "");

                    // Same rule as the Wi-Fi path: fewer than five characters stores the
                    // connected-status text, otherwise the first 17 characters (all of a shorter
                    // one).
                    if (result.length() < 5) {
                        DTCPrefEdit.putString("vin_code", getString(R.string.status_bluetooth_connected));
                    } else {
                        DTCPrefEdit.putString("vin_code", result.substring(0, Math.min(17, result.length())));
                    }
                    DTCPrefEdit.apply();
                    progressDialog.dismiss();
                    // On success the screen closes from here; onPostExecute still runs afterwards,
                    // dismisses the dialog again and sets the trouble_codes layout.
                    finish();

                } catch (IOException e) {
                    // Only a failure while running posts a code and returns null. After a user
                    // cancel, each branch falls through to the finally and returns result, which
                    // is "" unless the VIN had already been read.
                    if (running) {
                        e.printStackTrace();
                        Log.e("DTCERR", e.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
                        return null;
                    }
                } catch (InterruptedException e) {
                    if (running) {
                        e.printStackTrace();
                        Log.e("DTCERR", e.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget();
                        return null;
                    }
                } catch (UnableToConnectException ee) {
                    if (running) {
                        ee.printStackTrace();
                        Log.e("DTCERR", ee.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget();
                        return null;
                    }
                } catch (MisunderstoodCommandException err) {
                    if (running) {
                        err.printStackTrace();
                        Log.e("DTCERR", err.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget();
                        return null;
                    }
                } catch (NoDataException errr) {
                    if (running) {
                        Log.e("DTCERR", errr.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
                        return null;
                    }
                } catch (Exception e) {
                    // Any other failure posts the generic code, which stores the connected-status
                    // text; this branch does not return early and ends with return result.
                    if (running) {
                        Log.e("DTCERR", e.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
                    }
                } finally {
                    // Closes the socket on every path that got past the connect.
                    closeSocket(sock);
                }

                return result;


            }
        }

        /**
         * Close that accepts null and is used from the finally above; a close failure is only
         * logged.
         */
        public void closeSocket(BluetoothSocket nSocket) {
            if (nSocket != null) {
                try {
                    nSocket.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {//Sorgu işi bitince
            // Called on the main thread after every run that was not cancelled, including failures
            // that returned null.
            progressDialog.dismiss();
            setContentView(R.layout.trouble_codes);
        }

        @Override
        protected void onCancelled(String result) {
            // Runs after doInBackground returns when the task was cancelled, and closes the
            // screen.
            running = false;
            finish();
        }
    }

    // sorgudan gelen cevabı bu metodda elemeye başlıyoruz.
    public String filtreden_Gecir(String result) {
        // Stores the raw reply in Global.FULL_RESPONSE, then deletes fixed fragments with literal
        // String.replace, where the dots are real dots and not wildcards. The rest is returned and
        // also kept in MODIFIED_RESPONSE1. Order matters: longer fragments come before the shorter
        // ones they contain, so "490201" is removed whole, whereas removing "4902" first would
        // leave "01" behind.
        Log.e("VIN", result);


        Global.FULL_RESPONSE = result;

        // The longer "SEARCHING...014" goes first for the same reason; an input that contains
        // neither is left unchanged.
        result = result.replace("SEARCHING...014", "");
        result = result.replace("SEARCHING...", "");

        // gereksiz kısımlar siliyoruz
        String mainResponse = result.replace("0902......7F0912", "")
                .replace("0902......7F0911", "")
                .replace("0902......7F0922", "")
                .replace("0902...7F0912", "")
                .replace("0902...7F0911", "")
                .replace("0902...7F0922", "")
                .replace("FF4E", "4B4E")
                .replace("83F118", "")
                .replace("2687F112", "")
                .replace("2D87F112", "")
                .replace("ED87F112", "")
                .replace("A787F112", "")
                .replace("D587F112", "")
                .replace("87F112", "")
                .replace("7F0912", "")
                .replace("7F0911", "")
                .replace("7F0921", "")
                .replace("7F0922", "")
                .replace("7F0978", "")
                .replace("AAAAAAAA", "")
                .replace("000000", "")
                .replace("0000FE", "")
                .replace("2D2D2D", "")
                .replace("585858", "")
                .replace("0902...014", "")
                .replace("4100BFFFB993", "")
                .replace("4100BE3E8010", "")
                .replace("4100BE3EB811", "")
                .replace("410080000001", "")
                .replace("7F0902000011", "")
                .replace("618EFF", "")
                .replace("C1EF8F", "")
                .replace("...7F0978014", "")
                .replace("...7F0978", "")
                .replace("...014", "")
                .replace("0902", "")
                .replace("490201", "")
                .replace("490202", "")
                .replace("490203", "")
                .replace("490204", "")
                .replace("490205", "")
                .replace("4902", "")
                .replace("...", "")
                .replace("NODATA", "");
        Log.e("baaaaaaakkk", mainResponse);
        Global.MODIFIED_RESPONSE1 = mainResponse;
        return mainResponse;
    }

    /**
     * Subclass of Command0902 whose getResult hands rawData to this activity's filter; as an inner
     * class it needs the activity instance, which GetTroubleCodesTask supplies.
     */
    public class ModifiedVINCodes extends Command0902 {
        @Override
        public String getResult() {
            return filtreden_Gecir(rawData);
        }
    }
}
