/*
 * Builds the settings screen from the preferences XML resource. It adds one checkbox per OBD
 * command from ObdConfig and fills the Bluetooth device list with the adapter's paired devices. It
 * holds the preference key constants and a static helper that turns the stored update period,
 * seconds as text, into milliseconds. Between onResume and onPause it listens for shared
 * preference changes; a language change applies the new locale through LocaleHelper and recreates
 * the activity, and attachBaseContext then wraps the new context in that locale.
 */
package com.eltabex.net.dtcfix.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.widget.Toast;

import com.eltabex.net.dtcfix.R;
import com.eltabex.net.dtcfix.config.LocaleHelper;
import com.eltabex.net.dtcfix.config.ObdConfig;
import com.github.pires.obd.commands.ObdCommand;

import java.util.ArrayList;
import java.util.Set;

public class ConfigActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener
{

    /**
     * findPreference in onCreate looks up BLUETOOTH_LIST_KEY, PROTOCOLS_LIST_KEY and
     * COMMANDS_SCREEN_KEY by these strings, so those values must equal the keys in
     * R.xml.preferences.
     */
    public static final String BLUETOOTH_LIST_KEY = "bluetooth_list_preference";
    public static final String ENABLE_BT_KEY = "enable_bluetooth_preference";
    public static final String UPLOAD_URL_KEY = "upload_url_preference";
    public static final String UPLOAD_DATA_KEY = "upload_data_preference";
    public static final String PROTOCOLS_LIST_KEY = "obd_protocols_preference";
    public static final String OBD_UPDATE_PERIOD_KEY = "obd_update_period_preference";
    public static final String IMPERIAL_UNITS_KEY = "imperial_units_preference";
    public static final String COMMANDS_SCREEN_KEY = "obd_commands_screen";

    public static final String ENABLE_FULL_LOGGING_KEY = "enable_full_logging";
    public static final String DIRECTORY_FULL_LOGGING_KEY = "dirname_full_logging";
    public static final String VEHICLE_ID_KEY = "vehicle_id_preference";
    public static final String DEV_EMAIL_KEY = "dev_email";

    public static final String KEY_PREF_LANGUAGE = "pref_key_language";
    public static final String BAGLANTI_YONTEMI = "baglanti_yontemi_preference";
    public static final String WIFI_BAGLANTI_ADRESI = "wifi_baglanti_adresi_preference";
    public static final String WIFI_BAGLANTI_PORTU = "wifi_baglanti_portu_preference";

    public static final String DEMO_UYARISI = "demo_uyarisi";
    public static final String DEMO_KULLANIM_SAYISI = "demo_kullanim_sayisi";

    public static final String KULLANIM_SOZLESMESI2 = "kullanim_sozlesmesi2";

