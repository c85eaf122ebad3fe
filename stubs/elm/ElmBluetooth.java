/*
 * Part of the ELM327 stand-in (not part of the app; tests only): puts the stand-in behind
 * Robolectric's Bluetooth. Every RFCOMM socket the app opens to a device is a new socket whose
 * streams the stand-in in `elm` answers (Robolectric's own ShadowBluetoothDevice hands out one
 * socket for all, which cannot connect again once closed). Tests name it in
 * @Config(shadows = ElmBluetooth.class), set `elm`, and make the device a bonded one. A real
 * device's connect blocks for seconds, so a socket opened on the main thread, which would freeze the
 * screen, is noted in `openedOnMainThread`.
 */
package elm;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ElmBluetooth extends ShadowBluetoothDevice {

    public static Elm327 elm;
    public static boolean openedOnMainThread;

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        openedOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        elm.serve(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
        return socket;
    }
}
