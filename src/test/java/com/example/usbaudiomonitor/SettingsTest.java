/*
 * Exercises each setting through its button and through the matching broadcast commands, then
 * checks that changes are refused while a stream runs. JUnit creates a new instance for each test
 * method, so every test gets a fresh AppDriver and starts from the defaults checked at the end.
 * whileStreaming plugs bulkAudioDevice, grants it and starts a read test, runs the attempts, then
 * stops the stream.
 */
package com.example.usbaudiomonitor;

import static com.example.usbaudiomonitor.AppDriver.assertContains;
import static com.example.usbaudiomonitor.AppDriver.log;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.hardware.usb.UsbConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import usbdevice.StandInUsbDevice;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final AppDriver app = new AppDriver();

    /** Starts a read test, so that a stream runs, and stops it again once the settings are tried. */
    private void whileStreaming(Runnable tries) {
        app.plug(AppDriver.bulkAudioDevice());
        app.click(R.id.btnRequest);
        app.click(R.id.btnStart);
        tries.run();
        app.click(R.id.btnStopStream);
    }

    @Test
    public void sampleRateTogglesAndSets() {
        // From the 48000 default, one click gives 44100. srtoggle flips it back, and sr441 and
        // sr480 set values directly.
        app.click(R.id.btnSampleRate);
        assertEquals("SampleRate: 44100", app.label(R.id.btnSampleRate));
        app.command("srtoggle");
        assertEquals("SampleRate: 48000", app.label(R.id.btnSampleRate));
        app.command("sr441");
        assertEquals("SampleRate: 44100", app.label(R.id.btnSampleRate));
        app.command("sr480");
        assertEquals("SampleRate: 48000", app.label(R.id.btnSampleRate));
        assertContains(log(), "Playback sample rate set to 44100");

        whileStreaming(() -> {
            app.click(R.id.btnSampleRate);
            // Both the click and the command must be refused, so the label and the sampleRate
            // field keep the 48000 set by sr480.
            app.command("sr441");
        });
        assertContains(log(), "Cannot change sample rate while stream is running. Stop stream first.");
        assertEquals("SampleRate: 48000", app.label(R.id.btnSampleRate));
        assertEquals(48000, app.activity.sampleRate);
    }

    @Test
    public void inputFormatCyclesAndSets() {
        List<String> labels = new ArrayList<>();
        // Nine clicks walk all nine formats and end back on RAW PCM16. The first step after RAW is
        // U16_LE.
        for (int i = 0; i < 9; i++) {
            app.click(R.id.btnInputFormat);
            labels.add(app.label(R.id.btnInputFormat));
        }
        assertEquals(List.of("Format: U16_LE -> S16", "Format: S24_3LE -> S16", "Format: PCM16 mono -> stereo",
                "Format: S24-in-32 LE (low)", "Format: S24-in-32 LE (high)", "Format: S32_LE -> S16",
                "Format: F32_LE -> S16", "Format: F32_LE mono -> stereo", "Format: RAW PCM16"), labels);
        // fmttoggle follows fmtraw and steps to the next format just as a click does, leaving
        // U16_LE -> S16 for the streaming check.
        String[][] commands = {{"fmtu16", "U16_LE -> S16"}, {"fmtmono16", "PCM16 mono -> stereo"},
                {"fmts24", "S24_3LE -> S16"}, {"fmts2432lo", "S24-in-32 LE (low)"},
                {"fmts2432hi", "S24-in-32 LE (high)"}, {"fmts32", "S32_LE -> S16"}, {"fmtf32", "F32_LE -> S16"},
                {"fmtf32mono", "F32_LE mono -> stereo"}, {"fmtraw", "RAW PCM16"}, {"fmttoggle", "U16_LE -> S16"}};
        for (String[] command : commands) {
            app.command(command[0]);
            // command[0] is the assertion message, so a failure names the command that set the
            // wrong label.
            assertEquals(command[0], "Format: " + command[1], app.label(R.id.btnInputFormat));
        }
        assertContains(log(), "Input decode mode set to U16_LE -> S16");

        whileStreaming(() -> {
            app.click(R.id.btnInputFormat);
            app.command("fmts32");
        });
        assertContains(log(), "Cannot change input decode mode while stream is running. Stop stream first.");
        assertEquals("Format: U16_LE -> S16", app.label(R.id.btnInputFormat));
    }

    @Test
    public void inputInterfaceStepsThroughCandidatesAndAuto() {
        // With no device plugged, the button only logs a message.
        app.click(R.id.btnInputInterface);
        assertContains(log(), "No USB device selected");
        // A vendor-class device yields no audio candidates. It is unplugged before audioDevice is
        // plugged.
        StandInUsbDevice none = app.plug(new StandInUsbDevice("/dev/bus/usb/001/000", 1, 2, 0,
                StandInUsbDevice.usbInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0)));
        app.command("iftoggle");
        assertContains(log(), "No audio interface candidates found");
        none.unplug(app.activity);

        StandInUsbDevice audio = app.plug(AppDriver.audioDevice());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // From AUTO, clicks visit #1, #0 and #2, then return to AUTO. The long click, ifprev
            // and iftoggle then step back, back and forward from there.
            app.click(R.id.btnInputInterface);
            labels.add(app.label(R.id.btnInputInterface));
        }
        app.activity.findViewById(R.id.btnInputInterface).performLongClick();
        labels.add(app.label(R.id.btnInputInterface));
        app.command("ifprev");
        labels.add(app.label(R.id.btnInputInterface));
        app.command("iftoggle");
        labels.add(app.label(R.id.btnInputInterface));
        assertEquals(List.of("#1", "#0", "#2", "AUTO", "#2", "#0", "#2"),
                labels.stream().map(label -> label.replaceAll("Interface: (\\S+) \\(tap:\\+ long:-\\)", "$1")).toList());

        app.command("ifauto");
        assertEquals("Interface: AUTO (tap:+ long:-)", app.label(R.id.btnInputInterface));
        // ifset with an int extra forces that interface, while the plain ifset below has no index
        // and resets to AUTO.
        app.command(new Intent("com.example.usbaudiomonitor.CMD").putExtra("cmd", "ifset").putExtra("index", 2));
        assertEquals("Interface: #2 (tap:+ long:-)", app.label(R.id.btnInputInterface));
        assertContains(log(), "Input interface forced to #2");
        app.command("ifset");
        assertEquals("Interface: AUTO (tap:+ long:-)", app.label(R.id.btnInputInterface));
        assertContains(log(), "Input interface set to AUTO");

        // #0 is forced and then the device is unplugged. After both attempts are refused, the bulk
        // device from whileStreaming still shows #0, so the forced choice outlives the device.
        app.command(new Intent("com.example.usbaudiomonitor.CMD").putExtra("cmd", "ifset").putExtra("index", 0));
        audio.unplug(app.activity);
        whileStreaming(() -> {
            app.click(R.id.btnInputInterface);
            app.command("ifauto");
        });
        assertContains(log(), "Cannot change interface while stream is running. Stop stream first.");
        assertEquals("Interface: #0 (tap:+ long:-)", app.label(R.id.btnInputInterface));
    }

    @Test
    public void pcmMapCyclesAndSets() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            app.click(R.id.btnPcmMap);
            labels.add(app.label(R.id.btnPcmMap));
        }
        // Four clicks cycle from normal through the three swap modes and back to normal.
        assertEquals(List.of("PCM map: swap-bytes", "PCM map: swap-lr", "PCM map: swap-both", "PCM map: normal"), labels);
        String[][] commands = {{"mapswapbytes", "swap-bytes"}, {"mapswaplr", "swap-lr"}, {"mapboth", "swap-both"},
                {"mapnormal", "normal"}, {"maptoggle", "swap-bytes"}};
        for (String[] command : commands) {
            app.command(command[0]);
            assertEquals(command[0], "PCM map: " + command[1], app.label(R.id.btnPcmMap));
        }
        assertContains(log(), "PCM map mode set to swap-bytes");

        whileStreaming(() -> {
            app.click(R.id.btnPcmMap);
            app.command("mapnormal");
        });
        assertContains(log(), "Cannot change PCM map mode while stream is running. Stop stream first.");
        assertEquals("PCM map: swap-bytes", app.label(R.id.btnPcmMap));
    }

    @Test
    public void clearEmptiesTheLog() {
        app.click(R.id.btnClear);
        // Both the button and the clear command must leave outputText empty. appendLog puts a line
        // back first, so the command has something to remove.
        assertEquals("", app.screen());
        app.activity.appendLog("something");
        app.command("clear");
        assertEquals("", app.screen());
    }

    @Test
    public void commandsWithoutOrWithAnUnknownCmdChangeNothing() {
        // The preset text shows that no intent without cmd, and neither reboot nor SCAN, appended
        // a log line or cleared the screen.
        app.activity.outputText.setText("before");
        app.command(new Intent("com.example.usbaudiomonitor.CMD"));
        app.command("reboot");
        app.command("SCAN");
        assertEquals("before", app.screen());
        // These are the defaults every test starts from.
        assertEquals("SampleRate: 48000", app.label(R.id.btnSampleRate));
        assertEquals("Format: RAW PCM16", app.label(R.id.btnInputFormat));
        assertEquals("PCM map: normal", app.label(R.id.btnPcmMap));
    }
}
