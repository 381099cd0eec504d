/*
 * Turns reader events into UI work and audio output for MainActivity. log() casts each reported
 * object to String or ReadStats and posts it through runOnUiThread as a UiMessageTask or
 * StatsLogTask. For kind 3, processSamples() joins activity.pendingBytes with the new bytes and
 * converts whole frames, according to activity.decodeMode, into 16-bit little-endian stereo. It
 * then applies activity.pcmMap and feeds sampleRecorder and, while it runs, the pcmPlaybackEngine
 * queue. Every call reads and rewrites pendingBytes on the activity without a lock, so calls for
 * one stream have to come one after another.
 */
package app.audio;

import com.example.usbaudiomonitor.MainActivity;

import java.util.Arrays;

import functions.LogSink;
import kotlin.Unit;

/**
 * Callback adapter selected by kind. log() posts results to the UI thread, and processSamples()
 * handles audio bytes. Kind 3 converts audio to 16-bit stereo before recording and playback; every
 * other kind appends raw bytes to the recorder.
 */
public final class ReaderCallback implements LogSink {
   /**
    * Chooses the branch in both log() and processSamples(). It is fixed at construction, so an
    * instance always takes the same branch.
    */
   public final int kind;
   /**
    * The shared target of every branch: its runOnUiThread, decoder settings, pendingBytes,
    * recorder and playback engine.
    */
   public final MainActivity activity;

