/*
 * Reads stored trouble codes from an ELM adapter, either over Bluetooth with the OBD command
 * classes or over a TCP socket with hand-sent AT commands, and lists each code with a description
 * looked up in a local SQLite table. onCreate picks the link from preferences and starts one
 * background task, and each task reports its outcome only by posting a message to mHandler. That
 * handler either calls dataOk with newline-separated codes or shows a toast, sets a Global error
 * flag and finishes. Both links pass the raw reply through filtreden_Gecir, which strips echoes,
 * status words and fixed filler tokens and records the raw and filtered text in Global for
 * logging. dataOk logs every code to a server with Volley and mirrors each outcome into a local
 * log table, and the clear action sends a clear command and then reads the codes again on the same
 * link.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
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

public class DTC_03_Brakes extends AppCompatActivity {
    private static final String TAG = DTC_03_Brakes.class.getName();
	private static final int CLEAR_DTC = 5;
	/**
	 * Message codes posted to mHandler. Each failure code picks its own toast text and Global
	 * error flag in handleMessage, and DATA_OK carries the code list in msg.obj.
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
	 * Indexed by the top two bits of a code's first hex digit: 00 gives P, 01 gives C, 10 gives B
	 * and 11 gives U. For example, digit 4 (binary 0100) selects C.
	 */
	protected static final char[] dtcLetters = { 'P', 'C', 'B', 'U' };
	/**
	 * Turns the next two bits of the first digit into a character, so the decoding loops only ever
	 * reach entries 0 to 3.
	 */
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private ProgressDialog progressDialog;
	/**
	 * Shared link state. GetTroubleCodesTask sets dev and sock and the clear action's Bluetooth
	 * branch reuses them, while wSocket holds the TCP link of whichever Wi-Fi task is running.
	 */
	private BluetoothDevice dev = null;
	private BluetoothSocket sock = null;
    private Socket wSocket = null;
	/**
	 * The current Bluetooth read task. The watchdog posted in onCreate reads this field when it
	 * fires, so after the clear action replaces it, a watchdog that is still pending checks the
	 * new task.
	 */
	private GetTroubleCodesTask gtct;
	private String remoteDevice;
    private DatabaseHelper mDBHelper;
	private SQLiteDatabase mDb;
	private DatabaseHelper2 db_log;

	private ProgressDialog wifi_PD;
    /**
     * Created on the main thread, so the watchdog runnable runs there. GetTroubleCodesTask removes
     * every pending callback once the codes have arrived.
     */
    final private Handler timeout_handler = new Handler();
	/**
	 * onCreate overwrites this with the default preferences, so the settings read there never
	 * depend on injection.
	 */
	@Inject
	SharedPreferences prefs;

	@Override
    protected void onDestroy() {
        super.onDestroy();
    }

	/**
	 * Starts exactly one read path: Wi-Fi when the connection-method preference is true, a
	 * no-device message when no Bluetooth address is stored, and otherwise a Bluetooth task
	 * guarded by a 30 s watchdog. The layout is not set here. Each task's onPostExecute sets it,
	 * so the list view exists only after a read has ended.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.title_activity_trouble_codes)+" (Brakes)");

		//Dtc kod'ları sıfırlanıyor
        Global.FULL_RESPONSE = "";
        // Together with FULL_RESPONSE above, these are cleared so that a log written after this
        // read never carries raw or filtered text from an earlier screen. filtreden_Gecir and the
        // Wi-Fi tasks fill them in again.
        Global.MODIFIED_RESPONSE1 = "";
        Global.MODIFIED_RESPONSE2 = "";

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int orientation = getResources().getConfiguration().orientation;

		// Locks the screen to its current orientation, so a rotation does not recreate the
		// activity and run onCreate again while a task still holds the link.
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

        /*
         *   wifi preferences
         *
         */
        Global.WIFI_ADRES = prefs.getString("wifi_baglanti_adresi_preference", "192.168.0.10");
		// parseInt throws NumberFormatException when the stored port text is not a plain integer,
		// so a bad setting fails here before any task starts. The default 35000 is used only when
		// the key is absent.
		Global.WIFI_PORT = Integer.parseInt(prefs.getString("wifi_baglanti_portu_preference", "35000"));
		// True selects the TCP path both here and in the clear action. False, the default, selects
		// Bluetooth.
		Global.BAGLANTI_YONTEMI = prefs.getBoolean("baglanti_yontemi_preference", false);

		// Get the remote Bluetooth device
        remoteDevice = prefs.getString("bluetooth_list_preference", null);

        if(Global.BAGLANTI_YONTEMI) {
        	Wifi_03_task PD_task = new Wifi_03_task(this);
        	// The Wi-Fi task takes no address from its argument. It reads Global.WIFI_ADRES and
        	// WIFI_PORT, which must already be set above when execute is called.
        	PD_task.execute("");
        }else if ((remoteDevice == null) || "".equals(remoteDevice)){
			// No device has been chosen
			mHandler.obtainMessage(NO_BLUETOOTH_DEVICE_SELECTED)
					.sendToTarget();
		}else {
            // Start the task to get Trouble Codes in the background
            gtct = new GetTroubleCodesTask();
            // The stored string is the Bluetooth address that doInBackground passes to
            // getRemoteDevice.
            gtct.execute(remoteDevice);

            // Give up if the device does not answer within 30 seconds
            timeout_handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    // Fires once, 30 s after the start, unless the task removed it on success. A
                    // task that is no longer RUNNING is left alone. cancel(true) interrupts the
                    // worker thread, so a pending wait() in doInBackground ends with
                    // InterruptedException, and finish() closes the screen with
                    // ELM_BAGLANTI_TIMEOUT_HATA set.
                    if (gtct.getStatus() == AsyncTask.Status.RUNNING)
                    {
                        gtct.cancel(true);
                        Global.ELM_BAGLANTI_TIMEOUT_HATA = true;
                        finish();
                    }
                }
            }, 30000);

        }
	}

    /**
     * Moves a single hex digit into the high nibble of a byte: '4' gives 0x40, and 'C' gives 0xC0,
     * which is negative as a byte. For a non-hex character Character.digit returns -1, which
     * yields 0xF0 and decodes as a U3 code.
     */
    private byte hexStringToByteArray(char s) {
        return (byte) (Character.digit(s, 16) << 4);
    }

    /**
     * Writes one command and flushes, so the adapter receives it at once. It does not wait for the
     * reply; the read methods below collect that.
     */
    private void sendCmd(Socket socket, String msg) throws IOException {
        OutputStream out = socket.getOutputStream();

        // The Use of Carriage Return Character,  ASCII character 13 (i.e., "\r" in Java) - elmden gelen cevap bunun bitimine kadar
        msg += "\r";
        out.write(msg.getBytes());
        out.flush();

    }

    /**
     * Waits 400 ms, then collects bytes up to the '>' prompt, which is consumed and not kept. All
     * spaces, CR and LF are removed, so a reply like "43 01 33" comes back as "430133". With the
     * 30 s socket timeout set by the Wi-Fi tasks, a silent adapter ends this read with
     * SocketTimeoutException, which is an IOException.
     */
    private String readVinData(Socket socket, int func) throws Exception {

        Thread.sleep(400);

        InputStream in = socket.getInputStream();
        StringBuilder sBuf = new StringBuilder();
        int bRead = -1;
        // read until the ELM prompt character; a link that ends before it fails the read
        while ((bRead = in.read()) != '>') {
            if (bRead == -1) {
                throw new IOException("connection closed before the prompt");
            }
            sBuf.append((char) (byte) bRead);
        }

        String cevap = sBuf.toString().trim().replaceAll("[\n]|[\r]|[ ]","");

        return cevap;
    }

    /**
     * Performs the same read as readVinData but only trims both ends, so inner spaces and line
     * breaks stay. The Wi-Fi tasks use it for setup replies, which go only to publishProgress.
     */
    private String readDigerData(Socket socket, int func) throws Exception {

        Thread.sleep(400);

        InputStream in = socket.getInputStream();
        StringBuilder sBuf = new StringBuilder();
        int bRead = -1;
        // read until the ELM prompt character; a link that ends before it fails the read
        while ((bRead = in.read()) != '>') {
            if (bRead == -1) {
                throw new IOException("connection closed before the prompt");
            }
            sBuf.append((char) (byte) bRead);
        }

        String cevap = sBuf.toString().trim();

        return cevap;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.trouble_codes, menu);
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		// The clear item first asks for confirmation. The method returns true so the event counts
		// as consumed; other items go to the superclass.
		case R.id.action_clear_codes:
			DTC_Sil();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}


    /**
     * getResult returns the raw reply after filtreden_Gecir has run on it. That call also stores
     * the raw text in Global.FULL_RESPONSE and the filtered text in Global.MODIFIED_RESPONSE1 for
     * the server log.
     */
    public class ModifiedDTC extends TroubleCodes_03
    {
        @Override
        public String getResult()
        {
            return filtreden_Gecir(rawData);
        }
    }


	/**
	 * Bluetooth read. It connects to the stored device and runs reset, echo off, line feed off and
	 * automatic protocol selection with 550 ms pauses, then runs the trouble-code command and
	 * returns the filtered text. Every failure posts its own message to mHandler and returns null,
	 * so onPostExecute posts no DATA_OK after it.
	 */
	private class GetTroubleCodesTask extends AsyncTask<String, Integer, String> {
		@Override
        protected void onPreExecute() {
			super.onPreExecute();

            // The spinner cannot be cancelled by the user. It is dismissed in onPostExecute, or by
            // the clear action on the UI thread after the reset.
            progressDialog = new ProgressDialog(DTC_03_Brakes.this);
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
        	String sonuc="";
            // Holding the monitor on the task lets wait() serve as an interruptible pause; calling
            // wait without it throws IllegalMonitorStateException. The watchdog's cancel(true)
            // relies on that interrupt to end a pause early.
            synchronized (this) {
                final BluetoothAdapter adapter = BluetoothAdapter
                        .getDefaultAdapter();
                // params[0] is the address string passed to execute.
                dev = adapter.getRemoteDevice(params[0]);

                // Tell the BluetoothAdapter to cancel any discovery it is doing. Without the scan
                // permission it can't, and the connect below still runs.
                try {
                    adapter.cancelDiscovery();
                } catch (SecurityException e) {
                }

                try {
                    // A failed connect posts CANNOT_CONNECT_TO_DEVICE and returns before the try
                    // below, so that try's finally does not run for this attempt.
                    sock = BluetoothManager.connect(dev);
                } catch (Exception e) {
                    mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget();
                    return null;
                }

                try {
                    onProgressUpdate(1);

                    try{
                    new ObdResetCommand().run(sock.getInputStream(),
                            sock.getOutputStream());
                    }catch(Exception ee){
                    	// reset errors are ignored
                    }


                    onProgressUpdate(2);

                    // Pauses 550 ms before the next command. An interrupt from the watchdog ends
                    // the pause with InterruptedException, which is reported as
                    // OBD_COMMAND_FAILURE_IE.
                    wait(550);

                    new EchoOffCommand().run(sock.getInputStream(),
                            sock.getOutputStream());

                    onProgressUpdate(3);

                    wait(550);

                    new LineFeedOffCommand().run(sock.getInputStream(),
                            sock.getOutputStream());

                    onProgressUpdate(4);

                    wait(550);

                    // AUTO lets the adapter search for the vehicle's protocol itself before the
                    // code request is sent.
                    new SelectProtocolCommand(ObdProtocols.AUTO).run(
                            sock.getInputStream(), sock.getOutputStream());

                    onProgressUpdate(5);

                    wait(550);

                    // sonuc is the text that onPostExecute forwards with DATA_OK. dataOk then
                    // splits it on newlines, one code per line.
                    ModifiedDTC dtcCommand = new ModifiedDTC();
                    dtcCommand.run(sock.getInputStream(), sock.getOutputStream());

                    sonuc = dtcCommand.getFormattedResult();
                    Log.e("sonuc", sonuc);

                    onProgressUpdate(6);

                    // the answer arrived, the timeout is no longer needed
                    timeout_handler.removeCallbacksAndMessages(null);

                } catch (IOException e) {
                    // Each exception type maps to its own message code, which sets the Global flag
                    // before finish(). IOException and NoDataException set ELM_ERISIM_HATA,
                    // UnableToConnectException sets ELM_BAGLANTI_KONTAK_HATA, and the interrupt,
                    // misunderstood-command and generic cases set ELM_BAGLANTI_HATA.
                    e.printStackTrace();
                    Log.e("DTCERR",e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
                    return null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // the watchdog's interrupt carries no message, which Log refuses
                    Log.e("DTCERR",String.valueOf(e.getMessage()));
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget();
                    return null;
                } catch (UnableToConnectException e) {
                    e.printStackTrace();
                    Log.e("DTCERR",e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget();
                    return null;
                } catch (MisunderstoodCommandException e) {
                    e.printStackTrace();
                    Log.e("DTCERR",e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget();
                    return null;
                } catch (NoDataException e) {
                    Log.e("DTCERR",e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
                    return null;
                } catch (Exception e) {
                    Log.e("DTCERR",e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
                    return null;
                }finally {
					// Runs on every path after a successful connect, including the returns inside
					// the catch blocks, so the Bluetooth socket is closed however the read ends.
					closeSocket(sock);
                }
            }

            return sonuc;
        }

		/**
		 * Closes the socket, logging instead of throwing, and skips a null socket. The clear
		 * action also calls it through gtct to close the connection it opened itself.
		 */
		public void closeSocket(BluetoothSocket nSocket)
		{
			if(nSocket!=null)
			{
				try {
					nSocket.close();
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

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();

            // A failed step returns null after posting its failure, so no DATA_OK follows it.
            if (result != null) {
                mHandler.obtainMessage(DATA_OK, result).sendToTarget();
            }

			// sendToTarget only queues DATA_OK on the main looper, and this method already runs
			// there. So setContentView runs first, and the list view exists when dataOk looks it
			// up.
			setContentView(R.layout.trouble_codes);
        }

    }

    /**
     * Built on the main thread during construction, so every message posted from a worker thread
     * is handled on the UI thread. Each failure shows a long toast, sets its Global flag where
     * listed and finishes. Returning false lets the Handler's own handleMessage run as well.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, "Message received on handler");
			switch (msg.what) {
			case NO_BLUETOOTH_DEVICE_SELECTED:
                // Sends the user to ConfigActivity to pick a device before this screen closes.
                makeToastLong(getString(R.string.text_bluetooth_nodevice));
				startActivity(new Intent(getApplicationContext(), ConfigActivity.class));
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
				makeToastLong(getString(R.string.text_obd_command_failure_2)+" IO" );
				Global.ELM_ERISIM_HATA = true;
				finish();
				break;
			case OBD_COMMAND_FAILURE_UTC:
				makeToastLong(getString(R.string.text_obd_command_failure_2)+" UTC" );
				Global.ELM_BAGLANTI_KONTAK_HATA = true;
				finish();
				break;
            case OBD_COMMAND_FAILURE_IE:
                makeToastLong(getString(R.string.text_obd_command_failure)+" IE" );
                Global.ELM_BAGLANTI_HATA = true;
                finish();
                break;
            case OBD_COMMAND_FAILURE_MIS:
                makeToastLong(getString(R.string.text_obd_command_failure)+" MIS" );
                Global.ELM_BAGLANTI_HATA = true;
                finish();
                break;
            case OBD_COMMAND_FAILURE_NODATA:
                makeToastLong(getString(R.string.text_obd_command_failure));
                Global.ELM_ERISIM_HATA = true;
                finish();
                break;
			case NO_DATA:
                makeToastLong(getString(R.string.text_dtc_no_data));
                finish();
				break;
			case DATA_OK:
				// msg.obj is the newline-separated code text built by the task that posted the
				// message.
				dataOk((String) msg.obj);
				break;
			}
			return false;
		}
	});
    
    private void DTC_Sil() {
    	DTC_Sil_showAlertDialog();
	}

    /**
     * Asks for confirmation before clearing. The Bluetooth branch reuses dev from the last read
     * and runs the reset on a new thread, ignoring its result or failure. It then closes the
     * socket on the UI thread, dismisses the earlier progress dialog and starts a new
     * GetTroubleCodesTask to show the codes that remain.
     */
    private void DTC_Sil_showAlertDialog() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

    	alert.setTitle(getString(R.string.dikkat_uyari_title));
    	alert.setMessage(getString(R.string.silme_uyari));
    	alert.setPositiveButton(getString(R.string.devam), new DialogInterface.OnClickListener() {
    	  public void onClick(DialogInterface dialog, int whichButton) {
      	    	// Needs the list view from trouble_codes, which exists only after a read task's
      	    	// onPostExecute has set the layout. The loading text stays in the list until the
      	    	// re-read replaces it.
      	    	List firstData = new ArrayList();
    			firstData.add(getString(R.string.dialog_loading_body));
    			ListView listview = findViewById(R.id.listView);
    			listview.setAdapter(new ArrayAdapter<String>(DTC_03_Brakes.this, android.R.layout.simple_list_item_1, firstData));
    			listview.setTextFilterEnabled(true);

        	    dialog.dismiss();
        	    

                if(Global.BAGLANTI_YONTEMI) {
    	        	Wifi_ClearDtc_task PD_task = new Wifi_ClearDtc_task(DTC_03_Brakes.this);
    	        	PD_task.execute("");
    	        }else{
					// Off the UI thread, since connect blocks.
					new Thread(() -> {
						try {
							// A failed connect reports CANNOT_CONNECT_TO_DEVICE, whose handler
							// finishes the screen, and returns before the re-read starts.
							sock = BluetoothManager.connect(dev);
						} catch (Exception e) {
							mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget();
							return;
						}
						try {
							ResetTroubleCodesCommand c = new ResetTroubleCodesCommand();
							c.run(sock.getInputStream(),
									sock.getOutputStream());
							// Reading the formatted result is the last step. Any exception from
							// the command is swallowed, so the re-read below still runs.
							c.getFormattedResult();
						}catch (Exception ex){

						}
						// Switches back because dismissing the dialog and calling
						// AsyncTask.execute belong on the UI thread. gtct.closeSocket closes the
						// socket this thread opened, which is shared through the sock field, and
						// the new task then replaces gtct.
						runOnUiThread(() -> {
							gtct.closeSocket(sock);
							// Close the progress dialog
							progressDialog.dismiss();
							gtct = new GetTroubleCodesTask();
							gtct.execute(remoteDevice);
						});
					}).start();
				}
    	  }
    	});

    	alert.show();
    }

	/**
	 * Pairs two string-array resources by index. A code entry with no text at the same index makes
	 * this throw ArrayIndexOutOfBoundsException, and a repeated code keeps the text of its last
	 * occurrence.
	 */
	Map<String, String> getDict(int id1, int id2) {
        String[] codes = getResources().getStringArray(id1);
        String[] errors = getResources().getStringArray(id2);

        Map<String, String> tmap = new HashMap<String, String>();
        for (int i = 0, max = codes.length; i < max; i++) {
            tmap.put(codes[i], errors[i]);
        }

        return tmap;
    }

	public void makeToast(String s){
		Toast toast_ = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT);
		toast_.show();
	}

	/**
	 * Every handler failure shows this before finish(). The toast is built on the application
	 * context, not on this activity.
	 */
	public void makeToastLong(String s){
		Toast toast_ = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG);
		toast_.show();
	}

	/**
	 * Builds the on-screen list from newline-separated codes: each code gets a description from
	 * the dtc table and is logged to the server. An empty result shows the no-errors text and logs
	 * one entry with an empty code. The list view must already exist, which onPostExecute ensures.
	 */
	private void dataOk(String result) {
		// db_log must exist before any Volley callback reaches saveDTCLogToLocalStorage. It is
		// created here, before the first log request is queued.
		db_log = new DatabaseHelper2(this);
		mDBHelper = new DatabaseHelper(this);

		// updateDataBase must succeed before the queries below. An IOException here becomes an
		// Error, which nothing in this class catches.
		try {
		    mDBHelper.updateDataBase();
		} catch (IOException mIOException) {
		    throw new Error("UnableToUpdateDatabase");
		}
		mDb = mDBHelper.getWritableDatabase();
		String sqlquery="";
		
		ListView listview = findViewById(R.id.listView);
		Map<String, String> dict = getDict(R.array.dtc_keys,
				R.array.dtc_values);
		int i = 0;
        List dtcCodes = new ArrayList();
        if (result != null && !result.equals("")) {
         	// Each line is one code: "C0123", newline, "C0456", newline gives two entries, because
         	// split drops the trailing empty string.
         	String[] dtcarray = result.split("\n");
			Cursor kontrolcursor;
			Cursor kontrolcursor1;
			Cursor kontrolcursor2;
			String detay;
			String detay_varmi;
			String log_detay_varmi;
			for(String code : dtcarray) {
                // Reset for each code. It becomes "1" only when one of the three lookups finds a
                // row, and it is sent to the server as dtc_detay.
                detay_varmi = "0";
				// The first lookup takes the row for the selected brand, Global.MARKA_ID, and this
				// exact code.
				sqlquery="SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE MARKA_ID=? AND DTC=? ";
				kontrolcursor = mDb.rawQuery(sqlquery, new String[]{Global.MARKA_ID, code});
				if (kontrolcursor != null && kontrolcursor.getCount() > 0) {
						kontrolcursor.moveToFirst();
						// Picks the column from the locale text: tr_ or az_ gives DETAY_TR, de_
						// gives DETAY_DE, ru_ gives DETAY_RU, fr_ gives DETAY_FR, and anything
						// else gives DETAY_EN. So "de_AT" reads column 2. Matching ignores case
						// and may occur anywhere in the string, and the tr_/az_ test wins when
						// several would match.
						if(Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*"))
							detay = kontrolcursor.getString(0);
						else if(Global.LOCALE_DIL.matches("(?i).*de_.*"))
							detay = kontrolcursor.getString(2);
						else if(Global.LOCALE_DIL.matches("(?i).*ru_.*"))
							detay = kontrolcursor.getString(3);
                        else if(Global.LOCALE_DIL.matches("(?i).*fr_.*"))
                            detay = kontrolcursor.getString(4);
						else
							detay = kontrolcursor.getString(1);
						kontrolcursor.close();
						detay_varmi = "1";
				}else{
					kontrolcursor.close();
					// Brand "0" was already searched above, so a miss ends here with "..." and
					// skips the broader lookups.
					if(Global.MARKA_ID.equals("0")) {
						detay = "...";
					}else {
						// The second lookup falls back to the brand "0" row for the same code.
						sqlquery = "SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE MARKA_ID='0' AND DTC=? ";
						kontrolcursor1 = mDb.rawQuery(sqlquery, new String[]{code});
						if (kontrolcursor1 != null && kontrolcursor1.getCount() > 0) {
							kontrolcursor1.moveToFirst();
							if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*"))
								detay = kontrolcursor1.getString(0);
							else if (Global.LOCALE_DIL.matches("(?i).*de_.*"))
								detay = kontrolcursor1.getString(2);
							else if(Global.LOCALE_DIL.matches("(?i).*ru_.*"))
								detay = kontrolcursor1.getString(3);
                            else if(Global.LOCALE_DIL.matches("(?i).*fr_.*"))
                                detay = kontrolcursor1.getString(4);
							else
								detay = kontrolcursor1.getString(1);
							kontrolcursor1.close();
							detay_varmi = "1";
						} else {
							kontrolcursor1.close();
							// The last lookup accepts any brand's row for the code. When several
							// rows exist, moveToFirst uses whichever one SQLite returns first.
							sqlquery = "SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE DTC=? ";
							kontrolcursor2 = mDb.rawQuery(sqlquery, new String[]{code});
							if (kontrolcursor2!= null && kontrolcursor2.getCount() > 0) {
								kontrolcursor2.moveToFirst();
								if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*"))
									detay = kontrolcursor2.getString(0);
								else if (Global.LOCALE_DIL.matches("(?i).*de_.*"))
									detay = kontrolcursor2.getString(2);
								else if(Global.LOCALE_DIL.matches("(?i).*ru_.*"))
									detay = kontrolcursor2.getString(3);
                                else if(Global.LOCALE_DIL.matches("(?i).*fr_.*"))
                                    detay = kontrolcursor2.getString(4);
								else
									detay = kontrolcursor2.getString(1);
								kontrolcursor2.close();
								detay_varmi = "1";
							}else{
								kontrolcursor2.close();
								// "..." marks a code that has no description in any lookup, and
								// detay_varmi stays "0".
								detay = "...";
							}
						}
					}
				}

				log_detay_varmi = detay_varmi;
				if(!Boolean.TRUE)
					log_detay_varmi += " ##";
				// Queues one Volley request per code, in list order. The responses arrive later
				// and can come back in any order.
				saveDTCLogToServer(code, log_detay_varmi);

				// Each row reads code, colon, description, for example "C0123 : ..." when nothing
				// was found.
				dtcCodes.add(code  + " : " + detay);
				i++;
			}

			if(!Boolean.TRUE){
				dtcCodes.clear();
				dtcCodes.add(getString(R.string.dikkat_uyari_title)+" "+i+" "+getString(R.string.abonelik_uyarisi));
			}

        } else {
            // An empty or null result shows the no-errors text and still logs one server entry
            // with an empty code, with "03_brakes" in place of detay_varmi.
            dtcCodes.add(getString(R.string.text_noerrors));
            if(!Boolean.TRUE)
            	saveDTCLogToServer("","03_brakes"+" ##");
            else
            	saveDTCLogToServer("","03_brakes");
        }
        // simple_list_item_1 shows each string as a single text row.
        listview.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, dtcCodes));
        listview.setTextFilterEnabled(true);

        if(!Boolean.TRUE) {
			listview.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
					Global.ABONE_OL = true;
					finish();
				}
			});
		}
	}

	/**
	 * Posts one log record as form fields and mirrors it into the local table. synced is 1 when
	 * the server's JSON has error=false, and 0 when it has error=true or the request fails. A
	 * reply that is not JSON, or that lacks a boolean error field, only prints a stack trace, so
	 * no local row is written for it.
	 */
	private void saveDTCLogToServer(final String dtc_code, final String detay_varmi){
		StringRequest stringRequest = new StringRequest(Request.Method.POST, Global.LOG_URL_SAVE_ADDRES,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						try {
							JSONObject obj = new JSONObject(response);
							if (!obj.getBoolean("error")) {
								saveDTCLogToLocalStorage(dtc_code, detay_varmi,1,Global.FULL_RESPONSE ,Global.MODIFIED_RESPONSE1,Global.MODIFIED_RESPONSE2,Global.BAGLANTI_YONTEMI_STR);
							} else {
								saveDTCLogToLocalStorage(dtc_code, detay_varmi,0,Global.FULL_RESPONSE ,Global.MODIFIED_RESPONSE1,Global.MODIFIED_RESPONSE2,Global.BAGLANTI_YONTEMI_STR);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						saveDTCLogToLocalStorage(dtc_code, detay_varmi,0,Global.FULL_RESPONSE ,Global.MODIFIED_RESPONSE1,Global.MODIFIED_RESPONSE2,Global.BAGLANTI_YONTEMI_STR);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley calls getParams when it builds the body, so kayit_tarih is the send time
				// in whole seconds. For example, 12345678 ms becomes 12345.
				long kayit_tarih = System.currentTimeMillis() / 1000L;
				Map<String,String> params = new HashMap<String, String>();
				params.put("islem", "vin_log_kaydet");
				params.put("device_id", Global.DEVICE_ID);
				params.put("vin_number", Global.VIN_CODE);
				params.put("dtc_code", dtc_code);
				params.put("dtc_detay", detay_varmi);
				params.put("kayit_tarih", kayit_tarih+"");
				params.put("local_dil", Global.LOCALE_DIL);
				params.put("app_name", getString(R.string.app_name)+" - "+Global.APP_VERSIYON);
				params.put("full_response", Global.FULL_RESPONSE);
				params.put("modified_response1", Global.MODIFIED_RESPONSE1);
				params.put("modified_response2", Global.MODIFIED_RESPONSE2);
				params.put("baglanti_yontemi_str", Global.BAGLANTI_YONTEMI_STR);
				params.put("mail_adres", Global.MAIL_ADRES);
				return params;
			}
		};

		// The shared queue sends the request off the UI thread and delivers both listeners on the
		// main thread.
		VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
	}

	/**
	 * Writes the local row through db_log, which dataOk created before any request was queued.
	 * Global.VIN_CODE, DEVICE_ID and BAGLANTI_ISLEM_ID are read at the moment the response
	 * arrives.
	 */
	private void saveDTCLogToLocalStorage(String dtc_code,String detay_varmi, int synced,String full_response,String modified_response1,String modified_response2,String baglanti_yontemi_response) {
		db_log.add_vin_dtc_log(Global.VIN_CODE, dtc_code, detay_varmi, Global.DEVICE_ID, synced,full_response ,modified_response1,modified_response2,baglanti_yontemi_response,"",Global.BAGLANTI_ISLEM_ID);

	}

    /**
     * Turns the adapter's raw reply into a compact string of code data. It deletes echoes, status
     * words, adapter banners and a fixed list of filler tokens in order. When frames are still
     * separated by " 43", it joins up to five of them after cutting their leading "43" part. Both
     * links call it, the Bluetooth one through ModifiedDTC.
     */
    public String filtreden_Gecir(String listresult_){
    	//Bluetooth Sonuç alındı
		String cevap="";
        String listResult = listresult_;

        Log.d("HATA",listResult);
        // FULL_RESPONSE keeps the reply exactly as received, before any change, for the server
        // log.
        Global.FULL_RESPONSE = listResult;

        // CR and LF become spaces, so a multi-line reply becomes one line with a space at each old
        // break. The later " 43" and " 41" tests depend on these spaces.
        listResult = listResult.replace("\r", " ").replace("\n", " ");
        // These runs are deleted before the prefix tests, so the tests below see the reply without
        // them.
        listResult = listResult.replaceAll("FFFFFFFFFF|5555555555|43000000000000", "");
        listResult = listResult.replaceAll("555555", "");
        // A "43" standing alone between spaces is deleted together with both spaces, which joins
        // its neighbours.
        listResult = listResult.replaceAll(" 43 ", "");

		// Each branch applies only when the reply starts with "SEARCHING..." and a listed tag. The
		// length test keeps substring(0, 15) in range. The first branch deletes runs of 5s, the
		// 00C branch deletes "4300" at the start or after a space, and each other branch deletes
		// its own tag.
		if(listResult.length()>14 && listResult.substring(0, 15).equals("SEARCHING...00A")&&(listResult.matches("(?i).*00A.*"))){
			listResult = listResult.replace("555555", "");
			listResult = listResult.replace("5555", "");
		}else if(listResult.length()>14 && listResult.substring(0, 15).equals("SEARCHING...00C")&&(listResult.matches("(?i).*00C.*")))
            listResult = listResult.replaceAll("[ ]4300|^4300|[\n\r]4300", "");
        else if(listResult.length()>14 && listResult.substring(0, 15).equals("SEARCHING...010")&&(listResult.matches("(?i).*010.*")))
            listResult = listResult.replaceAll("SEARCHING...010|[ ]010|^010|[\n\r]010", "");
        else if(listResult.length()>14 && listResult.substring(0, 15).equals("SEARCHING...012")&&(listResult.matches("(?i).*012.*")))
            listResult = listResult.replaceAll("SEARCHING...012|[ ]012|^012|[\n\r]012", "");
        else if(listResult.length()>14 && listResult.substring(0, 15).equals("SEARCHING...014")&&(listResult.matches("(?i).*014.*")))
            listResult = listResult.replaceAll("SEARCHING...014|[ ]014|^014|[\n\r]014", "");
        else if(listResult.length()>14 && listResult.substring(0, 15).equals("SEARCHING...016")&&(listResult.matches("(?i).*016.*")))
            listResult = listResult.replaceAll("SEARCHING...016|[ ]016|^016|[\n\r]016", "");
        else if(listResult.length()>14 && listResult.substring(0, 14).equals("SEARCHING...43")){
			// Inserts one space at a fixed width, chosen by length, and cuts everything past it. A
			// 30-character reply takes the >27 branch: the 12-character "SEARCHING..." prefix, a
			// space, then characters 12 to 27, with characters 28 and 29 dropped. Replies of 26
			// characters or fewer are left unchanged.
			if(listResult.length()>67)
				listResult=listResult.substring(0, 54)+" "+listResult.substring(54, 68);
			else if(listResult.length()>53)
				listResult=listResult.substring(0, 40)+" "+listResult.substring(40, 54);
			else if(listResult.length()>39)
				listResult=listResult.substring(0, 26)+" "+listResult.substring(26, 40);
			else if(listResult.length()>27)
				listResult=listResult.substring(0, 12)+" "+listResult.substring(12, 28);
			else if(listResult.length()>25)
				listResult=listResult.substring(0, 12)+" "+listResult.substring(12, 26);

        }

		// Looks at the first 19 characters. For the listed echoed-"03" prefixes it deletes every
		// "03 " token; for the 01A prefix it deletes that prefix text itself. The length test
		// keeps substring(0, 19) in range.
		if(listResult.length()>18) {
            String str = listResult.substring(0, 19);
            switch (str) {
                case "03 SEARCHING... 00A":
                    listResult = listResult.replaceAll("03[ ]|03[\n\r]", "");
                    break;
                case "03 SEARCHING... 00C":
                    listResult = listResult.replaceAll("03[ ]|03[\n\r]", "");
                    break;
                case "03 SEARCHING... 00E":
                    listResult = listResult.replaceAll("03[ ]|03[\n\r]", "");
                    break;
                case "03 SEARCHING... 008":
                    listResult = listResult.replaceAll("03[ ]|03[\n\r]", "");
                    break;
                case "03 SEARCHING... 010":
                    listResult = listResult.replaceAll("03[ ]|03[\n\r]", "");
                    break;
                case "03 SEARCHING... 014":
                    listResult = listResult.replaceAll("03[ ]|03[\n\r]", "");
                    break;
                case "03 SEARCHING... 01A":
                    listResult = listResult.replaceAll("03 SEARCHING... 01A", "");
                    break;
                default:
                    break;
            }
        }
        // When an echoed request stands in front of a " 43" frame, every "03 " sequence is
        // removed.
        if(listResult.matches("(?i).*03 SEARCHING... 43.*"))
            listResult=listResult.replace("03 ", "");

        // When the reply has the "0:0A43" line form, the listed tokens are deleted wherever they
        // occur.
        if(listResult.matches("(?i).*0:0A43.*"))
            listResult = listResult.replace("0A4301", "").replace("0A4302", "").replace("0A4303", "").replace("0A4304", "").replace("0A4305", "");

        // Everything from the first " 41" onward is cut, so "4301C1 4100BE" becomes "4301C1".
        if(listResult.matches("(?i).* 41.*")){
            int endIndex_ilkBolum = listResult.indexOf(" 41");
			listResult = listResult.substring(0,endIndex_ilkBolum);
        }

        // Status words are removed wherever they appear, and each pattern also deletes any CR or
        // LF left. Order matters: "0902SEARCHING..." goes before plain "SEARCHING...", otherwise
        // its "0902" would stay behind.
        cevap=listResult.replaceAll("[ ]0902SEARCHING...|^0902SEARCHING...|[\n\r]0902SEARCHING...|[\n\r]|0902SEARCHING...","");
        cevap=cevap.replaceAll("[ ]SEARCHING...|^SEARCHING...|[\n\r]SEARCHING...|[\n\r]|SEARCHING...","");
        cevap=cevap.replaceAll("[ ]RXERROR|^RXERROR|[\n\r]RXERROR|[\n\r]|RXERROR","");
        cevap=cevap.replaceAll("[ ]UNABLETOCONNECT|^UNABLETOCONNECT|[\n\r]UNABLETOCONNECT|[\n\r]|UNABLETOCONNECT","");
        cevap=cevap.replaceAll("[ ]NOTCONNECTED|^NOTCONNECTED|[\n\r]NOTCONNECTED|[\n\r]|NOTCONNECTED","");
        cevap=cevap.replaceAll("[ ]CANInitial-FAIL|^CANInitial-FAIL|[\n\r]CANInitial-FAIL|[\n\r]|CANInitial-FAIL","");

        // From here on, fixed tokens are deleted as literal text, in the order written. One
        // deletion can join its neighbours into a new match for a later line, so reordering these
        // lines can change the output.
        cevap=cevap.replace("000044000000004400B9","");
        cevap=cevap.replace("010D410D00STOPPED","");
        cevap=cevap.replace("010D410D00410D00","");
        cevap=cevap.replace("010F410F57STOPPED","");
        cevap=cevap.replace("STOPPED","");

        cevap=cevap.replaceAll("^BUSINIT:OK|[\r\n]BUSINIT:OK|[\r\n]","");

        cevap=cevap.replaceAll("[ ]00C|^00C|[\n\r]00C","");
        cevap=cevap.replaceAll("[ ]00A|^00A|[\n\r]00A","");
        cevap=cevap.replaceAll("[ ]00E|^00E|[\n\r]00E","");
        cevap=cevap.replaceAll("[ ]008|^008|[\n\r]008","");

        cevap=cevap.replace("410088188000","");
        cevap=cevap.replace("4100BF9FE891","");
        cevap=cevap.replace("410080400001","");
        cevap=cevap.replace("410080180011","");
        cevap=cevap.replace("4100BF9FA891","");
        cevap=cevap.replace("4100BF9FF991","");
        cevap=cevap.replace("4100BE3EA811","");
        cevap=cevap.replace("4100983F8011","");
        cevap=cevap.replace("4100BE1FF810","");
        cevap=cevap.replace("4100BE1FA811","");
        cevap=cevap.replace("4100BF9FB900","");
        cevap=cevap.replace("4100BF9FB990","");
        cevap=cevap.replace("4100BE3E8010","");
        cevap=cevap.replace("4100BE1FB810","");
        cevap=cevap.replace("4100BE3FB810","");
        cevap=cevap.replace("4100BE3FB811","");
        cevap=cevap.replace("4100BE1EA811","");
        cevap=cevap.replace("4100BE3EB811","");
        cevap=cevap.replace("4100BE3EF811","");
        cevap=cevap.replace("4100BE3FB813","");
        cevap=cevap.replace("4100BE1FB811","");
        cevap=cevap.replace("4100BE1FE811","");
        cevap=cevap.replace("4100983B0011","");
        cevap=cevap.replace("410080000001","");
        cevap=cevap.replace("4100BE3EE811","");
        cevap=cevap.replace("410098188011","");
        cevap=cevap.replace("4100BFBFB993","");
        cevap=cevap.replace("4100BE3FA813","");
        cevap=cevap.replace("4100983A8013","");
        cevap=cevap.replace("4100983B8010","");
        cevap=cevap.replace("4100BE3EB810","");
        cevap=cevap.replace("4100BE3FA811","");
        cevap=cevap.replace("4100BF9FB991","");
        cevap=cevap.replace("410088180011","");
        cevap=cevap.replace("4100BFBEA881","");
        cevap=cevap.replace("4100983B0013","");
        cevap=cevap.replace("4100BFBEB993","");
        cevap=cevap.replace("4100983B8011","");
        cevap=cevap.replace("4100BE3EB011","");
        cevap=cevap.replace("4100BE1FB010","");
        cevap=cevap.replace("4100BE3EB800","");
        cevap=cevap.replace("4100981FA011","");

        cevap=cevap.replace("FFFF5786","");

        cevap=cevap.replace("000007E203618E","");
        cevap=cevap.replace("000007E8024300","");
        cevap=cevap.replace("000007EB024300","");
        cevap=cevap.replace("00000772004300","");
        cevap=cevap.replace("000007E8044301","");
        cevap=cevap.replace("000007EA044301","");
		cevap=cevap.replace("000007EF064302","");
		cevap=cevap.replace("000007E8064302","");
		cevap=cevap.replace("000007E9064302","");
		cevap=cevap.replace("0000075E410080","");
		cevap=cevap.replace("0000075E013400","");
		cevap=cevap.replace("1:0000079200","");
		cevap=cevap.replace("1:000007E802","");
		cevap=cevap.replace("1:000007E902","");
		cevap=cevap.replace("1:000007EE02","");
		cevap=cevap.replace("2:000007EE02","");
		cevap=cevap.replace("2:000007E902","");
		cevap=cevap.replace("2:00000789037F07","");
		cevap=cevap.replace("000007EA024300","");
        cevap=cevap.replace("0000077F004300","");
        cevap=cevap.replace("000007E810","");
        cevap=cevap.replace("000007E821","");
        cevap=cevap.replace("000007BC0F","");
        cevap=cevap.replace("000007BC3B","");
        cevap=cevap.replace("000007BC25","");
        cevap=cevap.replace("0000079300","");
        cevap=cevap.replace("0000078D00","");
        cevap=cevap.replace("0000078801","");
        cevap=cevap.replace("0000079400","");
        cevap=cevap.replace("7E8024300","");
        cevap=cevap.replace("7E9024300","");
        cevap=cevap.replace("7E806","");
        cevap=cevap.replace("7E804","");

        cevap=cevap.replace("18DAF11110","");
        cevap=cevap.replace("18DAF11121","");
        cevap=cevap.replace("18DAF11D02","");
        cevap=cevap.replace("18DAF11002","");
        cevap=cevap.replace("18DAF11802","");
        cevap=cevap.replace("18DAF10102","");
        cevap=cevap.replace("18DAF10202","");
        cevap=cevap.replace("18DAF10602","");
        cevap=cevap.replace("18DAF10E02","");

        // Longer runs go first, but the "AA" line removes every remaining pair anyway, so an odd
        // run such as "AAA" leaves a single "A".
        cevap=cevap.replace("AAAAAA","");
        cevap=cevap.replace("AAAA","");
        cevap=cevap.replace("AA","");

        cevap=cevap.replace("69F8CD","");
		cevap=cevap.replace("69FF69","");

        cevap=cevap.replace("C16B8F","");
        cevap=cevap.replace("C1EF8F","");
        cevap=cevap.replace("C1E98F","");

        cevap=cevap.replace("037F0312","");
        cevap=cevap.replace("618F01","");
        cevap=cevap.replace("618F02","");
        cevap=cevap.replace("618F03","");
        cevap=cevap.replace("618D81","");
        cevap=cevap.replace("618D8F","");
        cevap=cevap.replace("618EFF","");

        cevap=cevap.replace("83F110","");

        cevap=cevap.replace("87F110","");
        cevap=cevap.replace("87F11A","");
        cevap=cevap.replace("87F111","");

        cevap=cevap.replace("7F0321","");
        cevap=cevap.replace("7F0312","");
        cevap=cevap.replace("7F037F","");
        cevap=cevap.replace("7F0322","");
        cevap=cevap.replace("7F0380","");
        cevap=cevap.replace("7F0780","");
        cevap=cevap.replace("7F0378","");
        cevap=cevap.replace("7F0310","");
        cevap=cevap.replace("7F0311","");
        cevap=cevap.replace("7F0111","");
        cevap=cevap.replace("7F8111","");
        cevap=cevap.replace("7F0711","");
        cevap=cevap.replace("7F0313","");
        cevap=cevap.replace("7F5C57","");
        cevap=cevap.replace("7F0778","");
        cevap=cevap.replace("7F1011","");

        cevap=cevap.replace("87F17A","");
        cevap=cevap.replace("87F118","");
        cevap=cevap.replace("87F17A","");

        cevap=cevap.replace("1:024300","");
        cevap=cevap.replace("034300","");
        cevap=cevap.replace("00000B00","");

        // Deletes the all-zero "43" frame wherever it occurs, and the CR/LF alternative removes
        // any line break still present.
        cevap=cevap.replaceAll("[ ]43000000000000|^43000000000000|[\n\r]43000000000000|[\n\r]|43000000000000","");

        // A "4300" followed by a space or a line break is removed together with that separator.
        cevap=cevap.replaceAll("4300[ ]|4300[\n\r]","");

        // These tags are removed only when a space or line break comes before them, and that
        // separator goes with them.
        cevap=cevap.replaceAll("[ ]010|[\n\r]010","");
        cevap=cevap.replaceAll("[ ]012|[\n\r]012","");
        cevap=cevap.replaceAll("[ ]014|[\n\r]014","");
        cevap=cevap.replaceAll("[ ]016|[\n\r]016","");
        cevap=cevap.replaceAll("[ ]018|[\n\r]018","");
        cevap=cevap.replaceAll("[ ]020|[\n\r]020","");

        cevap=cevap.replace("00 2:50","");
        cevap=cevap.replace("06 2:60","");

        cevap=cevap.replace("00 0:","");
        cevap=cevap.replace("000:","");

        cevap=cevap.replace(" 3:34000000000000","");
        cevap=cevap.replace(" 4:35000000000000","");
        cevap=cevap.replace(" 5:36000000000000","");
        cevap=cevap.replace(" 6:37000000000000","");
        cevap=cevap.replace(" 7:38000000000000","");

        cevap=cevap.replace(" 5:00000000000000","");
        cevap=cevap.replace(" 6:00000000000000","");
        cevap=cevap.replace(" 7:00000000000000","");

        // Prefixes like "0:4303" are removed whole before the bare "0:" to "7:" markers below. If
        // the markers went first, only the first two characters of each prefix would be deleted
        // and "4303" would remain.
        cevap=cevap.replaceAll("[ ]0:4303|^0:4303|[\n\r]0:4303|[\n\r]|0:4303","");
        cevap=cevap.replaceAll("[ ]0:4304|^0:4304|[\n\r]0:4304|[\n\r]|0:4304","");
        cevap=cevap.replaceAll("[ ]0:4305|^0:4305|[\n\r]0:4305|[\n\r]|0:4305","");
        cevap=cevap.replaceAll("[ ]0:4306|^0:4306|[\n\r]0:4306|[\n\r]|0:4306","");
        cevap=cevap.replaceAll("[ ]0:4307|^0:4307|[\n\r]0:4307|[\n\r]|0:4307","");
        cevap=cevap.replaceAll("[ ]0:4308|^0:4308|[\n\r]0:4308|[\n\r]|0:4308","");
        cevap=cevap.replaceAll("[ ]0:4309|^0:4309|[\n\r]0:4309|[\n\r]|0:4309","");
        cevap=cevap.replaceAll("[ ]0:430A|^0:430A|[\n\r]0:430A|[\n\r]|0:430A","");

        // Removes the line markers "0:" to "7:" wherever they appear, including in the middle of
        // the string.
        cevap=cevap.replaceAll("[ ]0:|^0:|[\n\r]0:|[\n\r]|0:","");
        cevap=cevap.replaceAll("[ ]1:|^1:|[\n\r]1:|[\n\r]|1:","");
        cevap=cevap.replaceAll("[ ]2:|^2:|[\n\r]2:|[\n\r]|2:","");
        cevap=cevap.replaceAll("[ ]3:|^3:|[\n\r]3:|[\n\r]|3:","");
        cevap=cevap.replaceAll("[ ]4:|^4:|[\n\r]4:|[\n\r]|4:","");
        cevap=cevap.replaceAll("[ ]5:|^5:|[\n\r]5:|[\n\r]|5:","");
        cevap=cevap.replaceAll("[ ]6:|^6:|[\n\r]6:|[\n\r]|6:","");
        cevap=cevap.replaceAll("[ ]7:|^7:|[\n\r]7:|[\n\r]|7:","");

        cevap=cevap.replace("084300","");
        cevap=cevap.replace("084301","");
        cevap=cevap.replace("084302","");
        cevap=cevap.replace("084303","");
        cevap=cevap.replace("084304","");
        cevap=cevap.replace("084305","");
        cevap=cevap.replace("084306","");
        cevap=cevap.replace("084307","");
        cevap=cevap.replace("084308","");
        cevap=cevap.replace("084309","");

        // Removes literal dots (longest run first), then adapter command echoes, "OK" answers,
        // version banners and NODATA.
        cevap=cevap.replace("...","");
        cevap=cevap.replace("..","");
        cevap=cevap.replace(".","");

        cevap=cevap.replace("ATSP0","");
        cevap=cevap.replace("ATH0","");
        cevap=cevap.replace("OK","");

        cevap=cevap.replace("ELM327v21","");
        cevap=cevap.replace("ELM327v15","");
        cevap=cevap.replace("LVRESET","");

        cevap=cevap.replace("NODATA","");

        // After trimming, a reply that began with " 43" starts with "43" instead. A single such
        // frame then fails the " 43" test below and is returned as it is.
        cevap=cevap.trim();

        Log.d("baaaaaaakkk",cevap);

		// When frames still start with " 43", the text before the first one and up to four later
		// frames are processed in turn. A frame that starts with "43" and whose length is a
		// multiple of 4 and at most 20 loses 4 characters; one whose length leaves 2 over loses 2.
		// For example, "43C1230000 43C4560000" gives "C1230000" twice, and after "0000" is deleted
		// the result is "C123C456".
		if(cevap.matches("(?i).* 43.*")){

            // Subtracting the length from the first " 43" to the end leaves ikinciBolum as exactly
            // the text before that " 43".
            int endIndex_ilkBolum = cevap.substring(cevap.indexOf(" 43"), cevap.length()).length();
            String ikinciBolum = cevap.substring(0, (cevap.length() - endIndex_ilkBolum));
            // Runs of ten zeros are deleted from the first frame only.
            ikinciBolum = ikinciBolum.replaceAll("0000000000","");

            if(ikinciBolum.substring(0,2).equals("43") && ikinciBolum.length()<=20 && (ikinciBolum.length()%4)==0)//Eğer toplam DTC kodu sayısı 5 den küçük ise
                ikinciBolum = ikinciBolum.substring(4, ikinciBolum.length());
            else if(ikinciBolum.substring(0,2).equals("43") && (ikinciBolum.length()%4)==2)//Eğer ilk elementi sonuca dahil edilmezse
                ikinciBolum = ikinciBolum.substring(2, ikinciBolum.length());

            String ikinciBolumTamamlandi = ikinciBolum;

            // The next frame is taken only when the processed first frame still appears directly
            // before " 43". The frame text becomes part of the regex here.
            if(cevap.matches("(?i).*"+ikinciBolum+" 43.*")) {
                // Adding 1 skips the space, so each later frame starts with its own "43". The
                // frame ends at the next " 43", or at the end of the text when there is none
                // (endIndex stays 0).
                String ucuncuBolum = cevap.substring((cevap.indexOf(" 43") + 1), cevap.length());

                int endIndex_ucuncuBolum = 0;
                if (ucuncuBolum.matches("(?i).* 43.*"))
                    endIndex_ucuncuBolum = ucuncuBolum.substring(ucuncuBolum.indexOf(" 43"), ucuncuBolum.length()).length();

                String ucuncuBolumTamamlandi = ucuncuBolum.substring(0, (ucuncuBolum.length() - endIndex_ucuncuBolum));

                if (ucuncuBolumTamamlandi.substring(0, 2).equals("43") && ucuncuBolumTamamlandi.length() <= 20 && (ucuncuBolumTamamlandi.length() % 4) == 0)//Eğer toplam DTC kodu sayısı 5 den küçük ise
                    ucuncuBolumTamamlandi = ucuncuBolumTamamlandi.substring(4, ucuncuBolumTamamlandi.length());
                else if (ucuncuBolumTamamlandi.substring(0, 2).equals("43") && (ucuncuBolumTamamlandi.length() % 4) == 2)//Eğer ilk elementi sonuca dahil edilmezse
                    ucuncuBolumTamamlandi = ucuncuBolumTamamlandi.substring(2, ucuncuBolumTamamlandi.length());

                ikinciBolumTamamlandi = ikinciBolumTamamlandi + ucuncuBolumTamamlandi;

                // Each deeper level repeats the same cut, trim and append for the next frame, so
                // the nesting depth sets the five-frame limit.
                if (ucuncuBolum.matches("(?i).*" + ucuncuBolumTamamlandi + " 43.*")) {
                    String dorduncuBolum = ucuncuBolum.substring((ucuncuBolum.indexOf(" 43") + 1), ucuncuBolum.length());

                    int endIndex_dorduncuBolum = 0;
                    if (dorduncuBolum.matches("(?i).* 43.*"))
                        endIndex_dorduncuBolum = dorduncuBolum.substring(dorduncuBolum.indexOf(" 43"), dorduncuBolum.length()).length();

                    String dorduncuBolumTamamlandi = dorduncuBolum.substring(0, (dorduncuBolum.length() - endIndex_dorduncuBolum));

                    if (dorduncuBolumTamamlandi.substring(0, 2).equals("43") && dorduncuBolumTamamlandi.length() <= 20 && (dorduncuBolumTamamlandi.length() % 4) == 0)//Eğer toplam DTC kodu sayısı 5 den küçük ise
                        dorduncuBolumTamamlandi = dorduncuBolumTamamlandi.substring(4, dorduncuBolumTamamlandi.length());
                    else if (dorduncuBolumTamamlandi.substring(0, 2).equals("43") && (dorduncuBolumTamamlandi.length() % 4) == 2)//Eğer ilk elementi sonuca dahil edilmezse
                        dorduncuBolumTamamlandi = dorduncuBolumTamamlandi.substring(2, dorduncuBolumTamamlandi.length());

                    ikinciBolumTamamlandi = ikinciBolumTamamlandi + dorduncuBolumTamamlandi;

                    if (dorduncuBolum.matches("(?i).*" + dorduncuBolumTamamlandi + " 43.*")) {
                        String besinciBolum = dorduncuBolum.substring((dorduncuBolum.indexOf(" 43") + 1), dorduncuBolum.length());

                        int endIndex_besinciBolum = 0;
                        if (besinciBolum.matches("(?i).* 43.*"))
                            endIndex_besinciBolum = besinciBolum.substring(besinciBolum.indexOf(" 43"), besinciBolum.length()).length();

                        String besinciBolumTamamlandi = besinciBolum.substring(0, (besinciBolum.length() - endIndex_besinciBolum));

                        if (besinciBolumTamamlandi.substring(0, 2).equals("43") && besinciBolumTamamlandi.length() <= 20 && (besinciBolumTamamlandi.length() % 4) == 0)//Eğer toplam DTC kodu sayısı 5 den küçük ise
                            besinciBolumTamamlandi = besinciBolumTamamlandi.substring(4, besinciBolumTamamlandi.length());
                        else if (besinciBolumTamamlandi.substring(0, 2).equals("43") && (besinciBolumTamamlandi.length() % 4) == 2)//Eğer ilk elementi sonuca dahil edilmezse
                            besinciBolumTamamlandi = besinciBolumTamamlandi.substring(2, besinciBolumTamamlandi.length());

                        ikinciBolumTamamlandi = ikinciBolumTamamlandi + besinciBolumTamamlandi;

                        if (besinciBolum.matches("(?i).*" + besinciBolumTamamlandi + " 43.*")) {
                            String altinciBolum = besinciBolum.substring((besinciBolum.indexOf(" 43") + 1), besinciBolum.length());

                            int endIndex_altinciBolum = 0;
                            if (altinciBolum.matches("(?i).* 43.*"))
                                endIndex_altinciBolum = altinciBolum.substring(altinciBolum.indexOf(" 43"), altinciBolum.length()).length();

                            String altinciBolumTamamlandi = altinciBolum.substring(0, (altinciBolum.length() - endIndex_altinciBolum));

                            if (altinciBolumTamamlandi.substring(0, 2).equals("43") && altinciBolumTamamlandi.length() <= 20 && (altinciBolumTamamlandi.length() % 4) == 0)//Eğer toplam DTC kodu sayısı 5 den küçük ise
                                altinciBolumTamamlandi = altinciBolumTamamlandi.substring(4, altinciBolumTamamlandi.length());
                            else if (altinciBolumTamamlandi.substring(0, 2).equals("43") && (altinciBolumTamamlandi.length() % 4) == 2)//Eğer ilk elementi sonuca dahil edilmezse
                                altinciBolumTamamlandi = altinciBolumTamamlandi.substring(2, altinciBolumTamamlandi.length());

                            // Frames after the fifth are dropped.
                            ikinciBolumTamamlandi = ikinciBolumTamamlandi + altinciBolumTamamlandi;

                        }
                    }
                }
            }

            // Then "4300" and "0000" are deleted from the joined text, in that order.
            ikinciBolumTamamlandi = ikinciBolumTamamlandi.replace("4300","");
            ikinciBolumTamamlandi = ikinciBolumTamamlandi.replace("0000","");

            Log.d("sonData____",ikinciBolumTamamlandi);

            cevap=ikinciBolumTamamlandi;

        }

		// Stored for the server log. The Wi-Fi tasks record their decoded form separately in
		// MODIFIED_RESPONSE2.
		Global.MODIFIED_RESPONSE1 = cevap;

		return cevap;

    }

    /**
     * Wi-Fi read over a TCP socket to Global.WIFI_ADRES and WIFI_PORT. It sends reset, echo off,
     * line feed off and automatic protocol, waiting for the '>' prompt after each, then sends the
     * trouble-code request and filters the reply. The result is decoded into one chassis code per
     * line. A failure posts its message to mHandler and ends in a null result, so onPostExecute
     * then only sets the layout.
     */
    private class Wifi_03_task extends AsyncTask<String, String, String> {
        String result = "";
        final SharedPreferences DTCPref = getApplicationContext().getSharedPreferences("DtcFixPROPref", MODE_PRIVATE);
        final SharedPreferences.Editor DTCPrefEdit = DTCPref.edit();
        DTC_03_Brakes main;

        public Wifi_03_task(DTC_03_Brakes main) {
            this.main = main;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            values[1].equalsIgnoreCase("result");
            values[1].equalsIgnoreCase("diger");
        }

        @Override
        protected void onPreExecute() {
            wifi_PD = new ProgressDialog(DTC_03_Brakes.this);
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
                prefs = PreferenceManager.getDefaultSharedPreferences(DTC_03_Brakes.this);
                // The socket is created here and closed in finally, whatever the outcome.
                wSocket = new Socket(Global.WIFI_ADRES, Global.WIFI_PORT);
                // An adapter that stops answering fails the read after 30 s, as on Bluetooth.
                wSocket.setSoTimeout(30000);

                sendCmd(wSocket, "AT Z");
                // Setup replies are only published as progress; their content does not affect the
                // decoding below.
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT E0");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT L0");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "AT SP 0");
                publishProgress(readDigerData(wSocket, 1), "diger");

                sendCmd(wSocket, "03");
                // readVinData has already removed every space and line break, so the filter
                // receives one unbroken string here.
                String cevap = readVinData(wSocket, 1);
                String sonuc = filtreden_Gecir(cevap);
                publishProgress(sonuc, "result");

                // An empty filtered reply, or one holding only the echo or a bare "43", becomes
                // "0000". That decodes to P0000, which the loop skips as non-chassis, so the
                // result is an empty string and dataOk shows the no-errors text.
                if (sonuc.length() == 0 || sonuc.equals("03") || sonuc.equals("43"))
                    sonuc = "0000";

                String temiz = sonuc.replaceAll("[ ]|[\r\n]", "");
                int uzunluk = temiz.length();
                String dtcData;
                int index = 0;
                // Chooses where decoding starts and how the text is aligned. Text starting with
                // "43", at most 28 characters and a multiple of 4 loses every "4300" and starts at
                // 4. Text with ':' markers loses each line break along with the character and ':'
                // that follow it, and starts at 7. Text starting "0343" is joined, padded when its
                // length is a multiple of 4, and starts at 6. Any other text loses its "43"
                // markers and is zero-padded to a multiple of 4.
                if (temiz.substring(0, 2).equals("43") && uzunluk <= 28 && uzunluk % 4 == 0) {
                    dtcData = temiz.replaceAll("4300", "");
                    index = 4;
                } else if (sonuc.contains(":")) {
                    dtcData = sonuc.replaceAll("[\r\n].:", "");
                    index = 7;
                } else if (temiz.substring(0, 4).equals("0343")) {
                    dtcData = sonuc.replaceAll("[\r\n]", "");
                    if (dtcData.length() % 4 == 0)
                        dtcData = dtcData + "00";
                    index = 6;
                } else {
                    dtcData = sonuc.replaceAll("[ ]43|^43|[\r\n]43|[\r\n]", "");
                    if (dtcData.length() % 4 == 2)
                        dtcData = dtcData + "00";
                    else if (dtcData.length() % 4 == 1)
                        dtcData = dtcData + "000";
                    else if (dtcData.length() % 4 == 3)
                        dtcData = dtcData + "0";
                }
                // Stored for the server log before decoding starts.
                Global.MODIFIED_RESPONSE2 = dtcData;

                // every code is 4 hex digits; the first digit holds the letter and the second digit
                StringBuilder dtcCodes = new StringBuilder();
                // For "4123", '4' becomes 0x40. Bits 01 select C and the next bits 00 give '0',
                // then "123" follows, so the code is C0123; "0123" would give P0123 instead.
                // substring needs four characters from index, so a shorter tail throws
                // StringIndexOutOfBoundsException.
                while (index < dtcData.length()) {
                    byte b1 = hexStringToByteArray(dtcData.charAt(index));
                    int ch1 = (b1 & 0xC0) >> 6;
                    String dtc = "" + dtcLetters[ch1] + hexArray[(b1 & 0x30) >> 4] + dtcData.substring(index + 1, index + 4);
                    index += 4;
                    Log.e("dtc", dtc);
                    // only chassis (C) codes are listed here
                    if (ch1 != 1)
                        continue;
                    if (dtc.equals("P0000") || dtc.equals("U3FFF") || dtc.equals("U3F00"))
                        break;
                    dtcCodes.append(dtc);
                    dtcCodes.append('\n');
                }
                Log.e("SONUC", sonuc);
                wifi_PD.dismiss();
                return dtcCodes.toString();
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
                // Any other exception, such as a StringIndexOutOfBoundsException from a short code
                // tail, reports OBD_COMMAND_FAILURE and falls through to return the null stored in
                // result.
                Log.e("DTCERR", e.getMessage());
                mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
                result = null;
            } finally {
                // Closes the TCP socket on every exit, including the successful return above.
                closeSocket(wSocket);
            }
            return result;
        }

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
        protected void onPostExecute(String result) {
            // A null result means a failure message was already posted. As in the Bluetooth task,
            // setContentView below runs before a queued DATA_OK is handled.
            if (result != null) {
                mHandler.obtainMessage(DATA_OK, result).sendToTarget();
            }

            setContentView(R.layout.trouble_codes);
        }
    }

    /**
     * getResult returns the reset command's raw reply unparsed.
     */
    public class ClearDTC extends ResetTroubleCodesCommand {
        @Override
        public String getResult() {
            return rawData;
        }
    }

    /**
     * Same sequence and decoding as Wi-Fi_03_task, with the clear request sent first on the new
     * connection, so the list shows the codes still reported afterwards. Failures and the result
     * reach mHandler in the same way.
     */
    private class Wifi_ClearDtc_task extends AsyncTask<String, String, String> {
        String result = "";
        final SharedPreferences DTCPref = getApplicationContext().getSharedPreferences("DtcFixPROPref", MODE_PRIVATE);
        final SharedPreferences.Editor DTCPrefEdit = DTCPref.edit();
        DTC_03_Brakes main;

        public Wifi_ClearDtc_task(DTC_03_Brakes main) {
            this.main = main;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            values[1].equalsIgnoreCase("result");
            values[1].equalsIgnoreCase("diger");
        }

        @Override
        protected void onPreExecute() {
            wifi_PD = new ProgressDialog(DTC_03_Brakes.this);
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
                prefs = PreferenceManager.getDefaultSharedPreferences(DTC_03_Brakes.this);
                wSocket = new Socket(Global.WIFI_ADRES, Global.WIFI_PORT);
                // An adapter that stops answering fails the read after 30 s, as on Bluetooth.
                wSocket.setSoTimeout(30000);

                // clear the trouble codes, then read them again
                sendCmd(wSocket, "04");
                // The clear request's reply is only published as progress. Whether the clear
                // worked is not checked; the read below shows what remains.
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
                String cevap = readVinData(wSocket, 1);
                String sonuc = filtreden_Gecir(cevap);
                publishProgress(sonuc, "result");

                // Uses the same empty-reply fallback as the plain Wi-Fi read: "0000" decodes to
                // P0000 and is skipped.
                if (sonuc.length() == 0 || sonuc.equals("03") || sonuc.equals("43"))
                    sonuc = "0000";

                String temiz = sonuc.replaceAll("[ ]|[\r\n]", "");
                int uzunluk = temiz.length();
                String dtcData;
                int index = 0;
                if (temiz.substring(0, 2).equals("43") && uzunluk <= 28 && uzunluk % 4 == 0) {
                    dtcData = temiz.replaceAll("4300", "");
                    index = 4;
                } else if (sonuc.contains(":")) {
                    dtcData = sonuc.replaceAll("[\r\n].:", "");
                    index = 7;
                } else if (temiz.substring(0, 4).equals("0343")) {
                    dtcData = sonuc.replaceAll("[\r\n]", "");
                    if (dtcData.length() % 4 == 0)
                        dtcData = dtcData + "00";
                    index = 6;
                } else {
                    dtcData = sonuc.replaceAll("[ ]43|^43|[\r\n]43|[\r\n]", "");
                    if (dtcData.length() % 4 == 2)
                        dtcData = dtcData + "00";
                    else if (dtcData.length() % 4 == 1)
                        dtcData = dtcData + "000";
                    else if (dtcData.length() % 4 == 3)
                        dtcData = dtcData + "0";
                }
                Global.MODIFIED_RESPONSE2 = dtcData;

                // every code is 4 hex digits; the first digit holds the letter and the second digit
                StringBuilder dtcCodes = new StringBuilder();
                // Only C codes are kept. When nothing else remains after clearing, the result is
                // an empty string and dataOk shows the no-errors text.
                while (index < dtcData.length()) {
                    byte b1 = hexStringToByteArray(dtcData.charAt(index));
                    int ch1 = (b1 & 0xC0) >> 6;
                    String dtc = "" + dtcLetters[ch1] + hexArray[(b1 & 0x30) >> 4] + dtcData.substring(index + 1, index + 4);
                    index += 4;
                    Log.e("dtc", dtc);
                    // only chassis (C) codes are listed here
                    if (ch1 != 1)
                        continue;
                    if (dtc.equals("P0000") || dtc.equals("U3FFF") || dtc.equals("U3F00"))
                        break;
                    dtcCodes.append(dtc);
                    dtcCodes.append('\n');
                }
                Log.e("SONUC", sonuc);
                wifi_PD.dismiss();
                return dtcCodes.toString();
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
                // Closes the TCP socket on every exit.
                closeSocket(wSocket);
            }
            return result;
        }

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
        protected void onPostExecute(String result) {
            // setContentView runs before the queued DATA_OK is handled, so dataOk finds the list
            // view that the clear action wrote its loading text into.
            if (result != null) {
                mHandler.obtainMessage(DATA_OK, result).sendToTarget();
            }

            setContentView(R.layout.trouble_codes);
        }
    }

}
