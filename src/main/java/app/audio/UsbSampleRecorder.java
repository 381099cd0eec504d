package app.audio;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import functions.LogSink;

/**
 * Sampling-only recorder.
 *
 * Captures the raw USB-audio bytes handed to it between a start / save
 * pair and writes them to a binary file under the app's files
 * directory. The .raw file has no metadata header; when a PCM16 format
 * is passed to [save], a .wav copy with a WAV header is written next
 * to it.
 *
 * The file is saved under
 *
 *     context.filesDir/usb-samples/<label>_<yyyyMMdd-HHmmss>.raw
 *
 * Filesystem access is **App specific Directory** only — no
 * `Downloads` / `MediaStore` / external storage permissions required.
 *
 * State machine:
 *
 *     stopped  ─start(label)─▶ recording  ─save()─▶ stopped + file
 *
 * If the recorder is asked to [save] while not recording it is a
 * no-op and returns null.
 */
public final class UsbSampleRecorder {
    /**
     * recording, label, startTimeMillis and buffer are changed only while holding lock. append and
     * save read them under the same lock.
     */
    public boolean recording = false;
    public long startTimeMillis = 0;
    public String label = "sample";
    public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public final Object lock = new Object();

    /**
     * Push the next chunk of raw bytes onto the recorder. No-op when
     * not recording.
     */
    public final void append(byte[] chunk, int length) {
        // Non-positive lengths are dropped without taking the lock. Otherwise the first length
        // bytes of chunk are copied into the buffer.
        if (length <= 0) return;
        synchronized (this.lock) {
            if (this.recording) {
                this.buffer.write(chunk, 0, length);
            }
        }
    }

    /** Begin capturing into an internal buffer. Repeated calls reset it. */
    public final void start(String label, final LogSink log) {
        synchronized (this.lock) {
            // A null or blank label falls back to "sample". The label becomes part of the file
            // name.
            this.label = kotlin.text.StringsKt.isBlank(label) ? "sample" : label;
            this.startTimeMillis = System.currentTimeMillis();
            // A fresh buffer discards anything captured by an earlier start that was never saved.
            this.buffer = new ByteArrayOutputStream();
            this.recording = true;
        }
        log.log("UsbSampleRecorder: start label=" + this.label);
    }

    /** Writes [value] as 4 little-endian bytes. */
    public static void writeInt32(FileOutputStream fileOutputStream, int value) throws IOException {
        // Lowest byte first, so 0x12345678 is written as 78 56 34 12. The unsigned shift plus mask
        // keeps negative values to single bytes.
        fileOutputStream.write(value & 0xFF);
        fileOutputStream.write((value >>> 8) & 0xFF);
        fileOutputStream.write((value >>> 16) & 0xFF);
        fileOutputStream.write((value >>> 24) & 0xFF);
    }

    /** Writes [value] as 2 little-endian bytes. */
    public static void writeInt16(FileOutputStream fileOutputStream, int value) throws IOException {
        fileOutputStream.write(value & 0xFF);
        fileOutputStream.write((value >>> 8) & 0xFF);
    }

    /** Writes a 44-byte PCM WAV header for [dataSize] bytes of sample data. */
    public static void writeWavHeader(FileOutputStream fileOutputStream, int dataSize, int sampleRate, int channels, int bitsPerSample) throws IOException {
        // For 48000 Hz stereo 16-bit audio, byteRate = 48000*2*16/8 = 192000 and blockAlign =
        // 2*16/8 = 4.
        int byteRate = ((sampleRate * channels) * bitsPerSample) / 8;
        int blockAlign = (channels * bitsPerSample) / 8;
        Charset charset = StandardCharsets.UTF_8;
        fileOutputStream.write("RIFF".getBytes(charset));
        // The RIFF chunk size counts everything after its own 8 bytes: the remaining 36 header
        // bytes plus dataSize.
        writeInt32(fileOutputStream, dataSize + 36);
        fileOutputStream.write("WAVE".getBytes(charset));
        fileOutputStream.write("fmt ".getBytes(charset));
        // The fmt chunk is 16 bytes long, and format tag 1 means uncompressed PCM.
        writeInt32(fileOutputStream, 16);
        writeInt16(fileOutputStream, 1);
        writeInt16(fileOutputStream, channels);
        writeInt32(fileOutputStream, sampleRate);
        writeInt32(fileOutputStream, byteRate);
        writeInt16(fileOutputStream, blockAlign);
        writeInt16(fileOutputStream, bitsPerSample);
        fileOutputStream.write("data".getBytes(charset));
        writeInt32(fileOutputStream, dataSize);
    }

    /**
     * Stop capturing and write `<filesDir>/usb-samples/<label>_<ts>.raw`,
     * plus a `.wav` copy when a PCM16 format with positive rate and
     * channel count is given. Returns the .raw File, or null when not
     * recording or nothing was captured.
     */
    public final File save(Context context, final LogSink log, Integer sampleRate, Integer channels, Integer bitsPerSample) throws IOException {
        byte[] captured;
        long elapsedMillis;
        String currentLabel;
        synchronized (this.lock) {
            if (!this.recording) {
                return null;
            }
            // Recording stops and the buffer is copied inside the lock. Appends arriving after
            // this point are dropped, and the file writing below runs without holding the lock.
            this.recording = false;
            elapsedMillis = System.currentTimeMillis() - this.startTimeMillis;
            captured = this.buffer.toByteArray();
            currentLabel = this.label;
        }
        // An empty capture writes no file, but recording has already stopped by this point.
        if (captured.length == 0) {
            log.log("UsbSampleRecorder: empty capture, nothing to save");
            return null;
        }
        File file = new File(context.getFilesDir(), "usb-samples");
        file.mkdirs();
        // Locale.US keeps the timestamp digits ASCII whatever the device locale is. The device's
        // local time zone is used.
        String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File rawFile = new File(file, currentLabel + "_" + timestamp + ".raw");
        // The .raw file is written first, so if the WAV write below throws, the raw copy is
        // already on disk.
        try (FileOutputStream fileOutputStream = new FileOutputStream(rawFile)) {
            fileOutputStream.write(captured);
            fileOutputStream.flush();
        }
        log.log("UsbSampleRecorder: saved " + captured.length + " bytes to " + rawFile.getAbsolutePath() + " (elapsedMs=" + elapsedMillis + ")");
        // The WAV copy needs all three format values, exactly 16 bits, and a positive rate and
        // channel count. Otherwise only the .raw file is written.
        if (sampleRate != null && channels != null && bitsPerSample != null
                && (bitsPerSample.intValue() == 16 && sampleRate.intValue() > 0 && channels.intValue() > 0)) {
            int rate = sampleRate;
            int channelCount = channels;
            int bits = bitsPerSample;
            File wavFile = new File(file, currentLabel + "_" + timestamp + ".wav");
            try (FileOutputStream wavStream = new FileOutputStream(wavFile)) {
                writeWavHeader(wavStream, captured.length, rate, channelCount, bits);
                // The WAV data is the same bytes as the .raw file, written after the 44-byte
                // header.
                wavStream.write(captured);
                wavStream.flush();
            }
            log.log("UsbSampleRecorder: saved WAV to " + wavFile.getAbsolutePath() + " (PCM16 " + rate + "Hz ch="
                    + channelCount + ")");
        }
        return rawFile;
    }
}
