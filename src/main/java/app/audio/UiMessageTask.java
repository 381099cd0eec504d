/*
 * Carries one log line from ReaderCallback.log to the UI thread, where run passes message to
 * MainActivity.appendLog. IsoNativeTest reads the public message field while the task waits in the
 * main looper's queue, so it can detect a line before it is shown.
 */
package app.audio;

import com.example.usbaudiomonitor.MainActivity;

/**
 * Runnable that appends message to the activity log. Every kind, including values outside 0 to 8,
 * makes the same appendLog call, so kind never changes the outcome here.
 */
public final class UiMessageTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    /**
     * Final and set once, so a queued task still holds the text it was built with.
     */
    public final String message;

    /**
     * The parameter order is activity, message, kind, which differs from the field order. Callers
     * must pass the message before the kind.
     */
    public UiMessageTask(MainActivity activity, String message, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        int i = this.kind;
        String str = this.message;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                mainActivity.appendLog(str);
                break;
            case 1:
                mainActivity.appendLog(str);
                break;
            case 2:
                mainActivity.appendLog(str);
                break;
            case 3:
                mainActivity.appendLog(str);
                break;
            case 4:
                mainActivity.appendLog(str);
                break;
            case 5:
                mainActivity.appendLog(str);
                break;
            case 6:
                mainActivity.appendLog(str);
                break;
            case 7:
                mainActivity.appendLog(str);
                break;
            case 8:
                mainActivity.appendLog(str);
                break;
            default:
                mainActivity.appendLog(str);
                break;
        }
    }
}
