/*
 * Looks up a five-character trouble code, picked with five spinners, in a local SQLite database
 * and shows its descriptions. onCreate prepares the database through DatabaseHelper, fills the
 * spinners and gives each one a listener. The listener rebuilds Global.DTC from all five current
 * selections and then calls Sonuc_getir. Sonuc_getir queries the code, builds HTML in the language
 * found in Global.LOCALE_DIL and renders it in the result TextView. The database stays open for
 * the activity's lifetime and is closed in onDestroy.
 */
package com.eltabex.net.dtcfix.activity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.eltabex.net.dtcfix.R;
import com.eltabex.net.dtcfix.config.Global;
import com.eltabex.net.dtcfix.config.LocaleHelper;
import com.eltabex.net.dtcfix.db.DatabaseHelper;
import com.google.android.material.snackbar.Snackbar;
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.io.IOException;

public class Hata_KodlariActivity extends AppCompatActivity
{


    /**
     * Choices for the first character, indexed by spinner1's selection.
     */
    private static final String[] Spinner_letter_text = new String[]{"P", "C", "B", "U", "D"};

    /**
     * Sixteen hex digits shared by spinners 2 to 5. Example: indices 0,0,3,0,1 across the five
     * spinners give "P0301".
     */
    private static final String[] Spinner_digit_text = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};

    /**
     * mDBHelper and mDb are set in onCreate and read by Sonuc_getir; mDb is closed in onDestroy.
     */
    private DatabaseHelper mDBHelper;
    private SQLiteDatabase mDb;

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.app_name) + " # " + getString(R.string.action_hata_kodlari));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setContentView(R.layout.activity_dtc);

        mDBHelper = new DatabaseHelper(this);

        try
        {
            mDBHelper.updateDataBase();
        }
        catch (IOException mIOException)
        {
            // Any IOException from updateDataBase ends the activity with an Error instead of
            // letting it run without its data.
            throw new Error("UnableToUpdateDatabase");
        }

        mDb = mDBHelper.getWritableDatabase();

        final MaterialSpinner spinner1 = findViewById(R.id.spinner1);
        spinner1.setItems(Spinner_letter_text);

        final MaterialSpinner spinner2 = findViewById(R.id.spinner2);
        spinner2.setItems(Spinner_digit_text);

        final MaterialSpinner spinner3 = findViewById(R.id.spinner3);
        spinner3.setItems(Spinner_digit_text);

        final MaterialSpinner spinner4 = findViewById(R.id.spinner4);
        spinner4.setItems(Spinner_digit_text);

        final MaterialSpinner spinner5 = findViewById(R.id.spinner5);
        spinner5.setItems(Spinner_digit_text);


        // All five listeners are identical. A change in any spinner rebuilds the whole code from
        // every spinner's current index, so the others keep their selected characters.
        spinner1.setOnItemSelectedListener((MaterialSpinner.OnItemSelectedListener<String>) (view, position, id, item) ->
        {
            Global.DTC = Spinner_letter_text[spinner1.getSelectedIndex()] + Spinner_digit_text[spinner2.getSelectedIndex()] + Spinner_digit_text[spinner3.getSelectedIndex()] +
                    Spinner_digit_text[spinner4.getSelectedIndex()] + Spinner_digit_text[spinner5.getSelectedIndex()];
            Sonuc_getir(view, position, id, item);
        });

        spinner2.setOnItemSelectedListener((MaterialSpinner.OnItemSelectedListener<String>) (view, position, id, item) ->
        {
            Global.DTC = Spinner_letter_text[spinner1.getSelectedIndex()] + Spinner_digit_text[spinner2.getSelectedIndex()] + Spinner_digit_text[spinner3.getSelectedIndex()] +
                    Spinner_digit_text[spinner4.getSelectedIndex()] + Spinner_digit_text[spinner5.getSelectedIndex()];
            Sonuc_getir(view, position, id, item);
        });

        spinner3.setOnItemSelectedListener((MaterialSpinner.OnItemSelectedListener<String>) (view, position, id, item) ->
        {
            Global.DTC = Spinner_letter_text[spinner1.getSelectedIndex()] + Spinner_digit_text[spinner2.getSelectedIndex()] + Spinner_digit_text[spinner3.getSelectedIndex()] +
                    Spinner_digit_text[spinner4.getSelectedIndex()] + Spinner_digit_text[spinner5.getSelectedIndex()];
            Sonuc_getir(view, position, id, item);
        });

        spinner4.setOnItemSelectedListener((MaterialSpinner.OnItemSelectedListener<String>) (view, position, id, item) ->
        {
            Global.DTC = Spinner_letter_text[spinner1.getSelectedIndex()] + Spinner_digit_text[spinner2.getSelectedIndex()] + Spinner_digit_text[spinner3.getSelectedIndex()] +
                    Spinner_digit_text[spinner4.getSelectedIndex()] + Spinner_digit_text[spinner5.getSelectedIndex()];
            Sonuc_getir(view, position, id, item);
        });

        spinner5.setOnItemSelectedListener((MaterialSpinner.OnItemSelectedListener<String>) (view, position, id, item) ->
        {
            Global.DTC = Spinner_letter_text[spinner1.getSelectedIndex()] + Spinner_digit_text[spinner2.getSelectedIndex()] + Spinner_digit_text[spinner3.getSelectedIndex()] +
                    Spinner_digit_text[spinner4.getSelectedIndex()] + Spinner_digit_text[spinner5.getSelectedIndex()];
            Sonuc_getir(view, position, id, item);
        });

    }

    /**
     * Runs after each spinner change and replaces the result text entirely. Only Global.DTC, the
     * view for the Snackbar and mDb are used.
     */
    public void Sonuc_getir(MaterialSpinner view, int position, long id, String item)
    {
        Snackbar.make(view, "DTC " + Global.DTC, Snackbar.LENGTH_LONG).show();

        String dtc_sorgu_sonuc = "";

        // The code is bound as an argument. Each dtc row is joined to the parametre row whose
        // KEYYY matches its MARKA_ID under PARAM 'marka_id'. Column indices: 0 TR, 1 EN, 2 DE, 3
        // RU, 4 VARIANT, 5 DTC_FULL, 6 P.VALUE, 7 FR.
        Cursor c = mDb.rawQuery("SELECT D.DETAY_TR,D.DETAY_EN,D.DETAY_DE,D.DETAY_RU,D.VARIANT,D.DTC_FULL,P.VALUE,D.DETAY_FR " +
                "FROM dtc D, parametre P " +
                "WHERE D.DTC=? " +
                "AND P.KEYYY=D.MARKA_ID " +
                "AND P.PARAM='marka_id' "
                , new String[]{Global.DTC});

        if (c != null && c.getCount() > 0)
        {
            Log.e("OK", "OK");

            c.moveToFirst();

            while (!c.isAfterLast())
            {

                // Checks run in order and the first match picks the description column. Matching
                // ignores case and needs an underscore, so "tr_TR" or "az_AZ" pick column 0, while
                // a bare "tr" falls through to English, column 1.
                if (Global.LOCALE_DIL.matches("(?i).*tr_.*") || Global.LOCALE_DIL.matches("(?i).*az_.*"))
                {
                    // A VARIANT of "00" omits the bold DTC_FULL prefix; any other variant puts it
                    // first, followed by " - ".
                    if (!c.getString(4).equals("00"))
                    {
                        dtc_sorgu_sonuc = dtc_sorgu_sonuc + "<b>" + c.getString(5) + " - </b>";
                    }

                    // Each row adds a bold line with P.VALUE, then the description and a blank
                    // line, so several matching rows stack one under another.
                    dtc_sorgu_sonuc = dtc_sorgu_sonuc + "<b>" + c.getString(6) + "</b><br>";
                    dtc_sorgu_sonuc = dtc_sorgu_sonuc + c.getString(0) + "<br><br>";
                }
                else if (Global.LOCALE_DIL.matches("(?i).*de_.*"))
                {
                    if (!c.getString(4).equals("00"))
                    {
                        dtc_sorgu_sonuc = dtc_sorgu_sonuc + "<b>" + c.getString(5) + " - </b>";
                    }

                    dtc_sorgu_sonuc = dtc_sorgu_sonuc + "<b>" + c.getString(6) + "</b><br>";
                    dtc_sorgu_sonuc = dtc_sorgu_sonuc + c.getString(2) + "<br><br>";
                }
                else if (Global.LOCALE_DIL.matches("(?i).*ru_.*"))
                {
                    if (!c.getString(4).equals("00"))
                    {
                        dtc_sorgu_sonuc = dtc_sorgu_sonuc + "<b>" + c.getString(5) + " - </b>";
                    }

                    dtc_sorgu_sonuc = dtc_sorgu_sonuc + "<b>" + c.getString(6) + "</b><br>";
                    dtc_sorgu_sonuc = dtc_sorgu_sonuc + c.getString(3) + "<br><br>";

                }
                else if (Global.LOCALE_DIL.matches("(?i).*fr_.*"))
                {
                    if (!c.getString(4).equals("00"))
                    {
                        dtc_sorgu_sonuc = dtc_sorgu_sonuc + "<b>" + c.getString(5) + " - </b>";
                    }

                    dtc_sorgu_sonuc = dtc_sorgu_sonuc + "<b>" + c.getString(6) + "</b><br>";
                    dtc_sorgu_sonuc = dtc_sorgu_sonuc + c.getString(7) + "<br><br>";

                }
                else
                {
                    if (!c.getString(4).equals("00"))
                    {
                        dtc_sorgu_sonuc = dtc_sorgu_sonuc + "<b>" + c.getString(5) + " - </b>";
                    }

                    dtc_sorgu_sonuc = dtc_sorgu_sonuc + "<b>" + c.getString(6) + "</b><br>";
                    dtc_sorgu_sonuc = dtc_sorgu_sonuc + c.getString(1) + "<br><br>";
                }

                c.moveToNext();
            }
        }

        c.close();

        // No matching rows, or the code P0000, shows the app name instead of descriptions.
        if (dtc_sorgu_sonuc.equals("") || Global.DTC.equals("P0000"))
            dtc_sorgu_sonuc = getString(R.string.app_name);


        TextView outputField = findViewById(R.id.sonuclar);
        // The combined text can be longer than the field, so it scrolls.
        outputField.setMovementMethod(new ScrollingMovementMethod());

        // Html.fromHtml turns the <b> and <br> tags built above into bold text and line breaks.
        outputField.setText(Html.fromHtml(dtc_sorgu_sonuc));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Up/home finishes the activity, and the item is still passed on to super.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Closes the connection opened in onCreate, which every Sonuc_getir call reused.
        mDb.close();
    }
}
