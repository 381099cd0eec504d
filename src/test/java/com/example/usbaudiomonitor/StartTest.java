/*
 * Checks how the app starts. A plain Robolectric launch of MainActivity is refused: the activity
 * finishes and its layout is never shown. The app reached through AppDriver instead logs its
 * start-up defaults, shows the default button labels and reports that no USB device is present.
 */
package com.example.usbaudiomonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void unsignedStartIsRefused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A refused start ends with the activity finishing, so the outputText view was never set
        // up and findViewById gives null.
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.outputText));
    }

    @Test
    public void behindTheCheckTheAppStartsWithItsDefaults() {
        AppDriver app = new AppDriver();
        String log = AppDriver.log();
        // The four start-up lines are matched as one string, so they must appear back to back and
        // in this order.
        assertTrue(log, log.contains("UsbAudioMonitor started (API 35)\n"
                + "Playback sample rate initialized: 48000\n"
                + "Input decode mode initialized: RAW PCM16\n"
                + "PCM map mode initialized: normal"));
        assertEquals("SampleRate: 48000", app.label(R.id.btnSampleRate));
        assertEquals("Format: RAW PCM16", app.label(R.id.btnInputFormat));
        assertEquals("Interface: AUTO (tap:+ long:-)", app.label(R.id.btnInputInterface));
        assertEquals("PCM map: normal", app.label(R.id.btnPcmMap));
        assertTrue(app.screen().startsWith("No USB devices detected"));
    }
}
