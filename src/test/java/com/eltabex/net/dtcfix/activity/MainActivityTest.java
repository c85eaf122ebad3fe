/*
 * Tests the main screen's navigation. launch starts whatever activity the manifest marks as the
 * launcher for this package, and AppStart also uses it. The test clicks each image or button, then
 * each bottom navigation item, and checks the class of the intent that each action starts.
 * assertOpens takes the next started intent off the shadow's queue, so each action is matched to
 * its own intent in order.
 */
package com.eltabex.net.dtcfix.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.eltabex.net.dtcfix.R;
import com.eltabex.net.dtcfix.activity.sorgular.Sorgularim;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts whatever activity the manifest names as the launcher, as Android does. */
    static Activity launch() throws ClassNotFoundException {
        // Limiting the query to the app's package keeps the launcher activities of other installed
        // packages out of the match.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // Loads the resolved class by name. asSubclass throws if the class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    private static void assertOpens(Activity main, Class<?> screen) {
        // Takes the next started intent off the queue. If a click started nothing, the result is
        // null and the test fails at the next line.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    @Test
    public void launcherShowsMainScreenAndEachControlOpensItsScreen() throws Exception {
        Activity main = launch();
        // Pairs of a view id and the activity class its click must start. Both are kept as Object,
        // so the loop below casts them.
        Object[][] controls = {
                {R.id.image_engine_03, DTC_03_Engine.class},
                {R.id.image_engine_03_body, DTC_03_Body.class},
                {R.id.image_engine_03_brakes, DTC_03_Brakes.class},
                {R.id.image_engine_03_transmission, DTC_03_Transmission.class},
                {R.id.image_engine_03_u_network, DTC_03_U_Network.class},
                {R.id.image_engine_07, DTC_07.class},
                {R.id.image_bcm, DTC_Bcm.class},
                {R.id.image_brakes, DTC_Brakes.class},
                {R.id.image_steering, DTC_Steering.class},
                {R.id.image_transmission, DTC_Transmission.class},
                {R.id.image_dpf, DPF.class},
                {R.id.button_baglan, VinActivity.class},
        };
        for (Object[] control : controls) {
            main.findViewById((Integer) control[0]).performClick();
            assertOpens(main, (Class<?>) control[1]);
        }

        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        Object[][] items = {
                {R.id.navigation_hata_kodlari, Hata_KodlariActivity.class},
                {R.id.navigation_sorgularim, Sorgularim.class},
                {R.id.navigation_settings, ConfigActivity.class},
                {R.id.navigation_iletisim, Iletisim_Activity.class},
        };
        for (Object[] item : items) {
            // Runs the item's action as a tap on the bottom bar would, with no flags.
            navigation.getMenu().performIdentifierAction((Integer) item[0], 0);
            assertOpens(main, (Class<?>) item[1]);
        }
    }
}
