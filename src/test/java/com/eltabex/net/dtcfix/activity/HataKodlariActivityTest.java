/*
 * Tests the code lookup screen under Robolectric. Each test first stores a language in the default
 * shared preferences and clears Global.LOCALE_DIL, then builds Hata_KodlariActivity through
 * create, start and resume. It then drives the screen through its MaterialSpinner lists and reads
 * the result from the sonuclar text view. pick takes an index into a spinner's full item list and
 * turns it into the row to click in the spinner's open list.
 */
package com.eltabex.net.dtcfix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.eltabex.net.dtcfix.R;
import com.eltabex.net.dtcfix.config.Global;
import com.jaredrummler.materialspinner.MaterialSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HataKodlariActivityTest {

    /** Starts the screen with dil chosen as the language in the settings. */
    private static Activity start(String dil) {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_language", dil).commit();
        // The static field outlives a single test in the same process, so it is cleared to give
        // each start the same starting value.
        Global.LOCALE_DIL = "";
        return Robolectric.buildActivity(Hata_KodlariActivity.class, new Intent(app, Hata_KodlariActivity.class)).setup().get();
    }

    /** Picks item index on a spinner's open list, which leaves out the item already selected. */
    private static void pick(Activity screen, int spinnerId, int index) {
        MaterialSpinner spinner = screen.findViewById(spinnerId);
        // The open list lacks the selected item, so indexes above it shift down by one. For
        // example, with index 2 selected, index 3 is row 2 and index 1 stays row 1.
        int row = index > spinner.getSelectedIndex() ? index - 1 : index;
        // Clicks that row as a tap would, passing no view and using the row as both position and
        // id.
        spinner.getListView().performItemClick(null, row, row);
    }

    private static String shown(Activity screen) {
        return ((TextView) screen.findViewById(R.id.sonuclar)).getText().toString();
    }

    @Test
    public void pickedCodeShowsEachBrandsRowInTheChosenLanguage() {
        Activity screen = start("de_DE");
        pick(screen, R.id.spinner1, 1);
        pick(screen, R.id.spinner4, 3);
        pick(screen, R.id.spinner5, 5);

        String text = shown(screen);
        // The generic row has no variant; the brand's two variants each lead with their DTC_FULL.
        assertTrue(text, text.contains("OBD-II\nRaddrehzahlsensor vorne links, Stromkreis\n"));
        assertFalse(text, text.contains("C0035 00"));
        assertTrue(text, text.contains("C0035 13 - Volkswagen\nRaddrehzahlsensor vorne links: Unterbrechung\n"));
        assertTrue(text, text.contains("C0035 29 - Volkswagen\nRaddrehzahlsensor vorne links: Signal unplausibel\n"));
    }

    @Test
    public void allZeroCodeShowsTheAppNameThoughItHasARow() {
        Activity screen = start("en_US");
        // Moving spinner3 away to index 4 first makes the pick of index 0 a real change. With 4
        // selected, index 0 is still row 0.
        pick(screen, R.id.spinner3, 4);
        pick(screen, R.id.spinner3, 0);
        assertEquals(screen.getString(R.string.app_name), shown(screen));
    }
}
