/*
 * Turns one ReadStats snapshot into a labelled log line and passes it to the activity. The kind
 * set at construction only picks the prefix; both branches append the same five fields in the same
 * order.
 */
package app.audio;

import com.example.usbaudiomonitor.MainActivity;

/**
 * Formats a ReadStats line for the activity log. ReaderCallback posts this task with runOnUiThread, so
 * appendLog runs on the UI thread.
 */
public final class StatsLogTask implements Runnable {
   /**
    * 0 selects the Monitor stats prefix; any other value falls to the default branch and gives
    * Read stats.
    */
   public final int kind;
   public final MainActivity activity;
   public final ReadStats stats;

   public StatsLogTask(MainActivity activity, ReadStats stats, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.stats = stats;
   }

   @Override
   public final void run() {
      ReadStats stats = this.stats;
      MainActivity activity = this.activity;
      switch (this.kind) {
         case 0: {
            StringBuilder message = new StringBuilder("Monitor stats: bytes=");
            message.append(stats.totalBytes);
            message.append(", packets=");
            message.append(stats.packets);
            message.append(", timeouts=");
            message.append(stats.timeouts);
            message.append(", errors=");
            message.append(stats.errors);
            message.append(", elapsedMs=");
            message.append(stats.elapsedMs);
            activity.appendLog(message.toString());
            break;
         }
         default: {
            // Reached for every kind other than 0; for example, kind 1 logs "Read stats:
            // bytes=4096, packets=8, timeouts=0, errors=0, elapsedMs=1000".
            StringBuilder message = new StringBuilder("Read stats: bytes=");
            message.append(stats.totalBytes);
            message.append(", packets=");
            message.append(stats.packets);
            message.append(", timeouts=");
            message.append(stats.timeouts);
            message.append(", errors=");
            message.append(stats.errors);
            message.append(", elapsedMs=");
            message.append(stats.elapsedMs);
            activity.appendLog(message.toString());
         }
      }
   }
}
