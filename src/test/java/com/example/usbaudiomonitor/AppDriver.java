/*
 * Test helper shared by the Robolectric tests. The constructor builds and sets up MainActivity,
 * then calls initUi, and every later action (plug, click, command) ends by idling the main looper.
 * Robolectric keeps posted work on the main looper until it is idled, so that idle is what makes
 * handlers, broadcast receivers and runOnUiThread tasks take effect before a test checks labels or
 * the log. log() and await() are static and read the process-wide ShadowLog rather than one
 * driver's activity.
 */
package com.example.usbaudiomonitor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.os.Looper;
import android.util.Log;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import usbdevice.StandInUsbDevice;

/** Drives the app as its user does: behind the signature check, through its buttons and broadcasts. */
final class AppDriver {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    final MainActivity activity;

    /** Launches MainActivity (which refuses the unsigned start), then starts its UI behind the check. */
    AppDriver() {
        activity = controller.setup().get();
        // Runs after setup() so the created activity exists, and idle() then drains anything
        // initUi posted.
        activity.initUi();
        idle();
    }

    /**
     * A USB audio device: #0 audio control, #1 audio streaming with an isochronous IN endpoint of
     * 192 bytes (48000 Hz x 4 bytes a millisecond), #2 vendor class with a bulk IN endpoint.
     */
    static StandInUsbDevice audioDevice() {
        // The path and the vendor and product ids are only identifiers here. Interface #1 is the
        // only one with an isochronous endpoint, and IsoNativeTest expects it to be reported as
        // ep=0x81 mps=192.
        return new StandInUsbDevice("/dev/bus/usb/001/002", 0x1234, 0x5678, 0,
                StandInUsbDevice.usbInterface(0, UsbConstants.USB_CLASS_AUDIO, 1, 0),
                StandInUsbDevice.usbInterface(1, UsbConstants.USB_CLASS_AUDIO, 2, 0,
                        StandInUsbDevice.endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_ISOC, 192, 1)),
                StandInUsbDevice.usbInterface(2, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0,
                        StandInUsbDevice.endpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)));
    }

    /** An audio streaming interface with bulk IN endpoints of 64 and 512 bytes and a larger interrupt one. */
    static StandInUsbDevice bulkAudioDevice() {
        // All endpoints sit on audio interface #0. Endpoint 0x04 is the only OUT endpoint, because
        // bit 7 of its address is clear.
        return new StandInUsbDevice("/dev/bus/usb/003/004", 0x0D8C, 0x0014, 0,
                StandInUsbDevice.usbInterface(0, UsbConstants.USB_CLASS_AUDIO, 2, 0,
                        StandInUsbDevice.endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                        StandInUsbDevice.endpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                        StandInUsbDevice.endpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 1024, 1),
                        StandInUsbDevice.endpoint(0x04, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)));
    }

    /** Plugs the device in as Android does. */
    StandInUsbDevice plug(StandInUsbDevice device) {
        device.plug(activity);
        idle();
        return device;
    }

    /** Every line the app has logged (appendLog writes each line to the log and the screen). */
    static String log() {
        // Only DEBUG entries under the UsbAM tag count. They are joined with newlines, so a single
        // regex can match consecutive lines.
        return ShadowLog.getLogsForTag("UsbAM").stream()
                .filter(item -> item.type == Log.DEBUG).map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    static void assertContains(String text, String... parts) {
        for (String part : parts) {
            if (!text.contains(part)) {
                throw new AssertionError("missing \"" + part + "\" in:\n" + text);
            }
        }
    }

    /** Runs the main looper until the condition holds, at most five seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before any sleep, so one that already holds returns at once
        // without idling.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; log:\n" + log());
            }
            // Sleeping lets background threads post, and idle then runs those posts before the
            // condition is checked again.
            Thread.sleep(20);
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String screen() {
        return activity.outputText.getText().toString();
    }

    String label(int buttonId) {
        return activity.<android.widget.Button>findViewById(buttonId).getText().toString();
    }

    void click(int buttonId) {
        // performClick runs the listener synchronously, and idle() then runs whatever it posted.
        activity.findViewById(buttonId).performClick();
        idle();
    }

    void command(String cmd) {
        // An intent without cmd, or with an unknown one, goes through the same path, and
        // SettingsTest checks that such intents change nothing.
        command(new Intent("com.example.usbaudiomonitor.CMD").putExtra("cmd", cmd));
    }

    void command(Intent intent) {
        // Under Robolectric the broadcast is only queued, so idle() is what runs the receiver
        // before this method returns.
        activity.sendBroadcast(intent);
        idle();
    }
}