    /**
     * Converts OBD_UPDATE_PERIOD_KEY value to int.
     *
     * @return update period in milliseconds.
     */
    public static int getObdUpdatePeriod(SharedPreferences prefs)
    {
        // The stored value is seconds as text; with null prefs the default "4" is used, which
        // gives 4000.
        String periodString = "4";

        if (prefs != null)
        {
            periodString = prefs.getString(OBD_UPDATE_PERIOD_KEY, "4");
        }

        int period = 4000; // by default 4 seconds

        try
        {
            // Example: "2.5" gives 2500. Text that fails to parse keeps 4000, "NaN" parses but
            // casts to 0, and very large values saturate at Integer.MAX_VALUE.
            period = (int) (Double.parseDouble(periodString) * 1000);
        }
        catch (Exception e)
        {
        }

        // Zero or negative results, such as from "0" or "-1", also become 4000, so the returned
        // period is always positive.
        return (period > 0) ? period : 4000;
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        // Lets resources resolve in the language chosen through LocaleHelper; recreate() in
        // onSharedPreferenceChanged depends on this running again.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.app_name) + " # " + getString(R.string.settings));
        addPreferencesFromResource(R.xml.preferences);
        // list holds the display text and bonded the stored values. Both are filled in step so
        // that index i in each describes the same device, and the entries and entry values stay
        // the same length.
        ArrayList<CharSequence> list = new ArrayList<CharSequence>();

        ListPreference listBluetoothDevices = (ListPreference) getPreferenceScreen().findPreference(BLUETOOTH_LIST_KEY);
        ArrayList<CharSequence> bonded = new ArrayList<CharSequence>();
        ListPreference protocolsListPref = (ListPreference) getPreferenceScreen().findPreference(PROTOCOLS_LIST_KEY);

        ArrayList<ObdCommand> cmds = ObdConfig.getCommands();
        // getPreferenceScreen() only has content after addPreferencesFromResource above, so this
        // lookup must come after it.
        PreferenceScreen prefScr = (PreferenceScreen) getPreferenceScreen().findPreference(COMMANDS_SCREEN_KEY);
        for (ObdCommand cmd : cmds)
        {
            CheckBoxPreference cpref = new CheckBoxPreference(this);
            cpref.setTitle(cmd.getName());
            // The key is the command name, so each command's on/off state is stored under its
            // name, and two commands with the same name would share one setting.
            cpref.setKey(cmd.getName());
            cpref.setChecked(true);
            prefScr.addPreference(cpref);
        }

        // get BluetoothAdapter
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        // check if it's supported
        if (btAdapter == null)
        {
            // Without an adapter, both arrays are empty and the list offers no devices.
            listBluetoothDevices.setEntries(list.toArray(new CharSequence[0]));
            listBluetoothDevices.setEntryValues(bonded.toArray(new CharSequence[0]));
            Toast.makeText(this, getString(R.string.text_no_bluetooth_id),
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            listBluetoothDevices.setEntries(new CharSequence[1]);
            listBluetoothDevices.setEntryValues(new CharSequence[1]);

            // the device list can only be opened while bluetooth is enabled; the list's dialog is
            // already open when this listener runs, so it is closed here
            listBluetoothDevices.setOnPreferenceClickListener((Preference preference) ->
            {
                if (btAdapter == null || !btAdapter.isEnabled())
                {
                    listBluetoothDevices.getDialog().dismiss();
                    Toast.makeText(this, getString(R.string.text_no_bluetooth_or_disable),
                            Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
            );

            // get a list of paired devices
            Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

            // An empty set leaves both lists empty, so the list is set to no devices below.
            if (pairedDevices.size() > 0)
            {
                // loop through list
                for (BluetoothDevice device : pairedDevices)
                {
                    // The entry shows the name above the address, and the stored value is only the
                    // address. A null name is concatenated as the text "null".
                    list.add(device.getName() + "\n"
                            + device.getAddress()); // get the device name and the address
                    bonded.add(device.getAddress());
                }
            }
            listBluetoothDevices.setEntries(list.toArray(new CharSequence[0]));
            listBluetoothDevices.setEntryValues(bonded.toArray(new CharSequence[0]));
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Only the update period is checked, and a comma counts as a decimal point here, so "2,5"
        // is accepted. Returning false rejects the new value, which happens for any other key.
        if (OBD_UPDATE_PERIOD_KEY.equals(preference.getKey()))
        {
            try
            {
                Double.parseDouble(newValue.toString().replace(",", "."));
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(this, "Couldn't parse '" + newValue.toString() + "' as a number.", Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        if (KEY_PREF_LANGUAGE.equals(key))
        {
            // Reads the value from the default shared preferences, with "" when it is missing.
            // recreate() rebuilds the activity so the new locale applies to every view.
            String dil = PreferenceManager.getDefaultSharedPreferences(this).getString(key, "");
            LocaleHelper.setLocale(this, dil);
            recreate();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registering here and removing in onPause means language changes are acted on only while
        // this screen is in front.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Up/home closes the settings screen; every other item goes to super.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        else return super.onOptionsItemSelected(item);
    }

}
