/*
 * Wires this screen's controls to the other activities and shows the stored VIN and its brand each
 * time the screen comes back. onCreate gives each image control its own DTC or DPF screen. The
 * connect button starts a new session id in Global before opening VinActivity. onResume reloads
 * the VIN into Global.VIN_CODE. For a 17-character VIN, showBrand looks up the brand in the
 * bundled database and stores its id in Global.MARKA_ID.
 */
package com.eltabex.net.dtcfix.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.eltabex.net.dtcfix.config.Global;
import com.eltabex.net.dtcfix.config.LocaleHelper;
import com.eltabex.net.dtcfix.databinding.ActivityMainBinding;
import com.eltabex.net.dtcfix.activity.sorgular.Sorgularim;
import com.eltabex.net.dtcfix.db.DatabaseHelper;
import com.eltabex.net.dtcfix.R;

import java.io.IOException;

/**
 * Launcher screen: shows the VIN that VinActivity stored and its brand, and opens every other
 * screen from its controls and its bottom navigation.
 */
public class MainActivity extends AppCompatActivity {

    private ActivityMainBinding binding;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is replaced here, before onCreate inflates the layout, so the context
        // LocaleHelper returns is the one whose resources the screen loads.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);

        open(binding.imageEngine03, DTC_03_Engine.class);
        open(binding.imageEngine03Body, DTC_03_Body.class);
        open(binding.imageEngine03Brakes, DTC_03_Brakes.class);
        open(binding.imageEngine03Transmission, DTC_03_Transmission.class);
        open(binding.imageEngine03UNetwork, DTC_03_U_Network.class);
        open(binding.imageEngine07, DTC_07.class);
        open(binding.imageBcm, DTC_Bcm.class);
        open(binding.imageBrakes, DTC_Brakes.class);
        open(binding.imageSteering, DTC_Steering.class);
        open(binding.imageTransmission, DTC_Transmission.class);
        open(binding.imageDpf, DPF.class);
        binding.buttonBaglan.setOnClickListener(v -> {
            // Each VIN read starts a new query session, so Sorgularim lists its codes apart.
            Global.BAGLANTI_ISLEM_ID = (int) (System.currentTimeMillis() / 1000);
            startActivity(new Intent(this, VinActivity.class));
        });

        binding.navigation.setOnNavigationItemSelectedListener(item -> {
            if (item.getItemId() == R.id.navigation_hata_kodlari) {
                startActivity(new Intent(this, Hata_KodlariActivity.class));
            } else if (item.getItemId() == R.id.navigation_sorgularim) {
                startActivity(new Intent(this, Sorgularim.class));
            } else if (item.getItemId() == R.id.navigation_settings) {
                startActivity(new Intent(this, ConfigActivity.class));
            } else {
                startActivity(new Intent(this, Iletisim_Activity.class));
            }
            // Returning true makes the navigation bar show the tapped item as selected.
            return true;
        });
    }

    private void open(android.view.View control, Class<?> screen) {
        control.setOnClickListener(v -> startActivity(new Intent(this, screen)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is read on every resume, not once in onCreate, so a VIN saved while VinActivity was
        // open shows on return; a missing key gives "", which fails the length check below.
        Global.VIN_CODE = getSharedPreferences("DtcFixPROPref", MODE_PRIVATE).getString("vin_code", "");
        binding.textVin.setText(Global.VIN_CODE);
        // The length check also guarantees that the substring calls in showBrand have at least
        // three characters.
        if (Global.VIN_CODE.length() == 17) {
            showBrand(Global.VIN_CODE);
        }
    }

    /**
     * The brand comes from the first three characters of the VIN, falling back to the first two.
     */
    private void showBrand(String vin) {
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        try {
            dbHelper.updateDataBase();
        } catch (IOException e) {
            // If the database can't be prepared, the brand text and MARKA_ID keep their previous
            // values.
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // For a VIN starting "ABC", "ABC" is tried first and "AB" only if no row matched.
        for (String wmi : new String[]{vin.substring(0, 3), vin.substring(0, 2)}) {
            Cursor c = db.rawQuery("SELECT MARKA,MARKA_ID FROM marka WHERE WMI=?", new String[]{wmi});
            boolean found = c.moveToFirst();
            if (found) {
                binding.textMarka.setText(c.getString(0));
                Global.MARKA_ID = c.getString(1);
            }
            // The cursor is closed before the early return, so it is released whether or not a row
            // was found.
            c.close();
            if (found) {
                return;
            }
        }
    }
}
