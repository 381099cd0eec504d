package com.example.usbaudiomonitor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives the app as its user does: behind the signature check, through its buttons and broadcasts. */
final class AppDriver {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    final MainActivity activity;

    /** Launches MainActivity (which refuses the unsigned start), then starts its UI behind the check. */
    AppDriver() {
        activity = controller.setup().get();
        activity.initUi();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String screen() {
        return activity.outputText.getText().toString();
    }

    String label(int buttonId) {
        return activity.<android.widget.Button>findViewById(buttonId).getText().toString();
    }

    void click(int buttonId) {
        activity.findViewById(buttonId).performClick();
        idle();
    }

    void command(String cmd) {
        command(new Intent("com.example.usbaudiomonitor.CMD").putExtra("cmd", cmd));
    }

    void command(Intent intent) {
        activity.sendBroadcast(intent);
        idle();
    }
}
