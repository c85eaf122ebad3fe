/*
 * Reads stored trouble codes from an OBD adapter over Bluetooth or a Wi-Fi socket, looks up a
 * description for each in a local SQLite table and lists them. onCreate picks the link from
 * preferences and starts GetTroubleCodesTask or Wifi_03_task. Each of these resets the adapter,
 * turns echo and linefeeds off and selects the automatic protocol before asking for the codes,
 * then passes the raw reply through filtreden_Gecir. The Wi-Fi tasks decode the filtered hex
 * themselves and keep only codes whose letter is B. Results and failures reach the main thread as
 * messages on mHandler; DATA_OK leads to dataOk, which sends one log record per code to a server
 * and stores it locally, using the raw and filtered replies kept in Global. The menu's clear
 * action sends a clear request and then reads the codes again.
 */
package com.eltabex.net.dtcfix.activity;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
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
import androidx.core.app.ActivityCompat;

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

public class DTC_03_Body extends AppCompatActivity {

	/**
	 * Values for Message.what on mHandler. Background work posts them instead of touching views.
	 * The handler turns each handled failure into a long toast, usually an error flag in Global,
	 * and finish(); DATA_OK fills the list instead.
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
	private static final String TAG = DTC_03_Body.class.getName();

	/**
	 * Bluetooth address from preferences, kept so the clear action can start a fresh
	 * GetTroubleCodesTask for the same adapter.
	 */
	private String remoteDevice;

	/**
	 * Maps a value from 0 to 15 to its upper-case hex digit. The Wi-Fi decoders use it for the
	 * second character of a code, where the index is at most 3.
	 */
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Indexed by the top two bits of a code's first hex digit: 00 gives P, 01 C, 10 B and 11 U.
	 */
	protected static final char[] dtcLetters = {'P', 'C', 'B', 'U'};

	private ProgressDialog progressDialog;
	/**
	 * Spinner for the two Wi-Fi tasks, separate from progressDialog, which the Bluetooth task
	 * uses.
	 */
	private ProgressDialog wifi_PD;

	/**
	 * Set by GetTroubleCodesTask from the stored address. The Bluetooth clear action connects
	 * through it again, so that action needs a query that got this far first.
	 */
	private BluetoothDevice dev = null;
	private BluetoothSocket sock = null;
	/**
	 * Shared by both Wi-Fi tasks; each opens a new socket here and closes it in its finally block.
	 */
	private Socket wSocket = null;

	/**
	 * Replaced in onCreate and in the Wi-Fi tasks by the default shared preferences, so later
	 * reads use that instance whatever the injector supplied.
	 */
	@Inject
	SharedPreferences prefs;

	/**
	 * Created in dataOk. The Volley callbacks that write local log rows run only after dataOk has
	 * queued their requests, so it is set by then.
	 */
	private DatabaseHelper2 db_log;

	/**
	 * The Bluetooth query task in use. The watchdog in onCreate checks its status, and the clear
	 * action calls its closeSocket and then replaces it with a new task.
	 */
	private GetTroubleCodesTask gtct;

	/**
	 * Reset command whose result is the adapter's reply text as received, without the library's
	 * formatting.
	 */
	public class ClearDTC extends ResetTroubleCodesCommand {
		@Override
		public String getResult() {
			return rawData;
		}
	}

	/**
	 * Trouble-code command whose getResult passes the raw reply through filtreden_Gecir, so
	 * anything that reads getResult sees the filtered text instead of the raw one.
	 */
	public class ModifiedDTC extends TroubleCodes_03 {
		@Override
		public String getResult() {
			return filtreden_Gecir(rawData);
		}
	}

	/**
	 * Opened again on every dataOk call after updateDataBase has run; the description lookups
	 * there read the dtc table through mDb.
	 */
	private DatabaseHelper mDBHelper;
	private SQLiteDatabase mDb;

	@Override
  	protected void onDestroy() {
    	super.onDestroy();
	}

	/**
	 * Clears the shared reply fields, loads the link settings into Global and starts the query for
	 * the chosen link. Bluetooth gets a 30 s watchdog here; the Wi-Fi tasks rely on a socket read
	 * timeout instead.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


			setTitle(getString(R.string.title_activity_trouble_codes) + " " + "(" + "Body" + ")");

			// Emptied first so the log rows of this run never carry a reply left over from an
			// earlier screen; filtreden_Gecir and the Wi-Fi decoders fill them again.
			Global.FULL_RESPONSE = ""; 
			Global.MODIFIED_RESPONSE1 = ""; 
			Global.MODIFIED_RESPONSE2 = "";

			prefs = PreferenceManager.getDefaultSharedPreferences(this);

			// Ekran portrait mi landscape mi ?
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Fixes the screen to the orientation it opened in, so turning the device does not
				// rotate it while the query and its dialog are up.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			// Address and port of the Wi-Fi adapter, with the defaults used when nothing has been
			// saved.
			Global.WIFI_ADRES = prefs.getString("wifi_baglanti_adresi_preference", "192.168.0.10");
			String wifi_port_str = prefs.getString("wifi_baglanti_portu_preference", "35000");
			// The port is stored as a string preference; a value that is not a whole number makes
			// parseInt throw NumberFormatException here, before any task starts.
			Global.WIFI_PORT = Integer.parseInt(wifi_port_str);

			Global.BAGLANTI_YONTEMI = prefs.getBoolean("baglanti_yontemi_preference", false);  // default: false(bluetooth) , true: wifi

			// Get remote Bluetooth device
			final String remoteDevice = prefs.getString("bluetooth_list_preference", null);
			// Copied into the field because the local variable shadows it; the clear action later
			// reads the field.
			this.remoteDevice = remoteDevice;

			// bağlantı şekli wifi ise...
			if (Global.BAGLANTI_YONTEMI) {
				// The Wi-Fi path needs no device address: Wifi_03_task uses the address and port
				// already copied into Global.
				new Wifi_03_task(DTC_03_Body.this).execute("");

			} else {
				// bağlantı şekli bluetooth ----
				if (remoteDevice == null || "".equals(remoteDevice)) {

					// The handler shows a toast, opens ConfigActivity so an adapter can be chosen,
					// and closes this screen.
					mHandler.obtainMessage(NO_BLUETOOTH_DEVICE_SELECTED)
							.sendToTarget();

				} else {

					// Its argument becomes params[0], the address passed to getRemoteDevice.
					gtct = new GetTroubleCodesTask();
					gtct.execute(remoteDevice);
					// Handler postando gecikmeli
					timeout_handler.postDelayed(() -> {

							// An AsyncTask stays RUNNING until onPostExecute has run, so this
							// fires only if the query has not finished within 30 s; a successful
							// run removes this callback before then. cancel(true) interrupts the
							// worker, which ends a pending wait() with InterruptedException. The
							// flag records the timeout in Global before the screen closes.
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
	 * Puts the value of one hex digit into the high nibble of a byte; for example, '9' gives 9 <<
	 * 4 = 0x90, stored as -112. A character that is not a hex digit makes Character.digit return
	 * -1, giving 0xF0, which the decoders read as U3.
	 */
	private byte hexStringToByteArray( char s) {
		return (byte) (Character.digit(s, 16) << 4);
	}

	/**
	 * Field initializers run when the activity is constructed, so this handler exists before
	 * onCreate posts the watchdog on it; it is bound to the main thread's looper.
	 */
	private final Handler timeout_handler = new Handler();

	/**
	 * Writes one command followed by a carriage return, which ends the command for the adapter.
	 * Nothing is read here; each call is followed by one of the read methods before the next
	 * command is sent.
	 */
	private void sendCmd(Socket wSocket, String cmd) throws IOException {
		OutputStream os = wSocket.getOutputStream();
		StringBuilder sCMD = new StringBuilder();
		sCMD.append(cmd).append("\r");
		byte[] d = sCMD.toString().getBytes();
		os.write(d);
		os.flush();
	}

	/**
	 * Reads one reply up to the '>' prompt and returns it with every space, CR and LF removed, so
	 * a multi-line reply becomes one run of characters; for example, '43 01 91 23' plus line
	 * breaks gives '43019123'.
	 */
	private String readVinData(Socket wSocket, int func) throws Exception {
		String tmpdata;

		// Gives the adapter 400 ms to start answering before the blocking reads begin; the loop
		// still waits for the prompt for as long as the socket timeout allows.
		Thread.sleep(400);
		InputStream ins = wSocket.getInputStream();
		StringBuilder tmp_data = new StringBuilder();

		// Reads one byte at a time so it stops exactly at '>', leaving nothing of this reply in
		// the stream for the next command's read. The prompt itself is not kept.
		while (true) {
			int read = ins.read();
			// a link that ends before the prompt fails the read
			if (read == -1) {
				throw new IOException("connection closed before the prompt");
			}
			byte tmp = (byte) read;
			char chr = (char) tmp;
			if (chr == '>') {
				break;
			}
			tmp_data.append(chr);

		}
		tmpdata = tmp_data.toString();
		tmpdata = tmpdata.trim();
		tmpdata = tmpdata.replaceAll("[\n]|[\r]|[ ]", "");

		return tmpdata;
	}

