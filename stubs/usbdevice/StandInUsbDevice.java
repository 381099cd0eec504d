/*
 * Stand-in for a USB audio device (a device is not rebuilt here). It builds a device from the real
 * android.hardware.usb classes as the caller describes it, plugs and unplugs it through
 * Robolectric's UsbManager as Android does, answers permission requests as the user would, and
 * serves bulk IN transfers from a PCM byte source that the caller names.
 */
package usbdevice;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInUsbDevice {
    public final UsbDevice device;
    /** What the user taps in Android's permission dialog for this device: Allow (true) or Deny. */
    volatile boolean userAllows = true;
    final Set<Integer> heldByDriver = ConcurrentHashMap.newKeySet();
    private InputStream source = new ByteArrayInputStream(new byte[0]);

    /** An endpoint; type is a UsbConstants.USB_ENDPOINT_XFER_* value, the address holds the direction bit. */
    public static UsbEndpoint endpoint(int address, int type, int maxPacketSize, int interval) {
        return new UsbEndpoint(address, type, maxPacketSize, interval);
    }

    public static UsbInterface usbInterface(int id, int interfaceClass, int subclass, int protocol, UsbEndpoint... endpoints) {
        // Every interface here has alternate setting 0 and a null name.
        UsbInterface usbInterface = new UsbInterface(id, 0, null, interfaceClass, subclass, protocol);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    public StandInUsbDevice(String name, int vendorId, int productId, int deviceClass, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(interfaces);
        // Subclass and protocol are always 0, the manufacturer, product and serial are null and
        // the version is 1.0, whereas a real device reports its own descriptor values. All
        // interfaces sit in one configuration.
        device = new UsbDevice.Builder(name, vendorId, productId, deviceClass, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return null;
                    }
                });
    }

    /** Marks an interface as held by a kernel driver: only claimInterface(..., force = true) takes it. */
    public StandInUsbDevice heldByDriver(int interfaceId) {
        heldByDriver.add(interfaceId);
        return this;
    }

    public StandInUsbDevice source(byte[] bytes) {
        source = new ByteArrayInputStream(bytes);
        return this;
    }

    public StandInUsbDevice source(File file) throws IOException {
        source = new FileInputStream(file);
        return this;
    }

    /** Sets what the user answers to the next permission requests for this device. */
    public StandInUsbDevice userChoice(boolean allow) {
        userAllows = allow;
        return this;
    }

    /** Plugs the device in: it joins the device list, and the attach broadcast goes out. */
    public void plug(Context context) {
        StandInUsbManager manager = manager(context);
        manager.plugged.put(device.getDeviceName(), this);
        manager.addOrUpdateUsbDevice(device, false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Unplugs the device: it leaves the device list, and the detach broadcast goes out. */
    public void unplug(Context context) {
        StandInUsbManager manager = manager(context);
        manager.plugged.remove(device.getDeviceName());
        manager.removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static StandInUsbManager manager(Context context) {
        return Shadow.extract(context.getSystemService(UsbManager.class));
    }

    /** Copies the next bytes of the source into buffer; 0 once the source has run dry. */
    int read(byte[] buffer, int length) {
        try {
            return Math.max(source.read(buffer, 0, length), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
