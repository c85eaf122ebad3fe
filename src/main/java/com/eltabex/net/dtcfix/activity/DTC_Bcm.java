/*
 * Reads BCM trouble codes from an OBD adapter that takes AT commands and ends each reply with a
 * '>' prompt, over either Bluetooth or a Wi-Fi TCP socket. Each code is shown with a localized
 * description from a local SQLite table, and each is logged to a server and to a local log
 * database. onCreate picks the transport from preferences and starts either GetTroubleCodesTask,
 * with a 30-second watchdog, or Wifi_BCM_task; both send one setup sequence, choosing headers from
 * Global.BCM_ID and Global.BCM_ID2, then request the codes. A non-null task result reaches dataOk
 * through a DATA_OK message to mHandler, while failures post message codes that show a toast,
 * mostly set a Global error flag, and finish the activity. The raw and filtered replies travel
 * through Global.FULL_RESPONSE, MODIFIED_RESPONSE1 and MODIFIED_RESPONSE2 into every log entry,
 * and the clear-codes menu item clears over the same transport, then reads the codes again.
 */
package com.eltabex.net.dtcfix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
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
import com.eltabex.net.dtcfix.Komutlar.ATALCommand;
import com.eltabex.net.dtcfix.Komutlar.ATARCommand;
import com.eltabex.net.dtcfix.Komutlar.ATCAF0Command;
import com.eltabex.net.dtcfix.Komutlar.ATCF641Command;
import com.eltabex.net.dtcfix.Komutlar.ATCF645Command;
import com.eltabex.net.dtcfix.Komutlar.ATCM4FFCommand;
import com.eltabex.net.dtcfix.Komutlar.ATFCSD300000Command;
import com.eltabex.net.dtcfix.Komutlar.ATFCSH241Command;
import com.eltabex.net.dtcfix.Komutlar.ATFCSH245Command;
import com.eltabex.net.dtcfix.Komutlar.ATFCSM1Command;
import com.eltabex.net.dtcfix.Komutlar.ATH1Command;
import com.eltabex.net.dtcfix.Komutlar.ATICommand;
import com.eltabex.net.dtcfix.Komutlar.ATR1Command;
import com.eltabex.net.dtcfix.Komutlar.ATS1Command;
import com.eltabex.net.dtcfix.Komutlar.ATSH241Command;
import com.eltabex.net.dtcfix.Komutlar.ATSH245Command;
import com.eltabex.net.dtcfix.Komutlar.ATSTAFCommand;
import com.eltabex.net.dtcfix.Komutlar.Command0104;
import com.eltabex.net.dtcfix.Komutlar.LineFeedOnCommand;
import com.eltabex.net.dtcfix.Komutlar.TroubleCodes_BCM;
import com.eltabex.net.dtcfix.R;
import com.eltabex.net.dtcfix.config.Global;
import com.eltabex.net.dtcfix.db.DatabaseHelper;
import com.eltabex.net.dtcfix.db.DatabaseHelper2;
import com.eltabex.net.dtcfix.db.VolleySingleton;
import com.eltabex.net.dtcfix.io.BluetoothManager;
import com.github.pires.obd.commands.protocol.AdaptiveTimingCommand;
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

@SuppressWarnings("ALL")
public class DTC_Bcm extends AppCompatActivity {

    private static final String TAG = DTC_Bcm.class.getName();

    /**
     * Message codes handled by mHandler; background tasks send them so that the toasts and finish
     * calls run on the main thread.
     */
    private static final int NO_BLUETOOTH_DEVICE_SELECTED = 0;
    private static final int CANNOT_CONNECT_TO_DEVICE = 1;

    private static final int NO_DATA = 3;
    private static final int DATA_OK = 4;
    private static final int CLEAR_DTC = 5;

    /**
     * Each failure code matches one catch clause in the read tasks: IO for IOException, UTC for
     * UnableToConnectException, IE for InterruptedException, MIS for
     * MisunderstoodCommandException, NODATA for NoDataException, and this plain code for any other
     * Exception.
     */
    private static final int OBD_COMMAND_FAILURE = 10;
    private static final int OBD_COMMAND_FAILURE_IO = 11;
    private static final int OBD_COMMAND_FAILURE_UTC = 12;
    private static final int OBD_COMMAND_FAILURE_IE = 13;
    private static final int OBD_COMMAND_FAILURE_MIS = 14;
    private static final int OBD_COMMAND_FAILURE_NODATA = 15;

    /**
     * Spinner of the Bluetooth read, created in its onPreExecute; the Bluetooth clear path also
     * dismisses it before starting a new read.
     */
    private ProgressDialog progressDialog;
    /**
     * Current Bluetooth read task. The watchdog lambda in onCreate reads this field when it fires,
     * so it checks whichever task the clear path has stored here by then.
     */
    private GetTroubleCodesTask gtct;
    /**
     * Set by GetTroubleCodesTask from the saved address and reused by the Bluetooth clear path to
     * reconnect, so clearing over Bluetooth relies on an earlier read having set it.
     */
    private BluetoothDevice dev = null;
    /**
     * Shared Bluetooth socket; the read task closes it in its finally block and the clear path
     * closes it on the UI thread.
     */
    private BluetoothSocket sock = null;
    private String remoteDevice;
    /**
     * Created in dataOk before its first log call, which is the only route into
     * saveDTCLogToLocalStorage.
     */
    private DatabaseHelper2 db_log;
    private DatabaseHelper mDBHelper;
    private SQLiteDatabase mDb;
    /**
     * Spinner shared by both Wi-Fi tasks; each onPreExecute replaces it with a new one.
     */
    private ProgressDialog wifi_PD;
    /**
     * Created with the activity on the main thread, so the watchdog posted to it runs there.
     */
    private final Handler timeout_handler = new Handler();

