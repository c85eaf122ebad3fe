/*
 * Reads the brake module's trouble codes through an OBD adapter, over Bluetooth or a Wi-Fi TCP
 * socket, and shows each code with a description from a local SQLite table. Each code is also
 * logged to a server and to a local table. onCreate picks the link from preferences and starts
 * GetTroubleCodesTask or Wifi_Brakes_task. Each task runs its setup commands in a fixed order on a
 * worker thread, gets the code reply, filters it through filtreden_Gecir and hands the text to
 * mHandler as DATA_OK, which calls dataOk on the UI thread. Any failure instead posts a failure
 * code, and mHandler shows a toast, sets a Global error flag and closes the activity. The
 * clear-codes menu item sends one more command and then runs the same read again, while the raw
 * and filtered replies are kept in Global fields that the log requests send.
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
import com.eltabex.net.dtcfix.Komutlar.ATCF643Command;
import com.eltabex.net.dtcfix.Komutlar.ATCM4FFCommand;
import com.eltabex.net.dtcfix.Komutlar.ATFCSD300000Command;
import com.eltabex.net.dtcfix.Komutlar.ATFCSH243Command;
import com.eltabex.net.dtcfix.Komutlar.ATFCSM1Command;
import com.eltabex.net.dtcfix.Komutlar.ATH1Command;
import com.eltabex.net.dtcfix.Komutlar.ATICommand;
import com.eltabex.net.dtcfix.Komutlar.ATR1Command;
import com.eltabex.net.dtcfix.Komutlar.ATS1Command;
import com.eltabex.net.dtcfix.Komutlar.ATSH243Command;
import com.eltabex.net.dtcfix.Komutlar.ATSTAFCommand;
import com.eltabex.net.dtcfix.Komutlar.Command0104;
import com.eltabex.net.dtcfix.Komutlar.LineFeedOnCommand;
import com.eltabex.net.dtcfix.Komutlar.TroubleCodes_BRAKES;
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

public class DTC_Brakes extends AppCompatActivity {
	private static final String TAG = DTC_Brakes.class.getName();
	/**
	 * Message codes sent to mHandler from the worker threads. Each failure code makes mHandler
	 * show a toast, set one Global error flag and finish the activity, while DATA_OK carries the
	 * result text in msg.obj.
	 */
	private static final int CANNOT_CONNECT_TO_DEVICE = 1;
	private static final int OBD_COMMAND_FAILURE_IO = 11;
	private static final int OBD_COMMAND_FAILURE = 10;
	private static final int OBD_COMMAND_FAILURE_UTC = 12;
	private static final int OBD_COMMAND_FAILURE_IE = 13;
	private static final int OBD_COMMAND_FAILURE_MIS = 14;
	private static final int OBD_COMMAND_FAILURE_NODATA = 15;
	private static final int NO_BLUETOOTH_DEVICE_SELECTED = 0;
	private static final int DATA_OK = 4;
	private static final int NO_DATA = 3;
	private static final int CLEAR_DTC = 5;
	/**
	 * Bluetooth address from preferences; GetTroubleCodesTask turns it into dev, and the Bluetooth
	 * clear path passes it again to a fresh GetTroubleCodesTask.
	 */
	private String remoteDevice;
	private DatabaseHelper2 db_log;
	private DatabaseHelper mDBHelper;
	private SQLiteDatabase mDb;
	private ProgressDialog progressDialog;
	private GetTroubleCodesTask gtct;
	/**
	 * Set by GetTroubleCodesTask.doInBackground; the Bluetooth clear path connects to this same
	 * device, so it needs a Bluetooth read to have run first in this activity.
	 */
	private BluetoothDevice dev = null;
	@Inject
	SharedPreferences prefs;
	private ProgressDialog wifi_PD;
	/**
	 * Socket of the current Wi-Fi task, written on its worker thread and closed in its finally
	 * block; each new task replaces the reference.
	 */
	private Socket wSocket = null;
	/**
	 * Bluetooth socket shared by GetTroubleCodesTask and the Bluetooth clear thread; whichever ran
	 * last owns it and closes it.
	 */
	private BluetoothSocket sock = null;
	// Birazdan analiz yapılacak değerleri uygun formata sokmak için kullanacağım değerleri burada tanımlıyorum
	protected static final char[] dtcLetters = {'P', 'C', 'B', 'U'};
	/**
	 * Only indices 0 to 3 are used here, for the first digit of a decoded code.
	 */
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Kept apart from mHandler so that removeCallbacksAndMessages(null) in GetTroubleCodesTask
	 * drops only the pending watchdog and not a queued result or failure message.
	 */
	private final Handler timeout_handler = new Handler();

	/**
	 * Created on the UI thread while the activity is built, so messages posted from the tasks and
	 * threads below are handled on the UI thread, where toasts, finish and list updates must run.
	 * Returning false also lets Handler's own handleMessage run, and that does nothing here.
	 */
	private Handler mHandler = new Handler(msg -> {
			Log.d(TAG, "Message received on handler");
			switch (msg.what) {
			// Without a saved adapter, the settings screen is opened instead and this screen
			// closes.
			case NO_BLUETOOTH_DEVICE_SELECTED:
				makeToastLong(getString(R.string.text_bluetooth_nodevice));
				Intent serverIntent = new Intent(getApplicationContext(), ConfigActivity.class);
				startActivity(serverIntent);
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
			case OBD_COMMAND_FAILURE_NODATA:
				makeToastLong(getString(R.string.text_obd_command_failure));
				Global.ELM_ERISIM_HATA = true;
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
			case OBD_COMMAND_FAILURE_UTC:
				makeToastLong(getString(R.string.text_obd_command_failure_2) + " UTC");
				Global.ELM_BAGLANTI_KONTAK_HATA = true;
				finish();
				break;
			case DATA_OK:
				// dataOk fills the list from the task's result text; it runs only after
				// onPostExecute has set the layout.
				dataOk((String) msg.obj);
				break;
			case NO_DATA:
				makeToastLong(getString(R.string.text_dtc_no_data));
				finish();
				break;
		}
		return false;
	});

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(getString(R.string.title_activity_trouble_codes) + " (BRAKES)");

		// Cleared before any read; filtreden_Gecir and the Wi-Fi decoders fill them again, and
		// saveDTCLogToServer sends whatever they hold when its request is built.
		Global.FULL_RESPONSE = "";
		Global.MODIFIED_RESPONSE1 = "";
		Global.MODIFIED_RESPONSE2 = "";

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Locks the current orientation. A rotation would otherwise recreate the activity and run
		// onCreate again, which would start a second read on the same adapter.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
			// In portrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Global.WIFI_ADRES = prefs.getString("wifi_baglanti_adresi_preference", "192.168.0.10");
		// The port preference is stored as text; a value that is not a whole number makes parseInt
		// throw NumberFormatException here, and onCreate fails.
		Global.WIFI_PORT = Integer.parseInt(prefs.getString("wifi_baglanti_portu_preference", "35000"));
		// true selects the Wi-Fi TCP link, and false, the default, selects Bluetooth.
		Global.BAGLANTI_YONTEMI = prefs.getBoolean("baglanti_yontemi_preference", false);

		// Get Bluetooth device
		remoteDevice = prefs.getString("bluetooth_list_preference", null);
		if (Global.BAGLANTI_YONTEMI) {
			// No watchdog is posted on this path; the Wi-Fi task's 30 s socket read timeout plays
			// that part.
			new Wifi_Brakes_task(this).execute("");
		} else {
			// A missing address and an empty one are treated alike and send the user to
			// ConfigActivity.
			if (remoteDevice == null || "".equals(remoteDevice)) {
				mHandler.obtainMessage(NO_BLUETOOTH_DEVICE_SELECTED).sendToTarget();
			} else {
				gtct = new GetTroubleCodesTask();
				gtct.execute(remoteDevice);

				// Watchdog: if the read is still running after 30 s, cancel(true) interrupts the
				// worker thread and the activity closes with the timeout flag set. An interrupted
				// wait ends in the IE failure message. A successful read removes this callback
				// before it returns.
				timeout_handler.postDelayed(() -> {
					if (gtct.getStatus() == AsyncTask.Status.RUNNING) {
						gtct.cancel(true);
						Global.ELM_BAGLANTI_TIMEOUT_HATA = true;
						finish();
					}
				}, 30 * 1000L);
			}
		}
	}

	/**
	 * Puts the value of one hex digit into the high nibble so that the two bit fields of a code's
	 * first digit can be masked out. Example: 'C' is 12, shifted to 0xC0; (0xC0 & 0xC0) >> 6 = 3
	 * selects 'U', and (0xC0 & 0x30) >> 4 = 0 gives digit 0. A non-hex character gives -1, which
	 * becomes 0xF0, decoding as letter 'U' with digit 3.
	 */
	private byte hexStringToByteArray(char s) {
		return (byte) (Character.digit(s, 16) << 4);
	}

	/**
	 * Each command is ended with a carriage return and flushed at once, so the adapter starts on
	 * it before the read that follows.
	 */
	private void sendCmd(Socket socket, String command) throws IOException {
		OutputStream outputStream = socket.getOutputStream();

		outputStream.write((command + "\r").getBytes());
		outputStream.flush();
	}

	/**
	 * Waits 400 ms, then reads byte by byte up to the '>' prompt, which is not kept. Every space,
	 * CR and LF is removed, not only those at the ends, so the hex reply becomes one unbroken run
	 * for the 8-character grouping in the Wi-Fi decoders. Example: "43 01\r\n" becomes "4301".
	 * Each byte is taken as one char, so only ASCII text comes through unchanged.
	 */
	private String readVinData(Socket socket, int func) throws Exception {
		Thread.sleep(400);
		InputStream inputStream = socket.getInputStream();

		byte tmp;
		StringBuilder sbStr = new StringBuilder();
		for (;;) {
			// With the 30 s socket timeout set by the Wi-Fi tasks, a silent adapter makes this
			// read throw SocketTimeoutException, which is an IOException.
			int read = inputStream.read();
			// a link that ends before the prompt fails the read
			if (read == -1) {
				throw new IOException("connection closed before the prompt");
			}
			tmp = (byte) read;

			char value = (char) tmp;
			if (value == '>') {
				break;
			}
			sbStr.append(value);
		}

		return sbStr.toString().trim().replaceAll("[\n]|[\r]|[ ]", "");
	}

	/**
	 * Same prompt-terminated read as readVinData, but only the ends are trimmed, so inner spaces
	 * and line breaks stay. Reading to the prompt keeps the exchange in step, because the next
	 * command is sent only after this reply has been consumed.
	 */
	private String readDigerData(Socket socket, int func) throws Exception {
		Thread.sleep(400);
		InputStream inputStream = socket.getInputStream();

		byte tmp;
		StringBuilder sbStr = new StringBuilder();
		for (;;) {
			int read = inputStream.read();
			// a link that ends before the prompt fails the read
			if (read == -1) {
				throw new IOException("connection closed before the prompt");
			}
			tmp = (byte) read;

			char value = (char) tmp;
			if (value == '>') {
				break;
			}
			sbStr.append(value);
		}

		return sbStr.toString().trim();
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
		// Only the clear-codes item is handled here; all others go to the default handling.
		if (id == R.id.action_clear_codes) {
			DTC_Sil();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void DTC_Sil() {
		DTC_Sil_showAlertDialog();
	}

	/**
	 * Asks before clearing. Only the positive button is set, so dismissing the dialog in any other
	 * way leaves the codes untouched.
	 */
	private void DTC_Sil_showAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dikkat_uyari_title));
		builder.setMessage(getString(R.string.silme_uyari));

		String positiveText = getString(R.string.devam);
		builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Replaces the list with a single loading line while the clear runs.
				List<String> liste = new ArrayList<>();
				liste.add(getString(R.string.dialog_loading_body));
				ListView listView = findViewById(R.id.listView);
				// DTC_Brakes.this is needed because this here is the click listener.
				listView.setAdapter(new ArrayAdapter<>(DTC_Brakes.this, android.R.layout.simple_list_item_1, liste));
				listView.setTextFilterEnabled(true);
				dialog.dismiss();

				if (Global.BAGLANTI_YONTEMI) {
					new Wifi_ClearDtc_task(DTC_Brakes.this).execute("");
				} else {
					// Off the UI thread, since connect blocks.
					new Thread(() -> {
						try {
							// dev, gtct and progressDialog all come from an earlier
							// GetTroubleCodesTask, so this branch relies on a Bluetooth read
							// having run in this activity.
							sock = BluetoothManager.connect(dev);
						} catch (Exception e2) {
							mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget();
							return;
						}
						// clear the DTC
						try {
							// Command0104's reply is discarded, and any failure here still leads
							// to the new read below.
							Command0104 reset = new Command0104();
							reset.run(sock.getInputStream(), sock.getOutputStream());
							reset.getFormattedResult();
						} catch (Exception e) {
							// errors are ignored, the codes are read again below
						}
						// Runs on the UI thread because AsyncTask.execute and the dialog must be
						// used from there. gtct.closeSocket serves only as a null-safe close, and
						// the new task opens its own connection.
						runOnUiThread(() -> {
							gtct.closeSocket(sock);
							progressDialog.dismiss();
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
	 * Pairs two string-array resources by index into a map. The keys array sets the length, a
	 * later duplicate key overwrites an earlier one, and a values array shorter than the keys
	 * throws ArrayIndexOutOfBoundsException.
	 */
	Map<String,String> getDict(int keys, int values)
	{
		String[] keys_arr = getResources().getStringArray(keys), values_arr =  getResources().getStringArray(values);

		Map<String,String> dict = new HashMap<>();

		for (int i = 0, l = keys_arr.length; i < l; i++)
			dict.put(keys_arr[i], values_arr[i]);

		return dict;
	}

	public void makeToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	public void makeToastLong(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Runs on the UI thread from mHandler's DATA_OK case. It opens the log store and the code
	 * database, then turns each result line into "code : description" in the list and sends one
	 * log entry per line. db_log is set here, before any log call, because
	 * saveDTCLogToLocalStorage uses it.
	 */
	private void dataOk(String data) {
		db_log = new DatabaseHelper2(this );

		mDBHelper = new DatabaseHelper(this);
		try {
			// A failed database update becomes an Error, which nothing here catches, so the app
			// stops.
			mDBHelper.updateDataBase();
		} catch (IOException mIOException) {
			throw new Error("UnableToUpdateDatabase");
		}
		mDb = mDBHelper.getWritableDatabase();

		ListView listView = findViewById(R.id.listView);

		Map<String,String> dict = getDict(R.array.dtc_keys, R.array.dtc_values);

		List<String> liste = new ArrayList<>();

		// With no codes, the list shows one no-errors line, and one log entry is still sent, with
		// an empty code and "Brakes" as its detail.
		if (data == null || data.equals("")) {
			liste.add(getString(R.string.text_noerrors));

			saveDTCLogToServer("","Brakes" + (Boolean.TRUE ? "" : " ##"));

		} else {
			// Each line must hold at least 8 characters: a 5-character code, a separator and a
			// 2-digit failure type, as the Wi-Fi decoders build them, for example "C1234 01". A
			// shorter line makes substring throw. split drops the trailing empty string, so "C1234
			// 01\nU0123 00\n" gives two lines.
			String[] lines = data.split("\n");

			int i = 0;
			for (String line : lines) {
				String code = line.substring(0, 5);
				String aciklama;
				String detay_varmi;

				// Lookup order: first this brand's entry for the full line, which is the code plus
				// the failure type. If there is none and the brand id is not "0", brand 0's entry
				// for the 5-character code is tried next, then any brand's entry for the full
				// line. Otherwise the text is "..." with detail flag "0"; any match sets the flag
				// to "1".
				Cursor cur2 = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc " +
						  "WHERE MARKA_ID=? " +
						  "AND DTC_FULL=? ", new String[]{String.valueOf(Global.MARKA_ID), line});

				if (cur2 == null || cur2.getCount() <= 0) {
					if(!Global.MARKA_ID.equals("0")) {
						cur2 = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE MARKA_ID='0' AND DTC=? ", new String[]{code});
						if (cur2 != null && cur2.getCount() > 0) {
							cur2.moveToFirst();
							// Column by locale, checked case-insensitively in this order: tr_ or
							// az_ picks DETAY_TR, de_ picks DETAY_DE, ru_ picks DETAY_RU, fr_
							// picks DETAY_FR, and anything else picks DETAY_EN. Example: "de_DE"
							// gives DETAY_DE, and "en_US" gives DETAY_EN.
							aciklama = Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*") ? cur2.getString(0) : Global.LOCALE_DIL.matches("(?i).*de_.*") ? cur2.getString(2) : Global.LOCALE_DIL.matches("(?i).*ru_.*") ? cur2.getString(3) : Global.LOCALE_DIL.matches("(?i).*fr_.*") ? cur2.getString(4) : cur2.getString(1);
							cur2.close();
							detay_varmi = "1";
						} else {
							cur2 = mDb.rawQuery("SELECT DETAY_TR,DETAY_EN,DETAY_DE,DETAY_RU,DETAY_FR FROM dtc WHERE DTC_FULL=? ", new String[]{line});
							if (cur2 != null && cur2.getCount() > 0) {
								cur2.moveToFirst();
								aciklama = Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*") ? cur2.getString(0) : Global.LOCALE_DIL.matches("(?i).*de_.*") ? cur2.getString(2) : Global.LOCALE_DIL.matches("(?i).*ru_.*") ? cur2.getString(3) : Global.LOCALE_DIL.matches("(?i).*fr_.*") ? cur2.getString(4) : cur2.getString(1);
								cur2.close();
								detay_varmi = "1";
							} else {
								aciklama = "...";
								detay_varmi = "0";
							}
						}
					} else {
						aciklama = "...";
						detay_varmi = "0";
					}
				} else {
					cur2.moveToFirst();
					aciklama = Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*") ? cur2.getString(0) : Global.LOCALE_DIL.matches("(?i).*de_.*") ? cur2.getString(2) : Global.LOCALE_DIL.matches("(?i).*ru_.*") ? cur2.getString(3) : Global.LOCALE_DIL.matches("(?i).*fr_.*") ? cur2.getString(4) : cur2.getString(1);
					cur2.close();
					detay_varmi = "1";
				}

				if(!Boolean.TRUE)
					detay_varmi = detay_varmi.concat(" ##");

				// One server log per line, sent with the full line before the failure type is
				// folded into the display text.
				saveDTCLogToServer(line,detay_varmi);

				// A failure type of "00" is left out of the display, so "C1234 01" is shown as
				// "C1234 (01) : description" and "C1234 00" as "C1234 : description".
				if (!line.substring(6, 8).equals("00"))
					code = code + " (" + line.substring(6, 8) + ")";

				liste.add(code + " : " + aciklama);
				i++;
			}

			if(!Boolean.TRUE) {
				liste.clear();
				liste.add(getString(R.string.dikkat_uyari_title) + " " + i + " " + getString(R.string.abonelik_uyarisi));
			}
		}

		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, liste));
		listView.setTextFilterEnabled(true);

		if(!Boolean.TRUE) {
			listView.setOnItemClickListener((arg0, arg1, position, arg3) -> {
				Global.ABONE_OL = true;
				finish();
			});
		}
	}

	/**
	 * Bluetooth read: it connects to the saved adapter, sends a fixed setup sequence with 550 ms
	 * pauses, and runs ModifiedDTC, returning its formatted result. On failure it posts a failure
	 * code to mHandler and returns null, and the socket is closed in every case.
	 */
	private class GetTroubleCodesTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(DTC_Brakes.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle(getString(R.string.dialog_loading_title));
			progressDialog.setMessage(getString(R.string.dialog_loading_body));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			// A maximum of 20 matches the 20 progress steps that doInBackground reports, one per
			// command.
			progressDialog.setMax(20);
			progressDialog.setProgress(0);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// wait(550) below needs this task's monitor, so the whole exchange runs inside
			// synchronized(this); without it, each wait would throw IllegalMonitorStateException.
			// The wait serves as a pause between commands, and the watchdog's interrupt ends it
			// with InterruptedException.
			synchronized (this) {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				// Stored on the activity so that the clear path can reconnect to the same device.
				dev = adapter.getRemoteDevice(params[0]);
				try {
					adapter.cancelDiscovery();
				} catch (SecurityException e) {
					// without the scan permission it can't be cancelled; the connect still runs
				}

				try {
					sock = BluetoothManager.connect(dev);
				} catch (Exception e2) {
					// returning null after queueing the failure means onPostExecute posts no
					// DATA_OK.
					mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget();
					return null;
				}

				try {
					onProgressUpdate(1);
					try {
						// A reset that fails is ignored, and the setup continues with the next
						// command.
						new ObdResetCommand().run(sock.getInputStream(), sock.getOutputStream());
					} catch (Exception e) {
						// a failed reset is ignored
					}
					onProgressUpdate(2);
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
					new ATFCSH243Command().run(sock.getInputStream(), sock.getOutputStream());
					onProgressUpdate(14);
					wait(550);
					new ATFCSD300000Command().run(sock.getInputStream(), sock.getOutputStream());
					onProgressUpdate(15);
					wait(550);
					new ATFCSM1Command().run(sock.getInputStream(), sock.getOutputStream());
					onProgressUpdate(16);
					wait(550);
					new ATCF643Command().run(sock.getInputStream(), sock.getOutputStream());
					onProgressUpdate(17);
					wait(550);
					new ATCM4FFCommand().run(sock.getInputStream(), sock.getOutputStream());
					onProgressUpdate(18);
					wait(550);
					new ATSH243Command().run(sock.getInputStream(), sock.getOutputStream());
					onProgressUpdate(19);
					wait(550);
					// ModifiedDTC.getResult passes the raw reply through filtreden_Gecir; the text
					// returned here becomes the DATA_OK payload that dataOk splits into lines.
					ModifiedDTC dtcCommand = new ModifiedDTC();
					dtcCommand.run(sock.getInputStream(), sock.getOutputStream());
					result = dtcCommand.getFormattedResult();
					Log.e("sonuc", result);
					onProgressUpdate(20);
					// The read finished, so the pending 30 s watchdog is removed; timeout_handler
					// holds nothing else.
					timeout_handler.removeCallbacksAndMessages(null);
				} catch (final IOException io) {
					io.printStackTrace();
					Log.e("DTCERR", io.getMessage());
					mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
					return null;
				} catch (final InterruptedException ie) {
					ie.printStackTrace();
					// the timeout's interrupt carries no message, which Log refuses
					Log.e("DTCERR", String.valueOf(ie.getMessage()));
					mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget();
					return null;
				} catch (final UnableToConnectException utc) {
					utc.printStackTrace();
					Log.e("DTCERR", utc.getMessage());
					mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget();
					return null;
				} catch (final MisunderstoodCommandException mis) {
					mis.printStackTrace();
					Log.e("DTCERR", mis.getMessage());
					mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget();
					return null;
				} catch (final NoDataException nod) {
					Log.e("DTCERR", nod.getMessage());
					mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
					return null;
				} catch (Exception e) {
					Log.e("DTCERR", e.getMessage());
					mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
					result = null;
				} finally {
					// Closes the Bluetooth socket on success and on every failure.
					closeSocket(sock);
				}
			}
			return result;
		}

		/**
		 * Null-safe close; a failure to close is only logged.
		 */
		public void closeSocket(BluetoothSocket socket) {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException io) {
					Log.e(TAG, io.getMessage());
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			// Moves the dialog's bar to the step number, out of 20.
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			// DATA_OK is only queued here and is handled after this method returns. By then
			// setContentView below has run, so dataOk finds R.id.listView. A failure path returns
			// null after queueing its failure message, and no DATA_OK follows.
			if (result != null) {
				mHandler.obtainMessage(DATA_OK, result).sendToTarget();
			}
			setContentView(R.layout.trouble_codes);
		}
	}

	public class ClearDTC extends ResetTroubleCodesCommand {
		public String getResult() {
			return rawData;
		}
	}

	/**
	 * getResult returns the brake-code reply after filtreden_Gecir has removed its fixed
	 * fragments.
	 */
	public class ModifiedDTC extends TroubleCodes_BRAKES {
		public String getResult() {
			return filtreden_Gecir(rawData);
		}
	}

	/**
	 * Records the reply unchanged in Global.FULL_RESPONSE and the filtered one in
	 * Global.MODIFIED_RESPONSE1; both are sent later by saveDTCLogToServer. The fixed fragments
	 * are removed everywhere, in this order. A removal can join its neighbours into a fragment
	 * listed later, which is then removed too, but not into one listed earlier. raw must not be
	 * null, or the first replace throws.
	 */
	public String filtreden_Gecir(String raw) {
		Global.FULL_RESPONSE = raw;

		raw = raw.replace("SEARCHING...", "");
		raw = raw.replace("03A98112", "");
		raw = raw.replace("643037F0311", "");
		raw = raw.replace("7E8037F0322", "");
		raw = raw.replace("643037FA978", "");
		raw = raw.replace("AAAAAA", "");
		raw = raw.replace("NODATA", "");

		Global.MODIFIED_RESPONSE1 = raw;

		return raw;
	}

	/**
	 * Posts one log entry for a code to Global.LOG_URL_SAVE_ADDRES through Volley and also writes
	 * it locally. The upload state is 1 when the server's JSON has error false, and 0 when it has
	 * error true or the request fails. A reply that is not JSON, or has no boolean "error", is
	 * only printed and stored nowhere.
	 */
	private void saveDTCLogToServer(final String dtc_kod, final String detay_varmi) {
		StringRequest stringRequest = new StringRequest(Request.Method.POST, Global.LOG_URL_SAVE_ADDRES,
				response -> {
					try {
						JSONObject json_response = new JSONObject(response);
						if(!json_response.getBoolean("error")) {
							saveDTCLogToLocalStorage(dtc_kod, detay_varmi, 1, Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2, Global.BAGLANTI_YONTEMI_STR);
						}else{
							saveDTCLogToLocalStorage(dtc_kod, detay_varmi, 0, Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2, Global.BAGLANTI_YONTEMI_STR);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				},
				error -> {
					saveDTCLogToLocalStorage(dtc_kod, detay_varmi, 0, Global.FULL_RESPONSE, Global.MODIFIED_RESPONSE1, Global.MODIFIED_RESPONSE2, Global.BAGLANTI_YONTEMI_STR);
				}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// getParams runs when Volley builds the request body, so the Global values are
				// read then rather than when saveDTCLogToServer was called. The time is sent in
				// whole seconds.
				long unixTime = System.currentTimeMillis() / 1000L;

				Map<String, String> params = new HashMap<>();
				params.put("islem","vin_log_kaydet");
				params.put("device_id",Global.DEVICE_ID);
				params.put("vin_number",Global.VIN_CODE);
				params.put("dtc_code",dtc_kod);
				params.put("dtc_detay",detay_varmi);
				params.put("kayit_tarih",""+unixTime);
				params.put("local_dil",Global.LOCALE_DIL);
				params.put("app_name",getString(R.string.app_name) + " - " + Global.APP_VERSIYON);
				params.put("full_response",Global.FULL_RESPONSE);
				params.put("modified_response1",Global.MODIFIED_RESPONSE1);
				params.put("modified_response2",Global.MODIFIED_RESPONSE2);
				params.put("baglanti_yontemi_str",Global.BAGLANTI_YONTEMI_STR);
				params.put("mail_adres",Global.MAIL_ADRES);
				return params;
			}
		};

		//adding our stringrequest to queue
		VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
	}

/**
 * Writes one row through db_log, which dataOk sets before any call can reach here.
 */
private void saveDTCLogToLocalStorage(String dtc_kod, final String detay, final int uploadState, String full_response, String modified_response1, String modified_response2, String baglanti_yontemi) {
	db_log.add_vin_dtc_log(Global.VIN_CODE, dtc_kod, detay, Global.DEVICE_ID, uploadState, full_response, modified_response1, modified_response2, baglanti_yontemi,"",Global.BAGLANTI_ISLEM_ID);
}

/**
 * Wi-Fi read: it opens a TCP socket to the configured address and port and sends its setup
 * commands as plain text, each followed by a read up to the prompt. It then sends the code request
 * and decodes the reply itself into lines like "C1234 01". Failures post the same codes as the
 * Bluetooth task and return null.
 */
private class Wifi_Brakes_task extends AsyncTask<String, String, String> {
		DTC_Brakes main;
		public Wifi_Brakes_task(DTC_Brakes main) {
			this.main = main;
		}

		String result = "";

		final SharedPreferences DTCPref = getApplicationContext().getSharedPreferences("DtcFixPROPref", MODE_PRIVATE);
		final SharedPreferences.Editor DTCPrefEdit = DTCPref.edit();
		@Override
		protected void onProgressUpdate(String... progress) {
				if (progress[1].equalsIgnoreCase("result") || progress[1].equalsIgnoreCase("diger")) {
					// progress messages are not displayed
				}
		}
		
		@Override
		protected void onPreExecute() {
			wifi_PD = new ProgressDialog(DTC_Brakes.this);
			wifi_PD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			wifi_PD.setTitle(getString(R.string.status_bluetooth_connecting));
			wifi_PD.setMessage(getString(R.string.dialog_loading_body));
			wifi_PD.setCancelable(false);
			wifi_PD.setIndeterminate(false);
			wifi_PD.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			try {
				
				prefs = PreferenceManager.getDefaultSharedPreferences(DTC_Brakes.this);
				
				// Connection errors, such as an unknown host or a refused port, are IOExceptions
				// and end in OBD_COMMAND_FAILURE_IO.
				wSocket = new Socket(Global.WIFI_ADRES, Global.WIFI_PORT);
				// An adapter that stops answering fails the read after 30 s, as on Bluetooth.
				wSocket.setSoTimeout(30000);

				// Each command is followed by a read up to the prompt before the next one is sent;
				// without that read, its reply would stay in the stream and be read as the next
				// command's answer.
				sendCmd(wSocket, "AT WS");
				// publishProgress carries the reply and a tag; onProgressUpdate reads the tag from
				// index 1 and shows nothing.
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
				sendCmd(wSocket, "AT FC SH 243");
				publishProgress(readDigerData(wSocket, 1), "diger");
				sendCmd(wSocket, "AT FC SD 30 00 00");
				publishProgress(readDigerData(wSocket, 1), "diger");
				sendCmd(wSocket, "AT FC SM1");
				publishProgress(readDigerData(wSocket, 1), "diger");
				sendCmd(wSocket, "AT CF 643");
				publishProgress(readDigerData(wSocket, 1), "diger");
				sendCmd(wSocket, "AT CM 4FF");
				publishProgress(readDigerData(wSocket, 1), "diger");
				sendCmd(wSocket, "AT SH 243");
				publishProgress(readDigerData(wSocket, 1), "diger");
				// Last request; its reply is read with readVinData so that all whitespace is gone
				// before filtering and decoding.
				sendCmd(wSocket, "03 A9 81 12");

				String cevap = readVinData(wSocket, 1);
				cevap = filtreden_Gecir(cevap);

				publishProgress(cevap, "result");

				// Removes each occurrence of the marker 54381 and every CR or LF, which leaves one
				// run of hex text in which each code takes 8 characters.
				String sonuc = cevap.replaceAll("^54381|54381|[\r\n]54381|[\r\n]", "");
				int groupLength = 8;
				Log.e("cevap", sonuc);
				StringBuilder res = new StringBuilder();

				Global.MODIFIED_RESPONSE2 = sonuc;

				// Each group decodes to a letter, a first digit, three more code digits and the
				// failure type from characters 4 and 5; characters 6 and 7 are skipped. Example:
				// "51230100" starts with '5', which is 0x50, so the letter index is 1 ('C') and
				// the first digit is 1, giving "C1123 01". A trailing group shorter than 6
				// characters makes substring throw, which ends in OBD_COMMAND_FAILURE, and an
				// empty reply gives "", which dataOk shows as no errors.
				for (int i = 0; i < sonuc.length(); i += groupLength) {
					// First hex digit of the code, moved to the high nibble
					byte dec = hexStringToByteArray(sonuc.charAt(i));

					// The top two bits select the letter (P, C, B, U)
					String dtc = String.valueOf(dtcLetters[(dec & 0xC0) >> 6]);

					// The next two bits give the first digit
					dtc = dtc + hexArray[(dec & 0x30) >> 4];

					// The remaining three hex digits of the code
					dtc = dtc + sonuc.substring(i + 1, i + 4);

					// Followed by the two-digit failure type
					dtc = dtc + " " + sonuc.substring(i + 4, i + 6);
					// An all-zero group decodes to "P0000 00" and is skipped, so zero padding adds
					// no line.
					if (dtc.equals("P0000 00")) {
						continue;
					}
					res.append(dtc).append('\n');
				}


				Log.e("SONUC", cevap);
				String sonuc_str = res.toString();
				wifi_PD.dismiss();
				return sonuc_str;
			} catch (final IOException io) {
				io.printStackTrace();
				Log.e("DTCERR", io.getMessage());
				mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
				return null;
			} catch (final InterruptedException ie) {
				ie.printStackTrace();
				Log.e("DTCERR", ie.getMessage());
				mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget();
				return null;
			} catch (final UnableToConnectException utc) {
				utc.printStackTrace();
				Log.e("DTCERR", utc.getMessage());
				mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget();
				return null;
			} catch (final MisunderstoodCommandException mis) {
				mis.printStackTrace();
				Log.e("DTCERR", mis.getMessage());
				mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget();
				return null;
			} catch (final NoDataException nod) {
				Log.e("DTCERR", nod.getMessage());
				mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
				return null;
			} catch (Exception e) {
				Log.e("DTCERR", e.getMessage());
				mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
				result = null;
			} finally {
				// Closes the TCP socket on every path; closeSocket tolerates null.
				closeSocket(wSocket);
			}

			return result;
		}

		public void closeSocket(Socket socket) {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException io) {
					Log.e(TAG, io.getMessage());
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
	 * Wi-Fi clear: it sends "01 04" and reads its reply, then repeats the whole read sequence of
	 * Wifi_Brakes_task and decodes the codes still reported.
	 */
	private class Wifi_ClearDtc_task extends AsyncTask<String, String, String> {
			DTC_Brakes main;
			public Wifi_ClearDtc_task(DTC_Brakes main) {
				this.main = main;
			}

			String result = "";

			final SharedPreferences DTCPref = getApplicationContext().getSharedPreferences("DtcFixPROPref", MODE_PRIVATE);
			final SharedPreferences.Editor DTCPrefEdit = DTCPref.edit();
			@Override
			protected void onProgressUpdate(String... progress) {
					if (progress[1].equalsIgnoreCase("result") || progress[1].equalsIgnoreCase("diger")) {
						// progress messages are not displayed
					}
			}

			@Override
			protected void onPreExecute() {
				wifi_PD = new ProgressDialog(DTC_Brakes.this);
				wifi_PD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				wifi_PD.setTitle(getString(R.string.dialog_loading_title));
				wifi_PD.setMessage(getString(R.string.dialog_loading_body));
				wifi_PD.setCancelable(false);
				wifi_PD.setIndeterminate(false);
				wifi_PD.show();
			}

			@Override
			protected String doInBackground(String... arg0) {
				try {

					prefs = PreferenceManager.getDefaultSharedPreferences(DTC_Brakes.this);

					wSocket = new Socket(Global.WIFI_ADRES, Global.WIFI_PORT);
					// An adapter that stops answering fails the read after 30 s, as on Bluetooth.
					wSocket.setSoTimeout(30000);

					// This reply is only read up to the prompt; nothing checks it, and the read
					// sequence that follows runs either way.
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
					sendCmd(wSocket, "AT FC SH 243");
					publishProgress(readDigerData(wSocket, 1), "diger");
					sendCmd(wSocket, "AT FC SD 30 00 00");
					publishProgress(readDigerData(wSocket, 1), "diger");
					sendCmd(wSocket, "AT FC SM1");
					publishProgress(readDigerData(wSocket, 1), "diger");
					sendCmd(wSocket, "AT CF 643");
					publishProgress(readDigerData(wSocket, 1), "diger");
					sendCmd(wSocket, "AT CM 4FF");
					publishProgress(readDigerData(wSocket, 1), "diger");
					sendCmd(wSocket, "AT SH 243");
					publishProgress(readDigerData(wSocket, 1), "diger");
					sendCmd(wSocket, "03 A9 81 12");

					String cevap = readVinData(wSocket, 1);
					cevap = filtreden_Gecir(cevap);

					publishProgress(cevap, "result");

					// Unlike in Wifi_Brakes_task, a filtered reply without the marker 54381 is a
					// failure here. A toast is shown, the activity finishes, and null is returned
					// without a failure code, so onPostExecute only sets the layout.
					if(! cevap.contains("54381")){
						// A toast needs the UI thread.
						runOnUiThread(() -> makeToastLong(getString(R.string.text_obd_command_failure)));
						Thread.sleep(300);
						finish();
						return null;
					}

					String sonuc = cevap.replaceAll("^54381|54381|[\r\n]54381|[\r\n]", "");
					int groupLength = 8;
					Log.e("cevap", sonuc);
					StringBuilder res = new StringBuilder();

					Global.MODIFIED_RESPONSE2 = sonuc;

					// Same 8-character decoding as in Wifi_Brakes_task, with the same skipped
					// all-zero groups and the same failure on a short trailing group.
					for (int i = 0; i < sonuc.length(); i += groupLength) {
						// First hex digit of the code, moved to the high nibble
						byte dec = hexStringToByteArray(sonuc.charAt(i));

						// The top two bits select the letter (P, C, B, U)
						String dtc = String.valueOf(dtcLetters[(dec & 0xC0) >> 6]);

						// The next two bits give the first digit
						dtc = dtc + hexArray[(dec & 0x30) >> 4];

						// The remaining three hex digits of the code
						dtc = dtc + sonuc.substring(i + 1, i + 4);

						// Followed by the two-digit failure type
						dtc = dtc + " " + sonuc.substring(i + 4, i + 6);
						if (dtc.equals("P0000 00")) {
							continue;
						}
						res.append(dtc).append('\n');
					}


					Log.e("SONUC", cevap);
					String sonuc_str = res.toString();
					wifi_PD.dismiss();
					return sonuc_str;
				} catch (final IOException io) {
					io.printStackTrace();
					Log.e("DTCERR", io.getMessage());
					mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
					return null;
				} catch (final InterruptedException ie) {
					ie.printStackTrace();
					Log.e("DTCERR", ie.getMessage());
					mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget();
					return null;
				} catch (final UnableToConnectException utc) {
					utc.printStackTrace();
					Log.e("DTCERR", utc.getMessage());
					mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget();
					return null;
				} catch (final MisunderstoodCommandException mis) {
					mis.printStackTrace();
					Log.e("DTCERR", mis.getMessage());
					mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget();
					return null;
				} catch (final NoDataException nod) {
					Log.e("DTCERR", nod.getMessage());
					mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
					return null;
				} catch (Exception e) {
					Log.e("DTCERR", e.getMessage());
					mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
					result = null;
				} finally {
					// Closes the TCP socket on success and on every failure path.
					closeSocket(wSocket);
				}

				return result;
			}

			public void closeSocket(Socket socket) {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException io) {
						Log.e(TAG, io.getMessage());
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

}
