package com.eltabex.net.dtcfix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eltabex.net.dtcfix.R;
import com.eltabex.net.dtcfix.activity.iletisim.Iletisim_DatabaseHelper;
import com.eltabex.net.dtcfix.config.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.LogServer;

@RunWith(RobolectricTestRunner.class)
public class Iletisim_ActivityTest {

    // Iletisim_Activity copies Global.LOG_URL_SAVE_ADDRES once, when its class loads: one server,
    // one port for every test.
    private static final LogServer SERVER = new LogServer();

    /**
     * Set by openWithAccount, which every test must call before send or rows.
     */
    private Iletisim_Activity activity;

    @Before
    public void setUp() throws Exception {
        SERVER.start();
        Global.LOG_URL_SAVE_ADDRES = SERVER.getUrl();
        Global.HttpJSonURL = SERVER.getUrl();
    }

    @After
    public void tearDown() {
        SERVER.stop();
    }

    /** Opens the screen, picks the account in the picker it opens, and waits for the first sync. */
    private void openWithAccount(String mail) {
        // setup() takes the activity through create, start and resume before the dialog below is
        // looked up.
        ActivityController<Iletisim_Activity> controller = Robolectric.buildActivity(Iletisim_Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), Iletisim_Activity.class)).setup();
        activity = controller.get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Hands back the account name as a successful picker result would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, mail));
        // Back from the picker the screen resumes and syncs; its welcome message goes out too.
        controller.pause().resume();
        waitForProgressDialogs();
    }

    /** Waits until the screen's progress dialogs (sending, syncing) are all closed. */
    private static void waitForProgressDialogs() {
        // getShownDialogs also lists dialogs that have already been dismissed, so the check is
        // whether any of them is still showing, not whether the list is empty.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    private void send(String text) {
        ((EditText) activity.findViewById(R.id.editTextName)).setText(text);
        activity.findViewById(R.id.buttonSave).performClick();
    }

    /** The list's rows as "text / sent state", drawn by the screen's adapter. */
    private List<String> rows() {
        ListView list = activity.findViewById(R.id.listViewNames);
        List<String> rows = new ArrayList<>();
        // A list with no adapter yet gives no rows. Passing null as the convert view makes the
        // adapter build a fresh row for each item.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.textViewMesaj)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.textViewDurum)).getText());
        }
        return rows;
    }

    private static List<String> serverMessages(String mail) {
        List<String> texts = new ArrayList<>();
        // The server object is shared by every test, so records are filtered by account address to
        // keep the check to this test's messages.
        for (Map<String, String> kayit : SERVER.getKayitlar("mesaj_kaydet")) {
            if (kayit.get("mail_adres").equals(mail)) {
                texts.add(kayit.get("mesaj"));
            }
        }
        return texts;
    }

    private static void waitFor(BooleanSupplier condition) {
        // Allows 10 s. Every 20 ms the main looper is idled so the results that background work
        // posts to it can run.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void sentMessageReachesServerAndShowsAfterSync_emptyOneIsNotSent() {
        openWithAccount("bir@example.com");
        String hosgeldin = activity.getString(R.string.iletisim_hosgeldin_mesaji);
        String gonderildi = activity.getString(R.string.mesaj_gonderildi);

        // The empty text is sent first, and the server list below must hold only the welcome
        // message and "Merhaba", with nothing between them.
        send("");
        send("Merhaba");
        waitForProgressDialogs();
        // A refresh from the menu runs a sync, and the rows then show the state the server reports
        // for each message.
        shadowOf(activity).clickMenuItem(R.id.action_mesaj_yenile);
        waitForProgressDialogs();

        assertEquals(List.of(hosgeldin, "Merhaba"), serverMessages("bir@example.com"));
        assertEquals(List.of(hosgeldin + " / " + gonderildi, "Merhaba / " + gonderildi), rows());
    }

    @Test
    public void messageSentWhileServerIsDownGoesOutWhenNetworkComesBack() throws Exception {
        openWithAccount("iki@example.com");

        // With the server down, the save cannot reach it, so the message must sit in the local
        // database as unsynced, as the last row of that cursor.
        SERVER.stop();
        send("Bekleyen");
        waitForProgressDialogs();
        Cursor unsent = new Iletisim_DatabaseHelper(activity).getUnsyncedMesaj();
        assertTrue(unsent.moveToLast());
        assertEquals("Bekleyen", unsent.getString(unsent.getColumnIndex("mesaj")));

        SERVER.start();
        // The connectivity broadcast is what triggers the resend. The wait ends once the row shows
        // the sent state.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> rows().contains("Bekleyen / " + activity.getString(R.string.mesaj_gonderildi)));
        assertTrue(serverMessages("iki@example.com").contains("Bekleyen"));
    }

    @Test
    public void unsentMessageOutlivesASyncAndGoesOutWhenNetworkComesBack() throws Exception {
        openWithAccount("uc@example.com");
        SERVER.stop();
        send("Bekleyen");
        waitForProgressDialogs();
        SERVER.start();

        // This sync runs while the message is still unsent. The row must survive it and keep the
        // not-sent state until the broadcast below sends it.
        shadowOf(activity).clickMenuItem(R.id.action_mesaj_yenile);
        waitForProgressDialogs();
        assertTrue(rows().toString(), rows().contains("Bekleyen / " + activity.getString(R.string.mesaj_gonderilmedi)));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> serverMessages("uc@example.com").contains("Bekleyen"));
    }
}
