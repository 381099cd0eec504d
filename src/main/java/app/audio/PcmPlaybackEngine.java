package app.audio;

import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingQueue;

public final class PcmPlaybackEngine {
   public final LinkedBlockingQueue queue = new LinkedBlockingQueue(300);
   public Thread thread;
   public AudioTrack track;
   public volatile boolean running;
   public long droppedBuffers;
   public long totalFrames;

   /**
    * running is cleared first so the thread can leave its loop. The join waits at most 500 ms, so
    * the thread may still be alive afterwards.
    */
   public final void stop() throws InterruptedException {
      this.running = false;
      Thread thread = this.thread;
      if (thread != null) {
         thread.join(500L);
      }

      this.thread = null;
      this.queue.clear();
      AudioTrack track = this.track;
      if (track != null) {
         // Failures while pausing, flushing or stopping are ignored, so release always runs.
         try {
            track.pause();
            track.flush();
            track.stop();
         } catch (Exception ignored) {
         }

         track.release();
         this.track = null;
      }
   }
}
