/*
 * Shows three live gauges and a status line, fed by repeated diagnostic reads from a vehicle
 * adapter over a TCP socket or a Bluetooth socket, chosen by a stored preference. onCreate sets up
 * the gauge bands and copies the connection settings into Global. The button handler sets the
 * shared volatile running flag and starts one of two AsyncTasks. Each task sends a fixed setup
 * sequence, queues one server log, then polls five identifiers in a loop and posts parsed values
 * to the gauges through runOnUiThread. Clearing running from lifecycle callbacks, the home button
 * or a cancel ends the loop at its next check. Worker failures reach the main thread as message
 * codes on mHandler, which shows a toast, may set a Global error flag, and closes the screen.
 */
package com.eltabex.net.dtcfix.activity

import android.Manifest
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.eltabex.net.dtcfix.Komutlar.ATALCommand
import com.eltabex.net.dtcfix.Komutlar.ATARCommand
import com.eltabex.net.dtcfix.Komutlar.ATCAF0Command
import com.eltabex.net.dtcfix.Komutlar.ATCAF1Command
import com.eltabex.net.dtcfix.Komutlar.ATCF7E8Command
import com.eltabex.net.dtcfix.Komutlar.ATCM5FFCommand
import com.eltabex.net.dtcfix.Komutlar.ATE0
import com.eltabex.net.dtcfix.Komutlar.ATH1Command
import com.eltabex.net.dtcfix.Komutlar.ATICommand
import com.eltabex.net.dtcfix.Komutlar.ATS1Command
import com.eltabex.net.dtcfix.Komutlar.ATSH101Command
import com.eltabex.net.dtcfix.Komutlar.ATSH7E0Command
import com.eltabex.net.dtcfix.Komutlar.ATST80
import com.eltabex.net.dtcfix.Komutlar.Command22000C
import com.eltabex.net.dtcfix.Komutlar.Command22303A
import com.eltabex.net.dtcfix.Komutlar.Command223274
import com.eltabex.net.dtcfix.Komutlar.Command223275
import com.eltabex.net.dtcfix.Komutlar.Command223277
import com.eltabex.net.dtcfix.Komutlar.LineFeedOnCommand
import com.eltabex.net.dtcfix.R
import com.eltabex.net.dtcfix.config.Global
import com.eltabex.net.dtcfix.config.LocaleHelper
import com.eltabex.net.dtcfix.db.DatabaseHelper2
import com.eltabex.net.dtcfix.db.VolleySingleton
import com.eltabex.net.dtcfix.io.BluetoothManager
import com.dravitor.gruzer.gaugelibrary.DpfGauge
import com.dravitor.gruzer.gaugelibrary.EgtGauge
import com.dravitor.gruzer.gaugelibrary.MenzilGauge
import com.dravitor.gruzer.gaugelibrary.Range
import com.github.pires.obd.commands.protocol.ObdResetCommand
import com.github.pires.obd.exceptions.MisunderstoodCommandException
import com.github.pires.obd.exceptions.NoDataException
import com.github.pires.obd.exceptions.UnableToConnectException
import com.google.inject.Inject

import java.io.IOException
import java.net.Socket
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds state shared by the main thread and the worker tasks: running is written from both sides
 * and read by the worker loops, while the socket fields are opened and closed by the workers.
 */
class DPF : AppCompatActivity() {
    /**
     * Bluetooth address read from preferences in onCreate; null or empty makes the click handler
     * post NO_BLUETOOTH_DEVICE_SELECTED instead of starting a task.
     */
    private var remoteDevice: String? = null
    /**
     * Built in GetTroubleCodesTask.onPreExecute; wifi_PD below is built the same way by
     * Wifi_vin_task.
     */
    private lateinit var progressDialog: ProgressDialog
    private lateinit var wifi_PD: ProgressDialog
    private lateinit var dev: BluetoothDevice
    /**
     * Assigned only after BluetoothManager.connect succeeds; the Bluetooth worker closes it in its
     * finally block.
     */
    private lateinit var sock: BluetoothSocket
    /**
     * Opened by Wifi_vin_task and closed in its finally block; it stays null if the Socket
     * constructor throws.
     */
    private var wSocket: Socket? = null
    
    /**
     * Replaced by a new DatabaseHelper2 on every local log write.
     */
    private lateinit var db_log: DatabaseHelper2
    
    /**
     * Overwritten in onCreate with the default shared preferences, so the settings read there come
     * from that store whether or not injection filled this field.
     */
    @Inject
    lateinit var prefs: SharedPreferences

    private lateinit var textView: TextView
    /**
     * Volatile so that a write from the main thread (pause, destroy, home, cancel) is seen by the
     * worker loop at its next check. The catch blocks also read it, and stay silent when running
     * is already false.
     */
    @Volatile
    var running: Boolean = false

