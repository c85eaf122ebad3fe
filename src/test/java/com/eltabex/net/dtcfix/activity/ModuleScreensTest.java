package com.eltabex.net.dtcfix.activity;

import static com.eltabex.net.dtcfix.activity.ElmTestHelper.codes;
import static com.eltabex.net.dtcfix.activity.ElmTestHelper.readThenClear;
import static com.eltabex.net.dtcfix.activity.ElmTestHelper.start;
import static com.eltabex.net.dtcfix.activity.ElmTestHelper.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.dravitor.gruzer.gaugelibrary.FullGauge;
import com.eltabex.net.dtcfix.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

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
    public void bcmCodesOverWifi_thenCleared() throws Exception {
        elm = new ElmTestHelper().wifi();
        assertEquals(List.of("B1000", "U0100"), codes(readThenClear(start(DTC_Bcm.class))));
    }

    @Test
    public void absCodesOverBluetooth_thenCleared() throws Exception {
        elm = new ElmTestHelper().bluetooth(true);
        assertEquals(List.of("C0035 (13)"), codes(readThenClear(start(DTC_Brakes.class))));
    }

    @Test
    public void steeringCodesOverWifi_thenCleared() throws Exception {
        elm = new ElmTestHelper().wifi();
        assertEquals(List.of("C0035"), codes(readThenClear(start(DTC_Steering.class))));
    }

    @Test
    public void gearboxCodesOverBluetooth_thenCleared() throws Exception {
        elm = new ElmTestHelper().bluetooth(true);
        assertEquals(List.of("P0700"), codes(readThenClear(start(DTC_Transmission.class))));
    }

    // regeneration 1, soot 45 %, range 320 km, exhaust 360 degrees C
    @Test
    public void dpfOverBluetoothShowsRegenerationAndValuesOnGauges() throws Exception {
        elm = new ElmTestHelper().bluetooth(true);
        ActivityController<DPF> controller =
                Robolectric.buildActivity(DPF.class, new Intent(RuntimeEnvironment.getApplication(), DPF.class)).setup();
        DPF screen = controller.get();
        screen.findViewById(R.id.button_dpf_baglan).performClick();
        FullGauge egt = screen.findViewById(R.id.egtGauge);
        try {
            // The exhaust temperature is the last value of a round.
            waitFor(() -> egt.getValue() != 0);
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
            assertEquals(screen.getString(R.string.text_obd_command_failure), ShadowToast.getTextOfLatestToast());
        }
    }
}