    /**
     * Assigned in onCreate from the default preferences and assigned again by each Wi-Fi task.
     */
    @Inject
    SharedPreferences prefs;

    /**
     * TCP socket of whichever Wi-Fi task is running; each task opens a new one and closes it in
     * its finally block.
     */
    private Socket wSocket = null;

    /**
     * Built during construction on the main thread, so messages sent from background threads are
     * handled there. Returning false lets the Handler go on to its own handleMessage, which does
     * nothing here.
     */
    private Handler mHandler = new Handler(msg -> {
        Log.d(TAG, "Message received on handler");
        switch (msg.what) {
            case NO_BLUETOOTH_DEVICE_SELECTED:
                makeToastLong(getString(R.string.text_bluetooth_nodevice));
                // No saved device address: open the settings screen and close this one.
                Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
                startActivity(intent);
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
            case DATA_OK:
                // msg.obj is the String the read task returned, one code per line or empty.
                dataOk((String) msg.obj);
                break;
            case OBD_COMMAND_FAILURE_UTC:
                makeToastLong(getString(R.string.text_obd_command_failure_2) + " UTC");
                // The flags record which kind of failure ended this screen: IO and NODATA set
                // ELM_ERISIM_HATA, while IE, MIS and the generic failure set ELM_BAGLANTI_HATA.
                Global.ELM_BAGLANTI_KONTAK_HATA = true;
                finish();
                break;
            case OBD_COMMAND_FAILURE_IO:
                makeToastLong(getString(R.string.text_obd_command_failure_2) + " IO");
                Global.ELM_ERISIM_HATA = true;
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
            case OBD_COMMAND_FAILURE:
                makeToastLong(getString(R.string.text_obd_command_failure));
                Global.ELM_BAGLANTI_HATA = true;
                finish();
                break;
        }
        return false;
    });

    /**
     * getResult hands back the adapter's reply as received, with no processing.
     */
    public class ClearDTC extends ResetTroubleCodesCommand {
        @Override
        public String getResult() {
            return rawData;
        }
    }

    /**
     * getResult passes rawData through filtreden_Gecir, which also stores the raw and filtered
     * replies in Global for the log.
     */
    public class ModifiedDTC extends TroubleCodes_BCM {
        @Override
        public String getResult() {
            return filtreden_Gecir(rawData);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.title_activity_trouble_codes) + " (BCM)");

        // Clear the replies of any earlier read, so this run's log entries carry only its own
        // replies.
        Global.FULL_RESPONSE = "";
        Global.MODIFIED_RESPONSE1 = "";
        Global.MODIFIED_RESPONSE2 = "";

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Lock the screen to its current orientation, so a rotation does not recreate the activity
        // and start the read again partway through.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Defaults apply only when a key was never saved; a port string that is not numeric makes
        // parseInt throw here.
        Global.WIFI_ADRES = prefs.getString("wifi_baglanti_adresi_preference", "192.168.0.10");
        Global.WIFI_PORT = Integer.parseInt(prefs.getString("wifi_baglanti_portu_preference", "35000"));
        Global.BAGLANTI_YONTEMI = prefs.getBoolean("baglanti_yontemi_preference", false);
        remoteDevice = prefs.getString("bluetooth_list_preference", null);