	/**
	 * Same read as readVinData, but it only trims the ends, so inner spaces and line breaks stay;
	 * the Wi-Fi tasks use it for the AT commands and the clear request.
	 */
	private String readDigerData(Socket wSocket, int func) throws Exception {
		String tmpdata;

		Thread.sleep(400);
		InputStream ins = wSocket.getInputStream();
		StringBuilder tmp_data = new StringBuilder();

		while (true) {
			int read = ins.read();
			// a link that ends before the prompt fails the read
			if (read == -1) {
				throw new IOException("connection closed before the prompt");
			}
			byte tmp = (byte) read;
			char chr = (char) tmp;
			if (chr == '>') {
				break;
			}
			tmp_data.append(chr);

		}
		tmpdata = tmp_data.toString();
		tmpdata = tmpdata.trim();

		return tmpdata;
	}

	/**
	 * Async task to complete all the job
	 * 
	 */
	private class  GetTroubleCodesTask extends AsyncTask<String, Integer, String> {

		/**
		 * Shows a spinner the user cannot dismiss. doInBackground steps the progress from 1 to 6,
		 * one step per command, against this maximum of 5.
		 */
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(DTC_03_Body.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle(getString(R.string.dialog_loading_title));
			progressDialog.setMessage(getString(R.string.dialog_loading_body));
			progressDialog.setCancelable(false);

            progressDialog.setIndeterminate(false);
			progressDialog.setMax(5); // Progress Dialog Max Value
            progressDialog.setProgress(0);

            progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Connects to the stored adapter, sends reset, echo off, linefeed off and automatic
			// protocol, then the trouble-code request, and returns the formatted codes. Any
			// failure posts its message code and returns null, which keeps onPostExecute from
			// posting DATA_OK.
			String sonuc = "";
			// Object.wait needs the task's own monitor, so the whole sequence runs inside this
			// block; without it each wait(550) would throw IllegalMonitorStateException.
			synchronized (this) {
				BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
				// Stored in the activity field so the clear action can reconnect to the same
				// device later.
				dev = mAdapter.getRemoteDevice(params[0]);
				// On Android 12 and later, scanning and connecting need runtime permissions. The
				// request is only sent here, and the code goes on to connect without waiting for
				// the user's answer.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					if (ActivityCompat.checkSelfPermission(DTC_03_Body.this,
							Manifest.permission.BLUETOOTH_SCAN)
							!= PackageManager.PERMISSION_GRANTED) {
						String[] permissions = {
								Manifest.permission.BLUETOOTH_CONNECT,
								Manifest.permission.BLUETOOTH_SCAN
						};
						ActivityCompat.requestPermissions(DTC_03_Body.this, permissions, 1001);
					}
				}
		        // Discovery is stopped before connecting, since an ongoing scan slows the
		        // connection. Without the scan permission it can't be stopped, and the connect
		        // below still runs.
		        try {
		        	mAdapter.cancelDiscovery();
		        } catch (SecurityException e) { }
				
