/*
 * Reads stored trouble codes from a vehicle adapter, either over Bluetooth with the OBD command
 * classes or over a TCP socket with raw text commands, and lists each code with a description in
 * the user's language. onCreate picks the link from preferences and starts GetTroubleCodesTask or
 * Wifi_03_task. Both pass the raw reply through filtreden_Gecir and hand a newline-separated code
 * list to mHandler as DATA_OK, whose dataOk looks up each description in SQLite, posts a log per
 * code to the server and keeps a local copy. Any failure posts its own code to mHandler instead,
 * which shows a toast, sets a Global flag and finishes. The clear action in the options menu sends
 * a clear request and then reads the codes again over the same kind of link.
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
import android.view.View;
import android.widget.AdapterView;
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

/**
 * Activity state is shared between worker threads and the main thread: dev, sock and wSocket hold
 * the current connection, gtct the current Bluetooth read, and Global fields carry the raw and
 * cleaned replies into the log records.
 */
public class DTC_03_U_Network extends AppCompatActivity {

    /**
     * Used as the log tag when closing a socket fails.
     */
    private static final String TAG = DTC_03_U_Network.class.getName();
    /**
     * These values are the Message.what codes that the switch in mHandler dispatches on, so each
     * must stay distinct from the others.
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
     * Set by GetTroubleCodesTask from the stored address; the Bluetooth clear thread connects to
     * it again.
     */
    private BluetoothDevice dev = null;
    /**
     * Replaced on every connect; the read task closes it in its finally block, and the clear
     * thread closes its own connection through gtct.closeSocket.
     */
    private BluetoothSocket sock = null;
    /**
     * Each socket task opens its own connection here and closes it in its finally block.
     */
    private Socket wSocket = null;

    /**
     * Created during construction on the main thread, so the 30 s timeout runnable runs on the
     * main thread; a successful Bluetooth read removes it.
     */
    private final Handler timeout_handler = new Handler();
    /**
     * Created in the read task's onPreExecute and dismissed in onPostExecute; the clear thread
     * dismisses it again before starting the next read.
     */
    private ProgressDialog progressDialog;
    /**
     * The timeout runnable checks this reference, and the clear thread replaces it with a new
     * task, because one AsyncTask object can be executed only once.
     */
    private GetTroubleCodesTask gtct;
    /**
     * Spinner dialog shared by both socket tasks; each task's onPreExecute creates a new one.
     */
    private ProgressDialog wifi_PD;