    /**
     * Created while the activity is constructed on the main thread, so this callback runs there
     * and may show toasts and finish the activity. Workers post codes with
     * obtainMessage(...).sendToTarget(). Returning false lets the Handler's own handleMessage run
     * afterwards.
     */
    private val mHandler = Handler { msg ->
        Log.d(TAG, "Message received on handler")

        // Every handled code shows a toast and finishes the activity. Connect, IO and no-data
        // failures set ELM_ERISIM_HATA. IE and MIS set ELM_BAGLANTI_HATA. UTC sets
        // ELM_BAGLANTI_KONTAK_HATA. OBD_COMMAND_FAILURE, NO_DATA and a missing device set no flag.
        when (msg.what) {
            NO_BLUETOOTH_DEVICE_SELECTED -> {
                makeToast(getString(R.string.text_bluetooth_nodevice))
                val configActivity = Intent(applicationContext, ConfigActivity::class.java)
                startActivity(configActivity)
                finish()
            }
            CANNOT_CONNECT_TO_DEVICE -> {
                makeToast(getString(R.string.text_bluetooth_error_connecting))
                Global.ELM_ERISIM_HATA = true
                finish()
            }
            OBD_COMMAND_FAILURE -> {
                makeToast(getString(R.string.text_obd_command_failure))
                finish()
            }
            OBD_COMMAND_FAILURE_IO -> {
                makeToastLong(getString(R.string.text_obd_command_failure_2) + " IO")
                Global.ELM_ERISIM_HATA = true
                finish()
            }
            OBD_COMMAND_FAILURE_IE -> {
                makeToastLong(getString(R.string.text_obd_command_failure) + " IE")
                Global.ELM_BAGLANTI_HATA = true
                finish()
            }
            OBD_COMMAND_FAILURE_UTC -> {
                makeToastLong(getString(R.string.text_obd_command_failure_2) + " UTC")
                Global.ELM_BAGLANTI_KONTAK_HATA = true
                finish()
            }
            OBD_COMMAND_FAILURE_MIS -> {
                makeToastLong(getString(R.string.text_obd_command_failure) + " MIS")
                Global.ELM_BAGLANTI_HATA = true
                finish()
            }
            OBD_COMMAND_FAILURE_NODATA -> {
                makeToastLong(getString(R.string.text_obd_command_failure))
                Global.ELM_ERISIM_HATA = true
                finish()
            }
            NO_DATA -> {
                makeToast(getString(R.string.text_no_vin_number))
                finish()
            }
        }
        false
    }

    /**
     * Resources are resolved through the context that LocaleHelper.onAttach returns, so every
     * getString in this class goes through it.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws a NullPointerException if the theme gives this activity no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        title = getString(R.string.app_name) + " # " + getString(R.string.dpf_monitor)
        setContentView(R.layout.activity_dpf)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        textView = findViewById(R.id.text_dpf_test)


        // Color bands: the DPF gauge is green from 0 to 80 and red from 80 up to its maximum of
        // 100. The EGT bands use the same units the polling loops compute for that gauge.
        val rangeDpfOk = Range()
        rangeDpfOk.setColor(Color.parseColor("#00b20b"))
        rangeDpfOk.setFrom(0.0)
        rangeDpfOk.setTo(80.0)

        val rangeDpfAlert = Range()
        rangeDpfAlert.setColor(Color.parseColor("#ce0000"))
        rangeDpfAlert.setFrom(80.0)
        rangeDpfAlert.setTo(100.0)

        val rangeEgtOk = Range()
        rangeEgtOk.setColor(Color.parseColor("#00b20b"))
        rangeEgtOk.setFrom(0.0)
        rangeEgtOk.setTo(440.0)

        val rangeEgtWarn = Range()
        rangeEgtWarn.setColor(Color.parseColor("#ffdf00"))
        rangeEgtWarn.setFrom(450.0)
        rangeEgtWarn.setTo(540.0)


        val rangeEgtAlert = Range()
        rangeEgtAlert.setColor(Color.parseColor("#ce0000"))
        rangeEgtAlert.setFrom(540.0)
        rangeEgtAlert.setTo(3000.0)

        val rangeMenzilOk = Range()
        rangeMenzilOk.setColor(Color.parseColor("#00b20b"))
        rangeMenzilOk.setFrom(0.0)
        rangeMenzilOk.setTo(3000.0)


        // The casts are nullable, so a missing view yields null and the !! on the next line
        // throws.
        val dpfGauge = findViewById<View>(R.id.dpfGauge) as DpfGauge?
        dpfGauge!!.minValue = 0.0
        dpfGauge.maxValue = 100.0
        dpfGauge.value = 0.0
        dpfGauge.addRange(rangeDpfOk)
        dpfGauge.addRange(rangeDpfAlert)
        dpfGauge.setUseRangeBGColor(true)

        val egtGauge = findViewById<View>(R.id.egtGauge) as EgtGauge?
        egtGauge!!.minValue = 0.0
        egtGauge.maxValue = 800.0
        egtGauge.value = 0.0
        egtGauge.addRange(rangeEgtOk)
        egtGauge.addRange(rangeEgtWarn)
        egtGauge.addRange(rangeEgtAlert)
        egtGauge.setUseRangeBGColor(true)

        val menzilGauge = findViewById<View>(R.id.menzilGauge) as MenzilGauge?
        menzilGauge!!.minValue = 0.0
        menzilGauge.maxValue = 1000.0
        menzilGauge.value = 0.0
        menzilGauge.addRange(rangeMenzilOk)
        menzilGauge.setUseRangeBGColor(true)

        // Cleared so that the response fields sent and stored by saveDPFLogToServer start empty
        // for this screen.
        Global.FULL_RESPONSE = ""
        Global.MODIFIED_RESPONSE1 = ""
        Global.MODIFIED_RESPONSE2 = ""

        prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // Locking the current orientation stops a rotation from recreating the activity while a
        // worker task is polling.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        Global.WIFI_ADRES = prefs.getString("wifi_baglanti_adresi_preference", "192.168.0.10")
        // A stored port that is not a decimal integer makes parseInt throw here, in onCreate.
        Global.WIFI_PORT = Integer.parseInt(prefs.getString("wifi_baglanti_portu_preference", "35000"))

        // true selects the WiFi socket path and false the Bluetooth path; the string form is sent
        // with every log entry.
        Global.BAGLANTI_YONTEMI = prefs.getBoolean("baglanti_yontemi_preference", false)
        Global.BAGLANTI_YONTEMI_STR = if (Global.BAGLANTI_YONTEMI) "WIFI" else "BLUE"

        remoteDevice = prefs.getString("bluetooth_list_preference", null)
    }

    /**
     * Only resets the flag. Polling starts solely from dpfClickHandler, which sets it back to
     * true.
     */
    public override fun onResume() {
        super.onResume()
        running = false
    }


