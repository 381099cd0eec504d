/*
 * Stand-in for the USB host side of Android (part of the device stand-in): Robolectric's UsbManager,
 * extended to answer permission requests as the user would and to hand out connections to the
 * plugged StandInUsbDevice.
 */
package usbdevice;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(UsbManager.class)
public class StandInUsbManager extends ShadowUsbManager {
    /** The plugged stand-in devices by device name. */
    final Map<String, StandInUsbDevice> plugged = new ConcurrentHashMap<>();

    /** As Android once the user chooses: Allow grants; either way the app's PendingIntent goes out. */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        StandInUsbDevice standIn = plugged.get(device.getDeviceName());
        boolean allow = standIn != null && standIn.userAllows;
        if (allow) {
            grantPermission(device);
        }
        Intent result = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow);
        try {
            // The result goes out at once from within this call. Android instead shows a dialog
            // and sends the result later, after the user chooses.
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, result);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        StandInUsbConnection shadow = Shadow.extract(connection);
        shadow.device = plugged.get(device.getDeviceName());
        return connection;
    }
}
