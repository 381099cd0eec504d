package com.example.usbaudiomonitor;

import static com.example.usbaudiomonitor.AppDriver.assertContains;
import static com.example.usbaudiomonitor.AppDriver.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import app.audio.UsbInterfaceCandidate;
import usbdevice.StandInUsbDevice;

@RunWith(RobolectricTestRunner.class)
public class UsbDeviceTest {
    private final AppDriver app = new AppDriver();

    @Test
    public void scanListsDevicesAndSelectsTheAudioOne() {
        // A HID device with one interrupt IN endpoint, plugged first so the scan must pass over it
        // to pick the audio device.
        app.plug(new StandInUsbDevice("/dev/bus/usb/001/001", 0x046D, 0xC077, 0,
                StandInUsbDevice.usbInterface(0, UsbConstants.USB_CLASS_HID, 1, 2,
                        StandInUsbDevice.endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10))));
        app.plug(AppDriver.audioDevice());
        // Clearing the screen first means the screen text holds only the scan output, so the two
        // scans can be compared whole.
        app.activity.outputText.setText("");
        app.click(R.id.btnScan);
        String screen = app.screen();
        // The second device is selected although the HID device is listed first.
        assertContains(screen, "USB devices detected: 2", "Selected device: /dev/bus/usb/001/002",
                "[1] /dev/bus/usb/001/001", "VID:PID = 046D:C077", "[2] /dev/bus/usb/001/002", "VID:PID = 1234:5678",
                "Permission: missing", "Device class/subclass/protocol: PER_INTERFACE / 0 / 0",
                "Class/Subclass/Protocol: AUDIO / 2 / 0", "Address: 0x81", "Direction: IN", "Type: ISOCHRONOUS",
                "MaxPacketSize: 192", "Type: BULK", "Type: INTERRUPT", "Interval: 10");
        app.activity.outputText.setText("");
        app.command("scan");
        // The scan command prints exactly what the button printed.
        assertEquals(screen, app.screen());
    }

    @Test
    public void dumpShowsInterfacesAndTheCandidate() {
        app.click(R.id.btnDump);
        assertContains(log(), "Dump interfaces: no USB device selected");

        // The only endpoint, 0x01, has no IN direction bit, so this vendor interface yields no
        // candidate.
        StandInUsbDevice vendor = app.plug(new StandInUsbDevice("/dev/bus/usb/001/000", 1, 2, 0,
                StandInUsbDevice.usbInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0,
                        StandInUsbDevice.endpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0))));
        app.click(R.id.btnDump);
        assertContains(app.screen(), "Interface dump for /dev/bus/usb/001/000", "Candidate: none");

        // Unplugging the first device leaves the audio device as the only one, so the dump
        // describes it.
        vendor.unplug(app.activity);
        app.plug(AppDriver.audioDevice());
        app.command("dump");
        assertContains(app.screen(), "Interface dump for /dev/bus/usb/001/002", "VID:PID = 1234:5678",
                "Interfaces: 3", "    - Interface #2", "Candidate: interface #1", "Score: 530",
                "Preferred IN endpoint: 0x81 (ISO, mps=192)");
        assertContains(log(), "Dump interfaces done for /dev/bus/usb/001/002");
    }

    @Test
    public void permissionIsRequestedAndItsResultLogged() {
        // The user denies the first request; the app still gets the result and logs the denial.
        StandInUsbDevice device = app.plug(AppDriver.audioDevice()).userChoice(false);
        app.click(R.id.btnRequest);
        assertContains(log(), "Permission request sent for /dev/bus/usb/001/002\n",
                "Permission denied for /dev/bus/usb/001/002");
        assertContains(app.screen(), "Permission: missing");

        // The user's new choice applies only to requests made from now on.
        device.userChoice(true);
        app.command("permission");
        assertContains(log(), "Permission granted for /dev/bus/usb/001/002");
        assertContains(app.screen(), "Permission: granted");

        // With permission already held, the app logs that instead of asking again.
        app.click(R.id.btnRequest);
        assertContains(log(), "Permission already granted for /dev/bus/usb/001/002");
    }

    @Test
    public void openClaimsTheBestInterfaceForcingItFromADriver() {
        // Interface 1 is marked as held by a driver, so the first claim fails and only the retry
        // with force succeeds; the log shows both attempts.
        app.plug(AppDriver.audioDevice().heldByDriver(1));
        app.click(R.id.btnOpen);
        assertContains(log(), "Open device: missing permission for /dev/bus/usb/001/002");

        app.click(R.id.btnRequest);
        app.command("open");
        assertContains(log(), "Open device OK for /dev/bus/usb/001/002",
                "Best interface candidate: #1 (score=530, class=AUDIO, inEp=1, outEp=0, isocIn=true, bulkIn=false, intIn=false)",
                "claimInterface(force=false): false\nclaimInterface(force=true): true\n"
                        + "Interface required force=true (driver detach may be needed)");
    }

    @Test
    public void attachAndDetachRescanAndDetachStopsTheStream() {
        // The 4096 zero bytes give the read test data to read while the device is unplugged.
        StandInUsbDevice device = app.plug(AppDriver.bulkAudioDevice().source(new byte[4096]));
        assertContains(log(), "USB device attached\nscanUsbDevices: found 1 devices");
        assertContains(app.screen(), "USB devices detected: 1");

        app.click(R.id.btnRequest);
        app.click(R.id.btnStart);
        assertTrue(app.activity.getActiveStream() != null);
        // The detach broadcast is handled only once the looper idles. The log shows the stream
        // stopped before the rescan.
        device.unplug(app.activity);
        AppDriver.idle();
        assertFalse(app.activity.usbAudioReader.running);
        assertContains(log(), "Read test stopped\nUSB device detached\nscanUsbDevices: found 0 devices");
        assertContains(app.screen(), "No USB devices detected");
    }

    @Test
    public void candidatesAreScoredAndRanked() {
        // Six interfaces mix classes and transfer types; interfaces 2 and 5 have only OUT
        // endpoints.
        StandInUsbDevice device = new StandInUsbDevice("/dev/bus/usb/002/002", 1, 2, 0,
                StandInUsbDevice.usbInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0,
                        StandInUsbDevice.endpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)),
                StandInUsbDevice.usbInterface(1, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0,
                        StandInUsbDevice.endpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)),
                StandInUsbDevice.usbInterface(2, UsbConstants.USB_CLASS_AUDIO, 2, 0,
                        StandInUsbDevice.endpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_ISOC, 192, 1)),
                StandInUsbDevice.usbInterface(3, UsbConstants.USB_CLASS_AUDIO, 2, 0,
                        StandInUsbDevice.endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_ISOC, 176, 1)),
                StandInUsbDevice.usbInterface(4, UsbConstants.USB_CLASS_AUDIO, 2, 0,
                        StandInUsbDevice.endpoint(0x84, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                        StandInUsbDevice.endpoint(0x85, UsbConstants.USB_ENDPOINT_XFER_ISOC, 192, 1)),
                StandInUsbDevice.usbInterface(5, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0,
                        StandInUsbDevice.endpoint(0x06, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)));
        List<UsbInterfaceCandidate> candidates = app.activity.buildCandidates(device.device);
        // Candidates are sorted by score, highest first. Audio interface 2 is listed with no IN
        // endpoint, while vendor interface 5, which also has no IN endpoint, is left out.
        assertEquals(List.of("4:560", "3:434", "2:320", "1:30", "0:10"),
                candidates.stream().map(c -> c.index + ":" + c.score).collect(Collectors.toList()));
        // Interface 4 prefers its isochronous endpoint 0x85 over its bulk endpoint 0x84.
        assertEquals(0x85, candidates.get(0).preferredInEndpoint.getAddress());
        assertTrue(candidates.get(0).hasBulkIn && candidates.get(0).hasIsoIn && candidates.get(4).hasInterruptIn);
        assertEquals(0, candidates.get(2).inEndpoints);

        // The ranking depends on the sample rate: at 44100 Hz, interface 3 (mps 176) moves ahead
        // of interface 4 (mps 192).
        app.activity.setSampleRate(44100);
        assertEquals(List.of(3, 4, 2, 1, 0),
                app.activity.buildCandidates(device.device).stream().map(c -> c.index).collect(Collectors.toList()));
    }

    @Test
    public void aForcedInterfaceTheDeviceLacksFallsBackToAuto() {
        app.plug(AppDriver.audioDevice());
        // Interface 7 is not on the device; the label shows the forced choice until a dump falls
        // back to AUTO.
        app.activity.setInputInterface(7);
        assertEquals("Interface: #7 (tap:+ long:-)", app.label(R.id.btnInputInterface));
        app.click(R.id.btnDump);
        assertContains(log(), "Forced interface #7 is not available on current device. Falling back to AUTO.");
        assertContains(app.screen(), "Candidate: interface #1");
        assertEquals("Interface: AUTO (tap:+ long:-)", app.label(R.id.btnInputInterface));
    }
}