    // Started Egzoz Butonu click Handler
    fun dpfClickHandler(view: View) {
        // Hidden so the same screen does not start a second session from this button.
        findViewById<View>(R.id.button_dpf_baglan).visibility = View.GONE
        textView.text = getString(R.string.status_bluetooth_connecting)
        // Set before the task starts because each worker checks running once before its setup
        // sequence and skips the whole session when it is false.
        running = true

        if (Global.BAGLANTI_YONTEMI) {
            val wifi_vin_task = Wifi_vin_task(this)
            wifi_vin_task.execute("")
        } else {
            // Both null and an empty string count as no selection; the handler then opens
            // ConfigActivity and closes this screen.
            if (remoteDevice == null || "" == remoteDevice) {
                Log.e(TAG, "No Bluetooth device has been selected.")
                mHandler.obtainMessage(NO_BLUETOOTH_DEVICE_SELECTED).sendToTarget()
            } else {
                gtct = GetTroubleCodesTask(this)
                gtct.execute(remoteDevice)
            }
        }
    }

    
    @Throws(IOException::class)
    private fun sendCmd(socket: Socket, cmd: String) {
        socket.getOutputStream().write(
            (cmd + "\r").toByteArray()
        )
        socket.getOutputStream().flush()
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun readDigerData(socket: Socket, maxStep: Int): String {
        Thread.sleep(400)
        val input = socket.getInputStream()
        val sb = StringBuilder()
        while (true) {
            val r = input.read()
            // A link that ends before the prompt fails the read.
            if (r == -1) throw IOException("connection closed before the prompt")
            val c = (r.toByte()).toInt().toChar()
            if (c == '>') break
            sb.append(c)
        }
        return sb.toString().trim { it <= ' ' }
    }


    /**
     * Runs the whole WiFi session in doInBackground. The progress and post-execute hooks do no
     * work, so UI changes go through runOnUiThread and failures through mHandler.
     */
    private inner class Wifi_vin_task(var main: DPF) : AsyncTask<String, String, String>() {
        var result: String = ""
        private val DTCPref: SharedPreferences =
            getApplicationContext().getSharedPreferences("DtcFixPROPref", MODE_PRIVATE)
        private val DTCPrefEdit = DTCPref.edit()

        override fun onProgressUpdate(vararg type: String) {
            if (type[1].equals("vin", ignoreCase = true)) {

            } else if (type[1].equals("diger", ignoreCase = true)) {


            }
        }

        override fun onPreExecute() {
            wifi_PD = ProgressDialog(this@DPF)
            wifi_PD.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            wifi_PD.setTitle(getString(R.string.status_bluetooth_connecting))
            wifi_PD.setMessage(getString(R.string.dialog_loading_body))
            wifi_PD.setCancelable(false)
            // The cancel button cancels with interruption and clears running, so a pending sleep
            // ends and the catch blocks return without reporting.
            wifi_PD.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.vazgec),
                { dialog, which ->
                    cancel(true)
                    running = false
                })
            wifi_PD.isIndeterminate = false
        }

