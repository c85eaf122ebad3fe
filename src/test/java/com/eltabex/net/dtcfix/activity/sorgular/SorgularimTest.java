/*
 * Checks the screen that lists past reads, which groups vin_dtc_log rows into one expandable group
 * per read session and fills each group with its codes and their descriptions. Each test writes
 * rows through DatabaseHelper2, opens the activity fully set up, and reads back the header and
 * child texts the adapter renders.
 */
package com.eltabex.net.dtcfix.activity.sorgular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.eltabex.net.dtcfix.R;
import com.eltabex.net.dtcfix.config.Global;
import com.eltabex.net.dtcfix.db.DatabaseHelper2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SorgularimTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void noBrandYet() {
        // The static brand id outlives a test in the same JVM, so it is reset before each one.
        Global.MARKA_ID_SORGULARIM = "0";
    }

    private ExpandableListView open() {
        // setup() takes the activity through create, start and resume, so the list has its adapter
        // when it is returned.
        return Robolectric.buildActivity(Sorgularim.class, new Intent(app, Sorgularim.class)).setup().get().findViewById(R.id.lvExp);
    }

    /** The texts the list shows: group g's header followed by its children. */
    private static List<String> shown(ExpandableListView list, int g) {
        android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> texts = new ArrayList<>();
        // Views are built with no view to reuse, so each call inflates its own row; the header is
        // requested as expanded.
        View header = adapter.getGroupView(g, true, null, list);
        texts.add(((TextView) header.findViewById(R.id.lblListHeader)).getText().toString());
        // Children are read through the adapter rather than from the list, so the group need not
        // be expanded on screen.
        for (int c = 0; c < adapter.getChildrenCount(g); c++) {
            View item = adapter.getChildView(g, c, false, null, list);
            texts.add(((TextView) item.findViewById(R.id.lblListItem)).getText().toString());
        }
        return texts;
    }

    @Test
    public void listsEachSessionNewestFirstWithItsCodesAndDescriptions() {
        String vin = "WVWZZZ1KZ8W000001";
        DatabaseHelper2 log = new DatabaseHelper2(app);
        // An empty VIN and code with last argument 1, then three coded rows with 2; the screen
        // turns these into two groups.
        log.add_vin_dtc_log("", "", "03_engine", "", 0, "", "", "", "WIFI", "", 1);
        for (String code : new String[]{"P0300", "C0035 13", "P0420"}) {
            log.add_vin_dtc_log(vin, code, "1", "", 1, "", "", "", "WIFI", "", 2);
        }
        log.close();

        ExpandableListView list = open();
        // The coded session, written later, comes first; the empty-code session is second.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        List<String> session = shown(list, 0);
        // The header begins with the brand and model decoded from the VIN, then the VIN itself;
        // the rest of the header is not checked.
        assertTrue(session.get(0), session.get(0).startsWith("Volkswagen Golf \n" + vin + "\n"));
        // P0300 has a Volkswagen row and a generic one: the brand's own wins. P0420 has only the
        // generic row, and the 8-character code is matched on DTC_FULL.
        assertEquals(Arrays.asList("P0300: Several cylinders: misfire detected",
                "C0035 13: Left front wheel speed sensor: circuit open",
                "P0420: Catalyst System Efficiency Below Threshold (Bank 1)"), session.subList(1, session.size()));
        // A read that found no codes logs an empty code, which the session does not list.
        List<String> noCodes = shown(list, 1);
        assertEquals(Collections.singletonList(app.getString(R.string.text_norecords)), noCodes.subList(1, noCodes.size()));
    }

    @Test
    public void sameVinReadTwiceInAMinute_eachSessionKeepsItsOwnCodes() {
        String vin = "WVWZZZ1KZ8W000001";
        DatabaseHelper2 log = new DatabaseHelper2(app);
        // The same VIN written twice, differing only in the last argument.
        log.add_vin_dtc_log(vin, "P0300", "1", "", 1, "", "", "", "WIFI", "", 1);
        log.add_vin_dtc_log(vin, "P0420", "1", "", 1, "", "", "", "WIFI", "", 2);
        log.close();

        ExpandableListView list = open();
        List<String> later = shown(list, 0);
        // Both groups show the same header text, so only the children tell them apart, and the
        // later group holds just P0420.
        assertEquals(shown(list, 1).get(0), later.get(0));
        assertEquals(Collections.singletonList("P0420: Catalyst System Efficiency Below Threshold (Bank 1)"), later.subList(1, later.size()));
    }

    @Test
    public void emptyLogShowsOnlyThePlaceholder() {
        ExpandableListView list = open();
        // With no rows, one group still exists: its header is the no-records text and it has no
        // children.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals(Collections.singletonList(app.getString(R.string.text_norecords)), shown(list, 0));
    }
}
