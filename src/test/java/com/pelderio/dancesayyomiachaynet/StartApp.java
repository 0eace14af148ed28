/*
 * Runs the nested Launch test through JUnitCore from main, so the launcher activity is built under
 * Robolectric without an IDE test runner. Launch prints the launcher's title and one indented line
 * per adapter entry. Failure traces go to stderr, and the exit code is 0 on success and 1
 * otherwise.
 */
package com.pelderio.dancesayyomiachaynet;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric, its host here, and prints what the launcher's screen lists (README). */
public class StartApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() {
            // setup() takes the activity through create, start and resume to visible before its
            // adapter is read.
            Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
            ListAdapter entries = launcher.getListAdapter();
            System.out.println(launcher.getTitle());
            for (int i = 0; i < entries.getCount(); i++) {
                System.out.println("  " + entries.getItem(i));
            }
        }
    }
}