        override fun doInBackground(vararg params: String): String? {
            try {
                // Reloads preferences into the activity field; the address and port used below
                // were already copied into Global by onCreate.
                prefs = PreferenceManager.getDefaultSharedPreferences(this@DPF)

                // The constructor connects before returning. An unknown host, refused port or
                // unreachable address throws an IOException, which is reported as
                // OBD_COMMAND_FAILURE_IO.
                wSocket = Socket(Global.WIFI_ADRES, Global.WIFI_PORT)
                // An adapter that stops answering fails the read after 30 s.
                wSocket!!.soTimeout = 30000

                // If running was cleared while connecting, the whole session is skipped and the
                // finally block still closes the socket.
                if (running) {

                    // Each command is followed by a read up to the prompt, so every reply is
                    // consumed before the next command. Dropping one read would shift every later
                    // reply onto the wrong command.
                    sendCmd(wSocket!!, "ATZ") // Initialize OBD
                    this@DPF.readDigerData(wSocket!!, 1)
                    sendCmd(wSocket!!, "ATZ") // Initialize OBD
                    this@DPF.readDigerData(wSocket!!, 1)
                    sendCmd(wSocket!!, "AT E0") // disable echo
                    this@DPF.readDigerData(wSocket!!, 1)
                    sendCmd(wSocket!!, "AT L1") // enable line-feed
                    this@DPF.readDigerData(wSocket!!, 1)
                    sendCmd(wSocket!!, "ATI") // Get the OBD version
                    this@DPF.readDigerData(wSocket!!, 1)
                    sendCmd(wSocket!!, "ATCAF0")
                    this@DPF.readDigerData(wSocket!!, 1)
                    sendCmd(wSocket!!, "AT H1")  // Show the header bytes in the response.
                    this@DPF.readDigerData(wSocket!!, 1)
                    sendCmd(wSocket!!, "AT R1")
                    this@DPF.readDigerData(wSocket!!, 1)
                    sendCmd(wSocket!!, "AT AR")
                    this@DPF.readDigerData(wSocket!!, 1)
                    sendCmd(wSocket!!, "AT CM 5FF")
                    this@DPF.readDigerData(wSocket!!, 1)
                    sendCmd(wSocket!!, "AT CF 7E8")
                    this@DPF.readDigerData(wSocket!!, 1)
                    sendCmd(wSocket!!, "AT SH 101")
                    this@DPF.readDigerData(wSocket!!, 1)
                    sendCmd(wSocket!!, "AT S1")
                    this@DPF.readDigerData(wSocket!!, 1)
                    sendCmd(wSocket!!, "AT AL")
                    this@DPF.readDigerData(wSocket!!, 1)
                    sendCmd(wSocket!!, "AT AT0")
                    this@DPF.readDigerData(wSocket!!, 1)
                    sendCmd(wSocket!!, "AT ST 80")
                    this@DPF.readDigerData(wSocket!!, 1)
                    // This frame is sent while the AT SH 101 setting is active. AT SH 7E0 follows
                    // it, so the polling requests in the loop go out with that header instead.
                    sendCmd(wSocket!!, "FE013E0000000000")
                    this@DPF.readDigerData(wSocket!!, 1)
                    sendCmd(wSocket!!, "AT SH 7E0")
                    this@DPF.readDigerData(wSocket!!, 1)
                    sendCmd(wSocket!!, "ATCAF1")
                    this@DPF.readDigerData(wSocket!!, 1)
                    // Clears the connecting text set by the click handler.
                    runOnUiThread(
                        Runnable { textView.text = "" })
                    // Views are looked up on the worker thread but changed only inside
                    // runOnUiThread, because Android views may be updated only on the main thread.
                    val dpfGauge = findViewById<View>(R.id.dpfGauge) as DpfGauge
                    val menzilGauge = findViewById<View>(R.id.menzilGauge) as MenzilGauge
                    val egtGauge = findViewById<View>(R.id.egtGauge) as EgtGauge

                    // Queued once per session before polling. Volley sends it on its own threads,
                    // so the loop starts without waiting for the server.
                    saveDPFLogToServer()

                    var i = 0
                    // At most 10000 rounds. Each round makes five reads, and each read first
                    // sleeps 400 ms, so one round takes at least 2 s. running is checked between
                    // requests, so a stop ends the loop after the current request.
                    while (i < 10000 && running == true) {
                        // The reply to this request is read so the next reply stays aligned, but
                        // its text is not used.
                        sendCmd(wSocket!!, "22000C")
                        this@DPF.readDigerData(wSocket!!, 1)

                        if (!running) break
                        // Rejenerasyon
                        sendCmd(wSocket!!, "223274")
                        var dpf_response =
                            this@DPF.readDigerData(wSocket!!, 1).replace(" ", "")
                        // A reply equal to the bare prefix carries no data and is skipped.
                        // Otherwise the text after the prefix is compared as a whole: exactly "00"
                        // clears the status line, and anything else, such as "01", shows the
                        // regeneration text. Text before the prefix lands in parts[0] and is
                        // ignored.
                        if (dpf_response != "623274") {
                            val parts =
                                dpf_response.split("623274".toRegex()).dropLastWhile { it.isEmpty() }
                                    .toTypedArray()
                            // A reply without the prefix splits into a single element, so parts[1]
                            // throws here and the generic catch reports OBD_COMMAND_FAILURE.
                            if (parts[1] != "00") {
                                runOnUiThread(
                                    Runnable {
                                        textView.text =
                                            getString(R.string.status_regeneration_started)
                                    })
                            } else {
                                runOnUiThread(
                                    Runnable { textView.text = "" }) // Tekrardan boşalt
                            }
                        }

                        if (!running) break
                        //---------------- DPF Grafiği Değer Güncelle -----------------//
                        sendCmd(wSocket!!, "223275")
                        dpf_response = this@DPF.readDigerData(wSocket!!, 1).replace(" ", "")
                        if (dpf_response != "623275") {
                            val parts =
                                dpf_response.split("623275".toRegex()).dropLastWhile { it.isEmpty() }
                                    .toTypedArray()
                            // The data bytes are read as one hex number. For example, "32" gives 50
                            // on the 0–100 gauge, where 80 and above is red. It is parsed here on
                            // the worker thread, so a malformed reply ends in the catch blocks below.
                            val dpf = parts[1].toInt(16).toDouble()
                            runOnUiThread(
                                Runnable {
                                    dpfGauge.value = dpf
                                })
                        }

                        if (!running) break
                        //---------------- DPF Grafiği Değer Güncelle -----------------//

                        //---------------- Menzil Grafiği Değer Güncelle -----------------//
                        sendCmd(wSocket!!, "223277")
                        dpf_response = this@DPF.readDigerData(wSocket!!, 1).replace(" ", "")
                        // Worked example: "6232770190" splits into "" and "0190", which is 400 in
                        // hex, and the menzil gauge shows 400 out of its 1000 maximum.
                        if (dpf_response != "623277") {
                            val parts =
                                dpf_response.split("623277".toRegex()).dropLastWhile { it.isEmpty() }
                                    .toTypedArray()
                            // Parsed on the worker thread, as above.
                            val menzil = parts[1].toInt(16).toDouble()
                            runOnUiThread(
                                Runnable {
                                    menzilGauge.value = menzil
                                })
                        }
                        //---------------- Menzil Grafiği Değer Güncelle -----------------//

                        if (!running) break
                        //---------------- EGT Grafiği Değer Güncelle -----------------//
                        sendCmd(wSocket!!, "22303A")
                        dpf_response = this@DPF.readDigerData(wSocket!!, 1).replace(" ", "")
                        if (dpf_response != "62303A") {
                            val parts =
                                dpf_response.split("62303A".toRegex()).dropLastWhile { it.isEmpty() }
                                    .toTypedArray()
                            // Hex to an integer, then integer division by 10 and an offset of 40.
                            // For example, "1388" is 5000, giving 500 − 40 = 460, in the yellow
                            // 450–540 band. "1389" also gives 460 because the division truncates.
                            // Raw values below 400 give negative results.
                            val egt = parts[1].toInt(16) / 10 - 40
                            runOnUiThread(
                                Runnable {
                                    egtGauge.value = egt.toDouble()
                                })
                        }
                        //---------------- EGT Grafiği Değer Güncelle -----------------//
                        ++i
                    }

                    Log.e("sonuc", "OK")
                }
                // Normal end, after the loop or when running was false; the finally block still
                // closes the socket.
                return ""
            } catch (e: IOException) {
                // When running is already false, the exception comes from the stop itself, such as
                // an interrupt from cancel(true), so nothing is reported.
                if (!running) return ""
                e.printStackTrace()
                Log.e("DTCERR-1", e.message)
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget()
            } catch (e: InterruptedException) {
                if (!running) return ""
                e.printStackTrace()
                Log.e("DTCERR-2", e.message)
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget()
            } catch (e: UnableToConnectException) {
                if (!running) return ""
                e.printStackTrace()
                Log.e("DTCERR-3", e.message)
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget()
            } catch (e: MisunderstoodCommandException) {
                if (!running) return ""
                e.printStackTrace()
                Log.e("DTCERR-4", e.message)
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget()
            } catch (e: NoDataException) {
                if (!running) return ""
                Log.e("DTCERR-5", e.message)
                mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget()
            } catch (e: Exception) {
                if (running) {
                    Log.e("DTCERR-6", e.message)
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget()
                }
                return ""
            } finally {
                // Runs on every exit path, including the early returns inside the catch blocks.
                closeSocket(wSocket)
            }
            // Reached only after one of the specific catch blocks ran with running still true.
            // AsyncTask passes the value to onPostExecute, which ignores it.
            return null
        }

