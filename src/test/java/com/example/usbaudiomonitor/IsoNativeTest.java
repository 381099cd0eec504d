package com.example.usbaudiomonitor;

import static com.example.usbaudiomonitor.AppDriver.assertContains;
import static com.example.usbaudiomonitor.AppDriver.log;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IsoNativeTest {
    @Test
    public void readTestOnAnIsochronousEndpointRunsTheJniLoop() throws Exception {
        assertTrue(UsbIsoNative.libraryLoaded);
        AppDriver app = new AppDriver();
        app.plug(AppDriver.audioDevice());
        app.click(R.id.btnRequest);
        app.click(R.id.btnStart);
        // Every readIso on the stand-in's descriptor fails at once, and every hundredth failure is
        // logged: stop as soon as the loop has posted its first lines, before the log grows long.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(5);
        app.click(R.id.btnStopStream);
        String log = log();
        assertContains(log, "UsbAudioReader: ISO pipeline stopped\nUsbAudioReader: connection closed", "Read test stopped");
        assertTrue(log, log.matches("(?s).*UsbAudioReader: starting JNI ISO loop fd=\\d+ ep=0x81 mps=192 packets=32\n"
                + "UsbAudioReader: ISO readIso returned -\\d+ \\(error count: 1\\)\n.*"
                + "Read stats: bytes=0, packets=0, timeouts=0, errors=[1-9]\\d*, elapsedMs=\\d+"));
    }
}
