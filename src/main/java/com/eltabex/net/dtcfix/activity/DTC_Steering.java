/*
 * Reads diagnostic trouble codes from a vehicle module through an AT-command OBD adapter, over
 * Bluetooth or a Wi-Fi TCP socket as chosen in preferences, and lists each code with a localized
 * description from a local SQLite table. onCreate starts either GetTroubleCodesTask, guarded by a
 * 30 s watchdog, or Wifi_Steering_task. Both send a fixed series of adapter settings and then a
 * code request, filter the raw reply through filtreden_Gecir and post DATA_OK with
 * newline-separated codes to mHandler. mHandler hands that text to dataOk, which looks each code
 * up, fills the list and logs it to a server and a local log table; every other message shows a
 * toast and finishes the activity. The clear menu item reconnects, sends one more request and
 * reruns the read; the connection fields, progress dialogs and Global response strings are shared
 * by all these paths.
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
import com.eltabex.net.dtcfix.Komutlar.ATCF642Command;
import com.eltabex.net.dtcfix.Komutlar.ATCM4FFCommand;
import com.eltabex.net.dtcfix.Komutlar.ATFCSD300000Command;
import com.eltabex.net.dtcfix.Komutlar.ATFCSH242Command;
import com.eltabex.net.dtcfix.Komutlar.ATFCSM1Command;
import com.eltabex.net.dtcfix.Komutlar.ATH1Command;
import com.eltabex.net.dtcfix.Komutlar.ATICommand;
import com.eltabex.net.dtcfix.Komutlar.ATR1Command;
import com.eltabex.net.dtcfix.Komutlar.ATS1Command;
import com.eltabex.net.dtcfix.Komutlar.ATSH242Command;
import com.eltabex.net.dtcfix.Komutlar.ATSTAFCommand;
import com.eltabex.net.dtcfix.Komutlar.Command0104;
import com.eltabex.net.dtcfix.Komutlar.LineFeedOnCommand;
import com.eltabex.net.dtcfix.Komutlar.TroubleCodes_STEERING;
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

public class DTC_Steering extends AppCompatActivity {

    private static final String TAG = DTC_Steering.class.getName();

    /**
     * Message codes posted to mHandler from onCreate and the tasks; the handler's switch turns
     * each non-data code into a toast and a finish, and the OBD_COMMAND_FAILURE codes also set a
     * Global flag.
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
     * The current Bluetooth read. The watchdog in onCreate cancels it if it is still RUNNING after
     * 30 s, and the clear path borrows its closeSocket and then replaces it with a fresh task.
     */
    private GetTroubleCodesTask gtct;
    /**
     * Bluetooth address from bluetooth_list_preference; null or empty means no device was chosen,
     * which onCreate reports as NO_BLUETOOTH_DEVICE_SELECTED.
     */
    private String remoteDevice;
    /**
     * Set by GetTroubleCodesTask and reused by the Bluetooth clear path, which connects to the
     * same device without looking it up again; sock is overwritten by every new connection.
     */
    private BluetoothDevice dev = null;
    private BluetoothSocket sock = null;
    /**
     * Created in GetTroubleCodesTask.onPreExecute, dismissed in its onPostExecute and again by the
     * clear thread before the rerun.
     */
    private ProgressDialog progressDialog;
    /**
     * Shared by both Wi-Fi tasks; each onPreExecute replaces it with a new dialog.
     */
    private ProgressDialog wifi_PD;
    /**
     * These three are created only in dataOk; saveDTCLogToLocalStorage uses db_log, so no log
     * reply can be stored before dataOk has run.
     */
    private DatabaseHelper mDBHelper;
    private SQLiteDatabase mDb;
    private DatabaseHelper2 db_log;

    /**
     * Indexed by the top two bits of a code's first hex digit: 0-3 give P, 4-7 C, 8-B B and C-F U.
     */
    protected static final char[] dtcLetters = {'P', 'C', 'B', 'U'};

    /**
     * TCP link to the Wi-Fi adapter; each Wi-Fi task opens a new one and closes it in its finally
     * block.
     */
    private Socket wSocket = null;
    /**
     * Assigned in onCreate from the default shared preferences before any setting is read.
     */
    @Inject
    SharedPreferences prefs;

    /**
     * Kept apart from mHandler so that removeCallbacksAndMessages(null) in the read task drops
     * only the watchdog and never a pending result or error message.
     */
    private final Handler timeout_handler = new Handler();

    /**
     * The decoding loops index it with a two-bit value, so only its first four entries, 0 to 3,
     * are reached there.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.title_activity_trouble_codes) + " (STEERING)");
        // Cleared so log entries sent from this screen never carry responses left over from an
        // earlier read.
        Global.FULL_RESPONSE = "";
        Global.MODIFIED_RESPONSE1 = "";
        Global.MODIFIED_RESPONSE2 = "";
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Locks the screen to the orientation it started in, so turning the device does not
        // recreate the activity while a task holds the adapter connection.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The defaults apply when the preferences were never set; the port is stored as text.
        Global.WIFI_ADRES = prefs.getString("wifi_baglanti_adresi_preference", "192.168.0.10");
        // A non-numeric port string makes parseInt throw here, before any task starts.
        Global.WIFI_PORT = Integer.parseInt(prefs.getString("wifi_baglanti_portu_preference","35000"));
        Global.BAGLANTI_YONTEMI = prefs.getBoolean("baglanti_yontemi_preference", false);

        remoteDevice = prefs.getString("bluetooth_list_preference", null);
        // true selects the Wi-Fi socket path; false selects Bluetooth, which needs a stored device
        // address.
        if(Global.BAGLANTI_YONTEMI) {
            Wifi_Steering_task wifi_steering_task = new Wifi_Steering_task(this);
            wifi_steering_task.execute("");
        } else {
            if (remoteDevice == null || "".equals(remoteDevice)) {
                mHandler.obtainMessage(NO_BLUETOOTH_DEVICE_SELECTED).sendToTarget();
            } else {
                gtct = new GetTroubleCodesTask();
                gtct.execute(remoteDevice);
                // Watchdog: if the read is still RUNNING after 30000 ms, cancel(true) interrupts
                // its thread, the timeout flag is set and the activity finishes. A cancelled
                // AsyncTask never gets onPostExecute, so no DATA_OK follows.
                timeout_handler.postDelayed(() -> {
                    if (gtct.getStatus() == AsyncTask.Status.RUNNING) {
                        gtct.cancel(true);
                        Global.ELM_BAGLANTI_TIMEOUT_HATA = true;
                        finish();
                    }
                }, 30000L);
            }
        }
    }

    /**
     * Bluetooth read. onPreExecute shows the progress dialog; doInBackground connects, sends 18
     * configuration commands and the code request; onPostExecute sets the list layout and passes
     * any result to mHandler.
     */
    private class GetTroubleCodesTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the back key cannot dismiss it while the adapter is being
            // configured.
            progressDialog = new ProgressDialog(DTC_Steering.this);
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
            // wait() needs the monitor of the object it is called on, so the task's own monitor is
            // held here. Nothing notifies it, so each wait(550) acts as a 550 ms pause, cut short
            // by the watchdog's interrupt, which surfaces as InterruptedException and
            // OBD_COMMAND_FAILURE_IE.
            synchronized (this) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                dev = mBluetoothAdapter.getRemoteDevice(params[0]);
                // Discovery is cancelled before connecting because an ongoing scan slows Bluetooth
                // connections. Without the scan permission it can't be, and the connect still runs.
                try {
                    mBluetoothAdapter.cancelDiscovery();
                } catch (SecurityException e) {
                }
                try {
                    // A failed connect returns before the inner try, so that try's finally does
                    // not run; onPostExecute then receives null, and only CANNOT_CONNECT_TO_DEVICE
                    // reaches the handler.
                    sock = BluetoothManager.connect(dev);
                } catch (Exception e) {
                    mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget();
                    return null;
                }
                String result = "";

                try {
                    // Let's configure the connection.
                    onProgressUpdate(1);
                    // Progress runs from 1 to 20 to match setMax(20): steps 1 to 19 surround the
                    // 18 settings and step 20 follows the code request.
                    try {
                        new ObdResetCommand().run(sock.getInputStream(), sock.getOutputStream());
                    } catch (Exception e) {
                        // a failed reset does not stop the configuration
                    }
                    onProgressUpdate(2);
                    // Each of the 18 settings is followed by a 550 ms wait, so configuration alone
                    // takes about 18 × 550 = 9900 ms of the watchdog's 30 s.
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
                    // Fixes the protocol to ISO 15765-4 CAN instead of letting the adapter search;
                    // the Wi-Fi path sends AT SP 6 at the same point.
                    new SelectProtocolCommand(ObdProtocols.ISO_15765_4_CAN).run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(11);
                    wait(550);
                    new AdaptiveTimingCommand(0).run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(12);
                    wait(550);
                    new ATSTAFCommand().run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(13);
                    wait(550);
                    new ATFCSH242Command().run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(14);
                    wait(550);
                    new ATFCSD300000Command().run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(15);
                    wait(550);
                    new ATFCSM1Command().run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(16);
                    wait(550);
                    new ATCF642Command().run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(17);
                    wait(550);
                    new ATCM4FFCommand().run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(18);
                    wait(550);
                    new ATSH242Command().run(sock.getInputStream(), sock.getOutputStream());
                    onProgressUpdate(19);
                    wait(550);

                    // ModifiedDTC overrides getResult to pass rawData through filtreden_Gecir,
                    // which records Global.FULL_RESPONSE and MODIFIED_RESPONSE1 for the log
                    // entries that dataOk sends.
                    ModifiedDTC dtcCommand = new ModifiedDTC();
                    dtcCommand.run(sock.getInputStream(), sock.getOutputStream());
                    result = dtcCommand.getFormattedResult();
                    Log.e("sonuc", result);
                    onProgressUpdate(20);
                    // Reached only after the code request succeeded; removing the watchdog here
                    // stops it from cancelling a read that already has its codes.
                    timeout_handler.removeCallbacksAndMessages(null);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("DTCERR", e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
                    return null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // the watchdog's interrupt carries no message, which Log refuses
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
                    // Runs on success and on every configuration failure, so the socket is already
                    // closed when onPostExecute runs.
                    closeSocket(sock);
                }

                return result;
            }
        }

        /**
         * Null-safe, and a failing close is only logged, so any path can call it; the Bluetooth
         * clear path also uses it through gtct.
         */
        public void closeSocket(BluetoothSocket socket) {
            if(socket != null) {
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
            // Moves the progress to the step number passed in, out of the 20 set in onPreExecute.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // This is posted instead of calling dataOk directly, so setContentView below runs
            // first. The handler runs on the main looper after this method returns, and dataOk
            // looks up R.id.listView in that layout. A failure returns null, which isn't posted.
            if (result != null) {
                mHandler.obtainMessage(DATA_OK, result).sendToTarget();
            }
            setContentView(R.layout.trouble_codes);
        }

    }

    /**
     * Returns the hex digit's value shifted into the high nibble as a byte: '4' gives 0x40, and
     * 'C' gives 0xC0, stored as -64. Character.digit returns -1 for a non-hex character, which
     * becomes 0xF0 and decodes as U3.
     */
    private byte hexStringToByteArray(char s) {
        return (byte) (Character.digit(s, 16) << 4);
    }

    /**
     * Reads the reply to the code request: it waits 400 ms, collects bytes up to the > prompt and
     * strips line breaks and spaces. The reply then arrives as one run of hex digits, which the
     * filter strings and the 14-character stride are written against.
     */
    private String readVinData(Socket socket, int func) throws Exception {
        String data;
        Thread.sleep(400);
        InputStream in = socket.getInputStream();
        StringBuilder res = new StringBuilder();
        char b;
        // read until `>` arrives
        while (true) {
            // Blocks until a byte arrives. On Wi-Fi the 30 s socket timeout turns a silent adapter
            // into a SocketTimeoutException, which the tasks report as OBD_COMMAND_FAILURE_IO.
            int r = in.read();
            // a link that ends before the prompt fails the read
            if (r == -1) {
                throw new IOException("connection closed before the prompt");
            }
            // read returns a value from 0 to 255, and ASCII bytes map to the same char, which is
            // all the prompt check and the hex text need.
            b = (char) (byte) r;
            if (b == '>') {
                break;
            }
            res.append(b);
        }
        data = res.toString();
        data = data.trim();
        data = data.replaceAll("[\n]|[\r]|[ ]", ""); // remove line breaks and spaces

        return data;
    }

    /**
     * Reads the reply to a setting up to the > prompt after a 400 ms pause, trimming only the ends
     * and keeping inner spaces and line breaks. Waiting for the prompt keeps one reply from
     * spilling into the next command's read.
     */
    private String readDigerData(Socket socket, int func) throws Exception {
        Thread.sleep(400);
        InputStream in = socket.getInputStream();

        StringBuilder res = new StringBuilder();

        char b;
        // read until `>` arrives
        while (true) {
            int r = in.read();
            // a link that ends before the prompt fails the read
            if (r == -1) {
                throw new IOException("connection closed before the prompt");
            }
            b = (char) (byte) r;
            if (b == '>') {
                break;
            }
            res.append(b);
        }

        return res.toString().trim();
    }
    /**
     * Appends the carriage return that ends a command line for the adapter; getBytes uses the
     * platform default charset, which leaves these ASCII commands unchanged.
     */
    private void sendCmd(Socket socket, String cmd) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write((cmd + "\r").getBytes());
        out.flush();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.trouble_codes, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the clear-codes item is handled here; the superclass gets every other item.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_clear_codes) {
            DTC_Sil();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the adapter's raw reply text unparsed.
     */
    public class ClearDTC extends ResetTroubleCodesCommand {
        @Override
        public String getResult() {
            return rawData;
        }
    }

    /**
     * Clearing always goes through the confirmation dialog first.
     */
    private void DTC_Sil() {
        DTC_Sil_showAlertDialog();
    }

    private void DTC_Sil_showAlertDialog() {
        // The dialog has only a positive button, so closing it any other way leaves the list
        // untouched.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.dikkat_uyari_title));
        alertDialog.setMessage(getString(R.string.silme_uyari));
        alertDialog.setPositiveButton(getString(R.string.devam),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        // The list shows a single loading row while the clear and the rerun are in
                        // progress; dataOk later replaces it with the new result.
                        List<String> response = new ArrayList<>();
                        response.add(getString(R.string.dialog_loading_body));
                        // findViewById needs the trouble_codes layout, which only an earlier
                        // read's onPostExecute sets.
                        ListView listView = findViewById(R.id.listView);
                        DTC_Steering dtc_steering = DTC_Steering.this;
                        listView.setAdapter(new ArrayAdapter(dtc_steering, android.R.layout.simple_list_item_1, response));
                        listView.setTextFilterEnabled(true);
                        dialog.dismiss();
                        if(!Boolean.TRUE) {
                            Global.ABONE_OL = true;
                            finish();
                        } else {
                            if (Global.BAGLANTI_YONTEMI) {
                                // Wi-Fi: Wifi_ClearDtc_task sends the extra request and rereads
                                // the codes on its own socket.
                                Wifi_ClearDtc_task wifi_clearDtc_task = new Wifi_ClearDtc_task(DTC_Steering.this);
                                wifi_clearDtc_task.execute("");
                            } else {
                                // Off the UI thread, since connect blocks.
                                new Thread(() -> {
                                    try {
                                        // Reuses dev from the first read, so the Bluetooth clear
                                        // path depends on a Bluetooth read having run in this
                                        // activity.
                                        sock = BluetoothManager.connect(dev);
                                    } catch (Exception e) {
                                        mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget();
                                        return;
                                    }
                                    try {
                                        // Any failure or reply of this request is ignored; the
                                        // rerun below happens either way.
                                        Command0104 command0104 = new Command0104();
                                        command0104.run(sock.getInputStream(), sock.getOutputStream());
                                        command0104.getFormattedResult();
                                    } catch (Exception e) {
                                    }
                                    // Back on the main thread, the clear connection is closed
                                    // before the new task connects. The task overwrites the shared
                                    // sock field with its own socket, after which the old one
                                    // could no longer be reached to close it.
                                    runOnUiThread(() -> {
                                        gtct.closeSocket(sock);
                                        progressDialog.dismiss();
                                        gtct = new GetTroubleCodesTask();
                                        gtct.execute(remoteDevice);
                                    });
                                }).start();
                            }
                        }
                    }
                });
        alertDialog.show();
    }

    /**
     * Pairs two string-array resources by index into a map. The values array must be at least as
     * long as the keys array or indexing it throws; extra values are dropped, and a repeated key
     * keeps its last value.
     */
    Map<String, String> getDict(int keys, int values) {
        String[] ping_keys = getResources().getStringArray(keys);
        String[] ping_values = getResources().getStringArray(values);
        Map<String, String> result = new HashMap<>();
        int keyCount = ping_keys.length;

        for(int i = 0; i < keyCount; ++i) {
            result.put(ping_keys[i], ping_values[i]);
        }

        return result;
    }

    /**
     * Both toast helpers use the application context and differ only in duration.
     */
    public void makeToast(String text) {
        Context context = getApplicationContext();
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    public void makeToastLong(String text) {
        Context context = getApplicationContext();
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    /**
     * Created while the activity is constructed on the main thread, so its messages run there;
     * onCreate, the AsyncTasks and the clear thread all post to it.
     */
    private Handler mHandler = new Handler((m) -> {
        Log.d(TAG, "Message received on handler");

        // Every case except DATA_OK ends the activity. IO and NODATA set ELM_ERISIM_HATA, UTC sets
        // ELM_BAGLANTI_KONTAK_HATA, and the other OBD failures set ELM_BAGLANTI_HATA.
        switch (m.what) {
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
            case DATA_OK:
                // m.obj is the newline-separated code string posted by onPostExecute; an empty
                // string means the read found no codes.
                dataOk((String)m.obj);
                break;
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
        }
        // Returning false lets the Handler also run its own handleMessage, which for this plain
        // Handler does nothing more.
        return false;
    });

    /**
     * Calls updateDataBase on the code database, looks up each code's description in the device
     * language, logs each code, then fills the list. It needs the trouble_codes layout already
     * set, which the posting of DATA_OK in onPostExecute provides.
     */
    private void dataOk(String result) {
        db_log = new DatabaseHelper2(this);
        mDBHelper = new DatabaseHelper(this);

        try {
            // The Error is not caught here, so a failed database update stops the app on the main
            // thread instead of showing a list without descriptions.
            mDBHelper.updateDataBase();
        } catch (IOException mIOException) {
            throw new Error("UnableToUpdateDatabase");
        }

        mDb = mDBHelper.getWritableDatabase();
        ListView listView = findViewById(R.id.listView);
        Map<String, String> dict = getDict(R.array.dtc_keys, R.array.dtc_values);
        List<String> res = new ArrayList<>();
        int adet = 0;
        if (result != null && !result.equals("")) {
            // Codes are separated by line breaks, and split drops the trailing empty entry left by
            // a final '\n', so "C0123\nB1ABC\n" gives two codes.
            String[] codes = result.split("\n");

            for (String code : codes) {
                // These values stay when no table row matches: description "..." and detay_varmi
                // "0". A match sets detay_varmi to "1".
                String desc = "...";
                String detay_varmi = "0";

                /*sqlite*/
                Cursor c1 = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE MARKA_ID=? AND DTC=? ", new String[]{String.valueOf(Global.MARKA_ID), code});
                // Up to three lookups, each reading only the first matching row: the code for the
                // current Global.MARKA_ID, then for MARKA_ID '0', then for any brand. When
                // MARKA_ID is already "0", a miss on the first lookup ends the search.
                if (c1 != null && c1.getCount() > 0) {
                    c1.moveToFirst();
                    // The column follows the locale string, case-insensitively: one containing tr_
                    // or az_ reads DETAY_TR, de_ reads DETAY_DE, ru_ DETAY_RU, fr_ DETAY_FR, and
                    // anything else, such as en_US, reads DETAY_EN.
                    if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*")) {
                        desc = c1.getString(0);
                    } else if (Global.LOCALE_DIL.matches("(?i).*de_.*")) {
                        desc = c1.getString(2);
                    } else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) {
                        desc = c1.getString(3);
                    } else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) {
                        desc = c1.getString(4);
                    } else {
                        desc = c1.getString(1);
                    }
                    c1.close();
                    detay_varmi = "1";
                } else {
                    c1.close();
                    if (!Global.MARKA_ID.equals("0")) {
                        c1 = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE MARKA_ID='0' AND DTC=? ", new String[]{code});
                        if (c1 != null && c1.getCount() > 0) {
                            c1.moveToFirst();
                            if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*")) {
                                desc = c1.getString(0);
                            } else if (Global.LOCALE_DIL.matches("(?i).*de_.*")) {
                                desc = c1.getString(2);
                            } else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) {
                                desc = c1.getString(3);
                            } else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) {
                                desc = c1.getString(4);
                            } else {
                                desc = c1.getString(1);
                            }
                            c1.close();
                            detay_varmi = "1";
                        } else {
                            c1.close();
                            // Last lookup: any brand's row for this code, whichever the query
                            // returns first.
                            c1 = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE DTC=? ", new String[]{code});
                            if (c1 != null && c1.getCount() > 0) {
                                c1.moveToFirst();
                                if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*")) {
                                    desc = c1.getString(0);
                                } else if (Global.LOCALE_DIL.matches("(?i).*de_.*")) {
                                    desc = c1.getString(2);
                                } else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) {
                                    desc = c1.getString(3);
                                } else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) {
                                    desc = c1.getString(4);
                                } else {
                                    desc = c1.getString(1);
                                }
                                c1.close();
                                detay_varmi = "1";
                            } else {
                                c1.close();
                            }
                        }
                    }
                }

                if(!Boolean.TRUE) {
                    detay_varmi = detay_varmi.concat(" ##");
                }
                // One server log call per code, made before the row is added; saveDTCLogToServer's
                // listeners handle the reply later, on the main thread.
                saveDTCLogToServer(code, detay_varmi);

                // The row text is the code followed by its description, for example "C0123 : ..."
                // when nothing matched.
                res.add(code + " : " + desc);
                ++adet;
            }
            if(!Boolean.TRUE) {
                res.clear();
                res.add(getString(R.string.dikkat_uyari_title) + " " + adet + " " + getString(R.string.abonelik_uyarisi));
            }
        } else {
            // With no codes, the list gets one "no errors" row and the log gets a single entry
            // with an empty code and "Steering" in the detail field.
            res.add(getString(R.string.text_noerrors));
            String kodsuz_temp = "Steering";
            if(!Boolean.TRUE) {
                kodsuz_temp = kodsuz_temp.concat(" ##");
            }
            saveDTCLogToServer("", kodsuz_temp);
        }
        // This adapter replaces the loading row set by the clear dialog, if there is one.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, res));
        listView.setTextFilterEnabled(true);
        if(!Boolean.TRUE) {
            listView.setOnItemClickListener((parent, view, position, id) -> {
                Global.ABONE_OL = true;
                finish();
            });
        }

    }

    /**
     * Posts one log entry as form fields to Global.LOG_URL_SAVE_ADDRES and then also records it
     * locally. islendi_server is 1 when the JSON reply has error false, and 0 when it has error
     * true or the request fails. A reply that is not JSON or lacks the error field is only printed
     * and is not stored locally.
     */
    private void saveDTCLogToServer(String dtccode, String detay_varmi) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Global.LOG_URL_SAVE_ADDRES,
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        // The Global response strings are read when the reply arrives, not when
                        // the request was made.
                        if (!obj.getBoolean("error")) {
                            saveDTCLogToLocalStorage(dtccode, detay_varmi, 1, Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2, Global.BAGLANTI_YONTEMI_STR);
                        } else {
                            saveDTCLogToLocalStorage(dtccode,detay_varmi,0, Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2, Global.BAGLANTI_YONTEMI_STR);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> saveDTCLogToLocalStorage(dtccode,detay_varmi,0, Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2, Global.BAGLANTI_YONTEMI_STR)) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Unix time in seconds, taken when getParams is called; for example 12345678 ms
                // gives 12345.
                long utc = System.currentTimeMillis() / 1000L;
                Map<String, String> params = new HashMap<>();
                params.put("islem","vin_log_kaydet");
                params.put("vin_number", Global.VIN_CODE);
                params.put("device_id",Global.DEVICE_ID);
                params.put("dtc_code",dtccode);
                params.put("dtc_detay",detay_varmi);
                params.put("kayit_tarih","" + utc);
                params.put("local_dil",Global.LOCALE_DIL);
                params.put("app_name", getString(R.string.app_name) + " - " + Global.APP_VERSIYON);
                params.put("full_response", Global.FULL_RESPONSE);
                params.put("modified_response1", Global.MODIFIED_RESPONSE1);
                params.put("modified_response2", Global.MODIFIED_RESPONSE2);
                params.put("baglanti_yontemi_str", Global.BAGLANTI_YONTEMI_STR);
                params.put("mail_adres", Global.MAIL_ADRES);

                return params;
            }
        };

        // Volley runs the request off the main thread and delivers the listeners on it.
        com.eltabex.net.dtcfix.db.VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * db_log must already exist; dataOk creates it before it makes any log call.
     */
    private void saveDTCLogToLocalStorage(String dtccode, String detay_varmi, int islendi_server, String full_response, String modified_response1, String modified_response2, String baglanti_yontemi) {
        db_log.add_vin_dtc_log(Global.VIN_CODE, dtccode, detay_varmi, Global.DEVICE_ID, islendi_server, full_response, modified_response1, modified_response2, baglanti_yontemi, "", Global.BAGLANTI_ISLEM_ID);
    }

    /*Wifi Task*/
    private class Wifi_Steering_task extends AsyncTask<String, String, String> {
        /**
         * Starts as "" and is set to null only by the generic catch; the success path returns its
         * own string, so the final return yields null.
         */
        String result = "";
        final SharedPreferences DTCPref =  DTC_Steering.this.getApplicationContext().getSharedPreferences("DtcFixPROPref", MODE_PRIVATE);
        final SharedPreferences.Editor DTCPrefEdit = DTCPref.edit();
        DTC_Steering Main;
        public Wifi_Steering_task(DTC_Steering main) {
            Main = main;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if(progress[1].equalsIgnoreCase("result")) {
            } else if(progress[1].equalsIgnoreCase("diger")) {
            }
        }

        /**
         * Wifi_Steering_task: onPreExecute shows wifi_PD; doInBackground opens the socket, sends
         * the adapter settings as raw AT lines and decodes the code reply itself; onPostExecute
         * posts the result as the Bluetooth task does.
         */
        @Override
        protected void onPreExecute() {
            wifi_PD = new ProgressDialog(DTC_Steering.this);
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

                prefs = PreferenceManager.getDefaultSharedPreferences(DTC_Steering.this);
                // The connect uses the stored address and port, and the read timeout below applies
                // to every readDigerData and readVinData call on this socket.
                wSocket = new Socket(Global.WIFI_ADRES, Global.WIFI_PORT);
                // An adapter that stops answering fails the read after 30 s, as on Bluetooth.
                wSocket.setSoTimeout(30000);
                // Each setting's reply is read up to the > prompt before the next setting is sent,
                // so replies never mix.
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

                // Protocol 6 is selected explicitly, at the same point as SelectProtocolCommand in
                // the Bluetooth path.
                sendCmd(wSocket, "AT SP 6");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT AT 0");
                publishProgress(readDigerData(wSocket, 1), "diger");

                // AF is 175 in decimal; in the adapter's 4 ms units that gives a 700 ms reply
                // timeout.
                sendCmd(wSocket, "AT ST AF");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT FC SH 242");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT FC SD 30 00 00");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT FC SM1");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT CF 642");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT CM 4FF");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT SH 242");
                publishProgress(readDigerData(wSocket, 1), "diger");

                // The code request. Its reply goes through readVinData, which removes spaces and
                // line breaks, and then through filtreden_Gecir.
                sendCmd(wSocket, "03 A9 81 12");
                String rawData = readVinData(wSocket, 1);
                String response = filtreden_Gecir(rawData);
                publishProgress(response, "result");
                String data = response;
                // The bare 54281 alternative matches anywhere, so every occurrence is removed, not
                // only a leading one.
                data = data.replaceAll("^54281|54281|[\r\n]54281|[\r\n]",""); // remove the 54281 markers and line breaks
                Log.e("cevap", data);
                // Kept in Global so the log entries that dataOk sends carry the decoded input.
                Global.MODIFIED_RESPONSE2 = data;
                StringBuilder dtcString = new StringBuilder();

                // every 14 characters hold one code; the first nibble gives its letter and first digit
                for(int i = 0; i < data.length(); i = i+14) {
                    // Worked example: a group starting "9ABC" has '9', giving 0x90. (0x90 & 0xC0)
                    // >> 6 = 2 picks 'B', (0x90 & 0x30) >> 4 = 1 gives '1', and the next three
                    // characters "ABC" complete B1ABC. Only the first four of each 14 characters
                    // are read.
                    byte b1 = hexStringToByteArray(data.charAt(i));
                    String a = "" + dtcLetters[(b1 & 0xC0) >> 6];
                    a += hexArray[(b1 & 0x30) >> 4];
                    // substring needs at least four characters left from i; a shorter tail throws,
                    // and the generic catch reports it as OBD_COMMAND_FAILURE.
                    a += data.substring(i+1, i+4);

                    // A group starting "0000" decodes to P0000 and adds no row.
                    if (!a.equals("P0000")) {
                        dtcString.append(a);
                        dtcString.append('\n');
                    }
                }
                Log.e("SONUC", response);
                wifi_PD.dismiss();
                // Codes come back one per line, each ending in '\n' as dataOk's split expects; no
                // codes gives "", which dataOk shows as no errors.
                return dtcString.toString();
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
                // The socket is closed on every path, including success.
                closeSocket(wSocket);
            }

            return result;
        }

        public void closeSocket(Socket socket) {
            if(socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // DATA_OK is posted before setContentView, as in the Bluetooth task, so the layout
            // exists when dataOk runs. A null result posts nothing because the failure was already
            // reported.
            if (result != null) {
                mHandler.obtainMessage(DATA_OK, result).sendToTarget();
            }
            setContentView(R.layout.trouble_codes);
        }
    }

    /*Wifi Task*/
    private class Wifi_ClearDtc_task extends AsyncTask<String, String, String> {
        /**
         * Uses the same fields and result handling as Wifi_Steering_task; result becomes null only
         * through the generic catch.
         */
        String result = "";
        final SharedPreferences DTCPref =  DTC_Steering.this.getApplicationContext().getSharedPreferences("DtcFixPROPref", MODE_PRIVATE);
        final SharedPreferences.Editor DTCPrefEdit = DTCPref.edit();
        DTC_Steering Main;
        public Wifi_ClearDtc_task(DTC_Steering main) {
            Main = main;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if(progress[1].equalsIgnoreCase("result")) {
            } else if(progress[1].equalsIgnoreCase("diger")) {
            }
        }

        @Override
        protected void onPreExecute() {
            wifi_PD = new ProgressDialog(DTC_Steering.this);
            wifi_PD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            wifi_PD.setTitle(getString(R.string.dialog_loading_title));
            wifi_PD.setMessage(getString(R.string.dialog_loading_body));
            wifi_PD.setCancelable(false);
            wifi_PD.setIndeterminate(false);
            wifi_PD.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Opens a fresh socket. The extra request goes out first, then the full setting
            // sequence and the code request again, so the list shows the codes read after that
            // request.
            try {

                prefs = PreferenceManager.getDefaultSharedPreferences(DTC_Steering.this);
                wSocket = new Socket(Global.WIFI_ADRES, Global.WIFI_PORT);
                // An adapter that stops answering fails the read after 30 s, as on Bluetooth.
                wSocket.setSoTimeout(30000);

                // Sent before any setting on this new connection; its reply is read up to the
                // prompt but does not change the outcome.
                sendCmd(wSocket, "01 04");
                String response = readDigerData(wSocket, 1);
                publishProgress(response, "diger");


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

                sendCmd(wSocket, "AT FC SH 242");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT FC SD 30 00 00");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT FC SM1");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT CF 642");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT CM 4FF");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT SH 242");
                publishProgress(readDigerData(wSocket, 1), "diger");

                // From here the decoding matches Wifi_Steering_task, so a change to one needs the
                // same change in the other.
                sendCmd(wSocket, "03 A9 81 12");
                String rawData = readVinData(wSocket, 1);
                String response2 = filtreden_Gecir(rawData);
                publishProgress(response2, "result");
                String data = response2;
                data = data.replaceAll("^54281|54281|[\r\n]54281|[\r\n]",""); // remove the 54281 markers and line breaks
                Log.e("cevap", data);
                Global.MODIFIED_RESPONSE2 = data;
                StringBuilder dtcString = new StringBuilder();

                // every 14 characters hold one code; the first nibble gives its letter and first digit
                for(int i = 0; i < data.length(); i = i+14) {
                    byte b1 = hexStringToByteArray(data.charAt(i));
                    String a = "" + dtcLetters[(b1 & 0xC0) >> 6];
                    a += hexArray[(b1 & 0x30) >> 4];
                    a += data.substring(i+1, i+4);

                    if (!a.equals("P0000")) {
                        dtcString.append(a);
                        dtcString.append('\n');
                    }
                }
                Log.e("SONUC", response2);
                wifi_PD.dismiss();
                return dtcString.toString();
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
            if(socket != null) {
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
            setContentView(R.layout.trouble_codes);
        }
    }

    /**
     * Records the raw reply in Global.FULL_RESPONSE, removes each listed literal everywhere it
     * occurs, in this order, and records the remainder in Global.MODIFIED_RESPONSE1.
     * ModifiedDTC.getResult and both Wi-Fi tasks call it.
     */
    public String filtreden_Gecir(String rawData) {
        String data = rawData;
        Global.FULL_RESPONSE = rawData;
        data = data.replace("SEARCHING...","");
        // This is the code request as readVinData leaves it, with its spaces removed.
        data = data.replace("03A98112","");
        data = data.replace("642037F0311", "");
        data = data.replace("7E8037F0322", "");
        // The longer string must be removed before its prefix on the next line. In the other order
        // "7E8037FA978" would go first and leave "00000000" behind in the data.
        data = data.replace("7E8037FA97800000000", "");
        data = data.replace("7E8037FA978", "");
        data = data.replace("643037FA978", "");
        // Matches the adapter's NO DATA once spaces have been stripped.
        data = data.replace("NODATA", "");

        Global.MODIFIED_RESPONSE1 = data;
        return data;
    }

    /**
     * Code command for the Bluetooth path whose getResult filters rawData through filtreden_Gecir,
     * so the Bluetooth reply is filtered and recorded like the Wi-Fi one.
     */
    public class ModifiedDTC extends TroubleCodes_STEERING {
        @Override
        public String getResult() {
            return filtreden_Gecir(rawData);
        }

    }
}
