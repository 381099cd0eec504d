/*
 * Stand-in for a connection to the USB device (part of the device stand-in): claims succeed unless
 * a kernel driver holds the interface and force is false, bulk IN transfers come from the device's
 * byte source, and the file descriptor is /dev/null's, which is no usbfs device.
 */
package usbdevice;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

@Implements(UsbDeviceConnection.class)
public class StandInUsbConnection extends ShadowUsbDeviceConnection {
    StandInUsbDevice device;
    private ParcelFileDescriptor descriptor;

    @Override
    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return (force || !device.heldByDriver.contains(usbInterface.getId())) && super.claimInterface(usbInterface, force);
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
            // Transfers to OUT endpoints fail with -1 here instead of sending data.
            return -1;
        }
        int read = device.read(buffer, length);
        if (read == 0) {
            try {
                // A dry source returns 0 after the timeout. On Android a timed-out read returns a
                // negative value, and a timeout of 0 waits without limit.
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return read;
    }

    @Implementation
    protected synchronized int getFileDescriptor() throws FileNotFoundException {
        if (descriptor == null) {
            descriptor = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        return descriptor.getFd();
    }

    @Implementation
    protected synchronized void close() throws IOException {
        if (descriptor != null) {
            descriptor.close();
            descriptor = null;
        }
    }
}