        // true selects Wi-Fi. Otherwise Bluetooth needs a saved device address, and a null or
        // empty one sends the user to ConfigActivity.
        if (Global.BAGLANTI_YONTEMI) {
            new DTC_Bcm.Wifi_BCM_task(DTC_Bcm.this).execute("");
        } else if ((remoteDevice == null) || ("".equals(remoteDevice))) {
            mHandler.obtainMessage(NO_BLUETOOTH_DEVICE_SELECTED).sendToTarget();
        } else {
            gtct = new GetTroubleCodesTask();
            gtct.execute(remoteDevice);
            // Watchdog: if the read is still RUNNING 30 s later, cancel(true) interrupts its
            // thread, which leaves through the InterruptedException branch, and the activity
            // finishes with the timeout flag set. The Wi-Fi path has no watchdog; its socket read
            // timeout plays that role.
            timeout_handler.postDelayed(() -> {
                if (gtct.getStatus() == AsyncTask.Status.RUNNING) {
                    gtct.cancel(true);
                    Global.ELM_BAGLANTI_TIMEOUT_HATA = true;
                    finish();
                }
            }, 30 * 1000);
        }
    }

    /**
     * Only indexes 0 to 3 are used here. They come from bits 5 and 4 of the shifted nibble and
     * give the second character of a code.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Puts one hex digit into the high nibble of a byte: '9' gives 9 << 4 = 0x90. A character that
     * is not a hex digit makes Character.digit return -1, which gives 0xF0.
     */
    private byte hexStringToByteArray(char s) {
        return (byte) (Character.digit(s, 16) << 4);
    }

    /**
     * Indexed by the top two bits of the first nibble: 0 P, 1 C, 2 B, 3 U. For nibble 9 (binary
     * 1001) the top bits 10 give B, and the next two bits, 01, give the digit 1.
     */
    protected static final char[] dtcLetters = {'P', 'C', 'B', 'U'};

    /**
     * Ends the command with a carriage return and flushes, so the bytes are sent before the
     * matching read starts waiting for the prompt.
     */
    private void sendCmd(Socket s, String cmd) throws IOException {
        OutputStream os = s.getOutputStream();
        String cmdx = cmd + "\r";
        byte[] cmd_byte = cmdx.getBytes();
        os.write(cmd_byte);
        os.flush();
    }

    /**
     * After a fixed 400 ms pause, collects bytes up to the '>' prompt, which is consumed and not
     * kept. Each byte becomes one char, so only ASCII replies pass through unchanged. With the
     * 30-second socket timeout set by the Wi-Fi tasks, a silent adapter makes read throw a
     * SocketTimeoutException, which is an IOException.
     */
    private String readVinData(Socket sock, int func) throws Exception {
        String str;
        char cchar;
        Thread.sleep(400);
        InputStream in = sock.getInputStream();
        StringBuilder res = new StringBuilder();
        int r;
        // a link that ends before the prompt fails the read
        while ((r = in.read()) != '>') {
            if (r == -1) {
                throw new IOException("connection closed before the prompt");
            }
            cchar = (char) (byte) r;
            res.append(cchar);
        }
        str = res.toString().trim();
        // Removing every newline, carriage return and space turns a spaced reply such as "A1 B2"
        // into "A1B2", so the fixed-width slicing in the Wi-Fi tasks can index it directly.
        str = str.replaceAll("[\n]|[\r]|[ ]", "");
        return str;
    }

    /**
     * Same read as readVinData, but it keeps inner spaces and line breaks and only trims the ends;
     * it is used for setup replies, which nothing here parses.
     */
    private String readDigerData(Socket sock, int func) throws Exception {
        String str;
        char cchar;
        Thread.sleep(400);
        InputStream in = sock.getInputStream();
        StringBuilder res = new StringBuilder();
        int r;
        // a link that ends before the prompt fails the read
        while ((r = in.read()) != '>') {
            if (r == -1) {
                throw new IOException("connection closed before the prompt");
            }
            cchar = (char) (byte) r;
            res.append(cchar);
        }
        str = res.toString().trim();
        return str;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.trouble_codes, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take appropriate action for each action item
        if (item.getItemId() == R.id.action_clear_codes) {
            DTC_Sil();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void DTC_Sil() {
        DTC_Sil_showAlertDialog();
    }

    /**
     * Asks for confirmation. Only the positive button starts clearing; the dialog has no negative
     * button, so backing out just closes it.
     */
    private void DTC_Sil_showAlertDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.dikkat_uyari_title));
        alertDialogBuilder.setMessage(getString(R.string.silme_uyari));
        alertDialogBuilder.setPositiveButton(getString(R.string.devam), (dialog, id) -> {
            // Replace the list with a single loading line while clearing runs.
            final List<String> clearResultList = new ArrayList<>();
            clearResultList.add(DTC_Bcm.this.getString(R.string.dialog_loading_body));
            ListView list = findViewById(R.id.listView);
            list.setAdapter(new ArrayAdapter<>(DTC_Bcm.this, android.R.layout.simple_list_item_1, clearResultList));
            list.setTextFilterEnabled(true);
            dialog.dismiss();

            if (!Boolean.TRUE) {
                Global.ABONE_OL = true;
                finish();
            } else {
                // Clearing uses the same transport the read used.
                if (Global.BAGLANTI_YONTEMI) {
                    new DTC_Bcm.Wifi_ClearDtc_task(DTC_Bcm.this).execute("");
                } else {
                    // Off the UI thread, since connect blocks.
                    new Thread(() -> {
                        try {
                            // dev is the device resolved by the last Bluetooth read.
                            sock = BluetoothManager.connect(dev);
                        } catch (Exception e2) {
                            mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget();
                            return;
                        }
                        try {
                            // Command0104 is sent and its reply dropped. Any failure is ignored,
                            // so control still returns to the UI thread and the codes are read
                            // again.
                            Command0104 command0104 = new Command0104();
                            command0104.run(sock.getInputStream(), sock.getOutputStream());
                            command0104.getFormattedResult();
                        } catch (Exception ee) {

                        }

                        // closeSocket uses no state of its task, so the finished task can close
                        // this socket. A fresh task is built because an AsyncTask can be executed
                        // only once. It re-reads the codes, so the list shows what remains after
                        // clearing.
                        runOnUiThread(() -> {
                            gtct.closeSocket(sock);
                            progressDialog.dismiss();
                            gtct = DTC_Bcm.this.new GetTroubleCodesTask();
                            gtct.execute(remoteDevice);
                        });
                    }).start();
                }
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Pairs two string-array resources by index into a map. The values array must be at least as
     * long as the keys array or indexing throws, and a repeated key keeps its last value.
     */
    Map<String, String> getDict(int keys, int values) {
        String[] tmp1 = getResources().getStringArray(keys);
        String[] tmp2 = getResources().getStringArray(values);
        Map<String, String> ret = new HashMap<>();
        for (int i = 0, l = tmp1.length; i < l; ++i) ret.put(tmp1[i], tmp2[i]);
        return ret;
    }

    public void makeToast(String txt) {
        Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_SHORT).show();
    }

    public void makeToastLong(String txt) {
        Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs on the main thread from the DATA_OK message, after the task's onPostExecute has set the
     * trouble_codes layout, so the list view exists. It opens the description database, then for
     * each line looks up a description, sends a log entry and adds a row. A null or empty string
     * shows the no-errors row and still sends one log entry.
     */
    private void dataOk(final String data) {
        db_log = new DatabaseHelper2(this);
        mDBHelper = new DatabaseHelper(this);
        try {
            // A failed updateDataBase is fatal: the IOException is rethrown as an Error on the
            // main thread.
            mDBHelper.updateDataBase();
        } catch (IOException mIOException) {
            throw new Error("UnableToUpdateDatabase");
        }
        mDb = mDBHelper.getWritableDatabase();

        ListView list = findViewById(R.id.listView);
        Map<String, String> codes = getDict(R.array.dtc_keys, R.array.dtc_values);
        final List<String> resultList = new ArrayList<>();

        if (data != null && !data.equals("")) {
            // Each line must hold at least 8 characters: the code at positions 0 to 4 and the sub
            // code at 6 and 7, as in "B1123 45". A shorter line makes substring throw.
            String[] lines = data.split("\n");
            int i = 0;

            for (String line : lines) {
                String code = line.substring(0, 5);
                ++i;

                // Defaults kept when no row matches: the list row then ends in "...", and the log
                // entry carries detay_varmi "0".
                String detay = "...";
                String detay_varmi = "0";

                // Lookup order: first this brand's entry for the full line. Then, if the brand is
                // not "0", the generic brand "0" entry for the 5-character code. Finally, any
                // brand's entry for the full line.
                Cursor c = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE MARKA_ID=? AND DTC_FULL=? ", new String[]{String.valueOf(Global.MARKA_ID), line});
                if (c != null && c.getCount() > 0) {
                    // Only the first matching row is read.
                    c.moveToFirst();
                    // The locale picks the column: Turkish or Azerbaijani use DETAY_TR, German,
                    // Russian and French use their own columns, and anything else uses DETAY_EN.
                    if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*")) detay = c.getString(0);
                    else if (Global.LOCALE_DIL.matches("(?i).*de_.*")) detay = c.getString(2);
                    else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) detay = c.getString(3);
                    else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) detay = c.getString(4);
                    else detay = c.getString(1);
                    // "1" marks that a row matched, whichever of the three queries found it.
                    detay_varmi = "1";
                    c.close();
                } else if (!Global.MARKA_ID.equals("0")) {
                    // This fallback matches only the 5-character code, so the sub code plays no
                    // part.
                    c = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE MARKA_ID='0' AND DTC=? ", new String[]{code});
                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();
                        if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*")) detay = c.getString(0);
                        else if (Global.LOCALE_DIL.matches("(?i).*de_.*")) detay = c.getString(2);
                        else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) detay = c.getString(3);
                        else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) detay = c.getString(4);
                        else detay = c.getString(1);
                        detay_varmi = "1";
                        c.close();
                    } else {
                        // Last fallback: a row for the full line under any brand, using whichever
                        // row comes first.
                        c = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE DTC_FULL=? ", new String[]{line});
                        if (c != null && c.getCount() > 0) {
                            c.moveToFirst();
                            if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*")) detay = c.getString(0);
                            else if (Global.LOCALE_DIL.matches("(?i).*de_.*")) detay = c.getString(2);
                            else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) detay = c.getString(3);
                            else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) detay = c.getString(4);
                            else detay = c.getString(1);
                            detay_varmi = "1";
                            c.close();
                        }
                    }
                }

                if (!Boolean.TRUE) {
                    detay_varmi += " ##";
                }
                // One server request per code; saveDTCLogToServer describes how its outcome
                // reaches the local log.
                saveDTCLogToServer(line, detay_varmi);

                // A sub code of "00" is left out of the row: "B1123 00" shows as "B1123 : detail",
                // while "B1123 45" shows as "B1123 (45) : detail".
                if (!(line.substring(6, 8)).equals("00")) {
                    resultList.add(line.substring(0, 5) + " (" + line.substring(6, 8) + ") : " + detay);
                } else {
                    resultList.add(line.substring(0, 5) + " : " + detay);
                }
            }
            if (!Boolean.TRUE) {
                resultList.clear();
                resultList.add(getString(R.string.dikkat_uyari_title) + " " + i + " " + getString(R.string.abonelik_uyarisi));
            }
        } else {
            resultList.add(getString(R.string.text_noerrors));
            String detay = "...";
            if (!Boolean.TRUE) {
                detay = "BCM ##";
            } else {
                detay = "BCM";
            }
            // A clean read is logged too, with an empty code and the module name as its detail.
            saveDTCLogToServer("", detay);
        }

        list.setAdapter(new ArrayAdapter<String>(DTC_Bcm.this, android.R.layout.simple_list_item_1, resultList));

        list.setTextFilterEnabled(true);
        if (!Boolean.TRUE) {
            list.setOnItemClickListener((parent, view, position, id) -> {
                Global.ABONE_OL = true;
                finish();
            });
        }
    }

    /**
     * Posts one log entry with Volley and mirrors it into the local log: status 1 when the JSON
     * reply has error false, and 0 when error is true or the request fails. A reply that is not
     * JSON, or that lacks the error key, is only printed, and no local entry is written. Volley
     * delivers both callbacks on the main thread, and the Global replies they store are read when
     * the callback runs.
     */
    private void saveDTCLogToServer(final String dtc_code, final String detay_varmi) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Global.LOG_URL_SAVE_ADDRES,
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (!obj.getBoolean("error")) {
                            saveDTCLogToLocalStorage(dtc_code, detay_varmi, 1, Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2, Global.BAGLANTI_YONTEMI_STR);
                        } else {
                            saveDTCLogToLocalStorage(dtc_code, detay_varmi, 0, Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2, Global.BAGLANTI_YONTEMI_STR);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    saveDTCLogToLocalStorage(dtc_code, detay_varmi, 0, Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2, Global.BAGLANTI_YONTEMI_STR);
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Seconds since the epoch.
                long tarih = System.currentTimeMillis() / 1000L;

                Map<String, String> params = new HashMap<>();
                params.put("islem", "vin_log_kaydet");
                params.put("device_id", Global.DEVICE_ID);
                params.put("vin_number", Global.VIN_CODE);
                params.put("dtc_code", dtc_code);
                params.put("dtc_detay", detay_varmi);
                params.put("kayit_tarih", tarih + "");
                params.put("local_dil", Global.LOCALE_DIL);
                params.put("app_name", DTC_Bcm.this.getString(R.string.app_name) + " - " + Global.APP_VERSIYON);
                params.put("full_response", Global.FULL_RESPONSE);
                params.put("modified_response1", Global.MODIFIED_RESPONSE1);
                params.put("modified_response2", Global.MODIFIED_RESPONSE2);
                params.put("baglanti_yontemi_str", Global.BAGLANTI_YONTEMI_STR);
                params.put("mail_adres", Global.MAIL_ADRES);
                return params;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    private void saveDTCLogToLocalStorage(String dtc_code, String detay_varmi, int status, String full_response, String modified_1, String modified_2, String baglanti_yontemi) {
        db_log.add_vin_dtc_log(Global.VIN_CODE, dtc_code, detay_varmi, Global.DEVICE_ID, status, full_response, modified_1, modified_2, baglanti_yontemi, "", Global.BAGLANTI_ISLEM_ID);
    }

    /**
     * Stores the untouched reply as FULL_RESPONSE, deletes every occurrence of each fixed marker
     * string, and stores the result as MODIFIED_RESPONSE1. None of the markers contains spaces, so
     * they match only where the reply has none, as after readVinData; "NODATA" is the spaceless
     * form of NO DATA.
     */
    public String filtreden_Gecir(String data) {
        Global.FULL_RESPONSE = data;
        data = data.replace("SEARCHING...", "");
        data = data.replace("03A98112", "");
        data = data.replace("645037FA97800000000", "");
        data = data.replace("641037F0311", "");
        data = data.replace("645037F0311", "");
        data = data.replace("7E8037F0322", "");
        data = data.replace("643037FA978", "");
        data = data.replace("NODATA", "");
        Global.MODIFIED_RESPONSE1 = data;
        return data;
    }

    /**
     * Bluetooth read: connects to the saved device, sends the setup sequence with a 550 ms pause
     * between commands, then requests the codes. Every failure posts its message code and returns
     * null, and the socket is closed on every exit.
     */
    private class GetTroubleCodesTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(DTC_Bcm.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(getString(R.string.dialog_loading_title));
            progressDialog.setMessage(getString(R.string.dialog_loading_body));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            // 20 matches the steps reported in doInBackground, from 1 before the reset to 20 after
            // the codes arrive.
            progressDialog.setMax(20);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        protected String doInBackground(String... params) {
            String result = "";
            // Object.wait needs this monitor held; without the block, each wait(550) would throw
            // IllegalMonitorStateException.
            synchronized (this) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                dev = bluetoothAdapter.getRemoteDevice(params[0]);
                try {
                    // An ongoing discovery scan slows a connection, so it is stopped first.
                    bluetoothAdapter.cancelDiscovery();
                } catch (SecurityException e) {
                    // without the scan permission it can't be cancelled; the connect still runs
                }

                try {
                    sock = BluetoothManager.connect(dev);
                } catch (Exception e2) {
                    // CANNOT_CONNECT_TO_DEVICE finishes the activity, and returning null keeps
                    // onPostExecute from posting DATA_OK.
                    mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget();
                    return null;
                }

                try {
                    onProgressUpdate(1);
                    try {
                        // Reset errors are swallowed, so the sequence goes on even when the reset
                        // reply is not understood.
                        new ObdResetCommand().run(sock.getInputStream(), sock.getOutputStream());
                    } catch (Exception ee) {

                    }
                    onProgressUpdate(2);
                    // Nothing calls notify, so each wait lasts the full 550 ms unless the
                    // watchdog's cancel(true) interrupts it, which raises InterruptedException.
                    wait(550);
                    new LineFeedOnCommand().run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(3);
                    wait(550);
                    new ATICommand().run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(4);
                    wait(550);
                    new ATCAF0Command().run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(5);
                    wait(550);
                    new ATH1Command().run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(6);
                    wait(550);
                    new ATR1Command().run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(7);
                    wait(550);
                    new ATARCommand().run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(8);
                    wait(550);
                    new ATS1Command().run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(9);
                    wait(550);
                    new ATALCommand().run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(10);
                    wait(550);
                    new SelectProtocolCommand(ObdProtocols.ISO_15765_4_CAN).run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(11);
                    wait(550);
                    new AdaptiveTimingCommand(0).run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(12);
                    wait(550);
                    new ATSTAFCommand().run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(13);
                    wait(550);
                    // Header choice from Global.BCM_ID: only "241" and "245" send a command. Any
                    // other value skips the step, while the progress count still advances.
                    if (Global.BCM_ID.equals("241")) {
                        new ATFCSH241Command().run(sock.getInputStream(), sock.getOutputStream());
                    } else if (Global.BCM_ID.equals("245")) {
                        new ATFCSH245Command().run(sock.getInputStream(), sock.getOutputStream());
                    }
                    onProgressUpdate(14);
                    wait(550);
                    new ATFCSD300000Command().run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(15);
                    wait(550);
                    new ATFCSM1Command().run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(16);
                    wait(550);
                    // Filter choice from Global.BCM_ID2, with the same rule: only "641" or "645"
                    // send a command.
                    if (Global.BCM_ID2.equals("641")) {
                        new ATCF641Command().run(sock.getInputStream(), sock.getOutputStream());
                    } else if (Global.BCM_ID2.equals("645")) {
                        new ATCF645Command().run(sock.getInputStream(), sock.getOutputStream());
                    }
                    onProgressUpdate(17);
                    wait(550);
                    new ATCM4FFCommand().run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(18);
                    wait(550);
                    // Same BCM_ID choice as the flow-control header above, now for the request
                    // header.
                    if (Global.BCM_ID.equals("241")) {
                        new ATSH241Command().run(sock.getInputStream(), sock.getOutputStream());
                    } else if (Global.BCM_ID.equals("245")) {
                        new ATSH245Command().run(sock.getInputStream(), sock.getOutputStream());
                    }
                    onProgressUpdate(19);
                    wait(550);
                    // ModifiedDTC sends the code request, and its getResult filters the reply
                    // through filtreden_Gecir.
                    ModifiedDTC dtcCommand_raw = new ModifiedDTC();
                    dtcCommand_raw.run(sock.getInputStream(), sock.getOutputStream());
                    result = dtcCommand_raw.getFormattedResult();
                    Log.e("sonuc", result);
                    onProgressUpdate(20);
                    // Success: drop the pending 30 s watchdog.
                    timeout_handler.removeCallbacksAndMessages(null);
                    return result;
                } catch (IOException e) {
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
                    Log.e("DTCERR", e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
                    result = null;
                } finally {
                    // Runs on every exit, including the successful return above, so the socket is
                    // closed after each read.
                    closeSocket(sock);
                }
                return result;
            }
        }

        public void closeSocket(BluetoothSocket socket) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        /**
         * The DATA_OK message is queued on the main looper and handled only after this method
         * returns, so setContentView runs first and dataOk finds R.id.listView. The layout is set
         * even on failure; the failure message finishes the activity.
         */
        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if (result != null) {
                mHandler.obtainMessage(DATA_OK, result).sendToTarget();
            }
            setContentView(R.layout.trouble_codes);
        }
    }

    /**
     * Wi-Fi read: opens a TCP socket to the configured address and port, sends the same setup
     * sequence as the Bluetooth task as text commands, each followed by a read up to the prompt,
     * then sends the code request and decodes the reply itself. A reply without the expected
     * marker shows a failure toast and finishes the activity.
     */
    private class Wifi_BCM_task extends AsyncTask<String, String, String> {

        String result = "";
        final SharedPreferences DTCPref = getApplicationContext().getSharedPreferences("DtcFixPROPref", 0);
        final SharedPreferences.Editor DTCPrefEdit = DTCPref.edit();
        DTC_Bcm main;


        public Wifi_BCM_task(DTC_Bcm _main) {
            this.main = _main;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (values[1].equalsIgnoreCase("result")) {
            } else if (values[1].equalsIgnoreCase("diger")) {
            }

        }

        @Override
        protected void onPreExecute() {
            wifi_PD = new ProgressDialog(DTC_Bcm.this);
            wifi_PD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            wifi_PD.setTitle(getString(R.string.status_bluetooth_connecting));
            wifi_PD.setMessage(getString(R.string.dialog_loading_body));
            wifi_PD.setCancelable(false);
            wifi_PD.setIndeterminate(false);
            wifi_PD.show();
        }

        @Override
        protected String doInBackground(String... data) {


            try {

                prefs = PreferenceManager.getDefaultSharedPreferences(DTC_Bcm.this);
                // Connecting blocks this background thread; an unknown host or a refused
                // connection is an IOException and goes to the IO branch.
                wSocket = new Socket(Global.WIFI_ADRES, Global.WIFI_PORT);
                // An adapter that stops answering fails the read after 30 s, as on Bluetooth.
                wSocket.setSoTimeout(30000);

                // Each command's reply is read before the next command is sent. Dropping a read
                // would leave that reply in the stream, to be read as the next command's answer.
                sendCmd(wSocket, "AT WS");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT L1");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT I");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT CAF 0");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT H1");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT R1");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT AR");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT S1");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT AL");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT SP 6");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT AT 0");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT ST AF");
                publishProgress(readDigerData(wSocket, 1), "diger");

                // Only "241" and "245" send a header; other values skip the command.
                if (Global.BCM_ID.equals("241")) {
                    sendCmd(wSocket, "AT FC SH 241");
                    publishProgress(readDigerData(wSocket, 1), "diger");
                } else if (Global.BCM_ID.equals("245")) {
                    sendCmd(wSocket, "AT FC SH 245");
                    publishProgress(readDigerData(wSocket, 1), "diger");
                }

                sendCmd(wSocket, "AT FC SD 30 00 00");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT FC SM1");
                publishProgress(readDigerData(wSocket, 1), "diger");

                if (Global.BCM_ID2.equals("641")) {
                    sendCmd(wSocket, "AT CF 641");
                    publishProgress(readDigerData(wSocket, 1), "diger");
                } else if (Global.BCM_ID2.equals("645")) {
                    sendCmd(wSocket, "AT CF 645");
                    publishProgress(readDigerData(wSocket, 1), "diger");
                }

                sendCmd(wSocket, "AT CM 4FF");
                publishProgress(readDigerData(wSocket, 1), "diger");
                if (Global.BCM_ID.equals("241")) {
                    sendCmd(wSocket, "AT SH 241");
                    publishProgress(readDigerData(wSocket, 1), "diger");
                } else if (Global.BCM_ID.equals("245")) {
                    sendCmd(wSocket, "AT SH 245");
                    publishProgress(readDigerData(wSocket, 1), "diger");
                }

                // The code request; its reply is read with readVinData, so spaces and line breaks
                // are gone before filtering.
                sendCmd(wSocket, "03 A9 81 12");
                String rawData = readVinData(wSocket, 1);
                Log.e("BAAAK", rawData);
                String filtered = filtreden_Gecir(rawData);
                publishProgress(filtered, "result");

                // The reply must contain the marker "54181" and must not contain "54581", or it
                // counts as a failure. The regex then removes every marker occurrence, leaving
                // only the fixed-width records.
                if ((filtered.contains("54181")) && !filtered.contains("54581")) {
                    String newresult = filtered.replaceAll("^54181|54181|[\r\n]54181|^54581|54581|[\r\n]54581|[\r\n]", "");

                    // Fewer than 14 characters means no full record. The all-zero record decodes
                    // to "P0000 00", which the loop drops, so the result is an empty string and
                    // dataOk shows no errors.
                    if (newresult.length() < 14) {
                        newresult = "00000000000000";
                    }
                    Log.e("cevap", newresult);
                    Global.MODIFIED_RESPONSE2 = newresult;
                    StringBuilder builder = new StringBuilder();
                    // Each 14-char record: first nibble gives the letter and first digit, then 3 digits and a 2-digit sub code
                    for (int i = 0; i < newresult.length(); i += 14) {
                        // Example record "91234500000000": '9' gives b = 0x90, so the letter index
                        // is (0x90 & 0xC0) >> 6 = 2 (B) and the digit is (0x90 & 0x30) >> 4 = 1.
                        // Adding "123" and " 45" gives "B1123 45". Characters 6 to 13 of each
                        // record are not used, and a trailing piece shorter than 6 characters
                        // makes substring throw.
                        byte b = hexStringToByteArray(newresult.charAt(i));
                        String dtcCode = "";
                        dtcCode += dtcLetters[(b & 0xC0) >> 6];
                        dtcCode += hexArray[(0x30 & b) >> 4];
                        dtcCode += newresult.substring(i + 1, i + 4);
                        dtcCode += " " + newresult.substring(i + 4, i + 6);
                        if (!dtcCode.equals("P0000 00")) {
                            builder.append(dtcCode).append('\n');
                        }
                    }
                    Log.e("SONUC", filtered);
                    wifi_PD.dismiss();
                    return builder.toString();
                } else {
                    // A toast needs the UI thread.
                    runOnUiThread(() -> makeToastLong(getString(R.string.text_obd_command_failure)));
                    // Half a second passes before the activity finishes; returning null keeps
                    // onPostExecute from posting DATA_OK.
                    Thread.sleep(500);
                    finish();
                    return null;
                }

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
                result = null;
            } finally {
                // Closes the socket on every exit, including the successful return.
                closeSocket(wSocket);
            }
            return result;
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
         * As in the Bluetooth task, the queued DATA_OK is handled after setContentView, so dataOk
         * finds the list.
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
     * Wi-Fi clear: on a fresh socket, sends "01 04" first, then the same setup and code request as
     * Wifi_BCM_task, so the list shows the codes that remain after clearing. Unlike the read task,
     * it does not check for the marker: whatever is left after removing the markers is decoded.
     */
    private class Wifi_ClearDtc_task extends AsyncTask<String, String, String> {

        String result = "";
        final SharedPreferences DTCPref = getApplicationContext().getSharedPreferences("DtcFixPROPref", 0);
        final SharedPreferences.Editor DTCPrefEdit = DTCPref.edit();
        DTC_Bcm main;


        public Wifi_ClearDtc_task(DTC_Bcm _main) {
            this.main = _main;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (values[1].equalsIgnoreCase("result")) {
            } else if (values[1].equalsIgnoreCase("diger")) {
            }

        }

        @Override
        protected void onPreExecute() {
            wifi_PD = new ProgressDialog(DTC_Bcm.this);
            wifi_PD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            wifi_PD.setTitle(getString(R.string.dialog_loading_title));
            wifi_PD.setMessage(getString(R.string.dialog_loading_body));
            wifi_PD.setCancelable(false);
            wifi_PD.setIndeterminate(false);
            wifi_PD.show();
        }

        @Override
        protected String doInBackground(String... data) {


            try {

                prefs = PreferenceManager.getDefaultSharedPreferences(DTC_Bcm.this);
                wSocket = new Socket(Global.WIFI_ADRES, Global.WIFI_PORT);
                // An adapter that stops answering fails the read after 30 s, as on Bluetooth.
                wSocket.setSoTimeout(30000);

                // Sent right after connecting, before any setup; its reply is read and published
                // like the setup replies.
                sendCmd(wSocket, "01 04");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT WS");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT L1");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT I");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT CAF 0");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT H1");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT R1");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT AR");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT S1");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT AL");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT SP 6");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT AT 0");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT ST AF");
                publishProgress(readDigerData(wSocket, 1), "diger");

                if (Global.BCM_ID.equals("241")) {
                    sendCmd(wSocket, "AT FC SH 241");
                    publishProgress(readDigerData(wSocket, 1), "diger");
                } else if (Global.BCM_ID.equals("245")) {
                    sendCmd(wSocket, "AT FC SH 245");
                    publishProgress(readDigerData(wSocket, 1), "diger");
                }

                sendCmd(wSocket, "AT FC SD 30 00 00");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT FC SM1");
                publishProgress(readDigerData(wSocket, 1), "diger");

                if (Global.BCM_ID2.equals("641")) {
                    sendCmd(wSocket, "AT CF 641");
                    publishProgress(readDigerData(wSocket, 1), "diger");
                } else if (Global.BCM_ID2.equals("645")) {
                    sendCmd(wSocket, "AT CF 645");
                    publishProgress(readDigerData(wSocket, 1), "diger");
                }

                sendCmd(wSocket, "AT CM 4FF");
                publishProgress(readDigerData(wSocket, 1), "diger");
                if (Global.BCM_ID.equals("241")) {
                    sendCmd(wSocket, "AT SH 241");
                    publishProgress(readDigerData(wSocket, 1), "diger");
                } else if (Global.BCM_ID.equals("245")) {
                    sendCmd(wSocket, "AT SH 245");
                    publishProgress(readDigerData(wSocket, 1), "diger");
                }

                sendCmd(wSocket, "03 A9 81 12");
                String rawData = readVinData(wSocket, 1);
                String filtered = filtreden_Gecir(rawData);
                publishProgress(filtered, "result");

                // Same marker removal as the read task, applied without first checking that the
                // marker is present.
                String newresult = filtered.replaceAll("^54181|54181|[\r\n]54181|^54581|54581|[\r\n]54581|[\r\n]", "");

                // Under 14 characters, the all-zero record is used; it decodes to the dropped
                // "P0000 00", so an empty reply lists no codes.
                if (newresult.length() < 14) {
                    newresult = "00000000000000";
                }
                Log.e("cevap", newresult);
                Global.MODIFIED_RESPONSE2 = newresult;
                StringBuilder builder = new StringBuilder();
                // Each 14-char record: first nibble gives the letter and first digit, then 3 digits and a 2-digit sub code
                for (int i = 0; i < newresult.length(); i += 14) {
                    // Decoding matches Wifi_BCM_task: "91234500000000" gives "B1123 45".
                    byte b = hexStringToByteArray(newresult.charAt(i));
                    String dtcCode = "";
                    dtcCode += dtcLetters[(b & 0xC0) >> 6];
                    dtcCode += hexArray[(0x30 & b) >> 4];
                    dtcCode += newresult.substring(i + 1, i + 4);
                    dtcCode += " " + newresult.substring(i + 4, i + 6);
                    if (!dtcCode.equals("P0000 00")) {
                        builder.append(dtcCode).append('\n');
                    }
                }
                Log.e("SONUC", filtered);
                wifi_PD.dismiss();
                return builder.toString();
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
                result = null;
            } finally {
                closeSocket(wSocket);
            }
            return result;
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
         * Posts the re-read codes to dataOk after the layout is set, in the same order as the read
         * tasks.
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