   /**
    * Parameters come as activity, then kind. Nothing checks kind, so any int is accepted and
    * unknown values fall to the default branches.
    */
   public ReaderCallback(MainActivity activity, int kind) {
      super();
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public Object log(Object obj) {
      // Kinds 0, 1, 4, 5, 6, 9, 10, 11 and 12 become UiMessageTask kinds 0 to 8 in that order, and
      // every other value, including 3 and 8, takes the default. The cast happens on the caller's
      // thread, so an object of the wrong type throws ClassCastException there and nothing is
      // posted. runOnUiThread runs the task at once when already on the UI thread and queues it
      // otherwise.
      switch (kind) {
         case 0:
            this.activity.runOnUiThread(new UiMessageTask(this.activity, (String) obj, 0));
            // Every branch returns Unit.INSTANCE as the Object result, whatever was posted.
            return Unit.INSTANCE;
         case 1:
            this.activity.runOnUiThread(new UiMessageTask(this.activity, (String) obj, 1));
            return Unit.INSTANCE;
         case 2:
            // Kinds 2 and 7 carry ReadStats rather than a String. StatsLogTask gets 0 or 1 to tell
            // them apart.
            this.activity.runOnUiThread(new StatsLogTask(this.activity, (ReadStats) obj, 0));
            return Unit.INSTANCE;
         case 4:
            this.activity.runOnUiThread(new UiMessageTask(this.activity, (String) obj, 2));
            return Unit.INSTANCE;
         case 5:
            this.activity.runOnUiThread(new UiMessageTask(this.activity, (String) obj, 3));
            return Unit.INSTANCE;
         case 6:
            this.activity.runOnUiThread(new UiMessageTask(this.activity, (String) obj, 4));
            return Unit.INSTANCE;
         case 7:
            this.activity.runOnUiThread(new StatsLogTask(this.activity, (ReadStats) obj, 1));
            return Unit.INSTANCE;
         case 9:
            this.activity.runOnUiThread(new UiMessageTask(this.activity, (String) obj, 5));
            return Unit.INSTANCE;
         case 10:
            this.activity.runOnUiThread(new UiMessageTask(this.activity, (String) obj, 6));
            return Unit.INSTANCE;
         case 11:
            this.activity.runOnUiThread(new UiMessageTask(this.activity, (String) obj, 7));
            return Unit.INSTANCE;
         case 12:
            this.activity.runOnUiThread(new UiMessageTask(this.activity, (String) obj, 8));
            return Unit.INSTANCE;
         default:
            this.activity.runOnUiThread(new UiMessageTask(this.activity, (String) obj, 9));
            return Unit.INSTANCE;
      }
   }

   /**
    * Called from the read loop with a buffer that may be reused. Only the first length bytes are
    * valid, and the array is never kept, because every path copies into new arrays first.
    */
   public void processSamples(byte[] data, int length) {
      switch (kind) {
         case 3: {
            MainActivity activity = this.activity;
            byte[] samples;
            // A zero or negative count leaves pendingBytes untouched and emits nothing.
            if (length <= 0) {
               samples = new byte[0];
            } else {
               // Prepend bytes left over from the previous call
               byte[] pending = activity.pendingBytes;
               byte[] input;
               // Leftover bytes are put first so a frame split across two reads is rebuilt in
               // order.
               if (pending.length != 0) {
                  // Example: 2 leftover bytes and length 10 give a 12-byte input, with the
                  // leftovers at indexes 0 and 1 and the new bytes from index 2.
                  input = new byte[pending.length + length];
                  System.arraycopy(pending, 0, input, 0, pending.length);
                  System.arraycopy(data, 0, input, activity.pendingBytes.length, length);
               } else {
                  input = Arrays.copyOf(data, length);
               }
               // Convert the input format to 16-bit stereo, keeping any incomplete frame for later
               switch (activity.decodeMode) {
                  case RAW_PCM16: {
                     // Signed 16-bit stereo passes through unchanged. For example, 10 input bytes
                     // give byteCount 8, and 2 bytes wait for the next call.
                     int byteCount = input.length / 4 * 4;
                     // byteCount is 0 only for inputs of 1 to 3 bytes, and those bytes are kept
                     // whole for the next call.
                     if (byteCount <= 0) {
                        activity.pendingBytes = input;
                        samples = new byte[0];
                        break;
                     }
                     // An exact multiple of 4 resets pendingBytes to an empty array. A remainder
                     // is copied out, so it shares no array with input.
                     activity.pendingBytes = input.length - byteCount > 0 ? Arrays.copyOfRange(input, byteCount, input.length) : new byte[0];
                     samples = Arrays.copyOf(input, byteCount);
                     break;
                  }
                  case U16_LE_TO_S16: {
                     // Unsigned 16-bit stereo, little-endian, with 4 bytes in and 4 bytes out per
                     // frame.
                     int frames = input.length / 4;
                     if (frames <= 0) {
                        activity.pendingBytes = input;
                        samples = new byte[0];
                        break;
                     }
                     int byteCount = frames * 4;
                     activity.pendingBytes = input.length - byteCount > 0 ? Arrays.copyOfRange(input, byteCount, input.length) : new byte[0];
                     samples = new byte[byteCount];
                     int sampleCount = frames * 2;
                     int offset = 0;
                     for (int n = 0; n < sampleCount; n++) {
                        // Each pass handles one channel sample: the two little-endian bytes at
                        // offset and offset + 1. The result is written back at the same positions
                        // because input and output sizes match.
                        int low = input[offset] & 0xff;
                        int highOffset = offset + 1;
                        // unsigned 16-bit to signed 16-bit
                        int sample = (low | (input[highOffset] & 0xff) << 8) - 32768;
                        samples[offset] = (byte) (sample & 0xff);
                        samples[highOffset] = (byte) (sample >>> 8 & 0xff);
                        offset += 2;
                     }
                     break;
                  }
                  case PCM16_MONO_TO_STEREO: {
                     // 16-bit mono. Each 2-byte sample becomes a 4-byte frame, so 5 input bytes
                     // give 2 frames, 8 output bytes and 1 pending byte.
                     int frames = input.length / 2;
                     if (frames <= 0) {
                        activity.pendingBytes = input;
                        samples = new byte[0];
                        break;
                     }
                     // byteCount here counts input bytes consumed, 2 per frame, while the output
                     // array below is twice that length.
                     int byteCount = frames * 2;
                     activity.pendingBytes = input.length - byteCount > 0 ? Arrays.copyOfRange(input, byteCount, input.length) : new byte[0];
                     samples = new byte[frames * 4];
                     int inOffset = 0;
                     int outOffset = 0;
                     for (int n = 0; n < frames; n++) {
                        // mono sample duplicated to both channels
                        byte low = input[inOffset];
                        byte high = input[inOffset + 1];
                        samples[outOffset] = low;
                        samples[outOffset + 1] = high;
                        samples[outOffset + 2] = low;
                        samples[outOffset + 3] = high;
                        inOffset += 2;
                        outOffset += 4;
                     }
                     break;
                  }
                  case S24_3LE_TO_S16: {
                     // 24-bit stereo, with each 6-byte frame shrinking to 4 bytes.
                     int frames = input.length / 6;
                     if (frames <= 0) {
                        activity.pendingBytes = input;
                        samples = new byte[0];
                        break;
                     }
                     // Example: 13 bytes give 2 frames, 12 bytes consumed, 1 byte pending and 8
                     // output bytes.
                     int byteCount = frames * 6;
                     activity.pendingBytes = input.length - byteCount > 0 ? Arrays.copyOfRange(input, byteCount, input.length) : new byte[0];
                     samples = new byte[frames * 4];
                     int outOffset = 0;
                     int inOffset = 0;
                     for (int n = 0; n < frames; n++) {
                        // The left channel starts at inOffset and the right at inOffset + 3. Each
                        // goes through readInt24LE and scaleAndClamp with 8, and then the low two
                        // bytes of the result are stored.
                        int left = activity.scaleAndClamp(MainActivity.Companion.readInt24LE(input, inOffset), 8);
                        samples[outOffset] = (byte) (left & 0xff);
                        samples[outOffset + 1] = (byte) (left >>> 8 & 0xff);
                        int right = activity.scaleAndClamp(MainActivity.Companion.readInt24LE(input, inOffset + 3), 8);
                        samples[outOffset + 2] = (byte) (right & 0xff);
                        samples[outOffset + 3] = (byte) (right >>> 8 & 0xff);
                        inOffset += 6;
                        outOffset += 4;
                     }
                     break;
                  }
                  case S24_IN_32_LE_LO_TO_S16: {
                     // The two S24-in-32 cases read the same 8-byte stereo frame and differ only in
                     // the last argument to writeS16FromS24.
                     int frames = input.length / 8;
                     if (frames <= 0) {
                        activity.pendingBytes = input;
                        samples = new byte[0];
                        break;
                     }
                     // Example: 20 bytes give 2 frames, 16 bytes consumed, 4 pending and 8 output
                     // bytes. The right channel of a frame starts 4 bytes after the left.
                     int byteCount = frames * 8;
                     activity.pendingBytes = input.length - byteCount > 0 ? Arrays.copyOfRange(input, byteCount, input.length) : new byte[0];
                     samples = new byte[frames * 4];
                     int outOffset = 0;
                     int inOffset = 0;
                     for (int n = 0; n < frames; n++) {
                        // The two calls target outOffset and outOffset + 2, so each fills one
                        // channel of the 4-byte output frame.
                        activity.writeS16FromS24(samples, outOffset, input, inOffset, true);
                        activity.writeS16FromS24(samples, outOffset + 2, input, inOffset + 4, true);
                        inOffset += 8;
                        outOffset += 4;
                     }
                     break;
                  }
                  case S24_IN_32_LE_HI_TO_S16: {
                     int frames = input.length / 8;
                     if (frames <= 0) {
                        activity.pendingBytes = input;
                        samples = new byte[0];
                        break;
                     }
                     int byteCount = frames * 8;
                     activity.pendingBytes = input.length - byteCount > 0 ? Arrays.copyOfRange(input, byteCount, input.length) : new byte[0];
                     samples = new byte[frames * 4];
                     int outOffset = 0;
                     int inOffset = 0;
                     for (int n = 0; n < frames; n++) {
                        activity.writeS16FromS24(samples, outOffset, input, inOffset, false);
                        activity.writeS16FromS24(samples, outOffset + 2, input, inOffset + 4, false);
                        inOffset += 8;
                        outOffset += 4;
                     }
                     break;
                  }
                  case S32_LE_TO_S16: {
                     // Signed 32-bit stereo, with each 8-byte frame shrinking to 4 bytes.
                     int frames = input.length / 8;
                     if (frames <= 0) {
                        activity.pendingBytes = input;
                        samples = new byte[0];
                        break;
                     }
                     int byteCount = frames * 8;
                     activity.pendingBytes = input.length - byteCount > 0 ? Arrays.copyOfRange(input, byteCount, input.length) : new byte[0];
                     samples = new byte[frames * 4];
                     int outOffset = 0;
                     int inOffset = 0;
                     for (int n = 0; n < frames; n++) {
                        // Left is read from inOffset and right from inOffset + 4. writeS16FromS32
                        // places them at outOffset and outOffset + 2.
                        activity.writeS16FromS32(samples, outOffset, input, inOffset);
                        activity.writeS16FromS32(samples, outOffset + 2, input, inOffset + 4);
                        inOffset += 8;
                        outOffset += 4;
                     }
                     break;
                  }
                  case F32_LE_TO_S16: {
                     // 32-bit float stereo, with each channel read by readFloatSample.
                     int frames = input.length / 8;
                     if (frames <= 0) {
                        activity.pendingBytes = input;
                        samples = new byte[0];
                        break;
                     }
                     int byteCount = frames * 8;
                     activity.pendingBytes = input.length - byteCount > 0 ? Arrays.copyOfRange(input, byteCount, input.length) : new byte[0];
                     samples = new byte[frames * 4];
                     int inOffset = 0;
                     int outOffset = 0;
                     for (int n = 0; n < frames; n++) {
                        // Only the low 16 bits of each returned int are stored, low byte first,
                        // the same way the integer paths store their results.
                        int left = activity.readFloatSample(input, inOffset);
                        int right = activity.readFloatSample(input, inOffset + 4);
                        samples[outOffset] = (byte) (left & 0xff);
                        samples[outOffset + 1] = (byte) (left >>> 8 & 0xff);
                        samples[outOffset + 2] = (byte) (right & 0xff);
                        samples[outOffset + 3] = (byte) (right >>> 8 & 0xff);
                        inOffset += 8;
                        outOffset += 4;
                     }
                     break;
                  }
                  case F32_LE_MONO_TO_STEREO: {
                     // 32-bit float mono samples written to both channels, so the output is exactly as
                     // long as byteCount.
                     int frames = input.length / 4;
                     if (frames <= 0) {
                        activity.pendingBytes = input;
                        samples = new byte[0];
                        break;
                     }
                     // Example: 9 bytes give 2 mono samples, 8 output bytes and 1 pending byte.
                     // Here byteCount is both the input consumed and the output length.
                     int byteCount = frames * 4;
                     activity.pendingBytes = input.length - byteCount > 0 ? Arrays.copyOfRange(input, byteCount, input.length) : new byte[0];
                     samples = new byte[byteCount];
                     int inOffset = 0;
                     int outOffset = 0;
                     for (int n = 0; n < frames; n++) {
                        int sample = activity.readFloatSample(input, inOffset);
                        byte low = (byte) (sample & 0xff);
                        samples[outOffset] = low;
                        byte high = (byte) (sample >>> 8 & 0xff);
                        samples[outOffset + 1] = high;
                        samples[outOffset + 2] = low;
                        samples[outOffset + 3] = high;
                        inOffset += 4;
                        outOffset += 4;
                     }
                     break;
                  }
                  default:
                     // A decodeMode with no case here throws, so a new format needs its own
                     // branch.
                     throw new kotlin.NoWhenBranchMatchedException();
               }
            }
            // Apply the selected byte/channel swapping to each 16-bit stereo frame
            if (samples.length != 0) {
               // samples holds whole 4-byte frames here, because every decode case outputs frames
               // * 4 bytes.
               int frames = samples.length / 4;
               if (frames <= 0) {
                  samples = new byte[0];
               } else {
                  byte[] swapped = new byte[frames * 4];
                  int inOffset = 0;
                  int outOffset = 0;
                  for (int n = 0; n < frames; n++) {
                     byte b1 = samples[inOffset];
                     byte b2 = samples[inOffset + 1];
                     byte b3 = samples[inOffset + 2];
                     byte b4 = samples[inOffset + 3];
                     // pcmMap is read for every frame. Any mode other than the three swap modes
                     // leaves the frame as it is.
                     SwapMode mode = activity.pcmMap;
                     // The byte swap reverses the byte order of each sample within its own
                     // channel.
                     if (mode == SwapMode.SWAP_BYTES || mode == SwapMode.SWAP_BOTH) {
                        byte tmp = b2;
                        b2 = b1;
                        b1 = tmp;
                        byte tmp2 = b4;
                        b4 = b3;
                        b3 = tmp2;
                     }
                     // For SWAP_BOTH the channel exchange runs after the byte swap. The two steps
                     // commute, so their order does not change the result.
                     if (mode == SwapMode.SWAP_CHANNELS || mode == SwapMode.SWAP_BOTH) {
                        byte tmp = b3;
                        b3 = b1;
                        b1 = tmp;
                        byte tmp2 = b4;
                        b4 = b2;
                        b2 = tmp2;
                     }
                     // Example: frame 34 12 78 56 (left 0x1234, right 0x5678) becomes 12 34 56 78
                     // under SWAP_BYTES, 78 56 34 12 under SWAP_CHANNELS, and 56 78 12 34 under
                     // SWAP_BOTH.
                     swapped[outOffset] = b1;
                     swapped[outOffset + 1] = b2;
                     swapped[outOffset + 2] = b3;
                     swapped[outOffset + 3] = b4;
                     inOffset += 4;
                     outOffset += 4;
                  }
                  samples = swapped;
               }
            }
            // An empty result, from a zero length or an incomplete frame, reaches neither the
            // recorder nor the player.
            if (samples.length != 0) {
               // The recorder receives the processed samples even when playback is not running.
               UsbSampleRecorder recorder = this.activity.sampleRecorder;
               // samples goes to the recorder as it is, and nothing later in this method writes to
               // it.
               recorder.append(samples, samples.length);
               PcmPlaybackEngine engine = this.activity.pcmPlaybackEngine;
               int sampleBytes = samples.length;
               // running is checked on every call, so buffers are queued only while the engine
               // reports running.
               if (engine.running && sampleBytes > 0) {
                  // Playback gets its own array, never the one handed to the recorder.
                  byte[] copy = new byte[sampleBytes];
                  System.arraycopy(samples, 0, copy, 0, sampleBytes);
                  // offer does not block. When the 300-buffer queue is full the buffer is dropped
                  // and counted, so a slow player cannot stall the USB read loop.
                  if (!engine.queue.offer(copy)) {
                     // A rejected buffer is counted here. Its samples are already in the recorder,
                     // so a drop affects playback only.
                     engine.droppedBuffers += 1L;
                  }
               }
            }
            return;
         }
         default: {
            // Raw bytes are recorded with no conversion, swapping, playback or pendingBytes
            // handling.
            UsbSampleRecorder recorder = this.activity.sampleRecorder;
            // data is passed with the caller's length, so only the first length bytes are meant to
            // be recorded.
            recorder.append(data, length);
            return;
         }
      }
   }
}