				try {
					// A failed connection posts CANNOT_CONNECT_TO_DEVICE, whose handler closes the
					// screen; no other attempt is made.
					sock = BluetoothManager.connect(dev);
				} catch (Exception e2) {
					mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget();
					return null;
				}
				try {
					onProgressUpdate(1);
					try {
						// A failing reset is ignored and the sequence goes on to echo off.
						new ObdResetCommand().run(sock.getInputStream(),sock.getOutputStream());
					}catch (Exception e) { }

					onProgressUpdate(2);

					// A 550 ms pause between commands. Because it is a wait(), it ends early with
					// InterruptedException when the watchdog cancels the task, which leads to the
					// IE branch below.
					wait(550);
					new EchoOffCommand().run(sock.getInputStream(),sock.getOutputStream());

					onProgressUpdate(3);

					wait(550);
					new LineFeedOffCommand().run(sock.getInputStream(),sock.getOutputStream());

					onProgressUpdate(4);

					wait(550);
					new SelectProtocolCommand(ObdProtocols.AUTO).run(sock.getInputStream(), sock.getOutputStream());

					onProgressUpdate(5);

					wait(550);
                    // Its getResult hands the raw reply to filtreden_Gecir, which also records
                    // both the raw and the filtered text in Global for the log rows.
                    ModifiedDTC modifiedDTC = new ModifiedDTC();
					modifiedDTC.run(sock.getInputStream(),sock.getOutputStream());
                    sonuc = modifiedDTC.getFormattedResult();
					Log.e("sonuc", sonuc);

					onProgressUpdate(6);

					// işlem bitti, zaman aşımı kontrolünü iptal et
					timeout_handler.removeCallbacksAndMessages(null);


				} catch (IOException ioe) {
					// Communication Error!
					ioe.printStackTrace();
					Log.e("DTCERR", ioe.getMessage());
					mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
					return null;
				} catch (InterruptedException ie) {
					// Wait Interrupted! The watchdog's interrupt carries no message, which Log
					// refuses.
					ie.printStackTrace();
					Log.e("DTCERR", String.valueOf(ie.getMessage()));
					mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget();
					return null;
				} catch (UnableToConnectException utc) {
					// Cannot open bluetooth socket
					utc.printStackTrace();
					Log.e("DTCERR", utc.getMessage());
					mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget();
					return null;
				} catch (MisunderstoodCommandException mce) {
					// Misunderstood Command
					mce.printStackTrace();
					Log.e("DTCERR", mce.getMessage());
					mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget();
					return null;
				} catch (NoDataException nde) {
					// Tüm PIDler için No data
					Log.e("DTCERR", nde.getMessage());
					mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
					return null;
				} catch (Exception e) {
					Log.e("DTCERR", e.getMessage());
					mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
					return null;
				} finally {
					// Runs on success and on every failure branch, so each query closes the
					// connection it opened; the clear action opens its own.
					closeSocket(sock);
				}
			}
			// An empty string here reaches dataOk as the no-errors case.
			return sonuc;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed on success and failure alike; a failure message then closes the screen
			// from the handler.
			progressDialog.dismiss();
			// The message is handled only after this method returns. The layout set on the next
			// line is therefore in place when dataOk looks up the list view. A failure returns null
			// after queueing its error message, and no DATA_OK follows it.
			if (result != null) {
				mHandler.obtainMessage(DATA_OK, result).sendToTarget();
			}
			setContentView(R.layout.trouble_codes);
		}

		/**
		 * Closes a Bluetooth socket if there is one and logs instead of throwing when the close
		 * fails, so it can run from a finally block and from the clear action.
		 */
		public void closeSocket(BluetoothSocket nSocket) {
			try {
				if (nSocket != null) {
					nSocket.close();
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.trouble_codes, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Nothing is sent to the car until the user confirms in the dialog.
		if (id == R.id.action_clear_codes) {
			DTC_Sil();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Entry point of the clear action; it only opens the confirmation dialog.
	 */
	private void DTC_Sil() {
		DTC_Sil_showAlertDialog();
	}

	private void DTC_Sil_showAlertDialog() {
		// Only the positive button sends anything. It clears the codes over the current link and
		// then queries them again; closing the dialog any other way leaves the car untouched.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dikkat_uyari_title));
		builder.setMessage(getString(R.string.silme_uyari));

		builder.setPositiveButton(getString(R.string.devam), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Replaces the code list with a single loading line while the clear runs. The
					// list view comes from the trouble_codes layout set by an earlier
					// onPostExecute.
					List<String> toSet = new ArrayList<>();
					toSet.add(getString(R.string.dialog_loading_body));

					ListView dataList = findViewById(R.id.listView);
					dataList.setAdapter(new ArrayAdapter<>(DTC_03_Body.this, android.R.layout.simple_list_item_1, toSet));
					dataList.setTextFilterEnabled(true);
					dialog.dismiss();

					// Wifi bağlantısı komutları yollama...
					if(Global.BAGLANTI_YONTEMI) {
						// Opens its own socket, sends the clear request, then sets the adapter up
						// again and reads the codes in the same task.
						new Wifi_ClearDtc_task(DTC_03_Body.this).execute("");
					}
					else{ //Bluetooth bağlantısı komutları yollama...

						// Off the UI thread, since connect blocks.
						new Thread(() -> {
							try {

								// Reuses dev from the last query's getRemoteDevice call; a failed
								// connect posts CANNOT_CONNECT_TO_DEVICE, which closes the screen.
								sock = BluetoothManager.connect(dev);

							} catch (Exception e2) {
								mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget();
								return;
							}

							try {
								// Sends the library's reset-trouble-codes command. Any error here
								// is swallowed, and the screen still moves on to a new query,
								// whose list shows what remains.
								ResetTroubleCodesCommand command04 = new ResetTroubleCodesCommand();
								command04.run(sock.getInputStream(),sock.getOutputStream());
								command04.getFormattedResult();
							}catch (Exception e){}

							// An AsyncTask has to be started from the main thread, so the
							// follow-up query is launched from here.
							runOnUiThread(() -> {
								// kapat...
								gtct.closeSocket(sock);
								progressDialog.dismiss();

								// tekrar sorgula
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
	 * Pairs two string-array resources by position into a map; for example, keys {A, B} and values
	 * {x, y} give A to x and B to y. A repeated key keeps its last value, and a values array
	 * shorter than the keys throws ArrayIndexOutOfBoundsException.
	 */
	Map<String, String> getDict(int strDictKeys, int strDictValues) {

		String[] dictKeys = getResources().getStringArray(strDictKeys);
		String[] dictValues = getResources().getStringArray(strDictValues);

		Map<String, String> dictionary = new HashMap<>();
		for (int i = 0, length = dictKeys.length; i < length; i++)
			dictionary.put(dictKeys[i], dictValues[i]);

		return dictionary;
	}

	/**
	 * Short toast on the application context, so it does not hold on to this activity.
	 */
	public void makeToast(String mesaj) {
		Context context = getApplicationContext();
		CharSequence text = mesaj;
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	/**
	 * The long variant; the failure cases show it just before finish(), and the toast stays up
	 * after the screen has closed.
	 */
	public void makeToastLong(String mesaj) {
		Context context = getApplicationContext();
		CharSequence text = mesaj;
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	/**
	 * Created on the main thread when the activity is constructed, so its callback runs there even
	 * when a worker thread posts the message; this is how background results reach the views.
	 * Returning false lets Handler.handleMessage run afterwards as well.
	 */
	private Handler mHandler = new Handler(message -> {
        Log.d(TAG, "Message received on handler");
        // Each failure case shows a long toast and closes the screen, and most also set a flag in
        // Global for the kind of failure.
        switch (message.what) {

            case CANNOT_CONNECT_TO_DEVICE:
                makeToastLong(getString(R.string.text_bluetooth_error_connecting));
                finish();
                break;

            case NO_DATA:
                makeToastLong(getString(R.string.text_dtc_no_data));
                finish();

                break;

            // message.obj carries the newline-separated code list returned by the task.
            case DATA_OK:
                dataOk((String)message.obj);
                break;

            case NO_BLUETOOTH_DEVICE_SELECTED:
                makeToastLong(getString(R.string.text_bluetooth_nodevice));
                startActivity(new Intent(getApplicationContext(), ConfigActivity.class));
                finish();
                break;

            case OBD_COMMAND_FAILURE:
                makeToastLong(getString(R.string.text_obd_command_failure));
                Global.ELM_BAGLANTI_HATA = true; // genel baglantı hatası
                finish();
                break;

            case OBD_COMMAND_FAILURE_IO:
                makeToastLong(getString(R.string.text_obd_command_failure_2) + " " + "IO");
                Global.ELM_ERISIM_HATA = true; // ELM-ECU erisim hatası
                finish();
                break;

            case OBD_COMMAND_FAILURE_IE:
                makeToastLong(getString(R.string.text_obd_command_failure) + " " + "IE");
                Global.ELM_BAGLANTI_HATA = true; // genel baglantı hatası
                finish();
                break;

            case OBD_COMMAND_FAILURE_UTC:
                makeToastLong(getString(R.string.text_obd_command_failure_2) + " " + "UTC");
                Global.ELM_BAGLANTI_KONTAK_HATA = true; // Kontak kontrol hatası
                finish();
                break;

            case OBD_COMMAND_FAILURE_MIS:
                makeToastLong(getString(R.string.text_obd_command_failure) + " " + "MIS");
                Global.ELM_BAGLANTI_HATA = true; // genel baglantı hatası
                finish();
                break;

            case OBD_COMMAND_FAILURE_NODATA:
                makeToastLong(getString(R.string.text_obd_command_failure));
                Global.ELM_ERISIM_HATA = true; // ELM-ECU erisim hatası
                finish();
                break;

        }

        return false;
    });

	/**
	 * Turns the newline-separated codes into list lines of the form code : description, logs each
	 * code to the server, and shows the no-errors line when the string is empty.
	 */
	private void dataOk(String dtc) {
		String detay_varmi = null;
		// Log helper that saveDTCLogToLocalStorage writes through; it must exist before the server
		// answers to the posts below arrive.
		db_log = new DatabaseHelper2(this);

		mDBHelper = new DatabaseHelper(this);
		try {
			// An IOException from updateDataBase is raised as an Error, which ends the app instead
			// of showing codes without descriptions.
			mDBHelper.updateDataBase();
		} catch (IOException mIOException) {
			throw new Error("UnableToUpdateDatabase");
		}
		mDb = mDBHelper.getWritableDatabase();

		ListView dataList = findViewById(R.id.listView);
		Map<String, String> dict = getDict(R.array.dtc_keys, R.array.dtc_values);
		List<String> toSet = new ArrayList<>();

        // Null and empty both count as no codes: the list gets the no-errors line and one log
        // record with an empty code is sent.
        if (dtc != null && !dtc.equals("")) {
			
			String hataKodu = dtc;
			
			// String.split drops trailing empty strings, so the decoders' trailing newline adds no
			// blank entry; for example, 'B1123\nB1456\n' gives two codes.
			String dtc_dizi[] = hataKodu.split("\n");
			String dtc_detay = "...";

			int i=0;
			for (String dts_detay : dtc_dizi ) {
				// The description lookup falls back in three steps: this brand's row, then the
				// generic brand '0', then a row for the code under any brand. If none is found the
				// text stays '...'. detay_varmi ends as '1' when a row was found and '0'
				// otherwise.
				Cursor c = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE MARKA_ID=? AND DTC=? ", new String[]{Global.MARKA_ID, dts_detay});

				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					// The column follows the locale string: tr or az picks column 0, de 2, ru 3,
					// fr 4, and anything else the English column 1. The patterns ignore case but
					// need an underscore after the language, so 'de_DE' picks column 2 while a
					// bare 'de' falls to English.
					if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*")) {
						dtc_detay = c.getString(0);
					} else if (Global.LOCALE_DIL.matches("(?i).*de_.*")) {
						dtc_detay = c.getString(2);
					} else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) {
						dtc_detay = c.getString(3);
					} else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) {
						dtc_detay = c.getString(4);
					} else {
						dtc_detay = c.getString(1);
					}
					c.close();
					detay_varmi = "1";
				} else {
					c.close();
					detay_varmi = "0";

					// When the brand is already '0', the first query was the generic one, so the
					// search ends here with '...'.
					if (!Global.MARKA_ID.equals("0")) {
						c = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE MARKA_ID='0' AND DTC=? ", new String[]{dts_detay});
						if(c != null && c.getCount() > 0) {
							c.moveToFirst();
							if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*")) {
								dtc_detay = c.getString(0);
							} else if (Global.LOCALE_DIL.matches("(?i).*de_.*")) {
								dtc_detay = c.getString(2);
							} else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) {
								dtc_detay = c.getString(3);
							} else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) {
								dtc_detay = c.getString(4);
							} else {
								dtc_detay = c.getString(1);
							}
							c.close();
							detay_varmi = "1";
						} else {
							c.close();
							// Last fallback, taking the first row returned for this code under any
							// brand; without ORDER BY, which brand that is depends on SQLite's row
							// order.
							c = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE DTC=? ", new String[]{dts_detay});
							if(c != null && c.getCount() > 0) {
								c.moveToFirst();
								if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*")) {
									dtc_detay = c.getString(0);
								} else if (Global.LOCALE_DIL.matches("(?i).*de_.*")) {
									dtc_detay = c.getString(2);
								} else if (Global.LOCALE_DIL.matches("(?i).*ru_.*")) {
									dtc_detay = c.getString(3);
								} else if (Global.LOCALE_DIL.matches("(?i).*fr_.*")) {
									dtc_detay = c.getString(4);
								} else {
									dtc_detay = c.getString(1);
								}
								c.close();
								detay_varmi = "1";
							} else {
								c.close();
								dtc_detay = "...";
							}
						}
					} else {
						dtc_detay = "...";
					}

				}

				// abonelik kontrolü: bu sürümde her zaman abone sayılıyor
				if (!Boolean.TRUE) {
					detay_varmi += " ##";
				}

				// One POST per code, queued in list order; the answers arrive later on the main
				// thread and write the local rows.
				saveDTCLogToServer(dts_detay, detay_varmi);

				// For example, 'B1123 : ...' when no description was found.
				toSet.add(dts_detay + " : " + dtc_detay);
				i++;
			}

			if (!Boolean.TRUE) {
				toSet.clear();
				toSet.add(getString(R.string.dikkat_uyari_title)+ " " + i + " " + getString(R.string.abonelik_uyarisi));
			}

 		}
		else {
			toSet.add(getString(R.string.text_noerrors));

			// The empty result is logged with '03' in the detail field in place of the found or
			// not-found flag.
			String detay_varmi2 = "03";
			if (!Boolean.TRUE) {
				detay_varmi2 += " ##";
			}

			saveDTCLogToServer("", detay_varmi2);
		}
		
		// The list shows the lines in the order the codes arrived.
		dataList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, toSet));
		dataList.setTextFilterEnabled(true);

		// abone olunmamış ise, dikkatuyari link'ine dokununca uygulamayı sonlandır
 		if (!Boolean.TRUE) {
 			dataList.setOnItemClickListener((parent, view, position, id) -> {
 				Global.ABONE_OL = true;
 				finish();
    		});
 		}

	}

	/**
	 * Posts one form-encoded log record to Global.LOG_URL_SAVE_ADDRES through the shared Volley
	 * queue. The same record is then written locally, with sent set to 1 only when the server
	 * answered with error false. A network error writes it with 0, and an unreadable answer writes
	 * nothing.
	 */
	private void saveDTCLogToServer(final String dtc_code, final String detay_varmi) {

		StringRequest stringRequest = new StringRequest(Request.Method.POST, Global.LOG_URL_SAVE_ADDRES,
				response -> {
					try {
						// The answer is parsed as JSON with a boolean 'error' key. A missing key
						// or a body that is not JSON throws JSONException, and then no local row
						// is written.
						JSONObject jsonObject = new JSONObject(response);
						if(!jsonObject.getBoolean("error")){
							//LOG kaydet
							saveDTCLogToLocalStorage(dtc_code,detay_varmi,1,Global.FULL_RESPONSE,Global.MODIFIED_RESPONSE1,Global.MODIFIED_RESPONSE2,Global.BAGLANTI_YONTEMI_STR);
						}else{
							//LOG kaydet
							saveDTCLogToLocalStorage(dtc_code,detay_varmi,0,Global.FULL_RESPONSE,Global.MODIFIED_RESPONSE1,Global.MODIFIED_RESPONSE2,Global.BAGLANTI_YONTEMI_STR);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				},
				error -> {
					//LOG kaydet
					saveDTCLogToLocalStorage(dtc_code,detay_varmi,0,Global.FULL_RESPONSE,Global.MODIFIED_RESPONSE1,Global.MODIFIED_RESPONSE2,Global.BAGLANTI_YONTEMI_STR);
				}
				) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Record time in whole seconds since the epoch, taken when Volley asks for the
				// body rather than when the request was queued.
				Long tsLong = System.currentTimeMillis() / 1000;
				long lepoch = tsLong;

				// Global fields are also read at this point, so a value changed between queuing
				// and sending goes out in its new form.
				Map<String, String> params = new HashMap<>();
				params.put("islem", "vin_log_kaydet" );
				params.put("device_id", Global.DEVICE_ID);
				params.put("vin_number", Global.VIN_CODE);
				params.put("dtc_code", dtc_code);
				params.put("dtc_detay", detay_varmi);
				params.put("kayit_tarih", "" + lepoch);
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

		// The shared queue sends the request on its own threads, and this method returns at once.
		VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);

	}

	/**
	 * Writes one row through db_log. The detail flag goes in as the code-ok value, vin_log_sent
	 * records whether the server accepted the record, and the last value comes from
	 * Global.BAGLANTI_ISLEM_ID.
	 */
	private void saveDTCLogToLocalStorage(String dtc_code_full,String detay_varmi,int vin_log_sent,String full_response,String modified_response,String modified_response2,String baglanti_yontemi_str) {

		String dtc_code_ok = detay_varmi;
		db_log.add_vin_dtc_log(
				Global.VIN_CODE,
				dtc_code_full,
				dtc_code_ok,
				Global.DEVICE_ID,
				vin_log_sent,
				full_response,
				modified_response,
				modified_response2,
				baglanti_yontemi_str,
				"",
				Global.BAGLANTI_ISLEM_ID);
	}

	// ELM327 cevabını filtreleyip DTC verisini çıkarır
	public String filtreden_Gecir(String vin_number){

		// Stores the raw reply in Global.FULL_RESPONSE and returns a cleaned string of hex code
		// data, which is also stored in Global.MODIFIED_RESPONSE1. Each step works on the result
		// of the one before, so order matters: a shorter pattern removed early could break up a
		// longer one that a later step looks for.
		Log.d("HATA", vin_number);
        Global.FULL_RESPONSE = vin_number;

		//Baştan (SEARCHING...) (ok veya \r\t) sonra (RXERROR, UNABLETOCONNECT, NOTCONNECTED, STOPPED, CANInitial-FAIL) varsa temizle...

		//Temizle
		String sonData = vin_number.replaceAll("\r", " ");
		// CR and LF both become spaces, so frame boundaries in a multi-line reply survive as
		// spaces; later patterns such as ' 43' rely on them.
		sonData = sonData.replaceAll("\n", " ");
		// replaceAll takes a regular expression: '|' separates alternatives and each '.' matches
		// any one character, while replace matches text literally.
		sonData = sonData.replaceAll("FFFFFFFFFF|5555555555|43000000000000", "");
		sonData = sonData.replaceAll("555555", "");
		sonData = sonData.replaceAll(" 43 ", "");

		// substring(0, 15) needs at least 15 characters, so shorter replies skip these header
		// checks instead of throwing.
		if(sonData.length()>14){
			// Each branch keys on the first 15 characters and removes the group given after
			// SEARCHING in that branch wherever it recurs.
			if (sonData.substring(0, 15).equals("SEARCHING...00A")
					&& (sonData.matches("(?i).*00A.*"))) {
				sonData = sonData.replace("555555", "");
				sonData = sonData.replace("5555", "");
			}else if (sonData.substring(0, 15).equals("SEARCHING...00C")
					&& (sonData.matches("(?i).*00C.*"))) {
				sonData = sonData.replaceAll("[ ]4300|^4300|[\n\r]4300", "");
			}else if (sonData.substring(0, 15).equals("SEARCHING...010")
					&& (sonData.matches("(?i).*010.*"))) {
				sonData = sonData.replaceAll("SEARCHING...010|[ ]010|^010|[\n\r]010", "");
			}else if (sonData.substring(0, 15).equals("SEARCHING...012")
					&& (sonData.matches("(?i).*012.*"))) {
				sonData = sonData.replaceAll("SEARCHING...012|[ ]012|^012|[\n\r]012", "");
			}else if (sonData.substring(0, 15).equals("SEARCHING...014")
					&& (sonData.matches("(?i).*014.*"))) {
				sonData = sonData.replaceAll("SEARCHING...014|[ ]014|^014|[\n\r]014", "");
			}else if (sonData.substring(0, 15).equals("SEARCHING...016")
					&& (sonData.matches("(?i).*016.*"))) {
				sonData = sonData.replaceAll("SEARCHING...016|[ ]016|^016|[\n\r]016", "");
			}else if (sonData.substring(0, 14).equals("SEARCHING...43")){
				// Inserts a space at a fixed point chosen by length and drops what lies past it.
				// For example, a length of 60 takes the >53 branch: the first 40 characters, a
				// space, then characters 40 to 53, and the last 6 are dropped.
				int length = sonData.length();
				if(length>67){
					sonData = sonData.substring(0,54) + " " + sonData.substring(54,68);
				}else if(length>53){
					sonData = sonData.substring(0,40) + " " + sonData.substring(40,54);
				}else if(length>39){
					sonData = sonData.substring(0,26) + " " + sonData.substring(26,40);
				}else if(length>27){
					sonData = sonData.substring(0,12) + " " + sonData.substring(12,28);
				}else if(length>25){
					sonData = sonData.substring(0,12) + " " + sonData.substring(12,26);
				}
			}
		}

		// Second set of header checks on the first 19 characters, for text that begins '03
		// SEARCHING... '.
		if(sonData.length()>18){
			if (sonData.substring(0, 19).equals("03 SEARCHING... 00C")) {
				sonData = sonData.replaceAll("03[ ]|03[\n\r]", "");
			}else if (sonData.substring(0, 19).equals("03 SEARCHING... 00A")) {
				sonData = sonData.replaceAll("03[ ]|03[\n\r]", "");
			}else if (sonData.substring(0, 19).equals("03 SEARCHING... 01A")) {
				sonData = sonData.replaceAll("03 SEARCHING... 01A", "");
			} else if (sonData.substring(0, 19).equals("03 SEARCHING... 008")) {
				sonData = sonData.replaceAll("03[ ]|03[\n\r]", "");
			} else if (sonData.substring(0, 19).equals("03 SEARCHING... 014")) {
				sonData = sonData.replaceAll("03[ ]|03[\n\r]", "");
			} else if (sonData.substring(0, 19).equals("03 SEARCHING... 00E")) {
				sonData = sonData.replaceAll("03[ ]|03[\n\r]", "");
			} else if (sonData.substring(0, 19).equals("03 SEARCHING... 010")) {
				sonData = sonData.replaceAll("03[ ]|03[\n\r]", "");
			}
		}
		// The dots in the pattern match any character. When it matches, every literal '03 ' in the
		// text is removed, not only the leading one.
		if(sonData.matches("(?i).*03 SEARCHING... 43.*")){
			sonData = sonData.replace("03 ","");
		}






		// Only when a '0:0A43' group is present are the five listed groups removed.
		if(sonData.matches("(?i).*0:0A43.*")){
			sonData = sonData.replace("0A4301","");
			sonData = sonData.replace("0A4302","");
			sonData = sonData.replace("0A4303","");
			sonData = sonData.replace("0A4304","");
			sonData = sonData.replace("0A4305","");
		}
		// " 41" ile başlayan kısım atılır
		if(sonData.matches("(?i).* 41.*")){
			// Keeps only the text before the first ' 41'; for example, '4301 4100' becomes '4301'.
			int ind = sonData.indexOf(" 41");
			sonData = sonData.substring(0, ind);
		}


		// Each of these lines strips one status word, together with a space before it when there
		// is one. Because of the regex dots, 'SEARCHING...' also removes the three characters
		// after the word, whatever they are.
		sonData = sonData.replaceAll("[ ]0902SEARCHING...|^0902SEARCHING...|[\n\r]0902SEARCHING...|[\n\r]|0902SEARCHING...", "");
		sonData = sonData.replaceAll("[ ]SEARCHING...|^SEARCHING...|[\n\r]SEARCHING...|[\n\r]|SEARCHING...", "");
		sonData = sonData.replaceAll("[ ]RXERROR|^RXERROR|[\n\r]RXERROR|[\n\r]|RXERROR", "");
		sonData = sonData.replaceAll("[ ]UNABLETOCONNECT|^UNABLETOCONNECT|[\n\r]UNABLETOCONNECT|[\n\r]|UNABLETOCONNECT", "");
		sonData = sonData.replaceAll("[ ]NOTCONNECTED|^NOTCONNECTED|[\n\r]NOTCONNECTED|[\n\r]|NOTCONNECTED", "");
		sonData = sonData.replaceAll("[ ]CANInitial-FAIL|^CANInitial-FAIL|[\n\r]CANInitial-FAIL|[\n\r]|CANInitial-FAIL", "");
		// Literal replace calls: each fixed group is removed everywhere it occurs.
		sonData = sonData.replace("000044000000004400B9","");
		sonData = sonData.replace("010D410D00STOPPED","");
		sonData = sonData.replace("010D410D00410D00","");
		sonData = sonData.replace("010F410F57STOPPED","");
		sonData = sonData.replace("STOPPED","");
		sonData = sonData.replaceAll("^BUSINIT:OK|[\r\n]BUSINIT:OK|[\r\n]", "");

		// Removes the groups 00C, 00A, 00E and 008 when they start the string or follow a space or
		// line break.
		sonData = sonData.replaceAll("[ ]00C|^00C|[\n\r]00C", "");
		sonData = sonData.replaceAll("[ ]00A|^00A|[\n\r]00A", "");
		sonData = sonData.replaceAll("[ ]00E|^00E|[\n\r]00E", "");
		sonData = sonData.replaceAll("[ ]008|^008|[\n\r]008", "");

		sonData = sonData.replace("410088188000","");
		sonData = sonData.replace("4100BF9FE891","");
		sonData = sonData.replace("410080400001","");
		sonData = sonData.replace("410080180011","");
		sonData = sonData.replace("4100BF9FA891","");
		sonData = sonData.replace("4100BF9FF991","");
		sonData = sonData.replace("4100BE3EA811","");
		sonData = sonData.replace("4100983F8011","");
		sonData = sonData.replace("4100BE1FF810","");
		sonData = sonData.replace("4100BE1FA811","");
		sonData = sonData.replace("4100BF9FB900","");
		sonData = sonData.replace("4100BF9FB990","");
		sonData = sonData.replace("4100BE3E8010","");
		sonData = sonData.replace("4100BE1FB810","");
		sonData = sonData.replace("4100BE3FB810","");
		sonData = sonData.replace("4100BE3FB811","");
		sonData = sonData.replace("4100BE1EA811","");
		sonData = sonData.replace("4100BE3EB811","");
		sonData = sonData.replace("4100BE3EF811","");
		sonData = sonData.replace("4100BE3FB813","");
		sonData = sonData.replace("4100BE1FB811","");
		sonData = sonData.replace("4100BE1FE811","");
		sonData = sonData.replace("4100983B0011","");
		sonData = sonData.replace("410080000001","");
		sonData = sonData.replace("4100BE3EE811","");
		sonData = sonData.replace("410098188011","");
		sonData = sonData.replace("4100BFBFB993","");
		sonData = sonData.replace("4100BE3FA813","");
		sonData = sonData.replace("4100983A8013","");
		sonData = sonData.replace("4100983B8010","");
		sonData = sonData.replace("4100BE3EB810","");
		sonData = sonData.replace("4100BE3FA811","");
		sonData = sonData.replace("4100BF9FB991","");
		sonData = sonData.replace("410088180011","");
		sonData = sonData.replace("4100BFBEA881","");
		sonData = sonData.replace("4100983B0013","");
		sonData = sonData.replace("4100BFBEB993","");
		sonData = sonData.replace("4100983B8011","");
		sonData = sonData.replace("4100BE3EB011","");
		sonData = sonData.replace("4100BE1FB010","");
		sonData = sonData.replace("4100BE3EB800","");
		sonData = sonData.replace("4100981FA011","");

		sonData = sonData.replace("FFFF5786","");
		sonData = sonData.replace("000007E203618E","");
		sonData = sonData.replace("000007E8024300","");
		sonData = sonData.replace("000007EB024300","");
		sonData = sonData.replace("00000772004300","");
		sonData = sonData.replace("000007E8044301","");
		sonData = sonData.replace("000007EA044301","");
		sonData = sonData.replace("000007EF064302","");
		sonData = sonData.replace("000007E8064302","");
		sonData = sonData.replace("000007E9064302","");
		sonData = sonData.replace("0000075E410080","");
		sonData = sonData.replace("0000075E013400","");
		sonData = sonData.replace("1:0000079200","");
		sonData = sonData.replace("1:000007E802","");
		sonData = sonData.replace("1:000007E902","");
		sonData = sonData.replace("1:000007EE02","");
		sonData = sonData.replace("2:000007EE02","");
		sonData = sonData.replace("2:000007E902","");
		sonData = sonData.replace("2:00000789037F07","");
		sonData = sonData.replace("000007EA024300","");
		sonData = sonData.replace("0000077F004300","");
		sonData = sonData.replace("000007E810","");
		sonData = sonData.replace("000007E821","");
		sonData = sonData.replace("000007BC0F","");
		sonData = sonData.replace("000007BC3B","");
		sonData = sonData.replace("000007BC25","");
		sonData = sonData.replace("0000079300","");
		sonData = sonData.replace("0000078D00","");
		sonData = sonData.replace("0000078801","");
		sonData = sonData.replace("0000079400","");
		sonData = sonData.replace("7E8024300","");
		sonData = sonData.replace("7E9024300","");
		sonData = sonData.replace("7E806","");
		sonData = sonData.replace("7E804","");
		sonData = sonData.replace("18DAF11110","");
		sonData = sonData.replace("18DAF11121","");
		sonData = sonData.replace("18DAF11D02","");
		sonData = sonData.replace("18DAF11002","");
		sonData = sonData.replace("18DAF11802","");
		sonData = sonData.replace("18DAF10102","");
		sonData = sonData.replace("18DAF10202","");
		sonData = sonData.replace("18DAF10602","");
		sonData = sonData.replace("18DAF10E02","");
		// Longest run first: six A's, then four, then two, so any run of A's is removed in pairs
		// and an odd run leaves one A.
		sonData = sonData.replace("AAAAAA","");
		sonData = sonData.replace("AAAA","");
		sonData = sonData.replace("AA","");
		sonData = sonData.replace("69F8CD","");
		sonData = sonData.replace("69FF69","");
		sonData = sonData.replace("C16B8F","");
		sonData = sonData.replace("C1EF8F","");
		sonData = sonData.replace("C1E98F","");
		sonData = sonData.replace("037F0312","");
		sonData = sonData.replace("618F01","");
		sonData = sonData.replace("618F02","");
		sonData = sonData.replace("618F03","");
		sonData = sonData.replace("618D81","");
		sonData = sonData.replace("618D8F","");
		sonData = sonData.replace("618EFF","");
		sonData = sonData.replace("83F110","");
		sonData = sonData.replace("87F110","");
		sonData = sonData.replace("87F11A","");
		sonData = sonData.replace("87F111","");
		sonData = sonData.replace("7F0321","");
		sonData = sonData.replace("7F0312","");
		sonData = sonData.replace("7F037F","");
		sonData = sonData.replace("7F0322","");
		sonData = sonData.replace("7F0380","");
		sonData = sonData.replace("7F0780","");
		sonData = sonData.replace("7F0378","");
		sonData = sonData.replace("7F0310","");
		sonData = sonData.replace("7F0311","");
		sonData = sonData.replace("7F0111","");
		sonData = sonData.replace("7F8111","");
		sonData = sonData.replace("7F0711","");
		sonData = sonData.replace("7F0313","");
		sonData = sonData.replace("7F5C57","");
		sonData = sonData.replace("7F0778","");
		sonData = sonData.replace("7F1011","");
		sonData = sonData.replace("87F17A","");
		sonData = sonData.replace("87F118","");
		sonData = sonData.replace("87F17A","");
		sonData = sonData.replace("1:024300","");
		sonData = sonData.replace("034300","");
		sonData = sonData.replace("00000B00","");
		// Removes the all-zero frame wherever it stands, and any CR or LF still left.
		sonData = sonData.replaceAll("[ ]43000000000000|^43000000000000|[\n\r]43000000000000|[\n\r]|43000000000000", "");

		sonData = sonData.replaceAll("4300[ ]|4300[\n\r]", "");

		// These groups are removed only after a space or line break, unlike the header branches
		// above, which also matched at the start.
		sonData = sonData.replaceAll("[ ]010|[\n\r]010", "");
		sonData = sonData.replaceAll("[ ]012|[\n\r]012", "");
		sonData = sonData.replaceAll("[ ]014|[\n\r]014", "");
		sonData = sonData.replaceAll("[ ]016|[\n\r]016", "");
		sonData = sonData.replaceAll("[ ]018|[\n\r]018", "");
		sonData = sonData.replaceAll("[ ]020|[\n\r]020", "");

		sonData = sonData.replace("00 2:50","");
		sonData = sonData.replace("06 2:60","");
		sonData = sonData.replace("00 0:","");
		sonData = sonData.replace("000:","");
		sonData = sonData.replace(" 3:34000000000000","");
		sonData = sonData.replace(" 4:35000000000000","");
		sonData = sonData.replace(" 5:36000000000000","");
		sonData = sonData.replace(" 6:37000000000000","");
		sonData = sonData.replace(" 7:38000000000000","");

		sonData = sonData.replace(" 5:00000000000000","");
		sonData = sonData.replace(" 6:00000000000000","");
		sonData = sonData.replace(" 7:00000000000000","");

		// Strips the headers 0:4303 to 0:430A, with a space before them when there is one.
		sonData = sonData.replaceAll("[ ]0:4303|^0:4303|[\n\r]0:4303|[\n\r]|0:4303", "");
		sonData = sonData.replaceAll("[ ]0:4304|^0:4304|[\n\r]0:4304|[\n\r]|0:4304", "");
		sonData = sonData.replaceAll("[ ]0:4305|^0:4305|[\n\r]0:4305|[\n\r]|0:4305", "");
		sonData = sonData.replaceAll("[ ]0:4306|^0:4306|[\n\r]0:4306|[\n\r]|0:4306", "");
		sonData = sonData.replaceAll("[ ]0:4307|^0:4307|[\n\r]0:4307|[\n\r]|0:4307", "");
		sonData = sonData.replaceAll("[ ]0:4308|^0:4308|[\n\r]0:4308|[\n\r]|0:4308", "");
		sonData = sonData.replaceAll("[ ]0:4309|^0:4309|[\n\r]0:4309|[\n\r]|0:4309", "");
		sonData = sonData.replaceAll("[ ]0:430A|^0:430A|[\n\r]0:430A|[\n\r]|0:430A", "");

		// Removes the frame-index prefixes 0: to 7: together with a space before them, which joins
		// the frames; for example, '0:AB 1:CD' becomes 'ABCD'.
		sonData = sonData.replaceAll("[ ]0:|^0:|[\n\r]0:|[\n\r]|0:", "");
		sonData = sonData.replaceAll("[ ]1:|^1:|[\n\r]1:|[\n\r]|1:", "");
		sonData = sonData.replaceAll("[ ]2:|^2:|[\n\r]2:|[\n\r]|2:", "");
		sonData = sonData.replaceAll("[ ]3:|^3:|[\n\r]3:|[\n\r]|3:", "");
		sonData = sonData.replaceAll("[ ]4:|^4:|[\n\r]4:|[\n\r]|4:", "");
		sonData = sonData.replaceAll("[ ]5:|^5:|[\n\r]5:|[\n\r]|5:", "");
		sonData = sonData.replaceAll("[ ]6:|^6:|[\n\r]6:|[\n\r]|6:", "");
		sonData = sonData.replaceAll("[ ]7:|^7:|[\n\r]7:|[\n\r]|7:", "");

		sonData = sonData.replace("084300","");
		sonData = sonData.replace("084301","");
		sonData = sonData.replace("084302","");
		sonData = sonData.replace("084303","");
		sonData = sonData.replace("084304","");
		sonData = sonData.replace("084305","");
		sonData = sonData.replace("084306","");
		sonData = sonData.replace("084307","");
		sonData = sonData.replace("084308","");
		sonData = sonData.replace("084309","");
		
		// Together the three calls leave no dot, whatever the run length; a run of four loses
		// three and then one.
		sonData = sonData.replace("...","");
		sonData = sonData.replace("..","");
		sonData = sonData.replace(".","");

		// Removes echoed setup commands and status words that may remain in the text.
		sonData = sonData.replace("ATSP0","");
		sonData = sonData.replace("ATH0","");

		sonData = sonData.replace("OK","");
		sonData = sonData.replace("ELM327v21","");
		sonData = sonData.replace("ELM327v15","");
		sonData = sonData.replace("LVRESET","");
		sonData = sonData.replace("NODATA","");

		// Trimming removes outer spaces, so the ' 43' search below only finds a frame that follows
		// other text.
		sonData = sonData.trim();

		Log.d("baaaaaaakkk", sonData);

		// When frames are still separated by ' 43', the payloads of up to four are joined.
		// Example: '43019123 43019456' gives the prefix '43019123', which loses '4301' to leave
		// '9123'. The text then continues with ' 43', so the next frame '43019456' gives '9456',
		// and the result is '91239456'.
		if(sonData.matches("(?i).* 43.*")){

			int ind = sonData.indexOf(" 43");
			int endInd = sonData.length();
			// Works out to ind, the length of the text before the first ' 43'.
			int prefLenght = endInd - sonData.substring(ind, endInd).length();
			String sonucHex = sonData.substring(0,prefLenght);
			// Runs of ten zeros are cut before the header check, which changes the length that
			// check sees.
			sonucHex = sonucHex.replaceAll("0000000000","");
			// A prefix starting 43 whose length is at most 20 and a multiple of 4 loses four
			// characters, 43 and the next two. Any length of the form 4n+2 loses only the 43.
			if(sonucHex.substring(0,2).equals("43") && sonucHex.length() <= 20 && (sonucHex.length()%4 == 0)){
				sonucHex = sonucHex.substring(4,sonucHex.length());
			}else if(sonucHex.substring(0,2).equals("43") && (sonucHex.length()%4 == 2)){
				sonucHex = sonucHex.substring(2,sonucHex.length());
			}
			// The payload just found is used as a pattern, so the next frame is taken only when
			// that payload stands directly before ' 43'.
			if(sonData.matches("(?i).*" + sonucHex + " 43.*"))
			{
				// Skips past the space, so the rest starts at the next frame's 43.
				ind = sonData.indexOf(" 43") + 1;
				endInd = sonData.length();
				sonData = sonData.substring(ind,endInd);
				int prefLenght2 = 0;
				String sonucHex2 = sonData;

				if(sonData.matches("(?i).* 43.*")){
					ind = sonData.indexOf(" 43");
					endInd = sonData.length();
					prefLenght2 = endInd - sonData.substring(ind, endInd).length();
					sonucHex2 = sonData.substring(0,prefLenght2);

				}
				if(sonucHex2.substring(0,2).equals("43") && sonucHex2.length() <= 20 && (sonucHex2.length()%4 == 0)){
					sonucHex2 = sonucHex2.substring(4,sonucHex2.length());
				}else if(sonucHex2.substring(0,2).equals("43") && (sonucHex2.length()%4 == 2)){
					sonucHex2 = sonucHex2.substring(2,sonucHex2.length());
				}
				// Payloads are appended in frame order. A third and a fourth frame are taken the
				// same way, and no frame after the fourth is read.
				sonucHex += sonucHex2;
				if(sonData.matches("(?i).*" + sonucHex2 + " 43.*"))
				{
					ind = sonData.indexOf(" 43") + 1;
					endInd = sonData.length();
					sonData = sonData.substring(ind,endInd);
					int prefLenght3 = 0;
					String sonucHex3 = sonData;

					if(sonData.matches("(?i).* 43.*")){
						ind = sonData.indexOf(" 43");
						endInd = sonData.length();
						prefLenght3 = endInd - sonData.substring(ind, endInd).length();
						sonucHex3 = sonData.substring(0,prefLenght3);

					}
					if(sonucHex3.substring(0,2).equals("43") && sonucHex3.length() <= 20 && (sonucHex3.length()%4 == 0)){
						sonucHex3 = sonucHex3.substring(4,sonucHex3.length());
					}else if(sonucHex3.substring(0,2).equals("43") && (sonucHex3.length()%4 == 2)){
						sonucHex3 = sonucHex3.substring(2,sonucHex3.length());
					}
					sonucHex += sonucHex3;
					if(sonData.matches("(?i).*" + sonucHex3 + " 43.*"))
					{
						ind = sonData.indexOf(" 43") + 1;
						endInd = sonData.length();
						sonData = sonData.substring(ind,endInd);
						int prefLenght4 = 0;
						String sonucHex4 = sonData;

						if(sonData.matches("(?i).* 43.*")){
							ind = sonData.indexOf(" 43");
							endInd = sonData.length();
							prefLenght4 = endInd - sonData.substring(ind, endInd).length();
							sonucHex4 = sonData.substring(0,prefLenght4);

						}
						if(sonucHex4.substring(0,2).equals("43") && sonucHex4.length() <= 20 && (sonucHex4.length()%4 == 0)){
							sonucHex4 = sonucHex4.substring(4,sonucHex4.length());
						}else if(sonucHex4.substring(0,2).equals("43") && (sonucHex4.length()%4 == 2)){
							sonucHex4 = sonucHex4.substring(2,sonucHex4.length());
						}
						sonucHex += sonucHex4;
					}
				}
			}
			// The joined payloads replace the cleaned text, and any 4300 and 0000 groups are then
			// removed; for example, '91230000' becomes '9123'.
			sonData = sonucHex;
			sonData = sonData.replace("4300","");
			sonData = sonData.replace("0000","");
			Log.d("sonData____", sonData);

		}

		 // Stored for the log rows whichever path was taken, including when the ' 43' step did not
		 // run.
		 Global.MODIFIED_RESPONSE1 = sonData;

		return sonData;
	}

	/**
	 * Async task, wifi dtc sorgulama görevlerini buraya aktardık
	 *
	 */
	private class Wifi_03_task extends AsyncTask<String, String, String> {
		/**
		 * Newline-separated body codes built in doInBackground and handed to onPostExecute.
		 */
		String result = "";

		DTC_03_Body main;

		final SharedPreferences DTCPref = getApplicationContext()
				.getSharedPreferences("DtcFixPROPref", MODE_PRIVATE);
		final SharedPreferences.Editor DTCPrefEdit = DTCPref.edit();

		public Wifi_03_task(DTC_03_Body d) {
			this.main = d;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			String title = values[1];
			if (title.equalsIgnoreCase("result")) {
			} else if(title.equalsIgnoreCase("diger")) {
			}
		}

		@Override
		protected void onPreExecute() {
			// Non-cancelable spinner for the connect and query; on failure the handler closes the
			// screen.
			wifi_PD = new ProgressDialog(DTC_03_Body.this);
			wifi_PD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            wifi_PD.setTitle(getString(R.string.status_bluetooth_connecting));
            wifi_PD.setMessage(getString(R.string.dialog_loading_body));
			wifi_PD.setCancelable(false);
			wifi_PD.setIndeterminate(false);
			wifi_PD.show();
		}


		@Override
		protected String doInBackground(String... params) {
			// Opens a TCP connection, sets the adapter up, sends 03, filters the reply and decodes
			// body codes. Each failure type posts its own message code and returns null, which
			// keeps onPostExecute from posting DATA_OK.
			try {
				prefs = PreferenceManager.getDefaultSharedPreferences(DTC_03_Body.this);

				// Connects at once and blocks until connected; a refused or unknown host ends in
				// the IOException branch.
				wSocket = new Socket(Global.WIFI_ADRES , Global.WIFI_PORT);
				// An adapter that stops answering fails the read after 30 s, as on Bluetooth.
				wSocket.setSoTimeout(30000);
				// Each command is followed by a read up to the '>' prompt, so every reply is used
				// up before the next command and cannot mix into the trouble-code reply.
				sendCmd(wSocket, "AT Z"); // reset
				String dataValue = readDigerData(wSocket, 1);
				publishProgress(dataValue, "diger");

				sendCmd(wSocket, "AT E0"); // echo off
				publishProgress(readDigerData(wSocket, 1), "diger");

				sendCmd(wSocket, "AT L0"); // linefeed off
				publishProgress(readDigerData(wSocket, 1), "diger");

				sendCmd(wSocket, "AT SP 0"); // protokol auto
				publishProgress(readDigerData(wSocket, 1), "diger");

				// readVinData returns this reply with all spaces and line breaks removed before it
				// is filtered.
				sendCmd(wSocket, "03" ); // DTC sorgulama komutu
				dataValue = readVinData(wSocket, 1);

				// The filter also stores the raw and filtered replies in Global for the log rows.
				String formattedResult = filtreden_Gecir(dataValue );
				publishProgress(formattedResult, "result");

				String hataKodu = "";
				// An empty reply, or one that is just '03' or '43', becomes '0000'. That decodes
				// to P0000, which the body filter below skips, so the list shows no errors; it
				// also gives the substring checks below four characters to work on.
				if (formattedResult.length() == 0 || formattedResult.equals("03") || formattedResult.equals("43")) {
					formattedResult = "0000";
				}

				int charIncrement;
				String sonuc;

				// temp only chooses the branch, and in the first branch it is also the data; the
				// other branches work on formattedResult.
				String temp = formattedResult.replaceAll("[ ]|[\r\n]", "");
				int hataLength = temp.length();
				// Case 1: data starting 43, at most 28 characters long and a multiple of 4. '4300'
				// groups are cut and decoding starts at index 4; for example, '43019123' yields
				// one code, from '9123'.
				if(temp.substring(0, 2).equals("43") && hataLength <= 28 && (hataLength%4 == 0)){
					sonuc = temp.replaceAll("4300", "");
					charIncrement = 4;
				}else if(formattedResult.contains(":")){
					// Case 2: frame-numbered text. A line break, one character and a colon are
					// removed, and decoding starts at index 7.
					sonuc = formattedResult.replaceAll("[\r\n].:", "");
					charIncrement = 7;
				}else if(temp.substring(0, 4).equals("0343")){
					// Case 3: data starting 0343. Line breaks go, '00' is appended when the length
					// is a multiple of 4, and decoding starts at index 6; for example, a length of
					// 12 becomes 14, which leaves two full groups from index 6.
					sonuc = formattedResult.replaceAll("[\r\n]", "");
					if((sonuc.length()%4 == 0)){
						sonuc += "00";
					}
					charIncrement = 6;
				}else{
					// Case 4: 43 headers and line breaks are removed and the length is padded with
					// zeros to a multiple of 4; for example, 6 characters get '00'. The padding
					// keeps the last group's three-character copy inside the string.
					charIncrement = 0;
					sonuc = formattedResult.replaceAll("[ ]43|^43|[\r\n]43|[\r\n]", "");
					if((sonuc.length()%4 == 2)){
						sonuc += "00";
					} else if((sonuc.length()%4 == 1)){
						sonuc += "000";
					} else if((sonuc.length()%4 == 3)){
						sonuc += "0";
					}
				}
				// The exact string that is decoded, kept for the log rows.
				Global.MODIFIED_RESPONSE2 = sonuc;
				StringBuilder sb = new StringBuilder();
				// her DTC 4 hex karakterden oluşur
				for (int i = charIncrement; i < sonuc.length(); i += 4) {
					// Each group of four characters is one code. The first character's value sits
					// in the high nibble: its top two bits pick the letter, the next two give the
					// second digit, and the other three characters are copied. For example, in
					// '9123' the '9' is 0x90, top bits 10 give B and the next bits 01 give 1, so
					// the code is B1123.
					int firstByte = hexStringToByteArray(sonuc.charAt(i));
					int tc = 0;
					tc |= ((firstByte & 0xC0) >> 6);
					hataKodu = "" + dtcLetters[tc];
					hataKodu += hexArray[ (0x03 & ((firstByte & 0x30) >> 4))];
					// If fewer than three characters follow the group's first, substring throws
					// StringIndexOutOfBoundsException, which the generic catch reports as
					// OBD_COMMAND_FAILURE.
					hataKodu += sonuc.substring(i + 1, i + 4);
					// Only codes whose letter is B (tc 2) are kept; P, C and U codes are decoded
					// but not listed.
					if(tc==2){
						if (hataKodu.equals("P0000") || hataKodu.equals("U3FFF") || hataKodu.equals("U3F00")) {
							break;
						}
						sb.append(hataKodu).append('\n');
					}
				}

				Log.e("SONUC", formattedResult );

				wifi_PD.dismiss();

				// Reached only when every step above succeeded; an empty string means no body
				// codes were found.
				result = sb.toString();
			} catch (IOException ioe) {
				// Communication Error!
				ioe.printStackTrace();
				Log.e("DTCERR", ioe.getMessage());
				mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
				return null;
			} catch (InterruptedException ie) {
				// Wait Interrupted!
				ie.printStackTrace();
				Log.e("DTCERR", ie.getMessage());
				mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget();
				return null;
			} catch (UnableToConnectException utc) {
				// Cannot open socket
				utc.printStackTrace();
				Log.e("DTCERR", utc.getMessage());
				mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget();
				return null;
			} catch (MisunderstoodCommandException mce) {
				// Misunderstood Command
				mce.printStackTrace();
				Log.e("DTCERR", mce.getMessage());
				mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget();
				return null;
			} catch (NoDataException nde) {
				// Tüm PIDler için No data
				Log.e("DTCERR", nde.getMessage());
				mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
				return null;
			} catch (Exception e) {
				Log.e("DTCERR", e.getMessage());
				mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
				return null;
			} finally {
				// Closes the shared socket on every path, including the early returns from the
				// catch blocks.
				closeSocket(wSocket);
			}
			return result;
		}

		/**
		 * Socket version of the Bluetooth closeSocket; a close failure is logged and not rethrown.
		 */
		public void closeSocket(Socket nSocket) {
			try {
				if (nSocket != null) {
					nSocket.close();
				}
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
	 * Async task, wifi üzerinden dtc silip yeniden sorgulama görevi
	 * 
	 */
	private class Wifi_ClearDtc_task extends AsyncTask<String, String, String> {
		/**
		 * Same result field as Wifi_03_task; this task clears the codes before reading them again.
		 */
		String result = "";

		DTC_03_Body main;

		final SharedPreferences DTCPref = getApplicationContext()
				.getSharedPreferences("DtcFixPROPref", MODE_PRIVATE);
		final SharedPreferences.Editor DTCPrefEdit = DTCPref.edit();

		public Wifi_ClearDtc_task(DTC_03_Body d) {
			this.main = d;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			String title = values[1];
			if (title.equalsIgnoreCase("result")) {
			} else if(title.equalsIgnoreCase("diger")) {
			}
		}

		@Override
		protected void onPreExecute() {
			wifi_PD = new ProgressDialog(DTC_03_Body.this);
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
				prefs = PreferenceManager.getDefaultSharedPreferences(DTC_03_Body.this);

				// A new connection just for this run, since the first query's task closed its own.
				wSocket = new Socket(Global.WIFI_ADRES , Global.WIFI_PORT);
				// An adapter that stops answering fails the read after 30 s, as on Bluetooth.
				wSocket.setSoTimeout(30000);

				// The clear request goes first on the new connection, before any setup command.
				// Its reply is read up to the prompt and otherwise only handed to publishProgress.
				sendCmd(wSocket, "04"); // Dtc silme komutu
				String dataValue = readDigerData(wSocket, 1);
				publishProgress(dataValue, "diger");

				// After the clear, the adapter is reset and set up exactly as in Wifi_03_task, and
				// the codes are read so the list shows what is left.
				sendCmd(wSocket, "AT Z"); // reset
				publishProgress(readDigerData(wSocket, 1), "diger");

				sendCmd(wSocket, "AT E0"); // echo off
				publishProgress(readDigerData(wSocket, 1), "diger");

				sendCmd(wSocket, "AT L0"); // linefeed off
				publishProgress(readDigerData(wSocket, 1), "diger");

				sendCmd(wSocket, "AT SP 0"); // protokol auto
				publishProgress(readDigerData(wSocket, 1), "diger");

				sendCmd(wSocket, "03" ); // DTC sorgulama komutu
				dataValue = readVinData(wSocket, 1);

				// From here the filtering and decoding match Wifi_03_task, apart from logging each
				// decoded code.
				String formattedResult = filtreden_Gecir(dataValue );
				publishProgress(formattedResult, "result");

				String hataKodu = "";
				if (formattedResult.length() == 0 || formattedResult.equals("03") || formattedResult.equals("43")) {
					formattedResult = "0000";
				}

				int charIncrement;
				String sonuc;

				String temp = formattedResult.replaceAll("[ ]|[\r\n]", "");
				int hataLength = temp.length();
				if(temp.substring(0, 2).equals("43") && hataLength <= 28 && (hataLength%4 == 0)){
					sonuc = temp.replaceAll("4300", "");
					charIncrement = 4;
				}else if(formattedResult.contains(":")){
					sonuc = formattedResult.replaceAll("[\r\n].:", "");
					charIncrement = 7;
				}else if(temp.substring(0, 4).equals("0343")){
					sonuc = formattedResult.replaceAll("[\r\n]", "");
					if((sonuc.length()%4 == 0)){
						sonuc += "00";
					}
					charIncrement = 6;
				}else{
					charIncrement = 0;
					sonuc = formattedResult.replaceAll("[ ]43|^43|[\r\n]43|[\r\n]", "");
					if((sonuc.length()%4 == 2)){
						sonuc += "00";
					} else if((sonuc.length()%4 == 1)){
						sonuc += "000";
					} else if((sonuc.length()%4 == 3)){
						sonuc += "0";
					}
				}
				Global.MODIFIED_RESPONSE2 = sonuc;
				StringBuilder sb = new StringBuilder();
				// her DTC 4 hex karakterden oluşur
				for (int i = charIncrement; i < sonuc.length(); i += 4) {
					int firstByte = hexStringToByteArray(sonuc.charAt(i));
					int tc = 0;
					tc |= ((firstByte & 0xC0) >> 6);
					hataKodu = "" + dtcLetters[tc];
					hataKodu += hexArray[ (0x03 & ((firstByte & 0x30) >> 4))];
					hataKodu += sonuc.substring(i + 1, i + 4);
					// Logs every decoded code, whether or not it is kept.
					Log.e("dtc", hataKodu );
					if(tc==2){
						if (hataKodu.equals("P0000") || hataKodu.equals("U3FFF") || hataKodu.equals("U3F00")) {
							break;
						}
						sb.append(hataKodu).append('\n');
					}
				}

				Log.e("SONUC", formattedResult );

				wifi_PD.dismiss();

				// Codes left after the clear; an empty string makes dataOk show the no-errors
				// line.
				result = sb.toString();
			} catch (IOException ioe) {
				// Communication Error!
				ioe.printStackTrace();
				Log.e("DTCERR", ioe.getMessage());
				mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
				return null;
			} catch (InterruptedException ie) {
				// Wait Interrupted!
				ie.printStackTrace();
				Log.e("DTCERR", ie.getMessage());
				mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget();
				return null;
			} catch (UnableToConnectException utc) {
				// Cannot open socket
				utc.printStackTrace();
				Log.e("DTCERR", utc.getMessage());
				mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget();
				return null;
			} catch (MisunderstoodCommandException mce) {
				// Misunderstood Command
				mce.printStackTrace();
				Log.e("DTCERR", mce.getMessage());
				mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget();
				return null;
			} catch (NoDataException nde) {
				// Tüm PIDler için No data
				Log.e("DTCERR", nde.getMessage());
				mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
				return null;
			} catch (Exception e) {
				Log.e("DTCERR", e.getMessage());
				mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
				return null;
			} finally {
				// Closes the socket on success and on every error branch.
				closeSocket(wSocket);
			}
			return result;
		}

		public void closeSocket(Socket nSocket) {
			try {
				if (nSocket != null) {
					nSocket.close();
				}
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
