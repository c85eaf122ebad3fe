package com.eltabex.net.dtcfix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.eltabex.net.dtcfix.R;
import com.eltabex.net.dtcfix.config.Global;
import com.github.pires.obd.commands.PersistentCommand;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import elm.Elm327;
import elm.ElmBluetooth;
import server.LogServer;

/**
 * Starts the ELM327 stand-in (stubs/elm) and the log server stand-in (stubs/server) and points the
 * app's settings and Global's log URL at them. Test classes using bluetooth() run with
 * {@code @Config(shadows = ElmBluetooth.class)}; call close() after each test.
 */
final class ElmTestHelper {

    /** The Bluetooth address of the stand-in adapter. */
    static final String ADDRESS = "00:1D:A5:68:98:8B";

    final Elm327 elm;
    final LogServer server = new LogServer();
    private boolean listening;

    ElmTestHelper() throws IOException {
        this(Elm327.DATA);
    }

    /** With the car of another data file. */
    ElmTestHelper(Path car) throws IOException {
        elm = new Elm327(car);
        server.start();
        Global.LOG_URL_SAVE_ADDRES = server.getUrl();
        // A VIN left by an earlier test would make VinActivity skip its read.
        Global.VIN_CODE = "";
        ElmBluetooth.openedOnMainThread = false;
        // The library answers a VIN request from the first reply of its process; each test is a new start.
        PersistentCommand.reset();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the stand-in on a loopback port and returns it. */
    int listen() throws IOException {
        listening = true;
        return elm.start(0);
    }

    /** Wi-Fi: the settings name the stand-in's loopback port. */
    ElmTestHelper wifi() throws IOException {
        prefs().edit().putBoolean("baglanti_yontemi_preference", true)
                .putString("wifi_baglanti_adresi_preference", "127.0.0.1")
                .putString("wifi_baglanti_portu_preference", String.valueOf(listen())).commit();
        return this;
    }

    /** Bluetooth: the stand-in is a paired device; with pick set it is the one picked in the settings. */
    ElmTestHelper bluetooth(boolean pick) {
        ElmBluetooth.elm = elm;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice(ADDRESS)));
        SharedPreferences.Editor editor = prefs().edit().putBoolean("baglanti_yontemi_preference", false);
        if (pick) {
            editor.putString("bluetooth_list_preference", ADDRESS);
        }
        editor.commit();
        return this;
    }

    void close() throws IOException {
        server.stop();
        if (listening) {
            elm.stop();
        }
    }

    static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /** Runs the main looper while the screens' background tasks work, until done holds. */
    static void waitFor(BooleanSupplier done) {
        long end = System.nanoTime() + 60_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The rows of the screen's code list, once the read has filled it (empty until then). */
    static List<String> rows(Activity screen) {
        List<String> rows = new ArrayList<>();
        ListView list = screen.findViewById(R.id.listView);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        rows.remove(screen.getString(R.string.dialog_loading_body));
        return rows;
    }

    /** The codes of rows "code : description". */
    static List<String> codes(List<String> rows) {
        List<String> codes = new ArrayList<>();
        for (String row : rows) {
            codes.add(row.split(" : ")[0]);
        }
        return codes;
    }

    /** Waits for the list read and returns its rows. */
    static List<String> read(Activity screen) {
        waitFor(() -> !rows(screen).isEmpty());
        return rows(screen);
    }

    /** Waits for the list read, clears the codes with the menu, waits for the list read after that. */
    static List<String> readThenClear(Activity screen) {
        List<String> read = read(screen);
        clear(screen);
        waitFor(() -> rows(screen).equals(List.of(screen.getString(R.string.text_noerrors))));
        assertFalse("a Bluetooth link opened on the main thread", ElmBluetooth.openedOnMainThread);
        return read;
    }

    /** Clears the codes while the adapter drops the link, which the screen then reports. */
    void clearAsTheLinkDrops(Activity screen) {
        elm.hangUp = true;
        clear(screen);
        reportsTheDroppedLink(screen);
    }

    /** Clears the codes with the menu and confirms. */
    private static void clear(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.action_clear_codes);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Reads and clears each screen over Bluetooth, then each over Wi-Fi, ending with a clear as the link drops. */
    void readAndClear(List<Class<? extends Activity>> overBluetooth, List<Class<? extends Activity>> overWifi)
            throws IOException {
        bluetooth(true);
        for (Class<? extends Activity> screen : overBluetooth) {
            readThenClear(start(screen));
        }
        wifi();
        for (Class<? extends Activity> screen : overWifi) {
            Activity started = start(screen);
            readThenClear(started);
            clearAsTheLinkDrops(started);
            elm.hangUp = false;
        }
    }

    /** The adapter drops each link at once: each screen reports it, over Wi-Fi and then over Bluetooth. */
    void dropsEachLinkAtOnce(List<Class<? extends Activity>> screens) throws IOException {
        elm.hangUp = true;
        wifi();
        for (Class<? extends Activity> screen : screens) {
            reportsTheDroppedLink(start(screen));
        }
        bluetooth(true);
        for (Class<? extends Activity> screen : screens) {
            reportsTheDroppedLink(start(screen));
        }
    }

    /** The screen says the link failed and closes, once its tasks have ended showing no codes. */
    static void reportsTheDroppedLink(Activity screen) {
        waitFor(screen::isFinishing);
        AtomicBoolean ended = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> ended.set(true));
        waitFor(ended::get);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.text_obd_command_failure_2) + " IO", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), rows(screen));
    }
}
