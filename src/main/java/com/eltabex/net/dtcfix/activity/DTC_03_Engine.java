/*
 * Reads the stored trouble codes from an OBD adapter over Bluetooth or a Wi-Fi TCP socket, looks
 * up a description for each code in a local SQLite table, lists them as "code : description", and
 * logs every code to a server and to a local database. onCreate picks the link from preferences
 * and starts either GetTroubleCodesTask, which uses the pires OBD command classes, or
 * Wifi_03_task, which sends raw text commands. Both tasks hand the newline-separated codes to
 * mHandler as DATA_OK, and mHandler calls dataOk; each failure instead posts its own message code,
 * which shows a toast, sets a Global error flag and finishes. filtreden_Gecir cleans the raw "03"
 * reply on both paths, and the Wi-Fi tasks then decode its hex groups into codes themselves. The
 * clear-codes menu sends a reset over the same kind of link and then reads the codes again.
 * Connection objects, dialogs and gtct are shared through fields, while the reply strings written
 * during a read are passed through Global into the logs.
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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DTC_03_Engine  extends AppCompatActivity {
    private static final String TAG = DTC_03_Engine.class.getName();
    /**
     * Values for Message.what; handleMessage maps each one to a toast, a Global flag and finish,
     * so they must stay distinct from one another.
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
     * Spinner created by each GetTroubleCodesTask in onPreExecute; the clear-codes thread
     * dismisses this same instance before it starts a new task.
     */
    private ProgressDialog progressDialog;
    /**
     * The Bluetooth read in progress. The onCreate watchdog checks its status, and the clear-codes
     * thread calls its closeSocket and then replaces it, because an AsyncTask instance can be
     * executed only once.
     */
    private GetTroubleCodesTask gtct;
    /**
     * Used by the Wi-Fi decoders to turn c1, a two-bit value from 0 to 3, into the code's first
     * digit character, so only indices 0 to 3 are reached.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Indexed by the top two bits of a code's first hex digit: 0 gives 'P', 1 'C', 2 'B' and 3
     * 'U'. For example, digit 'D' is 1101 in binary, so its top bits are 3 and the letter is 'U'.
     */
    protected static final char[] dtcLetters = {'P', 'C', 'B', 'U'};
    private Handler mHandler;
    /**
     * Set by GetTroubleCodesTask and reused by the clear-codes thread; sock is closed at the end
     * of every read, so each use connects again first.
     */
    private BluetoothDevice dev = null;
    private BluetoothSocket sock = null;
    /**
     * Shared by both Wi-Fi tasks; each task opens a new socket here and closes it in its finally
     * block.
     */
    private Socket wSocket = null;

    /**
     * Created again on every dataOk call; mDb is the database that the code descriptions are read
     * from.
     */
    private DatabaseHelper mDBHelper;
    private SQLiteDatabase mDb;
    /**
     * Spinner for the Wi-Fi tasks; doInBackground dismisses it just before returning the decoded
     * codes.
     */
    private ProgressDialog wifi_PD;
    /**
     * Assigned at the start of dataOk, before any log is written, and saveDTCLogToLocalStorage
     * depends on that order.
     */
    private DatabaseHelper2 db_log;

    @Inject
    SharedPreferences prefs;
    /**
     * Bluetooth address taken from preferences; a null or empty value sends the user to
     * ConfigActivity instead of starting a read.
     */
    private String remoteDevice;
    /**
     * Created while the activity is constructed on the UI thread, so the 30-second watchdog posted
     * in onCreate also runs on the UI thread.
     */
    private final Handler timeout_handler = new Handler();

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(getString(R.string.title_activity_trouble_codes) + " (Engine)");
        // Clears the reply texts that the logs send. The Bluetooth path never sets
        // MODIFIED_RESPONSE2, so without this reset its logs would carry that value from an
        // earlier Wi-Fi read.
        Global.FULL_RESPONSE = "";
        Global.MODIFIED_RESPONSE1 = "";
        Global.MODIFIED_RESPONSE2 = "";
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Fixes the screen in its current orientation, so turning the device does not recreate the
        // activity while a task still refers to its dialogs and handler.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        // Copies the Wi-Fi address, the port and the link choice into Global, where the tasks and
        // the logs read them. The port text must parse as a decimal int, or parseInt throws inside
        // onCreate.
        Global.WIFI_ADRES = prefs.getString("wifi_baglanti_adresi_preference", "192.168.0.10");
        Global.WIFI_PORT = Integer.parseInt(prefs.getString("wifi_baglanti_portu_preference", "35000"));
        Global.BAGLANTI_YONTEMI = prefs.getBoolean("baglanti_yontemi_preference", false);
        remoteDevice = prefs.getString("bluetooth_list_preference", null);

        // Built on the UI thread, so background code can post with obtainMessage().sendToTarget()
        // while the toasts, startActivity and finish still run on the UI thread.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Log.d(TAG, "Message received on handler");
                switch (msg.what) {
                    // Posted by onCreate itself; it opens ConfigActivity so that a device can be
                    // chosen, then closes this screen.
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
                    // msg.obj is the code list returned by a read task: one code per line, or an
                    // empty string when no codes were decoded.
                    case DATA_OK:
                        dataOk((String) msg.obj);
                        break;
                    // The failure cases differ only in their toast text and their flag.
                    // ELM_BAGLANTI_HATA is set for the general, IE and MIS failures,
                    // ELM_ERISIM_HATA for the IO and no-data failures, and
                    // ELM_BAGLANTI_KONTAK_HATA for UTC; this class only sets these flags and never
                    // reads them.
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
                    case OBD_COMMAND_FAILURE_IE:
                        makeToastLong(getString(R.string.text_obd_command_failure)+ " IE");
                        Global.ELM_BAGLANTI_HATA = true;
                        finish();
                        break;
                    case OBD_COMMAND_FAILURE_MIS:
                        makeToastLong(getString(R.string.text_obd_command_failure)+ " MIS");
                        Global.ELM_BAGLANTI_HATA = true;
                        finish();
                        break;
                    case OBD_COMMAND_FAILURE_UTC:
                        makeToastLong(getString(R.string.text_obd_command_failure_2) + " UTC");
                        Global.ELM_BAGLANTI_KONTAK_HATA = true;
                        finish();
                        break;
                    case OBD_COMMAND_FAILURE_NODATA:
                        makeToastLong(getString(R.string.text_obd_command_failure));
                        Global.ELM_ERISIM_HATA = true;
                        finish();
                        break;
                }
                // Returning false lets Handler.handleMessage run as well, but this Handler does
                // not override it, so nothing more happens.
                return false;
            }
        });


        // true selects the Wi-Fi task and false selects Bluetooth; Wi-Fi needs no device address
        // and has no watchdog, relying instead on its socket read timeout.
        if (Global.BAGLANTI_YONTEMI) {

            /** Wi-Fi */
            new Wifi_03_task(this).execute("");

        } else {

            // The message is posted rather than handled inline, so the toast and finish run after
            // onCreate has returned.
            if (remoteDevice == null || "".equals(remoteDevice)) {
                mHandler.obtainMessage(NO_BLUETOOTH_DEVICE_SELECTED).sendToTarget();
            } else {
                // We need to call the background thread via AsyncTask because
                // Android
                // will give us a "Application Not Responding: Force close"
                // error

                gtct = new GetTroubleCodesTask();
                // The address arrives in doInBackground as params[0].
                gtct.execute(remoteDevice);

                // After 30000 ms, a task that is still RUNNING is cancelled with interruption,
                // which ends a pending wait in doInBackground with InterruptedException;
                // ELM_BAGLANTI_TIMEOUT_HATA is set and the screen closes. If the task has already
                // finished, for example after a failure, its status is no longer RUNNING and
                // nothing happens.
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
     * Bluetooth read. onPreExecute shows the dialog, doInBackground connects, initialises the
     * adapter and runs the "03" request, and onPostExecute forwards the codes to mHandler. Every
     * failure posts its own message code and returns null, so onPostExecute adds nothing after it.
     */
    private class GetTroubleCodesTask
            extends
            AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            // Init progress dialog
            progressDialog = new ProgressDialog(DTC_03_Engine.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(getString(R.string.dialog_loading_title));
            progressDialog.setMessage(getString(R.string.dialog_loading_body));
            // The dialog cannot be cancelled, so the user waits for the codes, a failure toast or
            // the watchdog.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            // Progress steps 1 to 5 follow the initialisation commands, and step 6 marks the codes
            // as read.
            progressDialog.setMax(5);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // wait(550) below needs the monitor of this task; without the synchronized block, wait
            // would throw IllegalMonitorStateException.
            synchronized (this) {
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                String result = "";
                // Looked up before the try blocks, from the address passed to execute.
                dev = btAdapter.getRemoteDevice(params[0]);
                try {
                    btAdapter.cancelDiscovery();
                } catch (SecurityException e) {
                    // without the scan permission it can't be stopped; the connect still runs
                }
                try {
                    // connect blocks until the link is up or fails. On failure the task posts
                    // CANNOT_CONNECT_TO_DEVICE and returns before the try whose finally closes the
                    // socket.
                    sock = BluetoothManager.connect(dev);
                } catch (Exception e2) {
                    mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget();
                    return null;
                }
                try {
                    // Initialize the connection
                    onProgressUpdate(1);
                    try {
                        new ObdResetCommand().run(sock.getInputStream(), sock.getOutputStream());
                    } catch (Exception e) {
                        // a failed reset is ignored
                    }

                    onProgressUpdate(2);
                    // wait(550) acts as a pause of about 550 ms between commands. It ends early
                    // only on notify or interrupt, and the watchdog's cancel(true) is such an
                    // interrupt.
                    wait(550);
                    // Echo and line feeds are switched off before the protocol is chosen, and
                    // protocol AUTO lets the adapter pick the bus before the "03" request.
                    new EchoOffCommand().run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(3);
                    wait(550);
                    new LineFeedOffCommand().run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(4);
                    wait(550);
                    new SelectProtocolCommand(ObdProtocols.AUTO).run(sock.getInputStream(),
                            sock.getOutputStream());
                    onProgressUpdate(5);
                    wait(550);
                    // ModifiedDTC runs the "03" request and routes the raw reply through
                    // filtreden_Gecir, which also stores the raw and cleaned reply in Global for
                    // the logs.
                    ModifiedDTC dtcCommand = new ModifiedDTC();

                    dtcCommand.run(sock.getInputStream(), sock.getOutputStream());
                    // This string is what onPostExecute forwards to dataOk, which splits it into
                    // codes on newlines.
                    result = dtcCommand.getFormattedResult();
                    Log.e("sonuc", result);

                    // Only the success path removes the watchdog; after a failure the watchdog
                    // finds the task finished and does nothing.
                    onProgressUpdate(6);
                    // cancel the timeout
                    timeout_handler.removeCallbacksAndMessages(null);
                } catch (IOException e) {
                    // Each branch logs the error, posts a message code that handleMessage turns
                    // into a toast and finish, and returns null. The specific pires exceptions are
                    // caught before the final Exception branch, so each keeps its own code.
                    e.printStackTrace();
                    Log.e("DTCERR", e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
                    return null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt from the watchdog carries no message, which Log refuses.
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
                    return null;
                } finally {
                    // Runs on every path after a successful connect, including success, so sock is
                    // always closed when the read ends.
                    closeSocket(sock);
                }

                return result;
            }

        }

        /**
         * Closes a socket and accepts null; a failing close is only logged. The clear-codes thread
         * also calls it through gtct.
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

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the step number, from 1 to 6, passed by doInBackground.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // The message is handled after this method returns, on the same thread, so
            // setContentView below has already set the layout when dataOk looks up the list view.
            // A failed run returns null and has already posted its failure.
            if (result != null) {
                mHandler.obtainMessage(DATA_OK, result).sendToTarget();
            }
            setContentView(R.layout.trouble_codes);
        }

    }

    /**
     * Puts a hex character's value into the high four bits of a byte, so the caller can mask out
     * the top two bits and the next two. For example, 'C' has value 12, which shifted becomes
     * 0xC0; '1' becomes 0x10, with top bits 0 and next bits 1.
     */
    private byte hexStringToByteArray(char s) {
        return (byte) (Character.digit(s, 16) << 4);
    }

    /**
     * A carriage return ends the command line for the adapter. The text is encoded with the
     * platform default charset and flushed so the command leaves at once.
     */
    private void sendCmd(Socket sock, String cmd) throws IOException {

        OutputStream mmOutStream = sock.getOutputStream();
        String cmd2 = cmd + "\r";
        byte[] buffer = cmd2.getBytes();
        mmOutStream.write(buffer);
        mmOutStream.flush();

    }

    /**
     * Waits 400 ms for the reply, then reads one byte at a time until the '>' prompt, which is not
     * kept. All spaces, CRs and LFs are then removed, so "43 01 33\r\r" comes back as "430133".
     */
    private String readVinData(Socket sock, int func) throws Exception {

        Thread.sleep(400);
        InputStream mmInStream = sock.getInputStream();
        int c;
        StringBuilder res = new StringBuilder();
        // read until the '>' prompt; a link that ends before it fails the read
        while ((c = mmInStream.read()) != '>') {
            if (c == -1) {
                throw new IOException("connection closed before the prompt");
            }
            // Each byte becomes one char through a signed byte, so bytes above 127 map to chars
            // from U+FF80 upward.
            res.append((char) (byte) c);
        }

        String result = res.toString();

        return result.trim().replaceAll("[\n]|[\r]|[ ]", "");

    }

    /**
     * The same prompt-ended read as readVinData, but it only trims the ends, so spaces and line
     * breaks inside the reply stay; its results go only to publishProgress.
     */
    private String readDigerData(Socket sock, int func) throws Exception {
        Thread.sleep(400);
        InputStream mmInStream = sock.getInputStream();
        int c;
        StringBuilder res = new StringBuilder();
        // read until the '>' prompt; a link that ends before it fails the read
        while ((c = mmInStream.read()) != '>') {
            if (c == -1) {
                throw new IOException("connection closed before the prompt");
            }
            res.append((char) (byte) c);
        }

        String result = res.toString();

        return result.trim();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.trouble_codes, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Clearing codes always goes through a confirmation dialog first.
            case R.id.action_clear_codes:
                DTC_Sil();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void DTC_Sil() {

        DTC_Sil_showAlertDialog();
    }

    /**
     * Only a positive button is set, so closing the dialog any other way clears nothing.
     */
    private void DTC_Sil_showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dikkat_uyari_title));
        builder.setMessage(getString(R.string.silme_uyari));
        builder.setPositiveButton(getString(R.string.devam), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Until the next DATA_OK replaces the adapter, the list shows one loading row.
                ArrayList<String> resultlogs = new ArrayList<String>();
                resultlogs.add(getString(R.string.dialog_loading_body));
                // findViewById needs the trouble_codes layout, which the onPostExecute of an
                // earlier read has set.
                ListView listview = findViewById(R.id.listView);
                listview.setAdapter(new ArrayAdapter<String>(DTC_03_Engine.this,
                        android.R.layout.simple_list_item_1, resultlogs));
                listview.setTextFilterEnabled(true);

                dialog.dismiss();

                // The Wi-Fi task sends the clear request and the new read over one connection. The
                // Bluetooth path clears on a connection of its own and then starts a new
                // GetTroubleCodesTask.
                if (Global.BAGLANTI_YONTEMI) {
                    new Wifi_ClearDtc_task(DTC_03_Engine.this).execute("");
                } else {
                    new Thread(() -> {
                        try {
                            // Reconnects to dev, the device from the first read, because that read
                            // closed its socket. This runs off the UI thread, as connect blocks.
                            sock = BluetoothManager.connect(dev);
                        } catch (Exception e2) {
                            mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget();
                            return;
                        }
                        try {
                            // Errors from the reset are swallowed, so the codes are read again
                            // whether or not the clear succeeded.
                            ResetTroubleCodesCommand commandclearDTC = new ResetTroubleCodesCommand();
                            commandclearDTC.run(sock.getInputStream(), sock.getOutputStream());
                            commandclearDTC.getFormattedResult();
                        } catch (Exception e) {

                        }
                        // Closes the socket and starts a new GetTroubleCodesTask on the UI thread,
                        // so the list shows the codes read after clearing. progressDialog here is
                        // the one from the earlier read.
                        runOnUiThread(() -> {
                            gtct.closeSocket(sock);
                            progressDialog.dismiss();
                            // A new instance is needed because a finished AsyncTask cannot run
                            // again; this instance starts without the watchdog that onCreate
                            // posts.
                            gtct = new GetTroubleCodesTask();
                            gtct.execute(remoteDevice);
                        });
                    }).start();

                }

            }
        });

        builder.show();
    }

    /**
     * Pairs two string-array resources by index into a map. The value array must be at least as
     * long as the key array, or values[ptr++] throws; a repeated key keeps the last value given
     * for it.
     */
    Map<String, String> getDict(int key, int val) {
        String keys[] = getResources().getStringArray(key);
        String values[] = getResources().getStringArray(val);
        Map<String, String> map = new HashMap<String, String>();
        int ptr = 0;
        for (String k : keys) {
            map.put(k, values[ptr++]);
        }
        return map;
    }

    public void makeToast(String data) {
        Toast text = Toast.makeText(this.getApplicationContext(), data, Toast.LENGTH_SHORT);
        text.show();
    }

    /**
     * Uses the application context, so the toast still shows after the finish() that the handler
     * calls right after it.
     */
    public void makeToastLong(String data) {
        Toast text = Toast.makeText(this.getApplicationContext(), data, Toast.LENGTH_LONG);
        text.show();
    }

    /**
     * Runs on the UI thread for DATA_OK. For each code it looks up a description, sends a server
     * log (which also writes a local row), and adds the row "code : description". An empty result
     * gives one "no errors" row and one log with an empty code. Example: "P0133\nP0171\n" yields
     * two codes, because split drops the trailing empty piece.
     */
    private void dataOk(String result) {
        db_log = new DatabaseHelper2(this);

        mDBHelper = new DatabaseHelper(this);
        try {
            // An IOException from updateDataBase becomes an Error, which is not caught here, so
            // the list is never shown.
            mDBHelper.updateDataBase();
        } catch (IOException mIOException) {
            throw new Error("UnableToUpdateDatabase");
        }
        mDb = mDBHelper.getWritableDatabase();
        ListView listview = findViewById(R.id.listView);
        // Sent as the log's detail field: "1" when a description was found, "0" when none was, and
        // "03_engine" when there were no codes; " ##" is appended when abone_mi is false.
        String detay_varmi="1";
        Map<String, String> dict = getDict(R.array.dtc_keys, R.array.dtc_values);

        final ArrayList<String> resultlogs = new ArrayList<String>();

        // When false, every log gets the " ##" marker, the list becomes one warning row carrying
        // the code count i, and tapping that row sets Global.ABONE_OL and closes the screen.
        boolean abone_mi = Boolean.TRUE;


        if (result != null && !result.equals("")) {
            String resultsplit[] = result.split("\n");
            int i = 0;
            for (String code : resultsplit) {
                detay_varmi ="0";
                // The lookup tries three steps in turn: the row for Global.MARKA_ID, then the rows
                // with MARKA_ID '0' when MARKA_ID is not "0", then a row for the code under any
                // MARKA_ID. The first row of the first match is used, and "..." stands for no
                // description.
                Cursor cursor = mDb.rawQuery(
                        "SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE MARKA_ID=? AND DTC=? ",
                        new String[]{String.valueOf(Global.MARKA_ID), code});
                String detay = "...";
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // The locale picks the column. A LOCALE_DIL containing "tr_" or "az_", in any
                    // case, takes DETAY_TR; "de_" takes DETAY_DE, "ru_" DETAY_RU and "fr_"
                    // DETAY_FR; anything else takes DETAY_EN. For example, "de_DE" reads column 2.
                    if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*")) {
                        detay = cursor.getString(0);
                    } else if (Global.LOCALE_DIL.matches("(?i).*de_.*")) {
                        detay = cursor.getString(2);
                    } else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) {
                        detay = cursor.getString(3);
                    } else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) {
                        detay = cursor.getString(4);
                    } else {
                        detay = cursor.getString(1);
                    }
                    cursor.close();
                    detay_varmi ="1";
                } else {
                    // When MARKA_ID is already "0", the first query has already covered the '0'
                    // rows, so no further lookup is made.
                    if (!Global.MARKA_ID.equals("0")) {
                        Cursor cursor2 = mDb.rawQuery(
                                "SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE MARKA_ID='0' AND DTC=? ",
                                new String[]{code});

                        if (cursor2 != null && cursor2.getCount() > 0) {
                            cursor2.moveToFirst();
                            if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*")) {
                                detay = cursor2.getString(0);
                            } else if (Global.LOCALE_DIL.matches("(?i).*de_.*")) {
                                detay = cursor2.getString(2);
                            } else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) {
                                detay = cursor2.getString(3);
                            } else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) {
                                detay = cursor2.getString(4);
                            } else {
                                detay = cursor2.getString(1);
                            }
                            cursor2.close();
                            detay_varmi ="1";
                        } else {
                            Cursor cursor3 = mDb.rawQuery(
                                    "SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE DTC=? ",
                                    new String[]{code});

                            if (cursor3 != null && cursor3.getCount() > 0) {
                                cursor3.moveToFirst();
                                if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*")) {
                                    detay = cursor3.getString(0);
                                } else if (Global.LOCALE_DIL.matches("(?i).*de_.*")) {
                                    detay = cursor3.getString(2);
                                } else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) {
                                    detay = cursor3.getString(3);
                                } else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) {
                                    detay = cursor3.getString(4);
                                } else {
                                    detay = cursor3.getString(1);
                                }
                                cursor3.close();
                                detay_varmi ="1";
                            } else {
                                detay = "...";
                            }
                        }

                    } else {
                        detay = "...";
                    }
                }

                if (!abone_mi) {
                    detay_varmi = detay_varmi.concat(" ##");
                }
                // One asynchronous server request is sent per code, so the rows are built without
                // waiting for the replies.
                saveDTCLogToServer(code,detay_varmi);
                resultlogs.add(code + " : " + detay);
                i = i + 1;
            }
            // i counts the codes processed, so the warning states how many codes were found.
            if (!abone_mi) {
                resultlogs.clear();
                resultlogs.add(getString(R.string.dikkat_uyari_title) + " " + i + " " +getString(R.string.abonelik_uyarisi));
            }
        } else {

            resultlogs.add(this.getString(R.string.text_noerrors));
            detay_varmi ="03_engine";

            if (!abone_mi) {
                detay_varmi = detay_varmi.concat(" ##");
            }
            // A read with no codes is still logged, with an empty code.
            saveDTCLogToServer("",detay_varmi);
        }

        // The adapter is replaced each time, so the read after a clear shows only the new list.
        listview.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, resultlogs));
        listview.setTextFilterEnabled(true);

        if (!abone_mi) {
            listview.setOnItemClickListener((parent, view, position, id) -> {
                Global.ABONE_OL = true;
                finish();
            });
        }

    }
    /**
     * Posts one log entry with Volley and mirrors it into the local database. The status is 1 when
     * the JSON reply has error false, and 0 when error is true or the request fails. A reply that
     * is not JSON or has no "error" key throws JSONException, which is only printed, so no local
     * row is written.
     */
    private void saveDTCLogToServer(final String dtccode,final String detay_varmi) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Global.LOG_URL_SAVE_ADDRES,
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (!obj.getBoolean("error")) {
                            // The Global reply strings are read when the response arrives, so they
                            // hold whatever the latest read has written by then.
                            saveDTCLogToLocalStorage(dtccode,detay_varmi, 1,Global.FULL_RESPONSE,Global.MODIFIED_RESPONSE1,Global.MODIFIED_RESPONSE2,Global.BAGLANTI_YONTEMI_STR);
                        } else {
                            saveDTCLogToLocalStorage(dtccode,detay_varmi, 0,Global.FULL_RESPONSE,Global.MODIFIED_RESPONSE1,Global.MODIFIED_RESPONSE2,Global.BAGLANTI_YONTEMI_STR);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> saveDTCLogToLocalStorage(dtccode,detay_varmi, 0,Global.FULL_RESPONSE,Global.MODIFIED_RESPONSE1,Global.MODIFIED_RESPONSE2,Global.BAGLANTI_YONTEMI_STR)) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when it builds the request body, so the timestamp
                // (seconds since the epoch) and the Global values are taken at sending time.
                long tsLong = System.currentTimeMillis() / 1000;
                Map<String, String> params = new HashMap<>();
                params.put("islem", "vin_log_kaydet");
                params.put("device_id", Global.DEVICE_ID);
                params.put("vin_number", Global.VIN_CODE);
                params.put("dtc_code", dtccode);
                params.put("dtc_detay", detay_varmi);
                params.put("kayit_tarih", "" + tsLong);
                params.put("local_dil", Global.LOCALE_DIL);
                params.put("app_name", getString(R.string.app_name) + " - " + Global.APP_VERSIYON);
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

    /**
     * Writes one row through DatabaseHelper2; db_log must already be set, and dataOk sets it
     * before any request that can reach this method.
     */
    private void saveDTCLogToLocalStorage(String dtccode,String detay_varmi,int status,String full_response,String modified_response1,String modified_response2,String baglanti_yontemi_str) {
        db_log.add_vin_dtc_log(Global.VIN_CODE,dtccode, detay_varmi, Global.DEVICE_ID, status,full_response, modified_response1,modified_response2, baglanti_yontemi_str,"",Global.BAGLANTI_ISLEM_ID);
    }



    /**
     * Turns an adapter reply to "03" into a run of hex code groups. It first handles the
     * "SEARCHING..." and "03 SEARCHING..." headers, then cuts at the first " 41", then strips
     * status words, frame headers, fixed hex sequences and frame indices in one long chain, and
     * finally joins up to five " 43" groups. The input is stored in Global.FULL_RESPONSE and the
     * output in MODIFIED_RESPONSE1, and the Wi-Fi tasks decode that output four characters at a
     * time.
     */
    public String filtreden_Gecir(String data) {

        Log.d("HATA", data);

        Global.FULL_RESPONSE = data;
        // Line breaks become spaces first, so the later " 43" and " 41" tests also catch groups
        // that began on a new line. The runs "FFFFFFFFFF" and "5555555555", "43" followed by
        // twelve zeros, and a " 43 " standing alone are all dropped.
        String dtcnumber = data.replace("\r", " ").replace("\n", " ").replaceAll("FFFFFFFFFF|5555555555|43000000000000", "").replaceAll("555555", "").replaceAll(" 43 ", "");
        // Guards substring(0, 15) and substring(0, 14). A length over 14 means at least 15
        // characters, enough for both.
        if (dtcnumber.length() > 14) {
            // Each case tests the first 15 characters. The 00A case drops runs of '5', the 00C
            // case drops "4300" at the start or after a space, and the 010 to 016 cases drop the
            // header and each copy of their three-character prefix at the start or after a space.
            if (dtcnumber.substring(0, 15).equals("SEARCHING...00A") && (dtcnumber.matches("(?i).*00A.*"))) {
                dtcnumber = dtcnumber.replace("555555", "").replace("5555", "");
            } else if (dtcnumber.substring(0, 15).equals("SEARCHING...00C") && (dtcnumber.matches("(?i).*00C.*"))) {
                dtcnumber = dtcnumber.replaceAll("[ ]4300|^4300|[\n\r]4300", "");
            } else if (dtcnumber.substring(0, 15).equals("SEARCHING...010") && (dtcnumber.matches("(?i).*010.*"))) {
                dtcnumber = dtcnumber.replaceAll("SEARCHING...010|[ ]010|^010|[\n\r]010", "");
            } else if (dtcnumber.substring(0, 15).equals("SEARCHING...012") && (dtcnumber.matches("(?i).*012.*"))) {
                dtcnumber = dtcnumber.replaceAll("SEARCHING...012|[ ]012|^012|[\n\r]012", "");
            } else if (dtcnumber.substring(0, 15).equals("SEARCHING...014") && (dtcnumber.matches("(?i).*014.*"))) {
                dtcnumber = dtcnumber.replaceAll("SEARCHING...014|[ ]014|^014|[\n\r]014", "");
            } else if (dtcnumber.substring(0, 15).equals("SEARCHING...016") && (dtcnumber.matches("(?i).*016.*"))) {
                dtcnumber = dtcnumber.replaceAll("SEARCHING...016|[ ]016|^016|[\n\r]016", "");
            } else if (dtcnumber.substring(0, 14).equals("SEARCHING...43")) {
                int length = dtcnumber.length();
                if (length > 67) {
                    dtcnumber = dtcnumber.substring(0, 54) + " " + dtcnumber.substring(54, 68);
                } else if (length > 53) {
                    dtcnumber = dtcnumber.substring(0, 40) + " " + dtcnumber.substring(40, 54);
                } else if (length > 39) {
                    dtcnumber = dtcnumber.substring(0, 26) + " " + dtcnumber.substring(26, 40);
                } else if (length > 27) {
                    dtcnumber = dtcnumber.substring(0, 12) + " " + dtcnumber.substring(12, 28);
                } else if (length > 25) {
                    dtcnumber = dtcnumber.substring(0, 12) + " " + dtcnumber.substring(12, 26);
                }
            }
        }


        // The first 19 characters pick the case. Most cases remove every "03" that is followed by
        // a space or line break; the 01A case removes only that whole header.
        if (dtcnumber.length() > 18) {

            String parcala = dtcnumber.substring(0, 19);
            switch (parcala) {
                case "03 SEARCHING... 008":
                    dtcnumber = dtcnumber.replaceAll("03[ ]|03[\n\r]", "");
                    break;
                case "03 SEARCHING... 00A":
                    dtcnumber = dtcnumber.replaceAll("03[ ]|03[\n\r]", "");
                    break;
                case "03 SEARCHING... 00C":
                    dtcnumber = dtcnumber.replaceAll("03[ ]|03[\n\r]", "");
                    break;
                case "03 SEARCHING... 00E":
                    dtcnumber = dtcnumber.replaceAll("03[ ]|03[\n\r]", "");
                    break;
                case "03 SEARCHING... 010":
                    dtcnumber = dtcnumber.replaceAll("03[ ]|03[\n\r]", "");
                    break;
                case "03 SEARCHING... 014":
                    dtcnumber = dtcnumber.replaceAll("03[ ]|03[\n\r]", "");
                    break;
                case "03 SEARCHING... 01A":
                    dtcnumber = dtcnumber.replaceAll("03 SEARCHING... 01A", "");
                    break;

            }
        }

        // When this header appears anywhere, every "03 " in the text is removed.
        if (dtcnumber.matches("(?i).*03 SEARCHING... 43.*")) {
            dtcnumber = dtcnumber.replace("03 ", "");
        }

        // When an "0:0A43" frame is present, the six-character runs "0A4301" to "0A4305" are
        // removed wherever they occur.
        if (dtcnumber.matches("(?i).*0:0A43.*")) {
            dtcnumber = dtcnumber.replace("0A4301", "").replace("0A4302", "").replace("0A4303", "").replace("0A4304", "").replace("0A4305", "");
        }

        // Everything from the first " 41" onward is discarded; for example, "43 0133 41 00" keeps
        // "43 0133".
        if (dtcnumber.matches("(?i).* 41.*")) {
            int sp_index = dtcnumber.indexOf(" 41");
            dtcnumber = dtcnumber.substring(0, sp_index);
        }

        // Order matters in this chain: longer runs go before the shorter patterns that would cut
        // into them, as with "AAAAAA", then "AAAA", then "AA", and "..." before "..". Each [\n\r]
        // alternative removes every remaining CR or LF by itself. The final trim drops only edge
        // spaces, keeping the spaces that separate " 43" groups.
        dtcnumber = dtcnumber.replaceAll("[ ]0902SEARCHING...|^0902SEARCHING...|[\n\r]0902SEARCHING...|[\n\r]|0902SEARCHING...", "").replaceAll("[ ]SEARCHING...|^SEARCHING...|[\n\r]SEARCHING...|[\n\r]|SEARCHING...", "").replaceAll("[ ]RXERROR|^RXERROR|[\n\r]RXERROR|[\n\r]|RXERROR", "").replaceAll("[ ]UNABLETOCONNECT|^UNABLETOCONNECT|[\n\r]UNABLETOCONNECT|[\n\r]|UNABLETOCONNECT", "").replaceAll("[ ]NOTCONNECTED|^NOTCONNECTED|[\n\r]NOTCONNECTED|[\n\r]|NOTCONNECTED", "").replaceAll("[ ]CANInitial-FAIL|^CANInitial-FAIL|[\n\r]CANInitial-FAIL|[\n\r]|CANInitial-FAIL", "")
                .replace("000044000000004400B9", "").replace("010D410D00STOPPED", "").replace("010D410D00410D00", "").replace("010F410F57STOPPED", "").replace("STOPPED", "").replaceAll("^BUSINIT:OK|[\r\n]BUSINIT:OK|[\r\n]", "").replaceAll("[ ]00C|^00C|[\n\r]00C", "").replaceAll("[ ]00A|^00A|[\n\r]00A", "").replaceAll("[ ]00E|^00E|[\n\r]00E", "").replaceAll("[ ]008|^008|[\n\r]008", "").replace("410088188000", "").replace("4100BF9FE891", "").replace("410080400001", "")
                .replace("410080180011", "").replace("4100BF9FA891", "").replace("4100BF9FF991", "").replace("4100BE3EA811", "").replace("4100983F8011", "").replace("4100BE1FF810", "")
                .replace("4100BE1FA811", "").replace("4100BF9FB900", "").replace("4100BF9FB990", "").replace("4100BE3E8010", "").replace("4100BE1FB810", "")
                .replace("4100BE3FB810", "").replace("4100BE3FB811", "").replace("4100BE1EA811", "").replace("4100BE3EB811", "").replace("4100BE3EF811", "").replace("4100BE3FB813", "").replace("4100BE1FB811", "")
                .replace("4100BE1FE811", "").replace("4100983B0011", "").replace("410080000001", "").replace("4100BE3EE811", "").replace("410098188011", "").replace("4100BFBFB993", "").replace("4100BE3FA813", "").replace("4100983A8013", "").replace("4100983B8010", "").replace("4100BE3EB810", "").replace("4100BE3FA811", "").replace("4100BF9FB991", "").replace("410088180011", "")
                .replace("4100BFBEA881", "").replace("4100983B0013", "").replace("4100BFBEB993", "").replace("4100983B8011", "").replace("4100BE3EB011", "").replace("4100BE1FB010", "")
                .replace("4100BE3EB800", "").replace("4100981FA011", "").replace("FFFF5786", "")
                .replace("000007E203618E", "").replace("000007E8024300", "").replace("000007EB024300", "").replace("00000772004300", "")
                .replace("000007E8044301", "").replace("000007EA044301", "").replace("000007EF064302", "").replace("000007E8064302", "").replace("000007E9064302", "")
                .replace("0000075E410080", "").replace("0000075E013400", "").replace("1:0000079200", "").replace("1:000007E802", "")
                .replace("1:000007E902", "").replace("1:000007EE02", "").replace("2:000007EE02", "")
                .replace("2:000007E902", "").replace("2:00000789037F07", "").replace("000007EA024300", "")
                .replace("0000077F004300", "").replace("000007E810", "").replace("000007E821", "")
                .replace("000007BC0F", "").replace("000007BC3B", "").replace("000007BC25", "")
                .replace("0000079300", "").replace("0000078D00", "").replace("0000078801", "").replace("0000079400", "").replace("7E8024300", "")
                .replace("7E9024300", "").replace("7E806", "").replace("7E804", "")
                .replace("18DAF11110", "").replace("18DAF11121", "").replace("18DAF11D02", "").replace("18DAF11002", "").replace("18DAF11802", "")
                .replace("18DAF10102", "").replace("18DAF10202", "").replace("18DAF10602", "").replace("18DAF10E02", "")
                .replace("AAAAAA", "").replace("AAAA", "").replace("AA", "").replace("69F8CD", "")
                .replace("69FF69", "").replace("C16B8F", "").replace("C1EF8F", "").replace("C1E98F", "").replace("037F0312", "")
                .replace("618F01", "").replace("618F02", "").replace("618F03", "").replace("618D81", "")
                .replace("618D8F", "").replace("618EFF", "").replace("83F110", "").replace("87F110", "").replace("87F11A", "").replace("87F111", "")
                .replace("7F0321", "").replace("7F0312", "").replace("7F037F", "").replace("7F0322", "").replace("7F0380", "").replace("7F0780", "")
                .replace("7F0378", "").replace("7F0310", "").replace("7F0311", "").replace("7F0111", "").replace("7F8111", "").replace("7F0711", "")
                .replace("7F0313", "").replace("7F5C57", "").replace("7F0778", "").replace("7F1011", "").replace("87F17A", "").replace("87F118", "")
                .replace("87F17A", "").replace("1:024300", "").replace("034300", "").replace("00000B00", "")
                .replaceAll("[ ]43000000000000|^43000000000000|[\n\r]43000000000000|[\n\r]|43000000000000", "").replaceAll("4300[ ]|4300[\n\r]", "")
                .replaceAll("[ ]010|[\n\r]010", "").replaceAll("[ ]012|[\n\r]012", "").replaceAll("[ ]014|[\n\r]014", "").replaceAll("[ ]016|[\n\r]016", "").replaceAll("[ ]018|[\n\r]018", "").replaceAll("[ ]020|[\n\r]020", "").replace("00 2:50", "")
                .replace("06 2:60", "").replace("00 0:", "").replace("000:", "").replace(" 3:34000000000000", "")
                .replace(" 4:35000000000000", "").replace(" 5:36000000000000", "").replace(" 6:37000000000000", "").replace(" 7:38000000000000", "").replace(" 5:00000000000000", "")
                .replace(" 6:00000000000000", "").replace(" 7:00000000000000", "")
                .replaceAll("[ ]0:4303|^0:4303|[\n\r]0:4303|[\n\r]|0:4303", "").replaceAll("[ ]0:4304|^0:4304|[\n\r]0:4304|[\n\r]|0:4304", "")
                .replaceAll("[ ]0:4305|^0:4305|[\n\r]0:4305|[\n\r]|0:4305", "").replaceAll("[ ]0:4306|^0:4306|[\n\r]0:4306|[\n\r]|0:4306", "")
                .replaceAll("[ ]0:4307|^0:4307|[\n\r]0:4307|[\n\r]|0:4307", "").replaceAll("[ ]0:4308|^0:4308|[\n\r]0:4308|[\n\r]|0:4308", "")
                .replaceAll("[ ]0:4309|^0:4309|[\n\r]0:4309|[\n\r]|0:4309", "").replaceAll("[ ]0:430A|^0:430A|[\n\r]0:430A|[\n\r]|0:430A", "")
                .replaceAll("[ ]0:|^0:|[\n\r]0:|[\n\r]|0:", "").replaceAll("[ ]1:|^1:|[\n\r]1:|[\n\r]|1:", "").replaceAll("[ ]2:|^2:|[\n\r]2:|[\n\r]|2:", "").replaceAll("[ ]3:|^3:|[\n\r]3:|[\n\r]|3:", "").replaceAll("[ ]4:|^4:|[\n\r]4:|[\n\r]|4:", "").replaceAll("[ ]5:|^5:|[\n\r]5:|[\n\r]|5:", "").replaceAll("[ ]6:|^6:|[\n\r]6:|[\n\r]|6:", "").replaceAll("[ ]7:|^7:|[\n\r]7:|[\n\r]|7:", "")
                .replace("084300", "").replace("084301", "").replace("084302", "").replace("084303", "").replace("084304", "").replace("084305", "").replace("084306", "").replace("084307", "").replace("084308", "").replace("084309", "")
                .replace("...", "").replace("..", "").replace(".", "")
                .replace("ATSP0", "").replace("ATH0", "").replace("OK", "").replace("ELM327v21", "").replace("ELM327v15", "").replace("LVRESET", "").replace("NODATA", "").trim();

        Log.d("baaaaaaakkk", dtcnumber);


        // join the code groups of up to five " 43" responses
        if (dtcnumber.matches("(?i).* 43.*")) {
            // sag2 starts at the first " 43", so the search inside it finds index 0 and sag2_1
            // equals sag2; dtcs is therefore everything before the first " 43", with runs of ten
            // zeros removed.
            int sp_index = dtcnumber.indexOf(" 43");
            String sag2 = dtcnumber.substring(sp_index, dtcnumber.length());
            String sag2_1 = "";
            if (sag2.matches("(?i).* 43.*")) {
                int sp_index2 = sag2.indexOf(" 43");
                sag2_1 = sag2.substring(sp_index2, sag2.length());
            }
            String dtcs = dtcnumber.substring(0, dtcnumber.length() - sag2_1.length()).replaceAll("0000000000", "");

            // A leading "43" header is stripped. When the length is a multiple of 4, up to 20,
            // four characters go; when the length is 2 more than a multiple of 4, only "43" goes.
            // For example, "430133" (6 characters) becomes "0133", and "43000133" also becomes
            // "0133".
            if (dtcs.substring(0, 2).equals("43") && dtcs.length() <= 20 && dtcs.length() % 4 == 0) {
                dtcs = dtcs.substring(4, dtcs.length());
            } else if (dtcs.substring(0, 2).equals("43") && dtcs.length() % 4 == 2) {
                dtcs = dtcs.substring(2, dtcs.length());
            }

            // Each further level runs only if the previous group is followed by " 43". It moves
            // past that " 43", takes the text up to the next one, strips the header the same way
            // and appends the result, with five groups at most. Worked through: "430133 430171"
            // gives dtcs "0133", then "430171" becomes "0171", so dtcs is "01330171".
            if (dtcnumber.matches("(?i).*" + dtcs + " 43.*")) {
                int sp_index3 = dtcnumber.indexOf(" 43");
                dtcnumber = dtcnumber.substring(sp_index3 + 1, dtcnumber.length());
                String sag3 = "";
                if (dtcnumber.matches("(?i).* 43.*")) {
                    int sp_index4 = dtcnumber.indexOf(" 43");
                    sag3 = dtcnumber.substring(sp_index4, dtcnumber.length());
                }
                String dtcs1 = dtcnumber.substring(0, dtcnumber.length() - sag3.length());
                if (dtcs1.substring(0, 2).equals("43") && dtcs1.length() <= 20 && dtcs1.length() % 4 == 0) {
                    dtcs1 = dtcs1.substring(4, dtcs1.length());
                } else if (dtcs1.substring(0, 2).equals("43") && dtcs1.length() % 4 == 2) {
                    dtcs1 = dtcs1.substring(2, dtcs1.length());
                }
                dtcs = dtcs + dtcs1;

                if (dtcnumber.matches("(?i).*" + dtcs1 + " 43.*")) {
                    int sp_index5 = dtcnumber.indexOf(" 43");
                    dtcnumber = dtcnumber.substring(sp_index5 + 1, dtcnumber.length());
                    String sag5 = "";
                    if (dtcnumber.matches("(?i).* 43.*")) {
                        int sp_index6 = dtcnumber.indexOf(" 43");
                        sag5 = dtcnumber.substring(sp_index6, dtcnumber.length());
                    }
                    String dtcs2 = dtcnumber.substring(0, dtcnumber.length() - sag5.length());
                    if (dtcs2.substring(0, 2).equals("43") && dtcs2.length() <= 20 && dtcs2.length() % 4 == 0) {
                        dtcs2 = dtcs2.substring(4, dtcs2.length());
                    } else if (dtcs2.substring(0, 2).equals("43") && dtcs2.length() % 4 == 2) {
                        dtcs2 = dtcs2.substring(2, dtcs2.length());
                    }
                    dtcs = dtcs + dtcs2;

                    if (dtcnumber.matches("(?i).*" + dtcs2 + " 43.*")) {
                        int sp_index7 = dtcnumber.indexOf(" 43");
                        dtcnumber = dtcnumber.substring(sp_index7 + 1, dtcnumber.length());
                        String sag7 = "";
                        if (dtcnumber.matches("(?i).* 43.*")) {
                            int sp_index8 = dtcnumber.indexOf(" 43");
                            sag7 = dtcnumber.substring(sp_index8, dtcnumber.length());
                        }
                        String dtcs3 = dtcnumber.substring(0, dtcnumber.length() - sag7.length());
                        if (dtcs3.substring(0, 2).equals("43") && dtcs3.length() <= 20 && dtcs3.length() % 4 == 0) {
                            dtcs3 = dtcs3.substring(4, dtcs3.length());
                        } else if (dtcs3.substring(0, 2).equals("43") && dtcs3.length() % 4 == 2) {
                            dtcs3 = dtcs3.substring(2, dtcs3.length());
                        }
                        dtcs = dtcs + dtcs3;

                        if (dtcnumber.matches("(?i).*" + dtcs3 + " 43.*")) {
                            int sp_index9 = dtcnumber.indexOf(" 43");
                            dtcnumber = dtcnumber.substring(sp_index9 + 1, dtcnumber.length());
                            String sag9 = "";
                            if (dtcnumber.matches("(?i).* 43.*")) {
                                int sp_index10 = dtcnumber.indexOf(" 43");
                                sag9 = dtcnumber.substring(sp_index10, dtcnumber.length());
                            }
                            String dtcs4 = dtcnumber.substring(0, dtcnumber.length() - sag9.length());

                            if (dtcs4.substring(0, 2).equals("43") && dtcs4.length() <= 20 && dtcs4.length() % 4 == 0) {
                                dtcs4 = dtcs4.substring(4, dtcs4.length());
                            } else if (dtcs4.substring(0, 2).equals("43") && dtcs4.length() % 4 == 2) {
                                dtcs4 = dtcs4.substring(2, dtcs4.length());
                            }
                            dtcs = dtcs + dtcs4;
                        }
                    }
                }
            }


            // Any "4300" or "0000" left in the joined groups is removed; "01330171" passes through
            // unchanged.
            dtcnumber = dtcs.replace("4300", "").replace("0000", "");
            Log.d("sonData____", dtcnumber);
        }


        // Set whether or not the " 43" joining ran, so the logs always carry the final cleaned
        // text.
        Global.MODIFIED_RESPONSE1 = dtcnumber;
        return dtcnumber;
    }

    /**
     * Wi-Fi read over a raw TCP socket. It sends reset, echo off, line feeds off and automatic
     * protocol, reading each reply up to the prompt, then sends "03" and decodes the cleaned reply
     * into P codes itself. It returns the codes one per line, or null after posting a failure code
     * to mHandler.
     */
    private class Wifi_03_task extends AsyncTask<String, String, String> {
        DTC_03_Engine main;
        final SharedPreferences DTCPref = getApplicationContext().getSharedPreferences("DtcFixPROPref", 0);
        final SharedPreferences.Editor DTCPrefEdit = DTCPref.edit();

        String result = "";

        public Wifi_03_task(DTC_03_Engine main) {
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
            // Init progress dialog
            wifi_PD = new ProgressDialog(DTC_03_Engine.this);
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
                prefs = PreferenceManager.getDefaultSharedPreferences(DTC_03_Engine.this);
                // A refused or unreachable host throws IOException here, and so does a read that
                // times out, since SocketTimeoutException is an IOException; either way
                // OBD_COMMAND_FAILURE_IO is posted.
                wSocket = new Socket(Global.WIFI_ADRES, Global.WIFI_PORT);
                // An adapter that stops answering fails the read after 30 s, as on Bluetooth.
                wSocket.setSoTimeout(30000);
                // Every command is followed by a read up to the prompt, so each reply is consumed
                // before the next command is sent.
                sendCmd(wSocket, "AT Z");
                publishProgress(readDigerData(wSocket, 1), "diger");
                sendCmd(wSocket, "AT E0");
                publishProgress(readDigerData(wSocket, 1), "diger");
                sendCmd(wSocket, "AT L0");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT SP 0");
                publishProgress(readDigerData(wSocket, 1), "diger");


                sendCmd(wSocket, "03");
                // readVinData strips all spaces and line breaks, so filtreden_Gecir receives the
                // reply here as one unbroken run of characters.
                String dtcsonuc1 = readVinData(wSocket, 1);
                String dtcsonuc = filtreden_Gecir(dtcsonuc1);
                publishProgress(dtcsonuc, "result");
                // A reply that is empty, or exactly "03" or "43", becomes "0000". That decodes to
                // P0000, which ends the loop at once, so the result is an empty string.
                if (dtcsonuc.length() == 0 || dtcsonuc.equals("03") || dtcsonuc.equals("43")) {
                    dtcsonuc = "0000";
                }
                String dtcsonuc_temiz = dtcsonuc.replaceAll("[ ]|[\r\n]", "");
                final StringBuilder resultlog = new StringBuilder();
                String dtcsonucnew;
                int dtc_baslangic = 0;
                int sonuc_length = dtcsonuc_temiz.length();
                // Four layouts set where the four-character groups begin. A cleaned reply that
                // starts with "43" and has a length up to 28 and divisible by 4 loses every "4300"
                // and starts at index 4. A reply with ':' loses each line break with the character
                // and colon after it and starts at 7. One starting "0343" starts at 6, with "00"
                // added when its length is divisible by 4. Any other reply loses its "43" headers
                // and line breaks, is padded with zeros to a multiple of 4, and starts at 0.
                if (dtcsonuc_temiz.substring(0, 2).equals("43") && sonuc_length <= 28 && sonuc_length % 4 == 0) {
                    dtcsonucnew = dtcsonuc_temiz.replaceAll("4300", "");
                    dtc_baslangic = 4;
                } else if (dtcsonuc.contains(":")) {
                    dtcsonucnew = dtcsonuc.replaceAll("[\r\n].:", "");
                    dtc_baslangic = 7;
                } else if (dtcsonuc_temiz.substring(0, 4).equals("0343")) {
                    dtcsonucnew = dtcsonuc.replaceAll("[\r\n]", "");
                    if (dtcsonucnew.length() % 4 == 0) {
                        dtcsonucnew = dtcsonucnew + "00";
                    }
                    dtc_baslangic = 6;
                } else {
                    // For example, the filtreden_Gecir result "01330171" takes this branch
                    // unchanged and decodes to P0133 and P0171.
                    dtcsonucnew = dtcsonuc.replaceAll("[ ]43|^43|[\r\n]43|[\r\n]", "");
                    if (dtcsonucnew.length() % 4 == 2) {
                        dtcsonucnew = dtcsonucnew + "00";
                    } else if (dtcsonucnew.length() % 4 == 1) {
                        dtcsonucnew = dtcsonucnew + "000";
                    } else if (dtcsonucnew.length() % 4 == 3) {
                        dtcsonucnew = dtcsonucnew + "0";
                    }
                }
                Global.MODIFIED_RESPONSE2 = dtcsonucnew;
                // Each group is one code. Its first hex digit yields the letter and the first
                // digit through hexStringToByteArray, and the next three characters are copied as
                // they are. For example, at i=4 in "43010300" the group "0300" gives b=0, t=0 and
                // c1=0, so the code is "P0300". Only codes with t equal to 0 are kept, and a
                // "P0000" group stops the scan.
                for (int i = dtc_baslangic; i < dtcsonucnew.length(); i = i + 4) {
                    byte b = hexStringToByteArray(dtcsonucnew.charAt(i));
                    int t = (b & 0xC0) >> 6; // top two bits select the letter
                    int c1 = (b & 0x30) >> 4; // next two bits give the first digit
                    String dtc = "" + dtcLetters[t] + hexArray[c1] + dtcsonucnew.substring(i + 1, i + 4);
                    Log.e("dtc", dtc);
                    if (t == 0) {
                        if (dtc.equals("P0000") || dtc.equals("U3FFF") || dtc.equals("U3F00")) {
                            break;
                        } else {
                            // sanziki is the code's second character; the exclusion test applies
                            // only when it is a decimal digit, and codes with any other second
                            // character are always kept. For example, with SANZUMAN "1", P0700 (c1
                            // 0, sanziki 7) is dropped and P0300 is kept.
                            String sanziki = dtcsonucnew.substring(i + 1, i + 2);
                            if (sanziki.matches("\\d+")) {
                                // with SANZUMAN set, transmission codes are left out
                                if ((Global.SANZUMAN.equals("1") == false) || (!(c1 == 0 && (Integer.parseInt(sanziki) == 7 || Integer.parseInt(sanziki) == 8 || Integer.parseInt(sanziki) == 9)) &&
                                        !(c1 == 1 && (Integer.parseInt(sanziki) == 7 || Integer.parseInt(sanziki) == 8)) && !(c1 == 2 && (Integer.parseInt(sanziki) == 7)))) {

                                    resultlog.append(dtc);
                                    resultlog.append('\n');
                                }
                            } else {

                                resultlog.append(dtc);
                                resultlog.append('\n');
                            }
                        }

                    }
                }

                Log.e("SONUC", dtcsonuc);
                wifi_PD.dismiss();
                // Every code ends with '\n', as in "P0133\nP0171\n"; dataOk's split drops the
                // empty piece after the last one.
                return resultlog.toString();
            } catch (IOException e) {
                // Maps exception types to message codes in the same way as GetTroubleCodesTask.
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
                // This branch stores null in result instead of returning, so the return after the
                // finally block yields null.
                result = null;
            } finally {
                // Runs on every path, including the early returns, so the socket opened by this
                // task is closed.
                closeSocket(wSocket);
            }

            return result;
        }

        /**
         * The same null-tolerant close as the Bluetooth task, for a plain Socket.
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

        @Override
        protected void onPostExecute(String result) {
            // Posts DATA_OK before setContentView runs. The message is handled only after this
            // method returns, so the list view exists by the time dataOk runs.
            if (result != null) {
                mHandler.obtainMessage(DATA_OK, result).sendToTarget();
            }
            setContentView(R.layout.trouble_codes);

        }
    }

    /**
     * OBD 03 command whose result is passed through filtreden_Gecir
     */
    public class ModifiedDTC extends TroubleCodes_03 {
        @Override
        public String getResult() {
            // rawData is the adapter's reply as stored by the library command's run; filtering it
            // here also updates Global.FULL_RESPONSE and MODIFIED_RESPONSE1.
            return filtreden_Gecir(rawData);
        }
    }

    /**
     * Reset command whose getResult returns the raw reply text without any cleaning.
     */
    public class ClearDTC extends ResetTroubleCodesCommand {
        @Override
        public String getResult() {
            return rawData;
        }
    }

    /**
     * Works like Wifi_03_task, except that the "04" clear request goes first on the same
     * connection, before the reset; the codes read and decoded after it show what remains after
     * clearing.
     */
    private class Wifi_ClearDtc_task extends AsyncTask<String, String, String> {
        DTC_03_Engine main;
        final SharedPreferences DTCPref = getApplicationContext().getSharedPreferences("DtcFixPROPref", 0);
        final SharedPreferences.Editor DTCPrefEdit = DTCPref.edit();
        String result = "";

        public Wifi_ClearDtc_task(DTC_03_Engine main) {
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
            // Init progress dialog
            wifi_PD = new ProgressDialog(DTC_03_Engine.this);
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
                prefs = PreferenceManager.getDefaultSharedPreferences(DTC_03_Engine.this);
                wSocket = new Socket(Global.WIFI_ADRES, Global.WIFI_PORT);
                // An adapter that stops answering fails the read after 30 s, as on Bluetooth.
                wSocket.setSoTimeout(30000);
                // The "04" reply is read up to the prompt and only published, never checked, so
                // the next steps run whether or not the clear succeeded.
                sendCmd(wSocket, "04");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT Z");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT E0");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT L0");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT SP 0");
                publishProgress(readDigerData(wSocket, 1), "diger");


                sendCmd(wSocket, "03");
                String dtcsonuc1 = readVinData(wSocket, 1);
                // From here on the decoding matches Wifi_03_task's line for line; a change must be
                // made in both tasks to keep normal reads and reads after a clear consistent.
                String dtcsonuc = filtreden_Gecir(dtcsonuc1);
                publishProgress(dtcsonuc, "result");
                if (dtcsonuc.length() == 0 || dtcsonuc.equals("03") || dtcsonuc.equals("43")) {
                    dtcsonuc = "0000";
                }
                String dtcsonuc_temiz = dtcsonuc.replaceAll("[ ]|[\r\n]", "");
                final StringBuilder resultlog = new StringBuilder();
                String dtcsonucnew;
                int dtc_baslangic = 0;
                int sonuc_length = dtcsonuc_temiz.length();
                if (dtcsonuc_temiz.substring(0, 2).equals("43") && sonuc_length <= 28 && sonuc_length % 4 == 0) {
                    dtcsonucnew = dtcsonuc_temiz.replaceAll("4300", "");
                    dtc_baslangic = 4;
                } else if (dtcsonuc.contains(":")) {
                    dtcsonucnew = dtcsonuc.replaceAll("[\r\n].:", "");
                    dtc_baslangic = 7;
                } else if (dtcsonuc_temiz.substring(0, 4).equals("0343")) {
                    dtcsonucnew = dtcsonuc.replaceAll("[\r\n]", "");
                    if (dtcsonucnew.length() % 4 == 0) {
                        dtcsonucnew = dtcsonucnew + "00";
                    }
                    dtc_baslangic = 6;
                } else {
                    dtcsonucnew = dtcsonuc.replaceAll("[ ]43|^43|[\r\n]43|[\r\n]", "");
                    if (dtcsonucnew.length() % 4 == 2) {
                        dtcsonucnew = dtcsonucnew + "00";
                    } else if (dtcsonucnew.length() % 4 == 1) {
                        dtcsonucnew = dtcsonucnew + "000";
                    } else if (dtcsonucnew.length() % 4 == 3) {
                        dtcsonucnew = dtcsonucnew + "0";
                    }
                }
                Global.MODIFIED_RESPONSE2 = dtcsonucnew;
                for (int i = dtc_baslangic; i < dtcsonucnew.length(); i = i + 4) {
                    byte b = hexStringToByteArray(dtcsonucnew.charAt(i));
                    int t = (b & 0xC0) >> 6; // top two bits select the letter
                    int c1 = (b & 0x30) >> 4; // next two bits give the first digit
                    String dtc = "" + dtcLetters[t] + hexArray[c1] + dtcsonucnew.substring(i + 1, i + 4);
                    Log.e("dtc", dtc);
                    if (t == 0) {
                        if (dtc.equals("P0000") || dtc.equals("U3FFF") || dtc.equals("U3F00")) {
                            break;
                        } else {
                            String sanziki = dtcsonucnew.substring(i + 1, i + 2);
                            if (sanziki.matches("\\d+")) {
                                // with SANZUMAN set, transmission codes are left out
                                if ((Global.SANZUMAN.equals("1") == false) || (!(c1 == 0 && (Integer.parseInt(sanziki) == 7 || Integer.parseInt(sanziki) == 8 || Integer.parseInt(sanziki) == 9)) &&
                                        !(c1 == 1 && (Integer.parseInt(sanziki) == 7 || Integer.parseInt(sanziki) == 8)) && !(c1 == 2 && (Integer.parseInt(sanziki) == 7)))) {
                                    resultlog.append(dtc);
                                    resultlog.append('\n');
                                }
                            } else {

                                resultlog.append(dtc);
                                resultlog.append('\n');
                            }
                        }

                    }
                }

                Log.e("SONUC", dtcsonuc);
                wifi_PD.dismiss();
                return resultlog.toString();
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

        @Override
        protected void onPostExecute(String result) {
            // The new list replaces the loading row that the clear dialog put in place.
            if (result != null) {
                mHandler.obtainMessage(DATA_OK, result).sendToTarget();
            }
            setContentView(R.layout.trouble_codes);

        }
    }
}
