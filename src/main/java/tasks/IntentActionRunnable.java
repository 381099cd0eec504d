/*
 * Carries an intent to the UI thread, where run hands MainActivity.setInputInterface a boxed index
 * or null.
 */
package tasks;

import android.content.Intent;

import com.example.usbaudiomonitor.MainActivity;

/**
 * Runs an action that needs the whole intent on the UI thread. An int extra "index" forces that
 * input interface; without it the input interface goes back to AUTO.
 */
public final class IntentActionRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public final Intent intent;

    public IntentActionRunnable(MainActivity activity, int kind, Intent intent) {
        this.activity = activity;
        this.kind = kind;
        this.intent = intent;
    }

    @Override
    public final void run() {
        // hasExtra is checked first because getIntExtra would return the default 0 and force #0
        // instead of AUTO.
        activity.setInputInterface(intent.hasExtra("index") ? Integer.valueOf(intent.getIntExtra("index", 0)) : null);
    }
}
