/*
 * Runs the app headless as a plain Java program. main hands this class to JUnitCore, whose
 * Robolectric runner calls launch. launch builds MainActivity, walks its window's view tree and
 * prints the text of every shown TextView.
 */
package com.example.usbaudiomonitor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric, the Android host here, as Android does
 * (create, start, resume), then prints what the screen shows and whether the activity finished.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit status is 0 only when launch passed, and each failure's trace is printed before
        // exiting.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StringBuilder screen = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), screen);
        System.out.println("Screen: " + (screen.length() == 0 ? "(nothing shown)" : screen));
        System.out.println("Finished: " + activity.isFinishing());
    }

    private static void collectText(View view, StringBuilder screen) {
        // isShown also requires every ancestor to be visible, so text inside hidden containers is
        // skipped.
        if (view instanceof TextView && view.isShown()) {
            screen.append('\n').append(((TextView) view).getText());
        }
        // Children are visited in child index order, and each subtree is finished before its next
        // sibling starts.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
