/*
 * Handles a long press by stepping the activity back to the previous input interface, the reverse
 * of click code 8.
 */
package app.audio;

import android.view.View;

import com.example.usbaudiomonitor.MainActivity;

    public final class ActivityLongClickListener implements View.OnLongClickListener {
        public final MainActivity activity;

        public ActivityLongClickListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override // android.view.View.OnLongClickListener
        public final boolean onLongClick(View view) {
            activity.previousInputInterface();
            // Returning true marks the long press as consumed.
            return true;
        }
    }
