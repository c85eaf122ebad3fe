/*
 * Reads transmission trouble codes from the vehicle adapter, looks up a description for each code,
 * shows them in a list, and logs them to a server and to a local database. onCreate picks the
 * transport from preferences. GetTroubleCodesTask runs the library command classes over a
 * Bluetooth socket, while Wifi_Transmission_task writes text commands to a TCP socket and decodes
 * the reply itself. Both tasks return newline-separated codes, which onPostExecute posts as
 * DATA_OK to mHandler for dataOk to show; a failure posts a failure code instead, which toasts and
 * finishes the activity. The raw and filtered replies pass through Global fields set by
 * filtreden_Gecir and go out with each log record, and the clear-codes menu action runs one more
 * command and then repeats the whole read.
 */
package com.eltabex.net.dtcfix.activity;

import android.annotation.SuppressLint;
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
import com.eltabex.net.dtcfix.Komutlar.ATCF7E8Command;
import com.eltabex.net.dtcfix.Komutlar.ATCF7E9Command;
import com.eltabex.net.dtcfix.Komutlar.ATCF7EACommand;
import com.eltabex.net.dtcfix.Komutlar.ATCM5FFCommand;
import com.eltabex.net.dtcfix.Komutlar.ATCM7FFCommand;
import com.eltabex.net.dtcfix.Komutlar.ATFCSD300000Command;
import com.eltabex.net.dtcfix.Komutlar.ATFCSH7E1Command;
import com.eltabex.net.dtcfix.Komutlar.ATFCSH7E2Command;
import com.eltabex.net.dtcfix.Komutlar.ATFCSM1Command;
import com.eltabex.net.dtcfix.Komutlar.ATH1Command;
import com.eltabex.net.dtcfix.Komutlar.ATICommand;
import com.eltabex.net.dtcfix.Komutlar.ATR1Command;
import com.eltabex.net.dtcfix.Komutlar.ATS1Command;
import com.eltabex.net.dtcfix.Komutlar.ATSH7DFCommand;
import com.eltabex.net.dtcfix.Komutlar.ATSH7E1Command;
import com.eltabex.net.dtcfix.Komutlar.ATSH7E2Command;
import com.eltabex.net.dtcfix.Komutlar.ATSTAFCommand;
import com.eltabex.net.dtcfix.Komutlar.Command0104;
import com.eltabex.net.dtcfix.Komutlar.LineFeedOnCommand;
import com.eltabex.net.dtcfix.Komutlar.TroubleCodes_TRANSMISSION;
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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DTC_Transmission extends AppCompatActivity  {

    private static final String TAG = DTC_Transmission.class.getName();

    @Inject
    SharedPreferences prefs;
    /**
     * Bluetooth address from bluetooth_list_preference; null or empty means none was chosen, and
     * it is reused when the clear action restarts the read.
     */
    private String remoteDevice;
    /**
     * Set by GetTroubleCodesTask from remoteDevice; the Bluetooth clear path connects to this same
     * device without looking it up again, so it depends on a read having run first.
     */
    private BluetoothDevice dev = null;
    /**
     * Bluetooth socket shared by the read task and the clear thread; each of them closes it when
     * done, so each new command sequence opens a fresh connection.
     */
    private BluetoothSocket sock = null;
    /**
     * TCP socket to the WiFi adapter, opened anew by each WiFi task and closed in that task's
     * finally block.
     */
    private Socket wSocket = null;
    /**
     * Current read task; the 30 s watchdog checks its status, and the Bluetooth clear path
     * replaces it because a finished AsyncTask can't be executed a second time.
     */
    private GetTroubleCodesTask gtct;
    /**
     * Spinner dialog with a 0 to 22 progress bar, made in GetTroubleCodesTask.onPreExecute and
     * dismissed in its onPostExecute or by the clear path.
     */
    private ProgressDialog progressDialog;
    /**
     * Dialog shown by whichever WiFi task is running; each task makes a new one in onPreExecute.
     */
    private ProgressDialog wifi_PD;

    /**
     * Created while the activity is built on the main thread, so the watchdog runnable posted to
     * it runs on the UI thread.
     */
    private final Handler timeout_handler = new Handler();
    /**
     * Receives the outcome of the background work; the constants below are its message.what
     * values.
     */
    private Handler mHandler;

    /**
     * Message codes for mHandler; a value its switch doesn't list is ignored.
     */
    private static final int CANNOT_CONNECT_TO_DEVICE = 1;
    private static final int NO_BLUETOOTH_DEVICE_SELECTED = 0;
    private static final int OBD_COMMAND_FAILURE = 10;
    private static final int OBD_COMMAND_FAILURE_IO = 11;
    private static final int OBD_COMMAND_FAILURE_UTC = 12;
    private static final int OBD_COMMAND_FAILURE_IE = 13;
    private static final int OBD_COMMAND_FAILURE_MIS = 14;
    private static final int OBD_COMMAND_FAILURE_NODATA = 15;
    private static final int NO_DATA = 3;
    private static final int DATA_OK = 4;
    private static final int CLEAR_DTC = 5;
    /**
     * Built in dataOk, which updates the database file before opening mDb for the description
     * queries.
     */
    private DatabaseHelper mDBHelper;
    private SQLiteDatabase mDb;
    /**
     * Local log store written by saveDTCLogToLocalStorage; dataOk creates it before making any log
     * call, so the later callbacks find it set.
     */
    private DatabaseHelper2 db_log;
    /**
     * Reset command whose getResult returns the adapter's reply text unchanged.
     */
    public class ClearDTC extends ResetTroubleCodesCommand {

        /**
         * <p>getResult.</p>
         *
         * @return a {@link String} object.
         */
        public String getResult() {
            return rawData;
        }

    }

    /**
     * Transmission trouble-code command whose getResult passes the reply through filtreden_Gecir,
     * so each call also records the raw and filtered text in Global.FULL_RESPONSE and
     * Global.MODIFIED_RESPONSE1.
     */
    public class ModifiedDTC extends TroubleCodes_TRANSMISSION {

        /**
         * <p>getResult.</p>
         *
         * @return a {@link String} object.
         */
        public String getResult() {
            return filtreden_Gecir(rawData);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The usual trouble-codes title with " (TRANSMISSION)" appended.
        setTitle(getString(R.string.title_activity_trouble_codes)+" (TRANSMISSION)");

        // Clears the reply texts left by an earlier screen, so the log records of this run carry
        // only this run's replies.
        Global.FULL_RESPONSE = "";
        Global.MODIFIED_RESPONSE1 = "";
        Global.MODIFIED_RESPONSE2 = "";

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //ekran yonunu ayarla
        if(this.getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE){//Landscape mode
            // The current orientation is kept: landscape stays landscape, and any other value,
            // undefined included, goes to the portrait branch.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{//portrait mode
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The callback handler binds to the looper of the thread that builds it, the main thread
        // here, so messages sent from the tasks and the clear thread are handled on the UI thread,
        // where toasts, finish and the list update may run.
        mHandler = new Handler(message -> {
            Log.d(TAG, "Message received on handler");
            // Every case except DATA_OK shows a long toast and finishes the activity. The six
            // OBD_COMMAND_FAILURE codes also set one Global flag: IO and NODATA set
            // ELM_ERISIM_HATA, UTC sets ELM_BAGLANTI_KONTAK_HATA, and the plain, IE and MIS codes
            // set ELM_BAGLANTI_HATA. With no device chosen, ConfigActivity is opened before
            // finishing.
            switch (message.what) {
                case NO_BLUETOOTH_DEVICE_SELECTED:
                    makeToastLong(getString(R.string.text_bluetooth_nodevice));
                    Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case CANNOT_CONNECT_TO_DEVICE:
                    makeToastLong(getString(R.string.text_bluetooth_error_connecting));
                    finish();
                    break;
                case OBD_COMMAND_FAILURE:
                    makeToastLong(getString(R.string.text_obd_command_failure));
                    Global.ELM_BAGLANTI_HATA = true;
                    finish();
                    break;
                case OBD_COMMAND_FAILURE_IO:
                    makeToastLong(getString(R.string.text_obd_command_failure_2)+" IO");
                    Global.ELM_ERISIM_HATA = true;
                    finish();
                    break;
                case OBD_COMMAND_FAILURE_UTC:
                    makeToastLong(getString(R.string.text_obd_command_failure_2)+" UTC");
                    Global.ELM_BAGLANTI_KONTAK_HATA =true;
                    finish();
                    break;
                case OBD_COMMAND_FAILURE_IE:
                    makeToastLong(getString(R.string.text_obd_command_failure)+" IE");
                    Global.ELM_BAGLANTI_HATA = true;
                    finish();
                    break;
                case OBD_COMMAND_FAILURE_MIS:
                    makeToastLong(getString(R.string.text_obd_command_failure)+" MIS");
                    Global.ELM_BAGLANTI_HATA = true;
                    finish();
                    break;
                case OBD_COMMAND_FAILURE_NODATA:
                    makeToastLong(getString(R.string.text_obd_command_failure));
                    Global.ELM_ERISIM_HATA = true;
                    finish();
                    break;
                case DATA_OK:
                    // message.obj is the newline-separated code list a task returned; it is never
                    // null, since onPostExecute posts DATA_OK only for a non-null result.
                    dataOk((String) message.obj);
                    break;
                case NO_DATA:
                    makeToastLong(getString(R.string.text_dtc_no_data));
                    finish();
                    break;

            }
            // Returning false lets the Handler's own handleMessage run after this callback as
            // well.
            return false;
        });

        //wifi baglanir ise baglanti adresini aliver
        Global.WIFI_ADRES = prefs.getString("wifi_baglanti_adresi_preference", "192.168.0.10");
        Global.WIFI_PORT = Integer.parseInt(prefs.getString("wifi_baglanti_portu_preference", "35000"));
        // True selects the WiFi transport, false (the default) Bluetooth.
        Global.BAGLANTI_YONTEMI = prefs.getBoolean("baglanti_yontemi_preference", false);
        remoteDevice = prefs.getString("bluetooth_list_preference", null);

        //wifi baglanti metodu secili ise
        if(Global.BAGLANTI_YONTEMI){
            // The WiFi path posts no watchdog; its socket read timeout of 30 s ends a silent read
            // instead.
            new Wifi_Transmission_task(DTC_Transmission.this).execute("");
        }else{

            // A missing or empty address goes through mHandler rather than a direct call, so the
            // toast and the jump to ConfigActivity happen after onCreate has returned.
            if(remoteDevice==null || "".equals(remoteDevice)){
                mHandler.obtainMessage(NO_BLUETOOTH_DEVICE_SELECTED).sendToTarget();
            }else{
                gtct = new GetTroubleCodesTask();
                gtct.execute(remoteDevice);

                //bluetooth cevap vermez ise task u durduruyor
                timeout_handler.postDelayed(() -> {
                    if (gtct.getStatus() == AsyncTask.Status.RUNNING) {
                        gtct.cancel(true);
                        Global.ELM_BAGLANTI_TIMEOUT_HATA = true;
                        finish();
                    }
                }, 30000);//30sn

            }
        }

    }

    /**
     * Turns one hex digit into a byte holding it in the upper four bits, the only bits the callers
     * read. For example '1' gives 0x10 and 'C' gives (byte) 0xC0, which is -64; a non-hex
     * character gives digit -1, and -1 << 4 cast to byte is 0xF0.
     */
    private byte hexStringToByteArray(char s) {
        return (byte) (Character.digit(s, 16) << 4);
    }

    /**
     * Indexed by the second pair of bits of a code's first hex digit, so only '0' to '3' are ever
     * picked.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Indexed by the top two bits of a code's first hex digit: 0-3 give P, 4-7 give C, 8-B give B
     * and C-F give U.
     */
    protected static final char[] dtcLetters = {'P', 'C', 'B', 'U'};

    /**
     * Appends the carriage return that ends a command, encodes the text in the platform default
     * charset and flushes so the command leaves at once.
     */
    private void sendCmd(Socket s, String cmd) throws IOException {

        OutputStream out = s.getOutputStream();
        cmd += "\r"; // carriage return
        byte[] b = cmd.getBytes();
        out.write(b);
        out.flush();

    }

    /**
     * Same prompt-bounded read as readDigerData, but spaces and line breaks inside the reply are
     * dropped too, so "7E9 10 14\r7E9 21 00" becomes "7E910147E92100", one run of hex for the
     * fixed-width decoding in the WiFi tasks.
     */
    private String readVinData(Socket s, int func) throws Exception {
        Thread.sleep(400);
        int b = 0;
        InputStream in = s.getInputStream();
        StringBuilder res = new StringBuilder();

        // -1 if the end of the stream is reached, which fails the read
        while ((b = in.read()) != -1 && (byte) b != (byte) 62) {
            char c = (char) (byte) b;
            res.append(c);
        }
        if (b == -1) {
            throw new IOException("connection closed before the prompt");
        }
        String temp = res.toString().trim();
        // This line will remove new lines, carriage returns and spaces
        temp = temp.replaceAll("[\n]|[\r]|[ ]", "");
        return temp;

    }

    /**
     * Reads one reply up to '>', after a 400 ms pause; the end of the stream fails the read. Only
     * surrounding whitespace is trimmed.
     */
    private String readDigerData(Socket s, int func) throws Exception {

        Thread.sleep(400);
        int b = 0;
        InputStream in = s.getInputStream();
        StringBuilder res = new StringBuilder();

        // -1 if the end of the stream is reached, which fails the read
        while ((b = in.read()) != -1 && (byte) b != (byte) 62) {
            char c = (char) (byte) b;
            res.append(c);
        }
        if (b == -1) {
            throw new IOException("connection closed before the prompt");
        }
        String temp = res.toString().trim();
        return temp;

    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.trouble_codes, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returning true marks the clear item as handled; any other item goes to the superclass.
        if (item.getItemId() == R.id.action_clear_codes) {
            DTC_Sil();

            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Only opens the confirmation dialog; nothing is sent to the adapter until its positive button
     * is pressed.
     */
    private void DTC_Sil() {

        DTC_Sil_showAlertDialog();

    }

    /**
     * Only a positive button is set, so leaving the dialog any other way sends nothing.
     */
    private void DTC_Sil_showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.dikkat_uyari_title));
        builder.setMessage(getString(R.string.silme_uyari));

        builder.setPositiveButton(getString(R.string.devam), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The list is replaced by a single loading row until dataOk fills it again.
                ArrayList<String> list = new ArrayList<>();
                list.add(getString(R.string.dialog_loading_body));

                ListView listV = findViewById(R.id.listView);
                listV.setAdapter(new ArrayAdapter<String>(DTC_Transmission.this, android.R.layout.simple_list_item_1, list));

                listV.setTextFilterEnabled(true);



                dialog.dismiss();

                if (!Boolean.TRUE) {
                    Global.ABONE_OL = true;
                    finish();
                }else{

                    // Follows the transport chosen in onCreate: the WiFi clear task, or a plain
                    // thread that reconnects over Bluetooth.
                    if(Global.BAGLANTI_YONTEMI){
                        new Wifi_ClearDtc_task(DTC_Transmission.this).execute("");
                    }else{

                        // Off the UI thread, since connect blocks.
                        new Thread(() -> {
                            try {

                                // Connects to dev, the device stored by the last read; that read
                                // closed its socket in its finally block, so a new connection is
                                // needed here.
                                sock = BluetoothManager.connect(dev);

                            } catch (Exception e2) {

                                mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget();
                                return;

                            }

                            // Errors from this command are swallowed, so the re-read below runs
                            // whether or not it succeeded.
                            try {

                                Command0104 command0104 = new Command0104();
                                command0104.run(sock.getInputStream(), sock.getOutputStream());
                                command0104.getFormattedResult();

                            } catch (Exception e) {

                            }

                            // The follow-up runs on the UI thread because the dialog and
                            // AsyncTask.execute must be used there; the socket is closed through
                            // the old task's helper, and a new task is built because an AsyncTask
                            // instance can run only once.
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

        builder.show();
    }

    //get codes from OBD/ECU and populate the arraylist
    private class GetTroubleCodesTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(DTC_Transmission.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(getString(R.string.dialog_loading_title));
            progressDialog.setMessage(getString(R.string.dialog_loading_body));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            // The maximum of 22 matches the numbered steps 1 to 22 in doInBackground.
            progressDialog.setMax(22);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        protected String doInBackground(String... bluetoothIdentifier) {
            String result = "";
            // Holding this task's monitor is what allows the wait(500) calls below; wait outside a
            // synchronized block throws IllegalMonitorStateException.
            synchronized (this) {

                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // Kept in the field so the Bluetooth clear path can reconnect to the same device.
                dev = adapter.getRemoteDevice(bluetoothIdentifier[0]);

                // Discovery is cancelled before connecting, because an active discovery slows the
                // connection attempt. Without the scan permission it can't be, and the connect
                // still runs.
                try {
                    adapter.cancelDiscovery();
                } catch (SecurityException e) {
                }

                try {
                    sock = BluetoothManager.connect(dev);
                } catch (Exception e2) {
                    // A failed connect posts CANNOT_CONNECT_TO_DEVICE and returns null, so
                    // onPostExecute posts nothing more.
                    mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget();
                    return null;
                }

                try {

                    // Let's configure the connection.

                    onProgressUpdate(1);

                    // A failing reset is ignored, so the setup continues with the next command
                    // either way.
                    try {
                        ObdResetCommand Test = new ObdResetCommand();
                        Test.run(sock.getInputStream(), sock.getOutputStream());
                    } catch (Exception e) {

                    }

                    // Steps 2 to 22 each pause 500 ms and then run one command; an exception from
                    // any of them ends the sequence and is routed by the catch blocks below.
                    onProgressUpdate(2);
                    wait(500);
                    new LineFeedOnCommand().run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(3);
                    wait(500);
                    new ATICommand().run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(4);
                    wait(500);
                    new ATCAF0Command().run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(5);
                    wait(500);
                    new ATH1Command().run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(6);
                    wait(500);
                    new ATR1Command().run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(7);
                    wait(500);
                    new ATARCommand().run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(8);
                    wait(500);
                    new ATS1Command().run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(9);
                    wait(500);
                    new ATALCommand().run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(10);
                    wait(500);
                    new SelectProtocolCommand(ObdProtocols.ISO_15765_4_CAN).run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(11);
                    wait(500);
                    new AdaptiveTimingCommand(0).run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(12);
                    wait(500);
                    new ATSTAFCommand().run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(13);
                    wait(500);
                    new ATCF7E8Command().run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(14);
                    wait(500);
                    new ATCM7FFCommand().run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(15);
                    wait(500);
                    new ATSH7DFCommand().run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(16);
                    wait(500);
                    // Only "7E1" or "7E2" in TRANS_ID sends a flow-control header; any other value
                    // skips the command while the step count still advances.
                    if (Global.TRANS_ID.equals("7E1"))
                        new ATFCSH7E1Command().run(sock.getInputStream(), sock.getOutputStream());
                    else if (Global.TRANS_ID.equals("7E2"))
                        new ATFCSH7E2Command().run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(17);
                    wait(500);
                    new ATFCSD300000Command().run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(18);
                    wait(500);
                    new ATFCSM1Command().run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(19);
                    wait(500);
                    // Likewise only "7E9" or "7EA" in TRANS_ID2 selects a second receive filter;
                    // other values send nothing in this step.
                    if (Global.TRANS_ID2.equals("7E9"))
                        new ATCF7E9Command().run(sock.getInputStream(), sock.getOutputStream());
                    else if (Global.TRANS_ID2.equals("7EA"))
                        new ATCF7EACommand().run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(20);
                    wait(500);
                    new ATCM5FFCommand().run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(21);
                    wait(500);
                    // TRANS_ID picks the request header again, with the same two accepted values.
                    if (Global.TRANS_ID.equals("7E1"))
                        new ATSH7E1Command().run(sock.getInputStream(), sock.getOutputStream());
                    else if (Global.TRANS_ID.equals("7E2"))
                        new ATSH7E2Command().run(sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(22);
                    wait(500);
                    ModifiedDTC dtc = new ModifiedDTC();
                    dtc.run(sock.getInputStream(), sock.getOutputStream());

                    // This formatted text is what dataOk receives and splits on newlines.
                    result = dtc.getFormattedResult();

                    Log.e("sonuc",result);

                    onProgressUpdate(28);

                    timeout_handler.removeCallbacksAndMessages(null); //stop the timeout timer because the connection is successful

                    return result;

                }catch (IOException e) {
                    e.printStackTrace();
                    Log.e("DTCERR",e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
                    return null;

                }catch (InterruptedException e) {
                    e.printStackTrace();
                    // the watchdog's interrupt carries no message, which Log refuses
                    Log.e("DTCERR",String.valueOf(e.getMessage()));
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget();
                    return null;

                }catch (UnableToConnectException e) {
                    e.printStackTrace();
                    Log.e("DTCERR",e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget();
                    return null;

                }catch (MisunderstoodCommandException mis) {
                    mis.printStackTrace();
                    Log.e("DTCERR",mis.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget();
                    return null;

                }catch (NoDataException e){
                    Log.e("DTCERR",e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
                    return null;

                }catch (Exception e1) {
                    Log.e("DTCERR",e1.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
                    result = null;

                }finally {
                    // Runs on every exit from this block, success included, so a later command has
                    // to connect again.
                    closeSocket(sock);
                }
            }
            return result;
        }

        /**
         * Accepts null and only logs when close fails; the clear thread calls it as well.
         */
        public void closeSocket(BluetoothSocket socket) {
            if (socket != null)
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
        }

        /**
         * Moves the dialog's bar to the given step.
         */
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            progressDialog.setProgress(progress[0]);
        }

        /**
         * Posts DATA_OK unless result is null, which a failure returns after its failure message.
         */
        protected void onPostExecute(String result) {
            // setContentView runs before DATA_OK is handled, because the message is only queued
            // here and processed after this method returns; dataOk then finds R.id.listView in the
            // new layout.
            progressDialog.dismiss();
            if (result != null) {
                mHandler.obtainMessage(DATA_OK, result).sendToTarget();
            }
            setContentView(R.layout.trouble_codes);
        }
    }

    /**
     * Pairs the two string arrays by index into a map; a repeated key keeps its last value, and a
     * values array shorter than the keys array throws ArrayIndexOutOfBoundsException.
     */
    Map<String, String> getDict(int idkeys, int idvals2) {
        String[] codedict = getResources().getStringArray(idkeys);
        String[] codevals = getResources().getStringArray(idvals2);

        Map<String, String> codes = new HashMap<String, String>();

        int i = 0;
        for (String code : codedict) {
            codes.put(code, codevals[i]);
            i++;
        }
        return codes;
    }

    /**
     * Both toast helpers use the application context; makeToastLong is the one used by the handler
     * cases.
     */
    public void makeToast(String msg){
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public void makeToastLong(String msg){
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    //RUNS ON the UI thread
    @SuppressLint({"WrongConstant", "LongLogTag"})
    private void dataOk(final String result) {

        // Runs once per DATA_OK, so each read, the one after a clear included, rebuilds the
        // helpers and logs its codes again. A failed database update becomes an Error, uncaught on
        // the UI thread, so no list is shown.
        db_log = new DatabaseHelper2(this);

        mDBHelper = new DatabaseHelper(this);
        try {
            mDBHelper.updateDataBase();
        } catch (IOException mIOException) {
            throw new Error("UnableToUpdateDatabase");
        }
        mDb = mDBHelper.getWritableDatabase();

        ListView lstDTC = findViewById(R.id.listView);
        getDict(R.array.dtc_keys, R.array.dtc_values);
        ArrayList<String> list = new ArrayList<>();


        // An empty result means no codes: the list shows the no-errors text and one record with an
        // empty code is logged.
        if (result == null || result.equals("")) {

            list.add(getString(R.string.text_noerrors));

            if(!Boolean.TRUE) {
                saveDTCLogToServer("", "Transmission" + " ##");
            }else{
                saveDTCLogToServer("", "Transmission");
            }

        } else {

            // String.split drops trailing empty strings, so "P0123\nP0456\n" gives the two codes
            // P0123 and P0456; a code that appears twice is looked up, logged and listed twice.
            String[] dtcresult = result.split("\n");

            int dtcsayisi = 0;

            for (String code : dtcresult) {

                String desc = "...";
                String detay_varmi = "0";

                Cursor mCur;

                // Descriptions are looked up in up to three steps: the car's brand in
                // Global.MARKA_ID, then brand '0', then any brand. If nothing matches, desc stays
                // "..." and detay_varmi stays "0"; a match sets it to "1".
                mCur = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE MARKA_ID=? AND DTC=? ", new String[]{String.valueOf(Global.MARKA_ID), code});
                if (mCur != null && mCur.getCount() > 0) {
                    mCur.moveToFirst();
                    // The column follows Global.LOCALE_DIL, ignoring case and matching anywhere in
                    // the text: "tr_" or "az_" picks DETAY_TR, then "de_", "ru_" and "fr_" pick
                    // their own columns, and anything else, such as "en_US", gets DETAY_EN.
                    if( (Global.LOCALE_DIL.matches("(?i).*tr_.*")) || (Global.LOCALE_DIL.matches("(?i).*az_.*")) ){
                        desc = mCur.getString(0);
                    }else if(Global.LOCALE_DIL.matches("(?i).*de_.*")){
                        desc = mCur.getString(2);
                    }else if(Global.LOCALE_DIL.matches("(?i).*ru_.*")){
                        desc = mCur.getString(3);
                    }else if(Global.LOCALE_DIL.matches("(?i).*fr_.*")){
                        desc = mCur.getString(4);
                    }else{
                        desc = mCur.getString(1);
                    }
                    detay_varmi = "1";
                    mCur.close();
                }else if(!Global.MARKA_ID.equals("0")){
                    mCur = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE MARKA_ID='0' AND DTC=? ", new String[]{code});
                    if (mCur != null && mCur.getCount() > 0) {
                        mCur.moveToFirst();
                        if( (Global.LOCALE_DIL.matches("(?i).*tr_.*")) || (Global.LOCALE_DIL.matches("(?i).*az_.*")) ){
                            desc = mCur.getString(0);
                        }else if(Global.LOCALE_DIL.matches("(?i).*de_.*")){
                            desc = mCur.getString(2);
                        }else if(Global.LOCALE_DIL.matches("(?i).*ru_.*")){
                            desc = mCur.getString(3);
                        }else if(Global.LOCALE_DIL.matches("(?i).*fr_.*")){
                            desc = mCur.getString(4);
                        }else{
                            desc = mCur.getString(1);
                        }
                        detay_varmi = "1";
                        mCur.close();
                    }else{
                        // With no ORDER BY, the row used is whichever match SQLite returns first,
                        // so the brand it comes from isn't fixed.
                        mCur = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE DTC=? ", new String[]{code});
                        if (mCur != null && mCur.getCount() > 0) {
                            mCur.moveToFirst();
                            if( (Global.LOCALE_DIL.matches("(?i).*tr_.*")) || (Global.LOCALE_DIL.matches("(?i).*az_.*")) ){
                                desc = mCur.getString(0);
                            }else if(Global.LOCALE_DIL.matches("(?i).*de_.*")){
                                desc = mCur.getString(2);
                            }else if(Global.LOCALE_DIL.matches("(?i).*ru_.*")){
                                desc = mCur.getString(3);
                            }else if(Global.LOCALE_DIL.matches("(?i).*fr_.*")){
                                desc = mCur.getString(4);
                            }else{
                                desc = mCur.getString(1);
                            }
                            detay_varmi = "1";
                            mCur.close();
                        }
                    }
                }

                // abone degilse DTC code sonuna ## ekle
                if(!Boolean.TRUE) {
                    detay_varmi = detay_varmi + " ##";
                }

                // Each code is logged with its found flag, one server request per code.
                saveDTCLogToServer(code,detay_varmi);

                // Each row reads "code : description", e.g. "P0123 : ..." when nothing was found.
                list.add(code + " : " + desc);
                dtcsayisi++;

            }

            // abone degilse kodlar yerine bulunan DTC sayisi ve abonelik uyarisi gosterilir
            if(!Boolean.TRUE) {
                list.clear();
                list.add(getString(R.string.dikkat_uyari_title) + " " + dtcsayisi + " " + getString(R.string.abonelik_uyarisi));
            }

        }


        // The adapter is replaced on each call, so a re-read shows only the newest codes.
        lstDTC.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list));
        lstDTC.setTextFilterEnabled(true);

        if(!Boolean.TRUE) {

            lstDTC.setOnItemClickListener((parent, view, position, id) -> {

                Global.ABONE_OL = true;
                finish();

            });

        }

    }

    /**
     * Posts one log record to Global.LOG_URL_SAVE_ADDRES through the shared Volley queue and then
     * mirrors it into the local log, with sent status 1 when the JSON reply's "error" is false and
     * 0 when it is true or the request fails. A reply that isn't valid JSON is only printed, so no
     * local row is written.
     */
    private void saveDTCLogToServer(final String dtcCode, final String detay_varmi) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Global.LOG_URL_SAVE_ADDRES,
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);

                        if (!obj.getBoolean("error")) {

                            saveDTCLogToLocalStorage(dtcCode, detay_varmi, 1, Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2, Global.BAGLANTI_YONTEMI_STR);

                        } else {

                            saveDTCLogToLocalStorage(dtcCode, detay_varmi, 0, Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2, Global.BAGLANTI_YONTEMI_STR);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                },
                error -> {
                    saveDTCLogToLocalStorage(dtcCode,detay_varmi,0, Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2, Global.BAGLANTI_YONTEMI_STR);

                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // The record time is in whole seconds since the Unix epoch.
                long unixTime = System.currentTimeMillis() / 1000L;

                Map<String, String> params = new HashMap<>();

                // Volley calls getParams when it builds the request body, so these Global values
                // are read at send time, not when saveDTCLogToServer was called.
                params.put("islem", "vin_log_kaydet");
                params.put("device_id", Global.DEVICE_ID);
                params.put("vin_number", Global.VIN_CODE);
                params.put("dtc_code", dtcCode);
                params.put("dtc_detay", detay_varmi);
                params.put("kayit_tarih", unixTime + "");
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

        // The request is queued and this returns at once; the callbacks run later on the main
        // thread and read the Global reply fields at that time.
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * gonderi_durumu is the sent status chosen by saveDTCLogToServer, 1 or 0; the VIN, device and
     * process values come from Global.VIN_CODE, Global.DEVICE_ID and Global.BAGLANTI_ISLEM_ID.
     */
    private void saveDTCLogToLocalStorage(final String dtcCode, final String detay_varmi,int gonderi_durumu, final String full_response, final String modified_response1, final String modified_response2, final String baglanti_yontemi_str) {
        db_log.add_vin_dtc_log(Global.VIN_CODE, dtcCode, detay_varmi, Global.DEVICE_ID, gonderi_durumu, full_response, modified_response1, modified_response2, baglanti_yontemi_str, "", Global.BAGLANTI_ISLEM_ID);
    }

//    Bu fonksiyon obdden veya Wifi den gelen RAW cevabin içerisinden gereksiz dataları siler.
    public String filtreden_Gecir(String rawData) {

        // The untouched reply is stored first, so FULL_RESPONSE keeps it even if the replacements
        // below remove everything.
        Global.FULL_RESPONSE = rawData;

        // String.replace removes every occurrence of each literal, in this order; the WiFi path
        // has already dropped spaces, so a reply containing "NO DATA" reaches the last step as
        // "NODATA".
        String tmString = rawData.replace("SEARCHING...", "");
        tmString = tmString.replace("03A98112", "");
        tmString = tmString.replace("7E8037F0322", "");
        tmString = tmString.replace("643037FA978", "");
        tmString = tmString.replace("NODATA", "");

        // The filtered text is stored for the logs and also returned to the caller.
        Global.MODIFIED_RESPONSE1 = tmString;

        return tmString;

    }

/**
 * WiFi counterpart of GetTroubleCodesTask: it opens a TCP socket, sends text commands one at a
 * time, reads each reply up to the prompt and decodes the code reply itself into newline-separated
 * codes. It returns null after reporting a failure.
 */
private class Wifi_Transmission_task extends AsyncTask<String, String, String> {
    DTC_Transmission main;
    String result = "";

    final SharedPreferences DTCPref = getApplicationContext().getSharedPreferences("DtcFixPROPref", 0);
    final SharedPreferences.Editor DTCPrefEdit = DTCPref.edit();

    public  Wifi_Transmission_task(DTC_Transmission m) {
        this.main = m;
    }

    @Override
    protected void onProgressUpdate(String... result) {

        if (result[1].equalsIgnoreCase("result")) {
        }else if (result[1].equalsIgnoreCase("diger")) {

        }

    }


    @Override
    protected void onPreExecute() {
        wifi_PD = new ProgressDialog(DTC_Transmission.this);
        wifi_PD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        wifi_PD.setTitle(getString(R.string.status_bluetooth_connecting));
        wifi_PD.setMessage(getString(R.string.dialog_loading_body));
        wifi_PD.setCancelable(false);
        wifi_PD.setIndeterminate(false);
        wifi_PD.show();
    }

    @Override
    protected String doInBackground(String... strings) {

        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(DTC_Transmission.this);
            // A failed connect throws IOException and is reported as OBD_COMMAND_FAILURE_IO below.
            wSocket = new Socket(Global.WIFI_ADRES, Global.WIFI_PORT);
            // An adapter that stops answering fails the read after 30 s, as on Bluetooth.
            wSocket.setSoTimeout(30000);

            // Each command is written and its reply read up to the prompt before the next is sent,
            // so one reply can't run into the next; each reply is published with the tag "diger".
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

            sendCmd(wSocket, "AT CF 7E8");
            publishProgress(readDigerData(wSocket, 1), "diger");

            sendCmd(wSocket, "AT CM 7FF");
            publishProgress(readDigerData(wSocket, 1), "diger");

            sendCmd(wSocket, "AT SH 7DF");
            publishProgress(readDigerData(wSocket, 1), "diger");

            // Only "7E1" or "7E2" sends the flow-control header, as in the Bluetooth steps.
            if (Global.TRANS_ID.equals("7E1")){

                sendCmd(wSocket, "AT FC SH 7E1");
                publishProgress(readDigerData(wSocket, 1), "diger");

            }else if (Global.TRANS_ID.equals("7E2")){

                sendCmd(wSocket, "AT FC SH 7E2");
                publishProgress(readDigerData(wSocket, 1), "diger");

            }

            sendCmd(wSocket, "AT FC SD 30 00 00");
            publishProgress(readDigerData(wSocket, 1), "diger");

            sendCmd(wSocket, "AT FC SM1");
            publishProgress(readDigerData(wSocket, 1), "diger");

            if (Global.TRANS_ID2.equals("7E9")){

                sendCmd(wSocket, "AT CF 7E9");
                publishProgress(readDigerData(wSocket, 1), "diger");

            }else if (Global.TRANS_ID2.equals("7EA")){

                sendCmd(wSocket, "AT CF 7EA");
                publishProgress(readDigerData(wSocket, 1), "diger");

            }

            sendCmd(wSocket, "AT CM 5FF");
            publishProgress(readDigerData(wSocket, 1), "diger");

            if (Global.TRANS_ID.equals("7E1")){

                sendCmd(wSocket, "AT SH 7E1");
                publishProgress(readDigerData(wSocket, 1), "diger");

            }else if (Global.TRANS_ID.equals("7E2")){

                sendCmd(wSocket, "AT SH 7E2");
                publishProgress(readDigerData(wSocket, 1), "diger");

            }

                // The code request; readVinData is used here because the decoding below needs the
                // reply without spaces or line breaks.
                sendCmd(wSocket, "03 A9 81 12");
                String rawData = readVinData(wSocket, 1);

                // Filtering also stores the raw and filtered reply in Global for the logs.
                String filtered = filtreden_Gecir(rawData);

                publishProgress(filtered, "result");

                // The read is treated as failed unless "5E981" is present and "5EA81" is absent.
                // In that case the failure is shown on the UI thread and null is returned, which
                // onPostExecute doesn't post.
                if((!filtered.contains("5E981")) || filtered.contains("5EA81")){

                    runOnUiThread(() -> makeToastLong(getString(R.string.text_obd_command_failure)));
                    Thread.sleep(500);
                    finish();
                    return null;

                }

                // Deletes every "5E981" and "5EA81" and any line break, leaving only the hex
                // records; the unanchored alternatives remove each occurrence, not just those at a
                // line start.
                String dtcData = filtered.replaceAll("^5E981|5E981|[\r\n]5E981|^5EA81|5EA81|[\r\n]5EA81|[\r\n]", "");

                // A reply shorter than one 14-character record becomes fourteen zeros, which
                // decode to P0000 and are skipped, so the result is an empty string and dataOk
                // shows the no-errors text.
                if (dtcData.length() < 14) {
                    dtcData = "00000000000000";
                }
                Log.e("cevap", dtcData);

                // The cleaned data is kept in Global so each log record of this read carries it.
                Global.MODIFIED_RESPONSE2 = dtcData;

                StringBuilder sb = new StringBuilder();
                // Records start 14 characters apart and only the first four of each are used, so a
                // last record needs just four characters to be read. With 30 characters, i takes 0
                // and 14, and i = 28 stops the loop since 32 > 30.
                for (int i = 0; i + 4 <= dtcData.length(); i += 14) {

                    byte b = hexStringToByteArray(dtcData.charAt(i));
                    // The first hex digit gives the letter from its top two bits and the second
                    // code digit from the next two, and the next three characters follow
                    // unchanged: "0143" gives P0143 and "C123" gives U0123, because (byte) 0xC0
                    // masked with 0xc0 is 0xC0 again despite the sign.
                    String d = "" + dtcLetters[(b & 0xc0) >> 6] + hexArray[(b & 0x30) >> 4] + dtcData.substring(i + 1, i + 4);

                    // An all-zero record decodes to P0000 and is left out, so the padding never
                    // shows as a code.
                    if (!d.equals("P0000")){
                        sb.append(d);
                        sb.append('\n');
                    }

                }

                Log.e("SONUC",filtered);

                wifi_PD.dismiss();
                // Each code ends with '\n', e.g. "P0143\nU0123\n", which dataOk splits back into
                // codes.
                return sb.toString();

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("DTCERR",e.getMessage());
            mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
            return null;
        }catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("DTCERR",e.getMessage());
            mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget();
            return null;
        }catch (UnableToConnectException e) {
            e.printStackTrace();
            Log.e("DTCERR",e.getMessage());
            mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget();
            return null;
        }catch (MisunderstoodCommandException mis) {
            mis.printStackTrace();
            Log.e("DTCERR",mis.getMessage());
            mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget();
            return null;
        }catch (NoDataException e) {
            Log.e("DTCERR",e.getMessage());
            mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
            return null;
        }catch (Exception e) {
            Log.e("DTCERR",e.getMessage());
            mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
            // The general catch doesn't return, so null reaches the return after the finally
            // block.
            result = null;
        }finally {
            // Runs on every exit, success included; closeSocket accepts null.
            closeSocket(wSocket);
        }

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
        if (result != null) {
            mHandler.obtainMessage(DATA_OK, result).sendToTarget();
        }
        setContentView(R.layout.trouble_codes);
    }

}

    /**
     * Sends "01 04" on a fresh connection, then repeats the WiFi read sequence and returns the
     * codes, so dataOk rebuilds the list afterwards. Unlike Wifi_Transmission_task, it doesn't
     * check the reply for the two markers before decoding.
     */
    private class Wifi_ClearDtc_task extends AsyncTask<String, String, String> {
        DTC_Transmission main;
        String result = "";

        final SharedPreferences DTCPref = getApplicationContext().getSharedPreferences("DtcFixPROPref", 0);
        final SharedPreferences.Editor DTCPrefEdit = DTCPref.edit();

        public  Wifi_ClearDtc_task(DTC_Transmission m) {
            this.main = m;
        }

        @Override
        protected void onProgressUpdate(String... result) {

            if (result[1].equalsIgnoreCase("result")) {
            }else if (result[1].equalsIgnoreCase("diger")) {

            }

        }


        @Override
        protected void onPreExecute() {
            wifi_PD = new ProgressDialog(DTC_Transmission.this);
            wifi_PD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            wifi_PD.setTitle(getString(R.string.dialog_loading_title));
            wifi_PD.setMessage(getString(R.string.dialog_loading_body));
            wifi_PD.setCancelable(false);
            wifi_PD.setIndeterminate(false);
            wifi_PD.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            try {
                prefs = PreferenceManager.getDefaultSharedPreferences(DTC_Transmission.this);
                wSocket = new Socket(Global.WIFI_ADRES, Global.WIFI_PORT);
                // An adapter that stops answering fails the read after 30 s, as on Bluetooth.
                wSocket.setSoTimeout(30000);

                // Sent before the setup commands and read like each of them; its reply is only
                // published, not checked.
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

                sendCmd(wSocket, "AT CF 7E8");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT CM 7FF");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT SH 7DF");
                publishProgress(readDigerData(wSocket, 1), "diger");

                if (Global.TRANS_ID.equals("7E1")){

                    sendCmd(wSocket, "AT FC SH 7E1");
                    publishProgress(readDigerData(wSocket, 1), "diger");

                }else if (Global.TRANS_ID.equals("7E2")){

                    sendCmd(wSocket, "AT FC SH 7E2");
                    publishProgress(readDigerData(wSocket, 1), "diger");

                }

                sendCmd(wSocket, "AT FC SD 30 00 00");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT FC SM1");
                publishProgress(readDigerData(wSocket, 1), "diger");

                if (Global.TRANS_ID2.equals("7E9")){

                    sendCmd(wSocket, "AT CF 7E9");
                    publishProgress(readDigerData(wSocket, 1), "diger");

                }else if (Global.TRANS_ID2.equals("7EA")){

                    sendCmd(wSocket, "AT CF 7EA");
                    publishProgress(readDigerData(wSocket, 1), "diger");

                }

                sendCmd(wSocket, "AT CM 5FF");
                publishProgress(readDigerData(wSocket, 1), "diger");

                if (Global.TRANS_ID.equals("7E1")){

                    sendCmd(wSocket, "AT SH 7E1");
                    publishProgress(readDigerData(wSocket, 1), "diger");

                }else if (Global.TRANS_ID.equals("7E2")){

                    sendCmd(wSocket, "AT SH 7E2");
                    publishProgress(readDigerData(wSocket, 1), "diger");

                }

                sendCmd(wSocket, "03 A9 81 12");
                String rawData = readVinData(wSocket, 1);

                String filtered = filtreden_Gecir(rawData);
                publishProgress(filtered, "result");

                // Same cleanup, padding and record layout as in Wifi_Transmission_task.
                String dtcData = filtered.replaceAll("^5E981|5E981|[\r\n]5E981|^5EA81|5EA81|[\r\n]5EA81|[\r\n]", "");

                if (dtcData.length() < 14) {
                    dtcData = "00000000000000";
                }
                Log.e("cevap", dtcData);

                Global.MODIFIED_RESPONSE2 = dtcData;

                StringBuilder sb = new StringBuilder();
                for (int i = 0; i + 4 <= dtcData.length(); i += 14) {

                    byte b = hexStringToByteArray(dtcData.charAt(i));
                    String d = "" + dtcLetters[(b & 0xc0) >> 6] + hexArray[(b & 0x30) >> 4] + dtcData.substring(i + 1, i + 4);
                    // Decoding stops at the first record that decodes to C3EA0, which is what a
                    // record starting "7EA0" yields, so the records after it are dropped.
                    if (d.equals("C3EA0")) {
                        break;
                    }

                    if (!d.equals("P0000")) {
                        sb.append(d);
                        sb.append('\n');
                    }

                }

                Log.e("SONUC",filtered);

                wifi_PD.dismiss();
                return sb.toString();

            } catch (IOException e) {
                e.printStackTrace();
                Log.e("DTCERR",e.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
                return null;
            }catch (InterruptedException e) {
                e.printStackTrace();
                Log.e("DTCERR",e.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget();
                return null;
            }catch (UnableToConnectException e) {
                e.printStackTrace();
                Log.e("DTCERR",e.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget();
                return null;
            }catch (MisunderstoodCommandException mis) {
                mis.printStackTrace();
                Log.e("DTCERR",mis.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget();
                return null;
            }catch (NoDataException e) {
                Log.e("DTCERR",e.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
                return null;
            }catch (Exception e) {
                Log.e("DTCERR",e.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
                result = null;
            }finally {
                closeSocket(wSocket);
            }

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
            if (result != null) {
                mHandler.obtainMessage(DATA_OK, result).sendToTarget();
            }
            setContentView(R.layout.trouble_codes);
        }

    }

}
