package com.eltabex.net.dtcfix.io;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens the RFCOMM link to a paired ELM327 adapter.
 */
public class BluetoothManager {

    // Serial Port Profile, the service an ELM327 adapter offers.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Returns a connected serial-port socket to dev. Blocks until connected and throws IOException
     * when the device cannot be reached.
     */
    public static BluetoothSocket connect(BluetoothDevice dev) throws IOException {
        BluetoothSocket sock = dev.createRfcommSocketToServiceRecord(SPP_UUID);
        sock.connect();
        return sock;
    }
}