        /**
         * Close failures are logged, not thrown, so an error while closing in the finally block
         * cannot replace the exception being handled.
         */
        fun closeSocket(socket: Socket?) {
            if (socket != null) {
                try {
                    socket.close()
                } catch (ex: IOException) {
                    Log.e(TAG, ex.message)
                }
            }
        }

        /**
         * Once cancel has been called, AsyncTask calls this on the main thread instead of
         * onPostExecute. It stops polling and closes the screen.
         */
        override fun onCancelled(result: String?) {
            running = false
            finish()
        }

        override fun onPostExecute(result: String?) {
        }
    }


    /**
     * Leaving the screen ends the session: the worker sees the volatile write at its next check,
     * leaves the loop and closes its socket.
     */
    override fun onPause() {
        // GetTroubleCodesTask AsyncTask yeniden başlatmayacak şekilde durdur!
        running = false
        super.onPause()
    }

    /**
     * Clears running again. A worker still inside a request finishes that request before it sees
     * the flag.
     */
    override fun onDestroy() {
        // GetTroubleCodesTask AsyncTask yeniden başlatmayacak şekilde durdur!
        running = false
        super.onDestroy()
    }

    /**
     * The Up button stops polling before finishing, so the worker leaves its loop.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            running = false
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    // GetTroubleCodes
    private lateinit var gtct: GetTroubleCodesTask

    /**
     * Bluetooth counterpart of Wifi_vin_task with the same session shape. Commands are objects
     * that write to and read from the socket streams themselves, and each is followed by a 400 ms
     * pause rather than a sleep inside the read.
     */
    private inner class GetTroubleCodesTask(var main: DPF) : AsyncTask<String, String, String>() {
        var result: String = ""
        private val DTCPref: SharedPreferences =
            getApplicationContext().getSharedPreferences("DtcFixPROPref", MODE_PRIVATE)
        private val DTCPrefEdit = DTCPref.edit()

        override fun onProgressUpdate(vararg type: String) {
            if (type[1].equals("vin", ignoreCase = true)) {

            } else if (type[1].equals("diger", ignoreCase = true)) {


            }
        }

        override fun onPreExecute() {
            progressDialog = ProgressDialog(this@DPF)
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog.setTitle(getString(R.string.status_bluetooth_connecting))
            progressDialog.setMessage(getString(R.string.dialog_loading_body))
            progressDialog.setCancelable(false)
            // Unlike the WiFi dialog's button, this one also finishes the activity directly.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.vazgec),
                { dialog, which ->
                    cancel(true)
                    running = false
                    finish()
                })
            progressDialog.isIndeterminate = false
        }

        // Görevin kendi kilidi üzerinde bekler; synchronized blok içinden çağrılır
        private fun pause(millis: Long) {
            (this as java.lang.Object).wait(millis)
        }

        override fun doInBackground(vararg params: String): String? {
            // The task's own monitor is held for the whole run because pause calls Object.wait on
            // it, and wait throws IllegalMonitorStateException without the monitor. wait releases
            // the monitor during each pause. An interrupt, such as one from cancel(true), ends a
            // pause with InterruptedException.
            synchronized(this@GetTroubleCodesTask) {

                val bluetooth = BluetoothAdapter.getDefaultAdapter()

                // Retrieve device with the given address
                dev = bluetooth.getRemoteDevice(params[0])

                // On S and later, scanning and connecting need runtime permissions. When scan is
                // not granted, both are requested with request code 1001. The request only opens
                // the system prompt and does not wait for the user's answer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(
                            this@DPF,
                            Manifest.permission.BLUETOOTH_SCAN
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {

                    } else {
                        val permissions = arrayOf<String>(
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_SCAN
                        )
                        this@DPF.requestPermissions(permissions, 1001)
                    }
                }
                // Discovery is cancelled before connecting because an ongoing scan slows a
                // Bluetooth connection down. Without the scan permission (just requested above)
                // this throws; the connect goes on and its own catch reports a failure if the
                // connect permission is missing.
                try {
                    bluetooth.cancelDiscovery()
                } catch (e: SecurityException) {
                }

                try {
                    // Any failure here, including a missing connect permission, posts
                    // CANNOT_CONNECT_TO_DEVICE and returns before the try below. The finally block
                    // does not run, and sock stays unassigned.
                    sock = BluetoothManager.connect(dev)
                } catch (e: Exception) {
                    mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget()
                    return null
                }

                try {
                    // A stop that arrived during connect skips the session, and the finally block
                    // still closes the socket.
                    if (running) {
                        try {
                            ObdResetCommand().run(sock.inputStream, sock.outputStream)
                        } catch (e: Exception) {
                            // ATZ failure is ignored
                        }
                        // Every command is followed by 400 ms of waiting on this task's monitor,
                        // which cancel(true) can cut short with an interrupt.
                        pause(400)

                        ATE0().run(sock.inputStream, sock.outputStream)
                        pause(400)

                        LineFeedOnCommand().run(sock.inputStream, sock.outputStream)
                        pause(400)

                        ATICommand().run(sock.inputStream, sock.outputStream)
                        pause(400)

                        ATCAF0Command().run(sock.inputStream, sock.outputStream)
                        pause(400)

                        ATH1Command().run(sock.inputStream, sock.outputStream)
                        pause(400)

                        ATARCommand().run(sock.inputStream, sock.outputStream)
                        pause(400)

                        ATCM5FFCommand().run(sock.inputStream, sock.outputStream)
                        pause(400)

                        ATCF7E8Command().run(sock.inputStream, sock.outputStream)
                        pause(400)

                        ATSH101Command().run(sock.inputStream, sock.outputStream)
                        pause(400)

                        ATS1Command().run(sock.inputStream, sock.outputStream)
                        pause(400)

                        ATALCommand().run(sock.inputStream, sock.outputStream)
                        pause(400)

                        ATST80().run(sock.inputStream, sock.outputStream)
                        pause(400)

                        // The header switch comes after the header-101 settings, so the polling
                        // requests below use the 7E0 header.
                        ATSH7E0Command().run(sock.inputStream, sock.outputStream)
                        pause(400)

                        ATCAF1Command().run(sock.inputStream, sock.outputStream)
                        pause(400)

                        runOnUiThread(
                            Runnable { textView.text = "" })

                        val dpfGauge = findViewById<View>(R.id.dpfGauge) as DpfGauge
                        val menzilGauge = findViewById<View>(R.id.menzilGauge) as MenzilGauge
                        val egtGauge = findViewById<View>(R.id.egtGauge) as EgtGauge

                        // Queued once, as in the WiFi path, before the first poll.
                        saveDPFLogToServer()

                        var i = 0
                        // Same limit of 10000 rounds. Five pauses of 400 ms make each round last
                        // at least 2 s, and running is checked between requests.
                        while (i < 10000 && running == true) {
                            // -----------------------------------------------//
                            val id000C = Command22000C()
                            id000C.run(sock.inputStream, sock.outputStream)
                            // The formatted reply is read but not kept.
                            id000C.formattedResult
                            pause(400)

                            if (!running) break

                            // Rejenerasyon
                            val regen = Command223274()
                            regen.run(sock.inputStream, sock.outputStream)
                            // Spaces are removed and the reply is split on its prefix exactly as
                            // in the WiFi loop, so "00" clears the status line, any other data
                            // shows it, and a reply without the prefix fails at parts[1].
                            var dpf_response = regen.formattedResult.replace(" ", "")
                            if (dpf_response != "623274") {
                                val parts =
                                    dpf_response.split("623274".toRegex())
                                        .dropLastWhile { it.isEmpty() }.toTypedArray()
                                if (parts[1] != "00") {
                                    runOnUiThread(
                                        Runnable {
                                            textView.text =
                                                getString(R.string.status_regeneration_started)
                                        })
                                } else {
                                    runOnUiThread(
                                        Runnable { textView.text = "" }) // Tekrardan boşalt
                                }
                            }
                            pause(400)


                            if (!running) break
                            //---------------- DPF Grafiği Değer Güncelle -----------------//
                            val dpf_ = Command223275()
                            dpf_.run(sock.inputStream, sock.outputStream)
                            dpf_response = dpf_.formattedResult.replace(" ", "")
                            if (dpf_response != "623275") {
                                val parts =
                                    dpf_response.split("623275".toRegex())
                                        .dropLastWhile { it.isEmpty() }.toTypedArray()
                                // Parsed on the worker thread, so a malformed reply ends in the
                                // catch blocks below.
                                val dpf = parts[1].toInt(16).toDouble()
                                runOnUiThread(
                                    Runnable {
                                        dpfGauge.value = dpf
                                    })
                            }
                            pause(400)


                            if (!running) break
                            //---------------- Menzil Grafiği Değer Güncelle -----------------//
                            val menzil_ = Command223277()
                            menzil_.run(sock.inputStream, sock.outputStream)
                            dpf_response = menzil_.formattedResult.replace(" ", "")
                            if (dpf_response != "623277") {
                                val parts =
                                    dpf_response.split("623277".toRegex())
                                        .dropLastWhile { it.isEmpty() }.toTypedArray()
                                val menzil = parts[1].toInt(16).toDouble()
                                runOnUiThread(
                                    Runnable {
                                        menzilGauge.value = menzil
                                    })
                            }
                            pause(400)


                            if (!running) break
                            //---------------- EGT Grafiği Değer Güncelle -----------------//
                            val egt_ = Command22303A()
                            egt_.run(sock.inputStream, sock.outputStream)
                            dpf_response = egt_.formattedResult.replace(" ", "")
                            if (dpf_response != "62303A") {
                                val parts =
                                    dpf_response.split("62303A".toRegex())
                                        .dropLastWhile { it.isEmpty() }.toTypedArray()
                                // Same conversion as the WiFi loop: hex divided by 10 with integer
                                // division, minus 40.
                                val egt = parts[1].toInt(16) / 10 - 40
                                runOnUiThread(
                                    Runnable {
                                        egtGauge.value = egt.toDouble()
                                    })
                            }
                            pause(400)
                            ++i
                        }

                        Log.e("sonuc", "OK")
                    }
                } catch (e: IOException) {
                    if (running) {
                        e.printStackTrace()
                        Log.e("DTCERR-1", e.message)
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget()
                        return null
                    }
                } catch (e: InterruptedException) {
                    if (running) {
                        e.printStackTrace()
                        Log.e("DTCERR-2", e.message)
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget()
                        return null
                    }
                } catch (e: UnableToConnectException) {
                    if (running) {
                        e.printStackTrace()
                        Log.e("DTCERR-3", e.message)
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget()
                        return null
                    }
                } catch (e: MisunderstoodCommandException) {
                    if (running) {
                        e.printStackTrace()
                        Log.e("DTCERR-4", e.message)
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget()
                        return null
                    }
                } catch (e: NoDataException) {
                    if (running) {
                        Log.e("DTCERR-5", e.message)
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget()
                        return null
                    }
                } catch (e: Exception) {
                    if (running) {
                        Log.e("DTCERR-6", e.message)
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget()
                    }
                } finally {
                    // Runs only when connect succeeded, because the earlier connect failure
                    // returns before this try.
                    closeSocket(sock)
                }
            }
            return ""
        }

        fun closeSocket(socket: BluetoothSocket?) {
            if (socket != null) {
                try {
                    socket.close()
                } catch (ex: IOException) {
                    Log.e(TAG, ex.message)
                }
            }
        }

        override fun onCancelled(result: String?) {
            running = false
            finish()
        }

        override fun onPostExecute(result: String?) {
        }
    }

    /**
     * Builds a map by pairing two string-array resources index by index, with one entry per key. A
     * values array shorter than the keys throws ArrayIndexOutOfBoundsException, extra values are
     * ignored, and a repeated key keeps its last value.
     */
    fun getDict(keys: Int, values: Int): Map<String, String> {
        val keysArr = resources.getStringArray(keys)
        val valuesArr = resources.getStringArray(values)
        val map = HashMap<String, String>()
        var i = 0
        val len = keysArr.size
        while (i < len) {
            map.put(keysArr[i], valuesArr[i])
            i++
        }
        return map
    }

    /**
     * Uses the application context, so the toast can still show after this activity has finished.
     */
    fun makeToast(text: String) {
        val toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT)
        toast.show()
    }


    fun makeToastLong(text: String) {
        val toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
        toast.show()
    }

    // DPF kaydını sunucuya gönder, sonucu yerel veritabanına da yaz
    private fun saveDPFLogToServer() {
        // Sent once per session, after setup and before polling. Volley calls the listeners on the
        // main thread. The local entry gets status 1 when the server answers error=false. It gets 0
        // when the server answers error=true or the request fails. A reply that is not JSON, or
        // that has no "error" field, writes no local entry.
        val stringRequest: StringRequest =
            object : StringRequest(
                Request.Method.POST,
                Global.LOG_URL_SAVE_ADDRES,
                Response.Listener<String> { response ->
                    val jsonObject: JSONObject
                    try {
                        jsonObject = JSONObject(response)
                        if (!jsonObject.getBoolean("error")) {
                            saveDTCLogToLocalStorage(
                                "DPF Monitor",
                                "DPF",
                                1,
                                Global.FULL_RESPONSE,
                                Global.MODIFIED_RESPONSE1,
                                Global.MODIFIED_RESPONSE2,
                                Global.BAGLANTI_YONTEMI_STR
                            )
                        } else {
                            saveDTCLogToLocalStorage(
                                "DPF Monitor",
                                "DPF",
                                0,
                                Global.FULL_RESPONSE,
                                Global.MODIFIED_RESPONSE1,
                                Global.MODIFIED_RESPONSE2,
                                Global.BAGLANTI_YONTEMI_STR
                            )
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error ->
                    saveDTCLogToLocalStorage(
                        "DPF Monitor",
                        "DPF",
                        0,
                        Global.FULL_RESPONSE,
                        Global.MODIFIED_RESPONSE1,
                        Global.MODIFIED_RESPONSE2,
                        Global.BAGLANTI_YONTEMI_STR
                    )
                }) {
                @Throws(AuthFailureError::class)
                override fun getParams(): MutableMap<String, String> {
                    // Seconds since the Unix epoch, taken when Volley asks for the parameters.
                    val kayitTarih = System.currentTimeMillis() / 1000

                    // Volley calls getParams while building the request body and sends these
                    // entries as form fields. Each Global value is read at that moment, not when
                    // the request object was created.
                    val map: MutableMap<String, String> = HashMap()
                    map.put("islem", "vin_log_kaydet")
                    map.put("device_id", Global.DEVICE_ID)
                    map.put("vin_number", Global.VIN_CODE)
                    map.put("dtc_code", "DPF Monitor")
                    map.put("dtc_detay", "DPF")
                    map.put("kayit_tarih", "" + kayitTarih)
                    map.put("local_dil", Global.LOCALE_DIL)
                    map.put(
                        "app_name",
                        getString(R.string.app_name) + " - " + Global.APP_VERSIYON
                    )

                    map.put("full_response", Global.FULL_RESPONSE)
                    map.put("modified_response1", Global.MODIFIED_RESPONSE1)
                    map.put("modified_response2", Global.MODIFIED_RESPONSE2)
                    map.put("baglanti_yontemi_str", Global.BAGLANTI_YONTEMI_STR)
                    return map
                }
            }

        // Adds the request to the shared queue, which sends it and calls the listeners above.
        VolleySingleton.getInstance(this@DPF).addToRequestQueue(stringRequest)
    }

    /**
     * Writes one local log row with the current VIN, device id and connection run id from Global.
     * status is 1 when the server accepted the log and 0 otherwise.
     */
    private fun saveDTCLogToLocalStorage(
        code: String,
        detail: String,
        status: Int,
        fullResponse: String?,
        modifiedResponse1: String?,
        modifiedResponse2: String?,
        baglantiTuru: String?
    ) {
        // A new helper is created on every call and stored in db_log, replacing the previous one.
        db_log = DatabaseHelper2(this)
        db_log.add_vin_dtc_log(
            Global.VIN_CODE,
            code,
            detail,
            Global.DEVICE_ID,
            status,
            fullResponse,
            modifiedResponse1,
            modifiedResponse2,
            baglantiTuru,
            "",
            Global.BAGLANTI_ISLEM_ID
        )
    }

    /**
     * Message codes for mHandler, matched by its when block. Only their distinctness matters, so
     * their numeric order has no effect.
     */
    companion object {
        private const val TAG = "com.eltabex.net.dtcfix.activity.DPF"
        private const val NO_BLUETOOTH_DEVICE_SELECTED = 0
        private const val CANNOT_CONNECT_TO_DEVICE = 1
        private const val OBD_COMMAND_FAILURE = 10
        private const val OBD_COMMAND_FAILURE_IO = 11
        private const val OBD_COMMAND_FAILURE_IE = 13
        private const val OBD_COMMAND_FAILURE_UTC = 12
        private const val OBD_COMMAND_FAILURE_MIS = 14
        private const val OBD_COMMAND_FAILURE_NODATA = 15
        private const val NO_DATA = 3
        private const val DATA_OK = 4
    }
}
