package app.audio;

import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class PcmPlaybackEngine {
   public final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>(300);
   public Thread playbackThread;
   public AudioTrack audioTrack;
   public volatile boolean running;
   public long droppedBuffers;
   public long totalFrames;
   public volatile long bytesQueued;
   public volatile long bytesWritten;

   /**
    * running is cleared first so the thread can leave its loop. The join waits at most 500 ms, so
    * the thread may still be alive afterwards.
    */
   public final void stop() throws InterruptedException {
      this.running = false;
      Thread thread = this.playbackThread;
      if (thread != null) {
         thread.join(500L);
      }

      this.playbackThread = null;
      this.queue.clear();
      AudioTrack track = this.audioTrack;
      if (track != null) {
         // Failures while pausing, flushing or stopping are ignored, so release always runs.
         try {
            track.pause();
            track.flush();
            track.stop();
         } catch (Exception ignored) {
         }

         track.release();
         this.audioTrack = null;
      }
   }

   /**
    * Runs on the playback thread while running: writes each S16 stereo buffer that the converting
    * ReaderCallback queued to the track and counts the bytes written. The poll waits at most
    * 100 ms, so the loop sees running turn false.
    */
   public final void playbackLoop(AudioTrack track) {
      while (this.running) {
         byte[] buffer;
         try {
            buffer = this.queue.poll(100L, TimeUnit.MILLISECONDS);
         } catch (InterruptedException e) {
            return;
         }
         if (buffer != null) {
            int written = track.write(buffer, 0, buffer.length);
            if (written > 0) {
               this.bytesWritten += written;
            }
         }
      }
   }
}
