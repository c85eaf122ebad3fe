package com.eltabex.net.dtcfix.activity;

import static com.eltabex.net.dtcfix.activity.ElmTestHelper.codes;
import static com.eltabex.net.dtcfix.activity.ElmTestHelper.read;
import static com.eltabex.net.dtcfix.activity.ElmTestHelper.readThenClear;
import static com.eltabex.net.dtcfix.activity.ElmTestHelper.start;
import static com.eltabex.net.dtcfix.activity.ElmTestHelper.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dravitor.gruzer.gaugelibrary.FullGauge;
import com.eltabex.net.dtcfix.R;
import com.eltabex.net.dtcfix.config.Global;
import com.eltabex.net.dtcfix.db.DatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.List;

import elm.ElmBluetooth;

/**
 * The module screens, read under each module's CAN headers, and the DPF monitor, on the ELM327
 * stand-in (stubs/elm/car.properties).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ElmBluetooth.class)
public class ModuleScreensTest {

    private ElmTestHelper elm;

    @After
    public void tearDown() throws Exception {
        elm.close();
    }

    @Test
    public void bcmCodesOverWifi_thenCleared_thenTheLinkDropsDuringAClear() throws Exception {
        elm = new ElmTestHelper().wifi();
        Activity screen = start(DTC_Bcm.class);
        // codes keeps the text before " : ", so a row "B1000 : description" is compared as
        // "B1000".
        assertEquals(List.of("B1000", "U0100"), codes(readThenClear(screen)));
        elm.clearAsTheLinkDrops(screen);
    }

    @Test
    public void absCodesOverBluetooth_thenCleared() throws Exception {
        elm = new ElmTestHelper().bluetooth(true);
        // Here the part before " : " itself carries the bracketed suffix, so it stays in the
        // compared code.
        assertEquals(List.of("C0035 (13)"), codes(readThenClear(start(DTC_Brakes.class))));
    }

    @Test
    public void steeringCodesOverWifi_thenCleared_thenTheLinkDropsDuringAClear() throws Exception {
        elm = new ElmTestHelper().wifi();
        Activity screen = start(DTC_Steering.class);
        assertEquals(List.of("C0035"), codes(readThenClear(screen)));
        elm.clearAsTheLinkDrops(screen);
    }

    @Test
    public void gearboxCodesOverBluetooth_thenCleared() throws Exception {
        elm = new ElmTestHelper().bluetooth(true);
        assertEquals(List.of("P0700"), codes(readThenClear(start(DTC_Transmission.class))));
    }

    // Each screen also reads and clears over the link its own test above doesn't use.
    @Test
    public void eachModuleScreenOverItsOtherLink_readAndCleared_overWifiThenTheLinkDropsDuringAClear() throws Exception {
        // No link is chosen here, because readAndClear sets Bluetooth first and then Wi-Fi.
        elm = new ElmTestHelper();
        elm.readAndClear(List.of(DTC_Bcm.class, DTC_Steering.class), List.of(DTC_Brakes.class, DTC_Transmission.class));
    }

    @Test
    public void adapterDropsTheLinkAtOnce_eachModuleScreenOverEitherLinkSaysSoAndShowsNoCodes() throws Exception {
        elm = new ElmTestHelper();
        elm.dropsEachLinkAtOnce(List.of(DTC_Bcm.class, DTC_Brakes.class, DTC_Steering.class, DTC_Transmission.class));
    }

    @Test
    public void dpfOverWifi_adapterDropsTheLinkAtOnce_monitorSaysSo() throws Exception {
        elm = new ElmTestHelper().wifi();
        // The inner Elm327 is told to drop the link before the screen is started or the button
        // clicked.
        elm.elm.hangUp = true;
        DPF screen = start(DPF.class);
        screen.findViewById(R.id.button_dpf_baglan).performClick();
        ElmTestHelper.reportsTheDroppedLink(screen);
    }

    // A code with neither this brand's description nor a generic one takes another brand's.
    @Test
    public void moduleCodeWithOnlyAnotherBrandsDescription_showsThatOne() throws Exception {
        elm = new ElmTestHelper().wifi();
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        helper.updateDataBase();
        SQLiteDatabase db = helper.getWritableDatabase();
        // Removing the MARKA_ID '0' rows leaves these codes without a generic description. The
        // insert gives B1000 a description only under MARKA_ID '1'.
        db.execSQL("DELETE FROM dtc WHERE MARKA_ID = '0' AND DTC IN ('C0035', 'B1000')");
        db.execSQL("INSERT INTO dtc (MARKA_ID, DTC, VARIANT, DTC_FULL, DETAY_EN) VALUES ('1', 'B1000', '00', 'B1000 00', 'ECU Malfunction')");
        db.close();
        // The chosen brand is neither '0' nor '1', so both codes must fall back to another brand's
        // row. The static field is reset in the finally block so later tests in the process start
        // from "0".
        Global.MARKA_ID = "2";
        try {
            assertEquals(List.of("C0035 (13) : Left front wheel speed sensor: circuit open"), read(start(DTC_Brakes.class)));
            assertEquals("B1000 : ECU Malfunction", read(start(DTC_Bcm.class)).get(0));
        } finally {
            Global.MARKA_ID = "0";
        }
    }

    // An adapter that takes the connection and never answers: the read gives up after 30 s.
    @Test
    public void gearboxOverWifi_adapterNeverAnswers_readGivesUp() throws Exception {
        elm = new ElmTestHelper().wifi();
        try (ServerSocket mute = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("wifi_baglanti_portu_preference", String.valueOf(mute.getLocalPort())).commit();
            // ElmTestHelper.waitFor allows 60 s here, which is more than the 30 s the read waits
            // before giving up.
            ElmTestHelper.reportsTheDroppedLink(start(DTC_Transmission.class));
        }
    }

    // regeneration 1, soot 45 %, range 320 km, exhaust 360 degrees C
    @Test
    public void dpfOverBluetoothShowsRegenerationAndValuesOnGauges() throws Exception {
        elm = new ElmTestHelper().bluetooth(true);
        // The controller is kept so the finally block can take the screen through pause, stop and
        // destroy.
        ActivityController<DPF> controller =
                Robolectric.buildActivity(DPF.class, new Intent(RuntimeEnvironment.getApplication(), DPF.class)).setup();
        DPF screen = controller.get();
        screen.findViewById(R.id.button_dpf_baglan).performClick();
        FullGauge egt = screen.findViewById(R.id.egtGauge);
        try {
            // The exhaust temperature is the last value of a round.
            waitFor(() -> egt.getValue() != 0);
            // A delta of 0 makes each gauge value an exact match.
            assertEquals(45, ((FullGauge) screen.findViewById(R.id.dpfGauge)).getValue(), 0);
            assertEquals(320, ((FullGauge) screen.findViewById(R.id.menzilGauge)).getValue(), 0);
            assertEquals(360, egt.getValue(), 0);
            assertEquals(screen.getString(R.string.status_regeneration_started),
                    ((TextView) screen.findViewById(R.id.text_dpf_test)).getText().toString());
        } finally {
            // The poll loop runs until the screen pauses.
            controller.pause().stop().destroy();
        }
    }

    // The ECU refuses the soot load identifier (7F 22 31): the monitor reports a failure and closes.
    @Test
    public void dpfOnCarWithoutSootLoad_endsAsFailureOverWifiAndBluetooth() throws Exception {
        elm = new ElmTestHelper(Paths.get("src", "test", "data", "car-no-soot.properties")).wifi();
        for (boolean bluetooth : new boolean[]{false, true}) {
            if (bluetooth) {
                elm.bluetooth(true);
            }
            DPF screen = start(DPF.class);
            screen.findViewById(R.id.button_dpf_baglan).performClick();
            waitFor(screen::isFinishing);
            // This failure text differs from the dropped-link report, which appends " IO" to a
            // different string.
            assertEquals(screen.getString(R.string.text_obd_command_failure), ShadowToast.getTextOfLatestToast());
        }
    }
}
