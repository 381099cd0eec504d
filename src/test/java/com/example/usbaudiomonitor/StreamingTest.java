package com.example.usbaudiomonitor;

import static com.example.usbaudiomonitor.AppDriver.assertContains;
import static com.example.usbaudiomonitor.AppDriver.await;
import static com.example.usbaudiomonitor.AppDriver.log;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import app.audio.PcmFormat;
import app.audio.ReaderCallback;
import app.audio.SwapMode;
import usbdevice.StandInUsbDevice;

@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
    /**
     * JUnit builds a new test instance for each test method, so every test starts from a fresh app
     * with no device plugged.
     */
    private final AppDriver app = new AppDriver();

    private static byte[] pattern(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // The bytes differ with their position, so a dropped or moved byte changes the data.
            // Adding i / 256 shifts each 256-byte block: i = 0 gives 0x00, but i = 256 gives (1792
            // + 1) & 0xFF = 0x01.
            bytes[i] = (byte) (i * 7 + i / 256);
        }
        return bytes;
    }

    private File[] recordings() {
        // listFiles gives null when the usb-samples folder does not exist; the empty-capture test
        // relies on that. Sorting by name gives a stable order, and the monitor test relies on its
        // .raw capture sorting before the WAV.
        File[] files = new File(app.activity.getFilesDir(), "usb-samples").listFiles();
        if (files != null) {
            Arrays.sort(files);
        }
        return files;
    }

    @Test
    public void readTestRecordsTheRawBytesAndLogsStats() throws Exception {
        byte[] source = pattern(10000);
        app.plug(AppDriver.bulkAudioDevice().source(source));
        app.click(R.id.btnStart);
        // Without USB permission the read test is refused, and the refusal names the device path.
        assertContains(log(), "Start read test: missing permission for /dev/bus/usb/003/004");

        app.click(R.id.btnRequest);
        app.click(R.id.btnStart);
        assertContains(log(), "UsbSampleRecorder: start label=read-test",
                "Start read test on interface #0, endpoint=0x82 (BULK, mps=512)");
        // A second start while the read test runs is only logged and starts nothing.
        app.command("readtest");
        assertContains(log(), "Read test is already running");
        // The stats line reports the 10000 bytes as three bulk transfers; the test polls until
        // that line appears.
        await(() -> log().contains("Read stats: bytes=10000, packets=3, timeouts="));

        app.command("stop");
        String log = log();
        assertContains(log, "UsbAudioReader: connection closed", "UsbSampleRecorder: saved 10000 bytes to ", "Read test stopped");
        // (?s) lets .* span newlines; the pattern requires the final stats line to be followed
        // directly by the close of the reader connection.
        assertTrue(log, log.matches("(?s).*Read stats: bytes=10000, packets=3, timeouts=\\d+, errors=0, elapsedMs=\\d+"
                + "\nUsbAudioReader: connection closed.*"));
        File[] files = recordings();
        assertEquals(1, files.length);
        // The file name is the recording label plus an 8-digit and a 6-digit timestamp.
        assertTrue(files[0].getName(), files[0].getName().matches("read-test_\\d{8}-\\d{6}\\.raw"));
        // The read test saves the source bytes exactly, with no conversion.
        assertArrayEquals(source, Files.readAllBytes(files[0].toPath()));
    }

    @Test
    public void monitorConvertsPlaysAndRecordsAWav() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The listener collects every buffer written to the shadow AudioTrack; writing and the
        // later read both take the lock on played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });
        byte[] source = pattern(3000);
        app.plug(AppDriver.bulkAudioDevice().source(source));
        app.click(R.id.btnRequest);
        // One tap moves the sample rate from 48000 to 44100, as the start log line below confirms.
        app.click(R.id.btnSampleRate);
        app.command("fmtmono16");
        app.command("mapswapbytes");
        // Mono 16-bit samples with swapped bytes come out as stereo frames. Source bytes 0x00,
        // 0x07 become 0x07, 0x00, 0x07, 0x00. The 3000 source bytes (1500 samples) become 6000
        // bytes.
        byte[] expected = new byte[source.length * 2];
        for (int i = 0; i < source.length; i += 2) {
            expected[2 * i] = expected[2 * i + 2] = source[i + 1];
            expected[2 * i + 1] = expected[2 * i + 3] = source[i];
        }

        app.click(R.id.btnMonitor);
        assertContains(log(), "Start monitor audio config: sampleRate=44100, channels=stereo, encoding=PCM_16BIT",
                "Start monitor on interface #0, endpoint=0x82 (BULK, mps=512)");
        // Waits until the playback engine has written all 6000 bytes, so the listener holds the
        // whole stream before it is compared.
        await(() -> app.activity.pcmPlaybackEngine.bytesWritten == expected.length);
        synchronized (played) {
            assertArrayEquals(expected, played.toByteArray());
        }

        app.click(R.id.btnStopStream);
        // All 3000 bytes came in a single bulk transfer (packets=1).
        assertContains(log(), "Monitor stats: bytes=3000, packets=1, ", "UsbSampleRecorder: saved WAV to ", "Monitor stopped");
        // Stopping the stream releases the engine's AudioTrack and clears the field.
        assertNull(app.activity.pcmPlaybackEngine.audioTrack);
        File[] files = recordings();
        assertEquals(2, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("monitor_\\d{8}-\\d{6}\\.raw"));
        // The raw capture holds the converted stereo bytes, not the device's bytes.
        assertArrayEquals(expected, Files.readAllBytes(files[0].toPath()));
        byte[] wav = Files.readAllBytes(files[1].toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The RIFF size counts everything after its own field: 36 header bytes plus 6000 data
        // bytes gives 6036.
        assertEquals(36 + expected.length, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        // The fmt chunk is 16 bytes long: format 1 (PCM), 2 channels, 44100 Hz, 176400 bytes per
        // second, 4-byte frames, 16 bits per sample.
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(2, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        assertEquals(44100 * 4, header.getInt(28));
        assertEquals(4, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        assertEquals(expected.length, header.getInt(40));
        // The samples follow the 44-byte header unchanged.
        assertArrayEquals(expected, Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void pauseStopsTheStreamAndAnEmptyCaptureSavesNothing() throws Exception {
        app.plug(AppDriver.bulkAudioDevice());
        app.click(R.id.btnRequest);
        app.click(R.id.btnStart);
        // Pauses through the activity's lifecycle; idling then runs the main looper so the stop
        // steps and their log lines complete.
        app.controller.pause();
        AppDriver.idle();
        assertContains(log(), "UsbSampleRecorder: empty capture, nothing to save\nRead test stopped\n"
                + "App paused: monitor and playback stopped automatically");
        // The device sent no bytes, so nothing is written, and recordings() is null because the
        // folder does not exist.
        assertNull(recordings());
        assertNull(app.activity.getActiveStream());
    }

    /** Runs the given reads through the converting callback and returns the S16 stereo samples it records. */
    private short[] convert(PcmFormat format, SwapMode map, byte[]... reads) {
        app.activity.setDecodeMode(format);
        app.activity.setPcmMap(map);
        // The recorder is started here so that converted samples reach its buffer, which is read
        // back once all reads are processed.
        app.activity.sampleRecorder.start("convert", new ReaderCallback(app.activity, 0));
        ReaderCallback converter = new ReaderCallback(app.activity, 3);
        for (byte[] read : reads) {
            // Each read goes in as its own call, so a sample split across two reads must be
            // carried over from one call to the next.
            converter.processSamples(read, read.length);
        }
        byte[] out = app.activity.sampleRecorder.buffer.toByteArray();
        short[] samples = new short[out.length / 2];
        // The output is decoded as little-endian shorts; the division by two drops any odd
        // trailing byte.
        ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /**
     * Writes the low bytesEach bytes of each value, least significant first. Negative values keep
     * two's complement, so le(3, -0x123400) gives 0x00, 0xCC, 0xED.
     */
    private static byte[] le(int bytesEach, long... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * bytesEach).order(ByteOrder.LITTLE_ENDIAN);
        for (long value : values) {
            for (int i = 0; i < bytesEach; i++) {
                buffer.put((byte) (value >> (8 * i)));
            }
        }
        return buffer.array();
    }

    private static byte[] floats(float... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values) {
            buffer.putFloat(value);
        }
        return buffer.array();
    }

    /**
     * Allows one step of rounding in each sample, and requires exactly the expected number of
     * samples.
     */
    private static void assertWithinOneStep(short[] actual, int... expected) {
        assertEquals(Arrays.toString(actual), expected.length, actual.length);
        for (int i = 0; i < expected.length; i++) {
            assertTrue(Arrays.toString(actual), Math.abs(actual[i] - expected[i]) <= 1);
        }
    }

    @Test
    public void eachInputFormatConvertsToS16Stereo() {
        SwapMode n = SwapMode.NORMAL;
        // Stereo frames pass unchanged. The lone trailing sample 7 is half a frame and produces no
        // output.
        assertWithinOneStep(convert(PcmFormat.RAW_PCM16, n, le(2, 1000, -1000, 7)), 1000, -1000);
        // Unsigned samples are shifted down by 0x8000: 0x8000 + 1000 gives 1000, 0 gives -32768,
        // 0xFFFF gives 32767 and 0x8000 gives 0.
        assertWithinOneStep(convert(PcmFormat.U16_LE_TO_S16, n, le(2, 0x8000 + 1000, 0, 0xFFFF, 0x8000)), 1000, -32768, 32767, 0);
        // Each mono sample is copied to both channels.
        assertWithinOneStep(convert(PcmFormat.PCM16_MONO_TO_STEREO, n, le(2, 1234, -5)), 1234, 1234, -5, -5);
        // The 12 bytes arrive as reads of 4 and 8 bytes, which splits the second 3-byte sample.
        // Only the top 16 bits are kept: 0x123400 gives 0x1234, and the extremes give 32767 and
        // -32768.
        byte[] s24 = le(3, 0x123400, -0x123400, 0x7FFFFF, -0x800000);
        assertWithinOneStep(convert(PcmFormat.S24_3LE_TO_S16, n, Arrays.copyOf(s24, 4), Arrays.copyOfRange(s24, 4, 12)),
                0x1234, -0x1234, 32767, -32768);
        // LO takes the 24 bits from the low three bytes and ignores the top byte 0x7F: 0xEDCC00,
        // sign-extended, is -0x123400, which gives -0x1234.
        assertWithinOneStep(convert(PcmFormat.S24_IN_32_LE_LO_TO_S16, n, le(4, 0x7F123400, 0x7FEDCC00L)), 0x1234, -0x1234);
        // HI takes the 24 bits from the top three bytes and ignores the low byte: 0xEDCC007F
        // shifted right by 8 is -0x123400, which gives -0x1234.
        assertWithinOneStep(convert(PcmFormat.S24_IN_32_LE_HI_TO_S16, n, le(4, 0x1234007F, 0xEDCC007FL)), 0x1234, -0x1234);
        // The top 16 bits are kept, so 0x12340000 gives 0x1234; four frames of extremes check both
        // clipping ends.
        assertWithinOneStep(convert(PcmFormat.S32_LE_TO_S16, n, le(4, 0x12340000, -0x12340000,
                        Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE)),
                0x1234, -0x1234, 32767, -32768, 32767, -32768, 32767, -32768);
        // Floats are scaled to 16 bits: 0.5 gives about 16384, 2.0 is clipped to 32767 and NaN
        // gives 0.
        assertWithinOneStep(convert(PcmFormat.F32_LE_TO_S16, n, floats(0.5f, -0.25f, 2f, Float.NaN)), 16384, -8192, 32767, 0);
        // Each mono float is scaled and then copied to both channels.
        assertWithinOneStep(convert(PcmFormat.F32_LE_MONO_TO_STEREO, n, floats(-1f, 0.5f)), -32767, -32767, 16384, 16384);
    }

    @Test
    public void eachPcmMapReordersBytesAndChannels() {
        // Read little-endian, this frame is left 0x0102 and right 0x0304.
        byte[] frame = {0x02, 0x01, 0x04, 0x03};
        assertWithinOneStep(convert(PcmFormat.RAW_PCM16, SwapMode.NORMAL, frame), 0x0102, 0x0304);
        // SWAP_BYTES reverses the bytes within each sample, SWAP_CHANNELS exchanges left and
        // right, and SWAP_BOTH does both.
        assertWithinOneStep(convert(PcmFormat.RAW_PCM16, SwapMode.SWAP_BYTES, frame), 0x0201, 0x0403);
        assertWithinOneStep(convert(PcmFormat.RAW_PCM16, SwapMode.SWAP_CHANNELS, frame), 0x0304, 0x0102);
        assertWithinOneStep(convert(PcmFormat.RAW_PCM16, SwapMode.SWAP_BOTH, frame), 0x0403, 0x0201);
    }

    @Test
    public void aFullPlaybackQueueDropsAndCountsTheBuffer() {
        // Marking the engine as running makes the conversion hand its output to the queue; after
        // the 300 offers the queue takes no more.
        app.activity.pcmPlaybackEngine.running = true;
        for (int i = 0; i < 300; i++) {
            app.activity.pcmPlaybackEngine.queue.offer(new byte[4]);
        }
        // The recorder still gets the samples although playback drops them.
        assertWithinOneStep(convert(PcmFormat.RAW_PCM16, SwapMode.NORMAL, le(2, 1, 2)), 1, 2);
        assertEquals(1, app.activity.pcmPlaybackEngine.droppedBuffers);
        // The dropped buffer is counted once and never enters the queue, which still holds 300.
        assertEquals(300, app.activity.pcmPlaybackEngine.queue.size());
    }
}
