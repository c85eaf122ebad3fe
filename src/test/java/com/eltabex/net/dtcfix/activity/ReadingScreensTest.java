package com.eltabex.net.dtcfix.activity;

import static com.eltabex.net.dtcfix.activity.ElmTestHelper.codes;
import static com.eltabex.net.dtcfix.activity.ElmTestHelper.read;
import static com.eltabex.net.dtcfix.activity.ElmTestHelper.readThenClear;
import static com.eltabex.net.dtcfix.activity.ElmTestHelper.start;
import static com.eltabex.net.dtcfix.activity.ElmTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import com.eltabex.net.dtcfix.R;
import com.eltabex.net.dtcfix.config.Global;
import com.eltabex.net.dtcfix.config.ObdConfig;
import com.eltabex.net.dtcfix.db.DatabaseHelper2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import elm.ElmBluetooth;

/** The reading screens on the ELM327 stand-in, whose data is stubs/elm/car.properties. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ElmBluetooth.class)
public class ReadingScreensTest {

    /**
     * The VIN expected from the default car data; the tests compare what the VIN screen stored
     * against it.
     */
    private static final String VIN = "WVWZZZ1JZ3W386752";

    /**
     * Replaced in every test; tearDown closes only the one held at the end, so a test that swaps
     * helpers must close the first itself.
     */
    private ElmTestHelper elm;

    @After
    public void tearDown() throws Exception {
        elm.close();
    }

    /**
     * Reads what the VIN screen saved under vin_code in the DtcFixPROPref preferences; null if
     * nothing has been stored yet.
     */
    private static String storedVin() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DtcFixPROPref", Context.MODE_PRIVATE)
                .getString("vin_code", null);
    }

    @Test
    public void settingsListPairedDeviceAndLiveCommands_vinIsReadOverWifiAtAddressSetThere() throws Exception {
        // bluetooth(false) leaves no device picked, yet the settings list still offers the
        // helper's ADDRESS as its only paired entry.
        elm = new ElmTestHelper().bluetooth(false);
        ConfigActivity config = start(ConfigActivity.class);
        assertEquals(List.of(ElmTestHelper.ADDRESS),
                Arrays.asList(((ListPreference) config.findPreference("bluetooth_list_preference")).getEntryValues()));
        // One preference per command ObdConfig knows, so the expected count follows that list.
        assertEquals(ObdConfig.getCommands().size(),
                ((PreferenceScreen) config.findPreference("obd_commands_screen")).getPreferenceCount());

        ((CheckBoxPreference) config.findPreference("baglanti_yontemi_preference")).setChecked(true);
        ((EditTextPreference) config.findPreference("wifi_baglanti_adresi_preference")).setText("127.0.0.1");
        ((EditTextPreference) config.findPreference("wifi_baglanti_portu_preference")).setText(String.valueOf(elm.listen()));
        Activity vin = start(VinActivity.class);
        // The VIN screen finishes itself once its read is over, so waiting for isFinishing makes
        // the stored value ready to check.
        waitFor(vin::isFinishing);
        assertEquals(VIN, storedVin());
    }

    @Test
    public void vinIsReadOverBluetooth_mainScreenShowsItAndItsBrand() throws Exception {
        elm = new ElmTestHelper().bluetooth(true);
        Activity vin = start(VinActivity.class);
        waitFor(vin::isFinishing);
        assertEquals(VIN, storedVin());

        // The main screen shows the stored VIN and the brand decoded from it, and sets the static
        // Global.MARKA_ID to that brand's id, 1 for Volkswagen.
        Activity main = MainActivityTest.launch();
        assertEquals(VIN, ((TextView) main.findViewById(R.id.text_vin)).getText().toString());
        assertEquals("Volkswagen", ((TextView) main.findViewById(R.id.text_marka)).getText().toString());
        assertEquals("1", Global.MARKA_ID);
    }

    // Seven stored codes: the reply to 03 is 16 (hex 010) bytes in three frames.
    @Test
    public void engineCodesOverWifiWithDescriptions_loggedToServerAndLocalLog_thenCleared_thenTheLinkDropsDuringAClear() throws Exception {
        elm = new ElmTestHelper().wifi();
        Activity screen = start(DTC_03_Engine.class);
        // Of the seven stored codes, the engine screen over Wi-Fi lists only these four.
        List<String> rows = readThenClear(screen);
        assertEquals(List.of("P0300", "P0133", "P0100", "P0700"), codes(rows));
        // The first row must carry text after the code rather than end in " : ...".
        assertFalse(rows.get(0).endsWith(" : ..."));

        List<String> logged = new ArrayList<>();
        // Polls until five rows have STATUS 1: the four codes plus the entry from the read after
        // the clear. The server-down test below expects 0 instead.
        waitFor(() -> {
            // waitFor may run this block many times, so each poll starts from an empty list.
            logged.clear();
            try (Cursor c = new DatabaseHelper2(RuntimeEnvironment.getApplication()).getReadableDatabase()
                    .rawQuery("SELECT DTC FROM vin_dtc_log WHERE STATUS = 1", null)) {
                while (c.moveToNext()) {
                    logged.add(c.getString(0));
                }
            }
            return logged.size() == 5;
        });
        // The read after clearing logs one entry with no code. The posts go out side by side.
        Collections.sort(logged);
        // The empty code sorts before every real one, so the no-code entry comes first.
        assertEquals(List.of("", "P0100", "P0133", "P0300", "P0700"), logged);
        List<String> posted = new ArrayList<>();
        // Each record the fake server received for vin_log_kaydet carries a dtc_code; after
        // sorting, they must match the local rows one to one.
        for (Map<String, String> entry : elm.server.getKayitlar("vin_log_kaydet")) {
            posted.add(entry.get("dtc_code"));
        }
        Collections.sort(posted);
        assertEquals(logged, posted);
        // A last clear on the same screen, during which the link drops.
        elm.clearAsTheLinkDrops(screen);
    }

    // Over Bluetooth the DTC_03 screens list every stored code; only their Wi-Fi paths keep the
    // area's own.
    @Test
    public void bodyCodesOverBluetooth_thenCleared() throws Exception {
        elm = new ElmTestHelper().bluetooth(true);
        // Over Bluetooth the list holds codes from every area, so only B1000's presence is
        // checked, not the exact list.
        assertTrue(codes(readThenClear(start(DTC_03_Body.class))).contains("B1000"));
    }

    @Test
    public void brakesCodesOverWifi_thenCleared_thenTheLinkDropsDuringAClear() throws Exception {
        elm = new ElmTestHelper().wifi();
        Activity screen = start(DTC_03_Brakes.class);
        assertEquals(List.of("C0035"), codes(readThenClear(screen)));
        elm.clearAsTheLinkDrops(screen);
    }

    @Test
    public void transmissionCodesOverBluetooth_thenCleared() throws Exception {
        elm = new ElmTestHelper().bluetooth(true);
        assertTrue(codes(readThenClear(start(DTC_03_Transmission.class))).contains("P0700"));
    }

    @Test
    public void networkCodesOverWifi_thenCleared_thenTheLinkDropsDuringAClear() throws Exception {
        elm = new ElmTestHelper().wifi();
        Activity screen = start(DTC_03_U_Network.class);
        assertEquals(List.of("U0100"), codes(readThenClear(screen)));
        elm.clearAsTheLinkDrops(screen);
    }

    @Test
    public void pendingCodesOverBluetooth_thenCleared_loggedLocallyAsUnsentWhileServerIsDown() throws Exception {
        elm = new ElmTestHelper().bluetooth(true);
        // With the server stopped, the post fails, so the local row must stay at STATUS 0 rather
        // than becoming 1.
        elm.server.stop();
        assertEquals(List.of("P0420"), codes(readThenClear(start(DTC_07.class))));
        waitFor(() -> {
            try (Cursor c = new DatabaseHelper2(RuntimeEnvironment.getApplication()).getReadableDatabase()
                    .rawQuery("SELECT STATUS FROM vin_dtc_log WHERE DTC = 'P0420'", null)) {
                // moveToFirst is false until the row is written, so the wait lasts until the row
                // exists and has STATUS 0.
                return c.moveToFirst() && c.getInt(0) == 0;
            }
        });
        elm.server.start();
    }

    // Each screen also reads and clears over the link its own test above doesn't use.
    @Test
    public void eachCodeScreenOverItsOtherLink_readAndCleared_overWifiThenTheLinkDropsDuringAClear() throws Exception {
        // The first list holds the screens whose own tests above use Wi-Fi, and the second those
        // whose own tests use Bluetooth.
        elm = new ElmTestHelper();
        elm.readAndClear(List.of(DTC_03_Engine.class, DTC_03_Brakes.class, DTC_03_U_Network.class),
                List.of(DTC_03_Body.class, DTC_03_Transmission.class, DTC_07.class));
    }

    @Test
    public void adapterDropsTheLinkAtOnce_vinAndEachCodeScreenOverEitherLinkSaysSoAndShowsNoCodes() throws Exception {
        elm = new ElmTestHelper();
        elm.dropsEachLinkAtOnce(List.of(VinActivity.class, DTC_03_Engine.class, DTC_03_Body.class, DTC_03_Brakes.class,
                DTC_03_Transmission.class, DTC_03_U_Network.class, DTC_07.class));
    }

    // "00 C1" in the data must not be taken for the 00C count line.
    @Test
    public void storedCodesOverWifi_replyWhoseDataHolds00C_eachScreenListsItsArea() throws Exception {
        elm = new ElmTestHelper(Paths.get("src", "test", "data", "car-00c.properties")).wifi();
        // Over Wi-Fi each area screen keeps only its own codes; this data file gives the engine
        // three.
        assertEquals(List.of("P0420", "P0171", "P0100"), codes(read(start(DTC_03_Engine.class))));
        assertEquals(List.of("B1000"), codes(read(start(DTC_03_Body.class))));
        assertEquals(List.of("C0035"), codes(read(start(DTC_03_Brakes.class))));
        assertEquals(List.of("U0100", "U0101"), codes(read(start(DTC_03_U_Network.class))));
        Activity transmission = start(DTC_03_Transmission.class);
        // This file has no transmission code, so the screen shows the single no-errors row.
        assertEquals(List.of(transmission.getString(R.string.text_noerrors)), read(transmission));
    }

    @Test
    public void withNoDevicePickedScreenOpensSettings() throws Exception {
        elm = new ElmTestHelper().bluetooth(false);
        Activity screen = start(DTC_07.class);
        waitFor(screen::isFinishing);
        // The screen finishes and starts ConfigActivity; the shadow records the intent it started.
        assertEquals(ConfigActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    // The ECU masks the first six characters of its VIN: the eleven after them are stored.
    @Test
    public void vinWithMaskedStart_restIsStoredOverWifiAndBluetooth() throws Exception {
        elm = new ElmTestHelper(Paths.get("src", "test", "data", "car-masked-vin.properties")).wifi();
        Activity wifi = start(VinActivity.class);
        waitFor(wifi::isFinishing);
        assertEquals("1JZ3W386752", storedVin());
        // The same helper is switched to Bluetooth; the same eleven characters must come out on
        // that path too.
        elm.bluetooth(true);
        Activity bluetooth = start(VinActivity.class);
        waitFor(bluetooth::isFinishing);
        assertEquals("1JZ3W386752", storedVin());
    }

    // The second read over Wi-Fi finds the VIN known and skips the query, and the screen closes.
    @Test
    public void vinReadTwiceOverWifi_secondScreenCloses() throws Exception {
        elm = new ElmTestHelper().wifi();
        Activity first = start(VinActivity.class);
        waitFor(first::isFinishing);
        Activity second = start(VinActivity.class);
        waitFor(second::isFinishing);
        // The second screen leaves the stored VIN as the first one saved it.
        assertEquals(VIN, storedVin());
    }

    // A read that gets no VIN stores the status text, which the main screen then loads: a read
    // over Wi-Fi on a car that has a VIN still queries it.
    @Test
    public void noVinRead_nextReadOverWifiQueriesAgain() throws Exception {
        // In this data file the whole VIN is masked, so the first read gets no VIN.
        elm = new ElmTestHelper(Paths.get("src", "test", "data", "car-masked-vin-all.properties")).wifi();
        Activity first = start(VinActivity.class);
        waitFor(first::isFinishing);
        // Closed by hand before the default-data helper replaces it, since tearDown closes only
        // the last one.
        elm.close();
        elm = new ElmTestHelper().wifi();
        MainActivityTest.launch();
        Activity second = start(VinActivity.class);
        waitFor(second::isFinishing);
        // The stored status text was not taken for a known VIN: the real VIN was queried and
        // stored.
        assertEquals(VIN, storedVin());
    }
}
