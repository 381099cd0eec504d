/*
 * Pulls audio bytes from one USB endpoint until another thread clears reader.running, using native
 * isochronous reads or bulk transfers depending on the endpoint type. Each positive read goes to
 * the sink, and cumulative byte, packet, timeout and error counts go to onStats about once a
 * second and once more when the loop ends.
 */
package app.audio;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.example.usbaudiomonitor.UsbIsoNative;

import java.util.Locale;

import functions.LogSink;
import kotlin.ranges.RangesKt;

public final class ReadLoop implements Runnable {
   public final ReadTarget target;
   public final LogSink onLog;
   public final UsbAudioReader reader;
   public final ReaderCallback sink;
   public final LogSink onStats;

   public ReadLoop(ReadTarget target, LogSink onLog, UsbAudioReader reader, ReaderCallback sink, LogSink onStats) {
      this.target = target;
      this.onLog = onLog;
      this.reader = reader;
      this.sink = sink;
      this.onStats = onStats;
   }

   @Override
   public final void run() {
      UsbEndpoint endpoint = target.endpoint;
      UsbDeviceConnection connection = target.connection;
      long startTime = System.currentTimeMillis();
      long errors;
      long totalBytes;
      long timeouts;
      long packets;
      // Isochronous endpoints need the native reader; without it the method returns before sending
      // any stats, including the final report.
      if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_ISOC) {
         if (!UsbIsoNative.libraryLoaded) {
            onLog.log("UsbAudioReader: libusbiso not loaded \u2013 cannot read ISO endpoint");
            return;
         }

         int fileDescriptor = connection.getFileDescriptor();
         int address = endpoint.getAddress();
         int maxPacketSize = endpoint.getMaxPacketSize();
         // Room for 32 packets per native call; for example, a 192-byte packet size gives a
         // 6144-byte buffer.
         byte[] buffer = new byte[maxPacketSize * 32];
         String hexAddress = Integer.toString(address, 16).toUpperCase(Locale.ROOT);
         onLog.log("UsbAudioReader: starting JNI ISO loop fd=" + fileDescriptor + " ep=0x" + hexAddress + " mps=" + maxPacketSize + " packets=32");
         long lastReport = startTime;
         packets = 0L;
         totalBytes = 0L;
         errors = 0L;
         timeouts = 0L;
         while (reader.running) {
            int read = UsbIsoNative.INSTANCE.readIso(fileDescriptor, address, buffer, maxPacketSize, 32);
            if (read > 0) {
               totalBytes += read;
               packets += 1L;
               if (sink != null) {
                  // The same array is refilled on the next call, so a sink that keeps the first
                  // read bytes must copy them before returning.
                  sink.processSamples(buffer, read);
               }
            } else if (read == 0) {
               timeouts += 1L;
            } else {
               errors += 1L;
               // Logs the first error and then every hundredth (counts 1, 101, 201 and so on), so
               // a failing device does not flood the log.
               if (errors % 100L == 1L) {
                  onLog.log("UsbAudioReader: ISO readIso returned " + read + " (error count: " + errors + ")");
               }
               if (!reader.running) {
                  break;
               }
            }

            long now = System.currentTimeMillis();
            // The counts are totals since startTime rather than per-second figures, and the check
            // runs only after a read returns.
            if (now - lastReport >= 1000L) {
               onStats.log(new ReadStats(totalBytes, packets, timeouts, errors, now - startTime));
               lastReport = now;
            }
         }
      } else {
         int maxPacketSize = endpoint.getMaxPacketSize();
         // Eight packets' worth, clamped to 256..8192 bytes: 512 gives 4096, 16 gives 128 raised
         // to 256, and 2048 gives 16384 cut to 8192. A non-positive size falls back to 64, giving
         // 512.
         int bufferSize = RangesKt.coerceIn((maxPacketSize <= 0 ? 64 : maxPacketSize) * 8, 256, 8192);
         byte[] buffer = new byte[bufferSize];
         long lastReport = startTime;
         errors = 0L;
         timeouts = 0L;
         totalBytes = 0L;
         packets = 0L;
         while (reader.running) {
            // The 200 ms timeout lets the loop recheck reader.running when no data arrives. Android
            // reports a timeout as a negative result, so a result of 0, or a negative one that took
            // the whole timeout, counts as a timeout and any other negative result as an error.
            long callStart = System.currentTimeMillis();
            int read = connection.bulkTransfer(endpoint, buffer, bufferSize, 200);
            if (read > 0) {
               totalBytes += read;
               packets += 1L;
               if (sink != null) {
                  // Unlike the isochronous path, each chunk is a fresh array of exactly read
                  // bytes, so the sink may keep it while buffer is reused.
                  byte[] chunk = new byte[read];
                  System.arraycopy(buffer, 0, chunk, 0, read);
                  sink.processSamples(chunk, read);
               }
            } else if (read == 0 || System.currentTimeMillis() - callStart >= 200L) {
               timeouts += 1L;
            } else {
               errors += 1L;
            }

            long now = System.currentTimeMillis();
            if (now - lastReport >= 1000L) {
               onStats.log(new ReadStats(totalBytes, packets, timeouts, errors, now - startTime));
               lastReport = now;
            }
         }
      }

      long endTime = System.currentTimeMillis();
      // Sent after either loop exits, so the last report covers the whole run even when it ends
      // partway through a one-second interval.
      onStats.log(new ReadStats(totalBytes, packets, timeouts, errors, endTime - startTime));
   }
}