    /**
     * Overwritten in onCreate with the default shared preferences, which is where the link
     * settings are read from.
     */
    @Inject
    SharedPreferences prefs;
    /**
     * Indexed by the top two bits of a code's first hex digit: 0 gives P, 1 gives C, 2 gives B and
     * 3 gives U.
     */
    protected static final char[] dtcLetters = {'P', 'C', 'B', 'U'};
    /**
     * Indexed by the low two bits of that same digit, so only entries 0 to 3 are reached when
     * decoding a code.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Bluetooth address from preferences; null or empty sends NO_BLUETOOTH_DEVICE_SELECTED instead
     * of starting a read.
     */
    private String remoteDevice;
    /**
     * Set in dataOk before any log is saved, because saveDTCLogToLocalStorage writes through it.
     */
    private DatabaseHelper2 db_log;
    /**
     * Opened in dataOk for each result; mDb is its writable database used for the description
     * queries.
     */
    private DatabaseHelper mDBHelper;
    private SQLiteDatabase mDb;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.title_activity_trouble_codes) + " (Network)");
        // Clears the response fields so the log records of this screen never carry replies from an
        // earlier read; filtreden_Gecir and the socket decode fill them again.
        Global.FULL_RESPONSE = "";
        Global.MODIFIED_RESPONSE1 = "";
        Global.MODIFIED_RESPONSE2 = "";
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Locks the screen to its current orientation; a rotation would otherwise recreate the
        // activity and start a second read while the first still holds the adapter.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Defaults apply when the preference was never saved.
        Global.WIFI_ADRES = prefs.getString("wifi_baglanti_adresi_preference", "192.168.0.10");
        // The port is stored as text, so a value that isn't a number throws NumberFormatException
        // here and the screen does not start.
        Global.WIFI_PORT = Integer.parseInt(prefs.getString("wifi_baglanti_portu_preference", "35000"));
        // The same flag later decides in the clear dialog which link the clear request uses.
        Global.BAGLANTI_YONTEMI = prefs.getBoolean("baglanti_yontemi_preference", false);

        remoteDevice = prefs.getString("bluetooth_list_preference", null);

        // The socket path has no timeout runnable; its reads are bounded by the socket timeout set
        // inside the task instead.
        if (Global.BAGLANTI_YONTEMI) {
            //WIFI
            new Wifi_03_task(this).execute("");
        } else {
            //BLUETOOTH
            if (remoteDevice == null || "".equals(remoteDevice)) {
                // The message is queued on the main looper, so it is handled only after onCreate
                // returns.
                mHandler.obtainMessage(NO_BLUETOOTH_DEVICE_SELECTED).sendToTarget();
            } else {
                gtct = new GetTroubleCodesTask();
                // The stored address becomes params[0] in doInBackground.
                gtct.execute(remoteDevice);
                // If the read is still running 30 s after it started, the runnable cancels it,
                // sets the timeout flag and closes the screen.
                timeout_handler.postDelayed(() -> {
                    // Only a task still in RUNNING is cancelled; one that already finished leaves
                    // its result on screen.
                    if (gtct.getStatus() == AsyncTask.Status.RUNNING) {
                        // cancel(true) interrupts the worker thread, which ends a pending
                        // wait(550) with InterruptedException; a cancelled task's onPostExecute is
                        // not called.
                        gtct.cancel(true);
                        Global.ELM_BAGLANTI_TIMEOUT_HATA = true;
                        finish();

                    }
                }, 30000);
            }
        }
    }

    /**
     * Turns one hex digit into a byte whose top nibble is that digit, so its bits can be split
     * into the letter index and the second character. For 'C' (12) it returns 0xC0, giving letter
     * U and digit 0; for 'D' (13) it returns 0xD0, giving U and 1.
     */
    private byte hexStringToByteArray(char item) {
        // Character.digit gives -1 for a character that is not hex; -1 shifted by four is -16,
        // which as a byte is 0xF0 and decodes as "U3".
        int i = Character.digit(item, 16) << 4;
        return (byte) i;
    }

    /**
     * Bluetooth read: connects, then sends reset, echo off, line feeds off and automatic protocol
     * with pauses between them, then the 03 request through ModifiedDTC. Progress 1 to 5 matches
     * setMax(5). Each failure posts its code and returns null; finally closes the socket on every
     * path.
     */
    private class GetTroubleCodesTask extends AsyncTask<String, Integer, String> {

        /**
         * Runs on the main thread before doInBackground, so the dialog is on screen before the
         * connection attempt starts.
         */
        @Override
        protected void onPreExecute() {
            // progress bar göster
            progressDialog = new ProgressDialog(DTC_03_U_Network.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(getString(R.string.dialog_loading_title));
            progressDialog.setMessage(getString(R.string.dialog_loading_body));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(5);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {


            // Stays empty only until the 03 reply is read; every failure path returns null
            // instead.
            String result = "";
            // The block holds this task's monitor, which wait(550) requires; without it each wait
            // would throw IllegalMonitorStateException and end the read in the catch-all branch.
            synchronized (this) {
                BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
                // Stored in the field so the clear thread can reconnect to the same device later.
                dev = mBtAdapter.getRemoteDevice(params[0]);
                // A running discovery scan slows Bluetooth connections, so it is stopped before
                // connecting. Without the scan permission it can't be, and the connect still runs.
                try {
                    mBtAdapter.cancelDiscovery();
                } catch (SecurityException e) {
                }
                try {
                    // A connect that throws ends the task at once with CANNOT_CONNECT_TO_DEVICE,
                    // before any command is sent.
                    sock = BluetoothManager.connect(dev);
                } catch (Exception e) {
                    // Returning null keeps onPostExecute from posting DATA_OK, so only the error
                    // message reaches mHandler.
                    mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget();
                    return null;
                }
                try {
                    onProgressUpdate(1);
                    try {
                        // Errors from the reset are swallowed so a reset reply that can't be read
                        // does not stop the setup sequence.
                        new ObdResetCommand().run(sock.getInputStream(), sock.getOutputStream());
                    } catch (Exception e) {
                        //do nothing
                    }

                    onProgressUpdate(2);
                    // Waits about 550 ms while releasing the monitor; an interrupt from the
                    // timeout ends the wait early with InterruptedException.
                    wait(550);
                    // Echo and line feeds are turned off and the protocol is set to automatic
                    // before the 03 request, each step on the same socket in this order.
                    new EchoOffCommand().run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(3);
                    wait(550);
                    new LineFeedOffCommand().run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(4);
                    wait(550);
                    new SelectProtocolCommand(ObdProtocols.AUTO).run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(5);
                    wait(550);
                    // ModifiedDTC routes the raw reply through filtreden_Gecir, so this path uses
                    // the same cleanup as the socket tasks.
                    final ModifiedDTC dtcCommand = new ModifiedDTC();
                    dtcCommand.run(sock.getInputStream(), sock.getOutputStream());
                    result = dtcCommand.getFormattedResult();
                    Log.e("sonuc", result);
                    onProgressUpdate(6);
                    // Removes the pending timeout once the reply is in, so the 30 s runnable
                    // cannot cancel the task or close the screen after a successful read.
                    timeout_handler.removeCallbacksAndMessages(null);
                } catch (IOException e) {
                    // Each catch posts its own code so mHandler can show the matching text and set
                    // the matching Global flag, then returns null so no DATA_OK is posted.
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
                    // NoDataException is logged without a stack trace and maps to
                    // OBD_COMMAND_FAILURE_NODATA.
                    Log.e("DTCERR", e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
                    return null;
                } catch (Exception e) {
                    // The catch-all stays last so the specific exceptions above are matched first;
                    // anything else maps to OBD_COMMAND_FAILURE.
                    Log.e("DTCERR", e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
                    return null;
                } finally {
                    // The return null statements above still pass through here, so the socket is
                    // closed before the value reaches onPostExecute.
                    closeSocket(sock);
                }
                return result;
            }
        }

        /**
         * Accepts null, so callers need not check whether a connect succeeded; it is public so the
         * clear thread can reuse it through gtct.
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
            // Moves the dialog's progress to the step number passed in.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // dismiss the progress dialog after receiving data
            progressDialog.dismiss();
            // A null result means a failure message was already posted, so only a real result is
            // forwarded as DATA_OK.
            if (result != null) {
                mHandler.obtainMessage(DATA_OK, result).sendToTarget();
            }
            // The handler message is processed after this method returns, so the layout is already
            // set when dataOk looks up the list view.
            setContentView(R.layout.trouble_codes);
        }

    }

    /**
     * @param s   Socket
     * @param cmd Gönderilecek komut
     * @throws IOException Yazma esnasında oluşan hata
     */
    private void sendCmd(Socket s, String cmd) throws IOException {
        // Each command is written with a carriage return appended, which the adapter takes as the
        // end of a command.
        OutputStream out = null;
        out = s.getOutputStream();
        out.write((cmd + "\r").getBytes());
        out.flush();
    }

    /**
     * @param s       Socket
     * @param func    Kullanılmıyor
     * @return '>' karakterine kadar okunan, boşluk ve satır sonlarından temizlenmiş cevap
     * @throws Exception Okuma sırasındaki hatalar
     */
    private String readVinData(Socket s, int func) throws Exception {
        // Waits 400 ms before reading, then reads byte by byte; each read blocks until data
        // arrives or the socket timeout fires.
        Thread.sleep(400);
        InputStream in = null;
        in = s.getInputStream();
        String buffer = "";
        byte c;
        char ch;

        while (true) {
            // The prompt character '>' marks the end of one reply.
            int r = in.read();
            // a link that ends before the prompt fails the read
            if (r == -1) {
                throw new IOException("connection closed before the prompt");
            }
            // Each byte is turned into a char on its own, so the reply is handled as single-byte
            // text.
            c = (byte) r;
            ch = (char) c;
            // The prompt itself is not kept in the result.
            if (ch == '>') {
                break;
            }
            // Everything before the prompt is collected, including spaces and line breaks.
            buffer += ch;
        }

        // Removes every CR, LF and space, so a reply such as "43 01 C1 23" with line breaks comes
        // back as "4301C123".
        return buffer.trim().replaceAll("[\n]|[\r]|[ ]", "");
    }

    /**
     * @param s       Socket
     * @param func    Kullanılmıyor
     * @return Ham hale getirilmiş stream (Yani herhangi bir temizlik yapılmamış)
     * @throws Exception Veri okuma sırasındaki hatalar
     */
    private String readDigerData(Socket s, int func) throws Exception {
        // Reads the reply of a setup command up to the prompt; unlike readVinData it keeps inner
        // spaces and line breaks and only trims the ends.
        String buffer = "";
        Thread.sleep(400);
        InputStream in = s.getInputStream();
        byte c;
        char ch;

        while (true) {
            int r = in.read();
            // a link that ends before the prompt fails the read
            if (r == -1) {
                throw new IOException("connection closed before the prompt");
            }
            c = (byte) r;
            ch = (char) c;
            if (ch == '>') {
                break;
            }
            buffer += ch;
        }
        return buffer.trim();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the clear-codes action handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.trouble_codes, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The clear action only opens a confirmation dialog here; nothing is sent until the user
        // confirms.
        if (id == R.id.action_clear_codes) {
            // show user alert to ask if user really wants to clear codes
            // only if they actually want to, the clear codes operation will be executed
            DTC_Sil();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forwards to the confirmation dialog.
     */
    private void DTC_Sil() {
        DTC_Sil_showAlertDialog();
    }

    private void DTC_Sil_showAlertDialog() {
        // The dialog has only a confirm button; leaving it any other way sends nothing to the
        // adapter.
        AlertDialog.Builder builder = new AlertDialog.Builder(DTC_03_U_Network.this);
        builder.setTitle(getString(R.string.dikkat_uyari_title));
        builder.setMessage(getString(R.string.silme_uyari));
        builder.setPositiveButton(getString(R.string.devam), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                // Replaces the current code list with a single loading line while the clear
                // request runs.
                List<String> response1 = new ArrayList<String>();
                response1.add(getString(R.string.dialog_loading_body));
                // Relies on the trouble_codes layout set by the earlier read task's onPostExecute.
                ListView listView = findViewById(R.id.listView);
                listView.setAdapter(new ArrayAdapter<String>(DTC_03_U_Network.this, android.R.layout.simple_list_item_1, response1));
                listView.setTextFilterEnabled(true);
                dialog.dismiss();

                // Uses the same link as the read started in onCreate, because both read the same
                // Global flag.
                if (Global.BAGLANTI_YONTEMI) {
                    //WIFI
                    new Wifi_ClearDtc_task(DTC_03_U_Network.this).execute("");

                } else {
                    //BLUETOOTH
                    //Bluetooth DTCError Clearing Code, off the UI thread since connect blocks
                    new Thread(() -> {
                        try {
                            // Reuses dev and gtct from the Bluetooth read in onCreate, which ran
                            // under the same BAGLANTI_YONTEMI value. A failed connect ends here.
                            // Errors from 04 are ignored; the new read started below shows which
                            // codes remain.
                            sock = BluetoothManager.connect(dev);
                        } catch (Exception e) {
                            mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget();
                            return;
                        }

                        try {
                            // Sends the clear request over the new connection; its result is read
                            // but not used.
                            final ResetTroubleCodesCommand dtcCommand = new ResetTroubleCodesCommand();
                            dtcCommand.run(sock.getInputStream(), sock.getOutputStream());
                            dtcCommand.getFormattedResult();
                        } catch (Exception e) {
                            //do nothing
                        }
                        // A new AsyncTask must be started from the main thread, so the follow-up
                        // read is posted there.
                        runOnUiThread(() -> {
                            // Closes the clear connection before the new read connects to the same
                            // device.
                            gtct.closeSocket(sock);
                            progressDialog.dismiss();
                            // A fresh task is needed because the earlier one has already been
                            // executed; the new read reports the codes that remain after clearing.
                            gtct = new GetTroubleCodesTask();
                            gtct.execute(remoteDevice);
                        });
                    }).start();
                    //Bluetooth DTCError Clearing Code Burada Bitti.
                }
            }
        });
        builder.show();
    }

    /**
     * Pairs the two string arrays by index into a map; the values array must be at least as long
     * as the keys array, and a repeated key keeps its last value.
     */
    Map<String, String> getDict(int keysId, int valuesId) {
        String[] keys = getResources().getStringArray(keysId);
        String[] values = getResources().getStringArray(valuesId);

        Map<String, String> map = new HashMap<>();
        for (int i = 0, n = keys.length; i < n; ++i) {
            map.put(keys[i], values[i]);
        }
        return map;
    }

    public void makeToast(String s) {
        // Uses the application context, so the toast does not depend on this activity still being
        // shown.
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
    }

    public void makeToastLong(String s) {
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
    }

    /**
     * Built with a callback and no explicit looper during construction on the main thread, so
     * every message is handled on the main thread even when posted from a worker thread.
     */
    private Handler mHandler = new Handler(  message -> {
            Log.d(TAG, "Message received on handler");
            switch (message.what) {
                // Without a stored device the screen opens ConfigActivity to pick one and closes
                // itself.
                case NO_BLUETOOTH_DEVICE_SELECTED:
                    makeToastLong(getString(R.string.text_bluetooth_nodevice));
                    Intent serverIntent = new Intent(getApplicationContext(), ConfigActivity.class); // Launch the ConfigActivity to select a device
                    startActivity(serverIntent);
                    finish();
                    break;
                case CANNOT_CONNECT_TO_DEVICE:
                    // Reached when the Bluetooth connect throws, both on the first read and in the
                    // clear thread.
                    makeToastLong(getString(R.string.text_bluetooth_error_connecting));
                    finish();
                    break;
                case NO_DATA:
                    makeToastLong(getString(R.string.text_dtc_no_data));
                    finish();
                    break;
                case DATA_OK:
                    // The only case that stays on screen; message.obj carries the
                    // newline-separated code list.
                    dataOk((String) message.obj);
                    break;
                // Handled as a no-op.
                case CLEAR_DTC:
                    break;
                case OBD_COMMAND_FAILURE_IO:
                    // Each failure case sets one Global flag before finishing, which is how the
                    // failure type outlives this activity.
                    makeToastLong(getString(R.string.text_obd_command_failure_2) + " IO");
                    Global.ELM_ERISIM_HATA = true;
                    finish();
                    break;
                case OBD_COMMAND_FAILURE_UTC:
                    // OBD_COMMAND_FAILURE_UTC sets ELM_BAGLANTI_KONTAK_HATA, unlike the other
                    // connection cases.
                    makeToastLong(getString(R.string.text_obd_command_failure_2) + " UTC");
                    Global.ELM_BAGLANTI_KONTAK_HATA = true;
                    finish();
                    break;
                case OBD_COMMAND_FAILURE_IE:
                    // Also reached when the timeout's cancel interrupts the Bluetooth worker
                    // during a wait.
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
            // Returning false lets the Handler's own handleMessage run as well, which for a plain
            // Handler does nothing.
            return false;
    });

    /**
     * Turns the code list into display lines and sends one log per code; it runs on the main
     * thread through mHandler.
     */
    private void dataOk(String result) {
        // db_log must exist before saveDTCLogToServer runs, since the server callbacks write the
        // local record through it.
        db_log = new DatabaseHelper2(this);
        mDBHelper = new DatabaseHelper(this);
        try {
            // An IOException while preparing the description database is rethrown as an Error, so
            // the activity stops instead of listing codes without descriptions.
            mDBHelper.updateDataBase();
        } catch (IOException mIOException) {
            throw new Error("UnableToUpdateDatabase");
        }
        // The description queries below all run on this writable database.
        mDb = mDBHelper.getWritableDatabase();

        ListView listView = findViewById(R.id.listView);
        getDict(R.array.dtc_keys, R.array.dtc_values);
        String code;
        String dtc_detay = "";
        List<String> response = new ArrayList<String>();
        String toAppend;
        int count = 0;
        boolean abone_varmi = true;
        String detay_varmi = "";
        // An empty string is a valid result meaning no codes were found; it takes the no-errors
        // branch below.
        if (result != null && !result.equals("")) {
            // Each code is followed by a newline, and split drops trailing empty strings, so
            // "U0123\nU1456\n" yields exactly two codes.
            for (String s : result.split("\n")) {
                code = s;
                // The first lookup is limited to the current brand; the code is passed as a bound
                // argument.
                Cursor c = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE MARKA_ID=? AND DTC=? ", new String[]{String.valueOf(Global.MARKA_ID), s});
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    detay_varmi = "1";
                    // The locale picks the column: tr or az reads DETAY_TR, de reads DETAY_DE, ru
                    // reads DETAY_RU, fr reads DETAY_FR and any other locale reads DETAY_EN; for
                    // example "de_DE" selects column 2.
                    if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*")) {
                        dtc_detay = c.getString(0);
                    } else {
                        if (Global.LOCALE_DIL.matches("(?i).*de_.*")) {
                            dtc_detay = c.getString(2);
                        } else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) {
                            dtc_detay = c.getString(3);
                        } else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) {
                            dtc_detay = c.getString(4);
                        } else {
                            dtc_detay = c.getString(1);
                        }
                    }
                    c.close();
                } else {
                    c.close();
                    detay_varmi = "0";
                    // When MARKA_ID is "0" the first query was already the brand-0 one, so the
                    // code goes straight to "..." without the extra lookups.
                    if (!Global.MARKA_ID.equals("0")) {
                        // Second try: the rows stored under brand 0.
                        Cursor c2 = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE MARKA_ID='0' AND DTC=? ", new String[]{s});
                        if (c2 != null && c2.getCount() > 0) {
                            c2.moveToFirst();
                            detay_varmi = "1";
                            if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*")) {
                                dtc_detay = c2.getString(0);
                            } else {
                                if (Global.LOCALE_DIL.matches("(?i).*de_.*")) {
                                    dtc_detay = c2.getString(2);
                                } else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) {
                                    dtc_detay = c2.getString(3);
                                } else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) {
                                    dtc_detay = c2.getString(4);
                                } else {
                                    dtc_detay = c2.getString(1);
                                }
                            }
                            c2.close();
                        } else {
                            c2.close();
                            // Last try: any brand, taking the first row the query returns.
                            Cursor c3 = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE DTC=? ", new String[]{s});
                            if (c3 != null && c3.getCount() > 0) {
                                c3.moveToFirst();
                                detay_varmi = "1";
                                if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*")) {
                                    dtc_detay = c3.getString(0);
                                } else {
                                    if (Global.LOCALE_DIL.matches("(?i).*de_.*")) {
                                        dtc_detay = c3.getString(2);
                                    } else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) {
                                        dtc_detay = c3.getString(3);
                                    } else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) {
                                        dtc_detay = c3.getString(4);
                                    } else {
                                        dtc_detay = c3.getString(1);
                                    }
                                }
                                c3.close();
                            } else {
                                c3.close();
                                // No row at any level leaves "..." as the description while
                                // detay_varmi stays "0".
                                dtc_detay = "...";
                            }
                        }
                    } else {
                        dtc_detay = "...";
                    }
                }
                if (!abone_varmi) {
                    detay_varmi = detay_varmi.concat(" ##");
                }

                //Hata Kodu Detay Log Kaydı
                saveDTCLogToServer(code, detay_varmi);

                // Each list line has the form "U0123 : description".
                toAppend = code + " : " + dtc_detay;
                response.add(toAppend);
                count++;
            }
            if (!abone_varmi) {
                response.clear();
                response.add(getString(R.string.dikkat_uyari_title) + " " + count + " " + getString(R.string.abonelik_uyarisi));
            }
        } else {
            // With no codes the log gets an empty code and this marker in place of the found flag.
            detay_varmi = "03_unetwork";
            if (!abone_varmi) {
                detay_varmi = detay_varmi.concat(" ##");
            }
            response.add(getString(R.string.text_noerrors));
            saveDTCLogToServer("", detay_varmi);
        }

        // The adapter replaces whatever list was shown before, including the loading line set by
        // the clear dialog.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, response));
        listView.setTextFilterEnabled(true);
        if (!abone_varmi) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Global.ABONE_OL = true;
                    finish();
                }
            });
        }
    }

    /**
     * Posts one log entry as form fields and then records the same entry locally, marked with
     * whether the server accepted it.
     */
    private void saveDTCLogToServer(final String DTC_CODE, final String detay_varmi) {
        // Volley delivers this callback on the main thread after the request completes.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Global.LOG_URL_SAVE_ADDRES, response1 -> {
                    try {
                        //converting response to json object
                        JSONObject obj = new JSONObject(response1);

                        //if no error in response
                        if (!obj.getBoolean("error")) {
                            // isServer 1 marks a record the server accepted.
                            saveDTCLogToLocalStorage(DTC_CODE, detay_varmi, 1, Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2, Global.BAGLANTI_YONTEMI_STR);

                        } else {
                            // A reply whose error field is true is stored locally with isServer 0,
                            // the same as a network error.
                            saveDTCLogToLocalStorage(DTC_CODE, detay_varmi, 0, Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2, Global.BAGLANTI_YONTEMI_STR);
                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON or lacks the error field only prints the stack
                        // trace, so no local record is written for it.
                        e.printStackTrace();
                    }
                },
                error -> saveDTCLogToLocalStorage(DTC_CODE, detay_varmi, 0, Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2, Global.BAGLANTI_YONTEMI_STR)) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The timestamp is sent in whole seconds since the epoch.
                long unixTime = System.currentTimeMillis() / 1000L;
                //creating parameters
                Map<String, String> params = new HashMap<>();
                //adding parameters
                params.put("islem", "vin_log_kaydet");
                // Global values are read when Volley builds the request body, not when the request
                // was queued.
                params.put("device_id", Global.DEVICE_ID);
                params.put("vin_number", Global.VIN_CODE);
                params.put("dtc_code", DTC_CODE);
                params.put("dtc_detay", detay_varmi);
                params.put("kayit_tarih", unixTime + "");
                params.put("local_dil", Global.LOCALE_DIL);
                params.put("app_name", getString(R.string.app_name) + " - " + Global.APP_VERSIYON);

                // The raw and cleaned adapter replies travel with every log entry.
                params.put("full_response", Global.FULL_RESPONSE);
                params.put("modified_response1", Global.MODIFIED_RESPONSE1);
                params.put("modified_response2", Global.MODIFIED_RESPONSE2);
                params.put("baglanti_yontemi_str", Global.BAGLANTI_YONTEMI_STR);

                params.put("mail_adres", Global.MAIL_ADRES);

                //returning parameters
                return params;
            }
        };

        //adding the request to volley
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Writes through db_log, so it depends on dataOk having created it first.
     */
    private void saveDTCLogToLocalStorage(String DTC_CODE, String detay_varmi, int isServer, String fullResponse, String modifiedResponse1, String modifiedResponse2, String baglantiYontemi) {
        db_log.add_vin_dtc_log(Global.VIN_CODE, DTC_CODE, detay_varmi, Global.DEVICE_ID, isServer, fullResponse, modifiedResponse1, modifiedResponse2, baglantiYontemi, "", Global.BAGLANTI_ISLEM_ID);
    }

    /**
     * Replaces the parent's result with the cleaned reply, so callers of getFormattedResult on
     * this command see filtreden_Gecir's output.
     */
    public class ModifiedDTC extends TroubleCodes_03 {

        @Override
        public String getResult() {
            return filtreden_Gecir(rawData);
        }

    }

    /**
     * Returns the adapter's reply without any cleanup.
     */
    public class ClearDTC extends ResetTroubleCodesCommand {

        @Override
        public String getResult() {
            return rawData;
        }

    }

    /**
     * Cleans a raw 03 reply into a string of code digits: it stores the raw reply in
     * FULL_RESPONSE, strips echoes, status words, headers, frame numbers and a fixed list of
     * fragments, and joins up to five reply pieces that each start with 43; the result is also
     * stored in MODIFIED_RESPONSE1.
     */
    public String filtreden_Gecir(String res_data) {

        Log.d("HATA", res_data);
        Global.FULL_RESPONSE = res_data;
        // The first pass turns every CR and LF into a space, so the lines of a multi-line reply
        // stay separated by spaces, and drops the listed filler runs.
        String son_data = "";
        //Genel Temizlik
        son_data = res_data.replace("\r", " ").replace("\n", " ").replaceAll("FFFFFFFFFF|5555555555|43000000000000", "").
                replaceAll("555555", "").replaceAll(" 43 ", "");

        //Ek Arıtmalar
        if (son_data.length() > 14) {
            // The length guard above makes the 15-character prefix safe to take; each branch
            // applies only when the reply starts with SEARCHING... followed by that
            // three-character header.
            if (son_data.substring(0, 15).equals("SEARCHING...00A") && son_data.matches("(?i).*00A.*")) {
                // The six-character run is removed before the four-character one, so leftover
                // pairs after it are removed too.
                son_data = son_data.replace("555555", "").replace("5555", "");
            } else if (son_data.substring(0, 15).equals("SEARCHING...00C") && son_data.matches("(?i).*00C.*")) {
                // Removes 4300 where it starts the reply or follows a space.
                son_data = son_data.replaceAll("[ ]4300|^4300|[\n\r]4300", "");
            } else if (son_data.substring(0, 15).equals("SEARCHING...010") && son_data.matches("(?i).*010.*")) {
                son_data = son_data.replaceAll("SEARCHING...010|[ ]010|^010|[\n\r]010", "");
            } else if (son_data.substring(0, 15).equals("SEARCHING...012") && son_data.matches("(?i).*012.*")) {
                son_data = son_data.replaceAll("SEARCHING...012|[ ]012|^012|[\n\r]012", "");
            } else if (son_data.substring(0, 15).equals("SEARCHING...014") && son_data.matches("(?i).*014.*")) {
                son_data = son_data.replaceAll("SEARCHING...014|[ ]014|^014|[\n\r]014", "");
            } else if (son_data.substring(0, 15).equals("SEARCHING...016") && son_data.matches("(?i).*016.*")) {
                son_data = son_data.replaceAll("SEARCHING...016|[ ]016|^016|[\n\r]016", "");
            } else if (son_data.substring(0, 14).equals("SEARCHING...43")) {
                int sd_len = son_data.length();
                // For length 60 the second branch applies: the first 40 characters, a space, then
                // characters 40 to 53; characters from 54 on are dropped.
                if (sd_len > 67) {
                    son_data = son_data.substring(0, 54) + " " + son_data.substring(54, 68);
                } else if (sd_len > 53) {
                    son_data = son_data.substring(0, 40) + " " + son_data.substring(40, 54);
                } else if (sd_len > 39) {
                    son_data = son_data.substring(0, 26) + " " + son_data.substring(26, 40);
                } else if (sd_len > 27) {
                    // For length 30 this gives the 12 characters of the prefix, a space and
                    // characters 12 to 27; characters from 28 on are dropped.
                    son_data = son_data.substring(0, 12) + " " + son_data.substring(12, 28);
                } else if (sd_len > 25) {
                    son_data = son_data.substring(0, 12) + " " + son_data.substring(12, 26);
                }
            }
        }
        if (son_data.length() > 18) {
            // The guard above makes the 19-character prefix safe to take; these prefixes are an
            // echoed 03 followed by SEARCHING and a header.
            if (son_data.substring(0, 19).equals("03 SEARCHING... 00C")) {
                son_data = son_data.replaceAll("03[ ]|03[\n\r]", "");
            } else if (son_data.substring(0, 19).equals("03 SEARCHING... 00A")) {
                son_data = son_data.replaceAll("03[ ]|03[\n\r]", "");
            } else if (son_data.substring(0, 19).equals("03 SEARCHING... 01A")) {
                // For this header only the prefix itself is removed; the other headers remove
                // every "03 " instead.
                son_data = son_data.replaceAll("03 SEARCHING... 01A", "");
            } else if (son_data.substring(0, 19).equals("03 SEARCHING... 008")) {
                son_data = son_data.replaceAll("03[ ]|03[\n\r]", "");
            } else if (son_data.substring(0, 19).equals("03 SEARCHING... 014")) {
                son_data = son_data.replaceAll("03[ ]|03[\n\r]", "");
            } else if (son_data.substring(0, 19).equals("03 SEARCHING... 00E")) {
                son_data = son_data.replaceAll("03[ ]|03[\n\r]", "");
            } else if (son_data.substring(0, 19).equals("03 SEARCHING... 010")) {
                son_data = son_data.replaceAll("03[ ]|03[\n\r]", "");
            }
        }

        // When 43 follows the echoed SEARCHING text anywhere in the reply, every "03 " is removed.
        if (son_data.matches("(?i).*03 SEARCHING... 43.*")) {
            son_data = son_data.replace("03 ", "");
        }

        // For a frame starting 0:0A43 the first header plus its count byte is removed, for counts
        // 01 to 05.
        if (son_data.matches("(?i).*0:0A43.*")) {
            son_data = son_data.replace("0A4301", "").replace("0A4302", "").replace("0A4303", "").
                    replace("0A4304", "").replace("0A4305", "");
        }
        // Everything from the first " 41" onward is dropped, so for "4301C123 4100BE" only
        // "4301C123" is kept.
        if (son_data.matches("(?i).* 41.*")) {
            son_data = son_data.substring(0, son_data.indexOf(" 41"));
        }

        // The passes run left to right, so a longer fragment must come before any shorter one
        // inside it: "010D410D00STOPPED" is removed before "STOPPED", and "0:4303" before "0:".
        // Each regex with a bare [\n\r] alternative also drops every remaining CR and LF.
        son_data = son_data.replaceAll("[ ]0902SEARCHING...|^0902SEARCHING...|[\n\r]0902SEARCHING...|[\n\r]|0902SEARCHING...", "").
                replaceAll("[ ]SEARCHING...|^SEARCHING...|[\n\r]SEARCHING...|[\n\r]|SEARCHING...", "").
                replaceAll("[ ]RXERROR|^RXERROR|[\n\r]RXERROR|[\n\r]|RXERROR", "").
                replaceAll("[ ]UNABLETOCONNECT|^UNABLETOCONNECT|[\n\r]UNABLETOCONNECT|[\n\r]|UNABLETOCONNECT", "").
                replaceAll("[ ]NOTCONNECTED|^NOTCONNECTED|[\n\r]NOTCONNECTED|[\n\r]|NOTCONNECTED", "").
                replaceAll("[ ]CANInitial-FAIL|^CANInitial-FAIL|[\n\r]CANInitial-FAIL|[\n\r]|CANInitial-FAIL", "").
                replace("000044000000004400B9", "").replace("010D410D00STOPPED", "").replace("010D410D00410D00", "").
                replace("010F410F57STOPPED", "").replace("STOPPED", "").replaceAll("^BUSINIT:OK|[\r\n]BUSINIT:OK|[\r\n]", "").
                replaceAll("[ ]00C|^00C|[\n\r]00C", "").replaceAll("[ ]00A|^00A|[\n\r]00A", "").
                replaceAll("[ ]00E|^00E|[\n\r]00E", "").replaceAll("[ ]008|^008|[\n\r]008", "").
                replace("410088188000", "").replace("4100BF9FE891", "").replace("410080400001", "").replace("410080180011", "").
                replace("4100BF9FA891", "").replace("4100BF9FF991", "").replace("4100BE3EA811", "").replace("4100983F8011", "").
                replace("4100BE1FF810", "").replace("4100BE1FA811", "").replace("4100BF9FB900", "").replace("4100BF9FB990", "").

                replace("4100BE3E8010", "").replace("4100BE1FB810", "").replace("4100BE3FB810", "").replace("4100BE3FB811", "").
                replace("4100BE1EA811", "").replace("4100BE3EB811", "").replace("4100BE3EF811", "").replace("4100BE3FB813", "").
                replace("4100BE1FB811", "").replace("4100BE1FE811", "").replace("4100983B0011", "").replace("410080000001", "").
                replace("4100BE3EE811", "").replace("410098188011", "").replace("4100BFBFB993", "").replace("4100BE3FA813", "").
                replace("4100983A8013", "").replace("4100983B8010", "").replace("4100BE3EB810", "").replace("4100BE3FA811", "").
                replace("4100BF9FB991", "").replace("410088180011", "").replace("4100BFBEA881", "").replace("4100983B0013", "").
                replace("4100BFBEB993", "").replace("4100983B8011", "").replace("4100BE3EB011", "").replace("4100BE1FB010", "").
                replace("4100BE3EB800", "").replace("4100981FA011", "").replace("FFFF5786", "").replace("000007E203618E", "").
                replace("000007E8024300", "").replace("000007EB024300", "").replace("00000772004300", "").replace("000007E8044301", "").
                replace("000007EA044301", "").replace("000007EF064302", "").replace("000007E8064302", "").replace("000007E9064302", "").
                replace("0000075E410080", "").replace("0000075E013400", "").replace("1:0000079200", "").replace("1:000007E802", "").
                replace("1:000007E902", "").replace("1:000007EE02", "").replace("2:000007EE02", "").replace("2:000007E902", "").
                replace("2:00000789037F07", "").replace("000007EA024300", "").replace("0000077F004300", "").replace("000007E810", "").
                replace("000007E821", "").replace("000007BC0F", "").replace("000007BC3B", "").replace("000007BC25", "").replace("0000079300", "").
                replace("0000078D00", "").replace("0000078801", "").replace("0000079400", "").replace("7E8024300", "").replace("7E9024300", "").
                replace("7E806", "").replace("7E804", "").replace("18DAF11110", "").replace("18DAF11121", "").replace("18DAF11D02", "").
                replace("18DAF11002", "").replace("18DAF11802", "").replace("18DAF10102", "").replace("18DAF10202", "").replace("18DAF10602", "").
                replace("18DAF10E02", "").replace("AAAAAA", "").replace("AAAA", "").replace("AA", "").replace("69F8CD", "").replace("69FF69", "").

                replace("C16B8F", "").replace("C1EF8F", "").replace("C1E98F", "").replace("037F0312", "").replace("618F01", "").replace("618F02", "").
                replace("618F03", "").replace("618D81", "").replace("618D8F", "").replace("618EFF", "").replace("83F110", "").replace("87F110", "").
                replace("87F11A", "").replace("87F111", "").

                replace("7F0321", "").replace("7F0312", "").replace("7F037F", "").replace("7F0322", "").replace("7F0380", "").replace("7F0780", "").
                replace("7F0378", "").replace("7F0310", "").

                replace("7F0311", "").replace("7F0111", "").replace("7F8111", "").replace("7F0711", "").replace("7F0313", "").replace("7F5C57", "").
                replace("7F0778", "").replace("7F1011", "").replace("87F17A", "").replace("87F118", "").replace("87F17A", "").replace("1:024300", "").
                replace("034300", "").
                replace("00000B00", "").replaceAll("[ ]43000000000000|^43000000000000|[\n\r]43000000000000|[\n\r]|43000000000000", "").
                replaceAll("4300[ ]|4300[\n\r]", "").
                replaceAll("[ ]010|[\n\r]010", "").replaceAll("[ ]012|[\n\r]012", "").replaceAll("[ ]014|[\n\r]014", "").
                replaceAll("[ ]016|[\n\r]016", "").replaceAll("[ ]018|[\n\r]018", "").replaceAll("[ ]020|[\n\r]020", "")

                .replace("00 2:50", "").replace("06 2:60", "").replace("00 0:", "").replace("000:", "").replace(" 3:34000000000000", "")
                .replace(" 4:35000000000000", "").replace(" 5:36000000000000", "").replace(" 6:37000000000000", "").replace(" 7:38000000000000", "")
                .replace(" 5:00000000000000", "")
                .replace(" 6:00000000000000", "").replace(" 7:00000000000000", "")

                .replaceAll("[ ]0:4303|^0:4303|[\n\r]0:4303|[\n\r]|0:4303", "").replaceAll("[ ]0:4304|^0:4304|[\n\r]0:4304|[\n\r]|0:4304", "").
                replaceAll("[ ]0:4305|^0:4305|[\n\r]0:4305|[\n\r]|0:4305", "").replaceAll("[ ]0:4306|^0:4306|[\n\r]0:4306|[\n\r]|0:4306", "").
                replaceAll("[ ]0:4307|^0:4307|[\n\r]0:4307|[\n\r]|0:4307", "").replaceAll("[ ]0:4308|^0:4308|[\n\r]0:4308|[\n\r]|0:4308", "").
                replaceAll("[ ]0:4309|^0:4309|[\n\r]0:4309|[\n\r]|0:4309", "").replaceAll("[ ]0:430A|^0:430A|[\n\r]0:430A|[\n\r]|0:430A", "")
                .replaceAll("[ ]0:|^0:|[\n\r]0:|[\n\r]|0:", "").
                replaceAll("[ ]1:|^1:|[\n\r]1:|[\n\r]|1:", "").replaceAll("[ ]2:|^2:|[\n\r]2:|[\n\r]|2:", "").
                replaceAll("[ ]3:|^3:|[\n\r]3:|[\n\r]|3:", "").replaceAll("[ ]4:|^4:|[\n\r]4:|[\n\r]|4:", "").
                replaceAll("[ ]5:|^5:|[\n\r]5:|[\n\r]|5:", "").replaceAll("[ ]6:|^6:|[\n\r]6:|[\n\r]|6:", "").
                replaceAll("[ ]7:|^7:|[\n\r]7:|[\n\r]|7:", "").replace("084300", "").replace("084301", "").replace("084302", "").
                replace("084303", "").replace("084304", "").replace("084305", "").replace("084306", "").replace("084307", "").
                replace("084308", "").replace("084309", "")

                .replace("...", "").replace("..", "").replace(".", "").replace("ATSP0", "").replace("ATH0", "").replace("OK", "").
                replace("ELM327v21", "").replace("ELM327v15", "").replace("LVRESET", "").replace("NODATA", "").trim();

        Log.d("baaaaaaakkk", son_data);
        // When a space followed by 43 is left, the reply is treated as several pieces, each
        // starting with 43, and their code digits are joined into one string.
        if (son_data.matches("(?i).* 43.*")) {
            String data1, data2, data3, data4, data5;
            // The subtraction equals the index of the first " 43", so toplamData is everything
            // before that piece.
            String toplamData = son_data.substring(0, son_data.length() - son_data.substring(son_data.indexOf(" 43"), son_data.length()).length());
            toplamData = toplamData.replaceAll("0000000000", "");
            // A leading 43 is stripped by length: "4302C123D456" (12 long, divisible by 4) loses
            // four characters to "C123D456", and "43C123D456" (length leaving 2 mod 4) loses two
            // to "C123D456".
            if (toplamData.substring(0, 2).equals("43") && (toplamData.length() <= 20) && (toplamData.length() % 4 == 0)) {
                toplamData = toplamData.substring(4, toplamData.length());
            } else if (toplamData.substring(0, 2).equals("43") && (toplamData.length() % 4 == 2)) {
                toplamData = toplamData.substring(2, toplamData.length());
            }
            data1 = toplamData;

            // data1 is used inside the regex, so the next piece is taken only when the text just
            // before the " 43" is this same piece.
            if (son_data.matches("(?i).*" + data1 + " 43.*")) {
                // kalan1 starts at the "43" of the next piece, dropping the space. tail runs
                // from the piece after that, cut off so data2 holds exactly one piece.
                String kalan1 = son_data.substring(son_data.indexOf(" 43") + 1, son_data.length());
                String tail = (kalan1.matches("(?i).* 43.*")) ? kalan1.substring(kalan1.indexOf(" 43"), kalan1.length()) : "";
                data2 = kalan1.substring(0, kalan1.length() - tail.length());
                // Each later piece loses its leading 43 by the same length rule as the first.
                if (data2.substring(0, 2).equals("43") && (data2.length() <= 20) && (data2.length() % 4 == 0)) {
                    data2 = data2.substring(4, data2.length());
                } else if (data2.substring(0, 2).equals("43") && (data2.length() % 4 == 2)) {
                    data2 = data2.substring(2, data2.length());
                }
                toplamData = data1 + data2;

                // A third piece is taken only when data2 is itself directly followed by another "
                // 43".
                if (kalan1.matches("(?i).*" + data2 + " 43.*")) {
                    String kalan2 = kalan1.substring(kalan1.indexOf(" 43") + 1, kalan1.length());
                    tail = (kalan2.matches("(?i).* 43.*")) ? kalan2.substring(kalan2.indexOf(" 43"), kalan2.length()) : "";
                    data3 = kalan2.substring(0, kalan2.length() - tail.length());
                    if (data3.substring(0, 2).equals("43") && (data3.length() <= 20) && (data3.length() % 4 == 0)) {
                        data3 = data3.substring(4, data3.length());
                    } else if (data3.substring(0, 2).equals("43") && (data3.length() % 4 == 2)) {
                        data3 = data3.substring(2, data3.length());
                    }
                    toplamData = toplamData + data3;

                    // At most five pieces are joined; text after the fifth piece is not added.
                    if (kalan2.matches("(?i).*" + data3 + " 43.*")) {
                        String kalan3 = kalan2.substring(kalan2.indexOf(" 43") + 1, kalan2.length());
                        tail = (kalan3.matches("(?i).* 43.*")) ? kalan3.substring(kalan3.indexOf(" 43"), kalan3.length()) : "";
                        data4 = kalan3.substring(0, kalan3.length() - tail.length());
                        if (data4.substring(0, 2).equals("43") && (data4.length() <= 20) && (data4.length() % 4 == 0)) {
                            data4 = data4.substring(4, data4.length());
                        } else if (data4.substring(0, 2).equals("43") && (data4.length() % 4 == 2)) {
                            data4 = data4.substring(2, data4.length());
                        }
                        toplamData = toplamData + data4;
                        if (kalan3.matches("(?i).*" + data4 + " 43.*")) {
                            String kalan4 = kalan3.substring(kalan3.indexOf(" 43") + 1, kalan3.length());
                            tail = (kalan4.matches("(?i).* 43.*")) ? kalan4.substring(kalan4.indexOf(" 43"), kalan4.length()) : "";
                            data5 = kalan4.substring(0, kalan4.length() - tail.length());
                            if (data5.substring(0, 2).equals("43") && (data5.length() <= 20) && (data5.length() % 4 == 0)) {
                                data5 = data5.substring(4, data5.length());
                            } else if (data5.substring(0, 2).equals("43") && (data5.length() % 4 == 2)) {
                                data5 = data5.substring(2, data5.length());
                            }
                            toplamData = toplamData + data5;
                        }
                    }
                }
            }
            // Removes every 4300 and 0000 from the joined digits before the result is stored.
            son_data = toplamData.replace("4300", "").replace("0000", "");
            Log.d("sonData____", son_data);
        }

        // The cleaned string is logged with each entry and is also the return value.
        Global.MODIFIED_RESPONSE1 = son_data;
        return son_data;
    }

    /**
     * Reads codes over a TCP socket with plain text commands, decodes the 03 reply by hand and
     * keeps only U codes.
     */
    private class Wifi_03_task extends AsyncTask<String, String, String> {

        final SharedPreferences DTCPref = getApplicationContext().getSharedPreferences("DtcFixPROPref", 0);
        final SharedPreferences.Editor DTCPrefEdit = DTCPref.edit();
        /**
         * Only the catch-all branch assigns this; a successful read returns the decoded string
         * directly.
         */
        String result = "";
        DTC_03_U_Network main;

        public Wifi_03_task(DTC_03_U_Network main) {
            this.main = main;
        }

        @Override
        protected void onProgressUpdate(String... p) {
            // p[0]: gelen veri
            // p[1]: "result" ya da "diger"
            if (p[1].equalsIgnoreCase("result")) {
            } else if (p[1].equalsIgnoreCase("diger")) {
            }
        }

        @Override
        protected void onPreExecute() {
            // progress bar göster
            wifi_PD = new ProgressDialog(DTC_03_U_Network.this);
            // The dialog has no numeric progress; it stays until the decode finishes.
            wifi_PD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            wifi_PD.setTitle(DTC_03_U_Network.this.getString(R.string.status_bluetooth_connecting));
            wifi_PD.setMessage(DTC_03_U_Network.this.getString(R.string.dialog_loading_body));
            wifi_PD.setCancelable(false);
            wifi_PD.setIndeterminate(false);
            wifi_PD.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String gelenVeri = null;
                prefs = PreferenceManager.getDefaultSharedPreferences(DTC_03_U_Network.this);
                // The connect blocks the worker; a refused or unreachable address throws an
                // IOException and ends in the IO branch.
                wSocket = new Socket(Global.WIFI_ADRES, Global.WIFI_PORT);
                // An adapter that stops answering fails the read after 30 s, as on Bluetooth.
                wSocket.setSoTimeout(30000);

                // Reset, echo off, line feeds off and automatic protocol are sent in this order,
                // each read to its prompt before the next command.
                sendCmd(wSocket, "AT Z");
                gelenVeri = readDigerData(wSocket, 1);
                publishProgress(gelenVeri, "diger");

                sendCmd(wSocket, "AT E0");
                gelenVeri = readDigerData(wSocket, 1);
                publishProgress(gelenVeri, "diger");

                sendCmd(wSocket, "AT L0");
                gelenVeri = readDigerData(wSocket, 1);
                publishProgress(gelenVeri, "diger");

                sendCmd(wSocket, "AT SP 0");
                gelenVeri = readDigerData(wSocket, 1);
                publishProgress(gelenVeri, "diger");

                //Asıl Kod
                sendCmd(wSocket, "03");
                // readVinData has already removed all spaces and line breaks, so filtreden_Gecir
                // receives one unbroken string here.
                gelenVeri = readVinData(wSocket, 1);

                // Also stores FULL_RESPONSE and MODIFIED_RESPONSE1 for the log entries.
                String res_cevap = filtreden_Gecir(gelenVeri);//Gelen veriye bizlere göre çevir.

                // The progress callback ignores both kinds of update.
                publishProgress(res_cevap, "result");

                //Son Dataya Çeviri
                if (res_cevap.length() == 0 || res_cevap.equals("03") || res_cevap.equals("43")) {
                    // "0000" decodes as P0000, which the U filter skips, so an empty or bare echo
                    // reply yields an empty list and dataOk shows no errors.
                    res_cevap = "0000";
                }

                // Lengths in the branch tests are measured without spaces or line breaks.
                String temizCevap = res_cevap.replaceAll("[ ]|[\r\n]", "");

                // start is how many leading characters the decode loop skips.
                int start = 0;
                String kod;

                // Single-frame reply: with "4302C123D456" no 4300 is removed and start 4 skips
                // "4302", leaving C123 and D456.
                if (temizCevap.substring(0, 2).equals("43") && (temizCevap.length() <= 28) && (temizCevap.length() % 4 == 0)) {
                    kod = temizCevap.replaceAll("4300", "");
                    start = 4;
                } else if (res_cevap.contains(":")) {
                    // Framed reply: a line break followed by one character and a colon is removed,
                    // and start 7 skips the first seven characters.
                    kod = res_cevap.replaceAll("[\r\n].:", "");
                    start = 7;
                } else if (temizCevap.substring(0, 4).equals("0343")) {
                    // Reply that begins with the echoed 03 and 43: line breaks are removed, six
                    // characters are skipped, and two zeros are added when the length divides by
                    // 4.
                    kod = res_cevap.replaceAll("[\r\n]", "");
                    start = 6;
                    if (kod.length() % 4 == 0) {
                        kod = kod + "00";
                    }
                } else {
                    // Otherwise every 43 at the start or after a space or line break is removed,
                    // along with the line breaks.
                    kod = res_cevap.replaceAll("[ ]43|^43|[\r\n]43|[\r\n]", "");

                    // The code is padded with zeros to a multiple of four characters, so a
                    // 6-character "C123D4" becomes "C123D400".
                    if (kod.length() % 4 == 2) {
                        kod = kod + "00";
                    } else if (kod.length() % 4 == 1) {
                        kod = kod + "000";
                    } else if (kod.length() % 4 == 3) {
                        kod = kod + "0";
                    }
                }

                // The digits actually decoded are stored for the log entries.
                Global.MODIFIED_RESPONSE2 = kod;
                final StringBuilder sb = new StringBuilder();

                // Decode Data Pairs
                byte b;
                char c;
                int harfIndex;
                // Each code uses four characters: the first gives letter and second character, the
                // next three are copied as they are.
                for (int i = start, n = kod.length(); i < n; i += 4) {
                    // For "C123", 'C' becomes 0xC0, so harfIndex is 3 (U) and c is 0, giving
                    // "U0123".
                    b = hexStringToByteArray(kod.charAt(i));
                    // Masking with 0xC0 keeps only the top two bits, so the sign of the byte does
                    // not matter.
                    harfIndex = (b & 0xC0) >> 6;
                    String text = dtcLetters[harfIndex] + "";
                    // The low two bits of the digit select '0' to '3'.
                    c = (char) ((b & 0x30) >> 4);
                    text += hexArray[c] + kod.substring(i + 1, i + 4);

                    String code = text;

                    Log.e("dtc", code);
                    // Sadece U (network) kodları listelenir
                    if (harfIndex != 3) {
                        // A skipped code still moves the loop on by four characters.
                        continue;
                    }
                    if (code.equals("P0000") || code.equals("U3FFF") || code.equals("U3F00")) {
                        // A U code equal to U3FFF or U3F00 ends the loop; codes after it are not
                        // read.
                        break;
                    }

                    // One code per line, matching the split in dataOk.
                    sb.append(code);
                    sb.append('\n');

                }

                Log.e("SONUC", res_cevap);
                // The dialog is closed only after a decode; on failure the handler finishes the
                // screen instead.
                wifi_PD.dismiss();


                return sb.toString();

            } catch (IOException e) {
                // A read that reaches the 30 s socket timeout throws SocketTimeoutException, which
                // is an IOException, so it ends here with OBD_COMMAND_FAILURE_IO.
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
                // Unlike the other catches this one falls through, returning the null stored in
                // result.
                Log.e("DTCERR", e.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
                result = null;
            } finally {
                // Runs on every path, including the returns inside the catches above.
                closeSocket(wSocket);
            }

            return result;
        }

        /**
         * Accepts null, which covers a failure before the socket was created.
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
            // Null means a failure message was already posted.
            if (result != null) {
                mHandler.obtainMessage(DATA_OK, result).sendToTarget();
            }
            // The layout is in place before mHandler runs dataOk with the posted result.
            setContentView(R.layout.trouble_codes);
        }

    }

    /**
     * Clears codes over a TCP socket and then reads and decodes them again on the same connection,
     * so the list shows what remains after clearing.
     */
    private class Wifi_ClearDtc_task extends AsyncTask<String, String, String> {

        final SharedPreferences DTCPref = getApplicationContext().getSharedPreferences("DtcFixPROPref", 0);
        final SharedPreferences.Editor DTCPrefEdit = DTCPref.edit();
        String result = "";
        DTC_03_U_Network main;

        public Wifi_ClearDtc_task(DTC_03_U_Network main) {
            this.main = main;
        }

        @Override
        protected void onProgressUpdate(String... p) {
            // p[0]: gelen veri
            // p[1]: "result" ya da "diger"
            if (p[1].equalsIgnoreCase("result")) {
            } else if (p[1].equalsIgnoreCase("diger")) {
            }
        }

        @Override
        protected void onPreExecute() {
            // progress bar göster
            wifi_PD = new ProgressDialog(DTC_03_U_Network.this);
            wifi_PD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Same dialog as the read task except for its title.
            wifi_PD.setTitle(DTC_03_U_Network.this.getString(R.string.dialog_loading_title));
            wifi_PD.setMessage(DTC_03_U_Network.this.getString(R.string.dialog_loading_body));
            wifi_PD.setCancelable(false);
            wifi_PD.setIndeterminate(false);
            wifi_PD.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String gelenVeri = null;
                prefs = PreferenceManager.getDefaultSharedPreferences(DTC_03_U_Network.this);
                // Opens a new connection; the previous socket task closed its own in its finally
                // block.
                wSocket = new Socket(Global.WIFI_ADRES, Global.WIFI_PORT);
                // An adapter that stops answering fails the read after 30 s, as on Bluetooth.
                wSocket.setSoTimeout(30000);


                // The clear request is the first thing sent, before the reset and setup; its reply
                // is read to the prompt and discarded.
                sendCmd(wSocket, "04");
                gelenVeri = readDigerData(wSocket, 1);
                publishProgress(gelenVeri, "diger");

                // After the clear, the same setup sequence and 03 request as Wifi_03_task follow
                // on the same socket.
                sendCmd(wSocket, "AT Z");
                gelenVeri = readDigerData(wSocket, 1);
                publishProgress(gelenVeri, "diger");

                sendCmd(wSocket, "AT E0");
                gelenVeri = readDigerData(wSocket, 1);
                publishProgress(gelenVeri, "diger");

                sendCmd(wSocket, "AT L0");
                gelenVeri = readDigerData(wSocket, 1);
                publishProgress(gelenVeri, "diger");

                sendCmd(wSocket, "AT SP 0");
                gelenVeri = readDigerData(wSocket, 1);
                publishProgress(gelenVeri, "diger");

                //Asıl Kod
                sendCmd(wSocket, "03");
                gelenVeri = readVinData(wSocket, 1);

                // Overwrites FULL_RESPONSE and MODIFIED_RESPONSE1 with the reply read after
                // clearing.
                String res_cevap = filtreden_Gecir(gelenVeri);//Gelen veriye bizlere göre çevir.

                publishProgress(res_cevap, "result");

                //Son Dataya Çeviri
                if (res_cevap.length() == 0 || res_cevap.equals("03") || res_cevap.equals("43")) {
                    res_cevap = "0000";
                }

                String temizCevap = res_cevap.replaceAll("[ ]|[\r\n]", "");

                int start = 0;
                String kod;

                // Same branch rules as Wifi_03_task: a 43 frame, a framed reply with colons, an
                // echoed 0343 start, or the padded fallback.
                if (temizCevap.substring(0, 2).equals("43") && (temizCevap.length() <= 28) && (temizCevap.length() % 4 == 0)) {
                    kod = temizCevap.replaceAll("4300", "");
                    start = 4;
                } else if (res_cevap.contains(":")) {
                    kod = res_cevap.replaceAll("[\r\n].:", "");
                    start = 7;
                } else if (temizCevap.substring(0, 4).equals("0343")) {
                    kod = res_cevap.replaceAll("[\r\n]", "");
                    start = 6;
                    if (kod.length() % 4 == 0) {
                        kod = kod + "00";
                    }
                } else {
                    kod = res_cevap.replaceAll("[ ]43|^43|[\r\n]43|[\r\n]", "");

                    if (kod.length() % 4 == 2) {
                        kod = kod + "00";
                    } else if (kod.length() % 4 == 1) {
                        kod = kod + "000";
                    } else if (kod.length() % 4 == 3) {
                        kod = kod + "0";
                    }
                }

                Global.MODIFIED_RESPONSE2 = kod;
                final StringBuilder sb = new StringBuilder();

                // Decode Data Pairs
                byte b;
                char c;
                int harfIndex;
                // Same four-character decode; only U codes up to the first end marker are kept.
                for (int i = start, n = kod.length(); i < n; i += 4) {
                    b = hexStringToByteArray(kod.charAt(i));
                    harfIndex = (b & 0xC0) >> 6;
                    String text = dtcLetters[harfIndex] + "";
                    c = (char) ((b & 0x30) >> 4);
                    text += hexArray[c] + kod.substring(i + 1, i + 4);

                    String code = text;

                    Log.e("dtc", code);
                    // Sadece U (network) kodları listelenir
                    if (harfIndex != 3) {
                        continue;
                    }
                    if (code.equals("P0000") || code.equals("U3FFF") || code.equals("U3F00")) {
                        break;
                    }

                    sb.append(code);
                    sb.append('\n');

                }

                Log.e("SONUC", res_cevap);
                wifi_PD.dismiss();


                // An empty string here means no U codes remain, which dataOk shows as no errors.
                return sb.toString();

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
                // Closes the clear connection on every path.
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
            if (result != null) {
                mHandler.obtainMessage(DATA_OK, result).sendToTarget();
            }
            // Sets the list layout again before dataOk replaces the loading line with the new
            // result.
            setContentView(R.layout.trouble_codes);
        }

    }


}
