/*
 * Checks that a read test on an isochronous endpoint enters the native usbiso loop and can be
 * stopped. The test plugs audioDevice, grants it through btnRequest, starts without idling, waits
 * for the first failure line to be queued, then stops and matches the log. posted() finds that
 * line by walking the main looper's pending messages without running them.
 */
package com.example.usbaudiomonitor;

import static com.example.usbaudiomonitor.AppDriver.assertContains;
import static com.example.usbaudiomonitor.AppDriver.log;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.MessageQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.audio.UiMessageTask;

@RunWith(RobolectricTestRunner.class)
public class IsoNativeTest {
    @Test
    public void readTestOnAnIsochronousEndpointRunsTheJniLoop() throws Exception {
        assertTrue(UsbIsoNative.libraryLoaded);
        AppDriver app = new AppDriver();
        app.plug(AppDriver.audioDevice());
        app.click(R.id.btnRequest);
        // Every readIso on the stand-in's descriptor fails at once, and every hundredth failure is
        // logged. The main looper must not run while the loop fails, or it never catches up: start
        // without idling, and stop once the loop has posted its first failure.
        app.activity.findViewById(R.id.btnStart).performClick();
        // At most 500 polls of 10 ms, about 5 seconds. If the line never appears the test still
        // goes on, and the assertions below fail.
        for (int i = 0; i < 500 && !posted("(error count: 1)"); i++) {
            Thread.sleep(10);
        }
        // click idles, so the queued failure lines and the stop messages are all appended before
        // log() is read.
        app.click(R.id.btnStopStream);
        String log = log();
        assertContains(log, "UsbAudioReader: ISO pipeline stopped\nUsbAudioReader: connection closed", "Read test stopped");
        // mps=192 comes from audioDevice's endpoint size, and [1-9]\d* requires at least one
        // counted error in the final stats line.
        assertTrue(log, log.matches("(?s).*UsbAudioReader: starting JNI ISO loop fd=\\d+ ep=0x81 mps=192 packets=32\n"
                + "UsbAudioReader: ISO readIso returned -\\d+ \\(error count: 1\\)\n.*"
                + "Read stats: bytes=0, packets=0, timeouts=0, errors=[1-9]\\d*, elapsedMs=\\d+"));
    }

    /** Whether a log line holding text waits in the main looper's queue. */
    private static boolean posted(String text) {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        // MessageQueue's own methods lock the queue object, so holding it keeps the reader thread
        // from linking in a message during the walk.
        synchronized (queue) {
            Object message = ReflectionHelpers.getField(queue, "mMessages");
            for (; message != null; message = ReflectionHelpers.getField(message, "next")) {
                // callback holds the Runnable passed to runOnUiThread, so only UiMessageTask lines
                // are matched.
                if (ReflectionHelpers.getField(message, "callback") instanceof UiMessageTask task && task.message.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
