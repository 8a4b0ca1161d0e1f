/*
 * Simulates an app launch under Robolectric. It builds the launcher activity, then repeatedly lets
 * the main looper run and follows the next activity started, for at most ten screens. The last
 * screen reached is named, and its visible texts are printed depth-first, with the hint used when
 * a text is empty. Nothing is asserted; the output is for reading.
 */
package com.cyridor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from the manifest's launcher activity (through TimeApplication) against a running
 * stand-in server and prints the visible texts of the screen it reaches. Run on request only:
 * mvn -B test -Dtest=AppStart -Dcyridor.server=127.0.0.1:PORT
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity current = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        // follow each screen the current one starts, until one stays
        for (int i = 0; i < 10; i++) {
            // Four seconds of simulated time lets delayed work on the main looper run before the
            // next started activity is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            Intent next = shadowOf(current).getNextStartedActivity();
            // An intent without a component cannot be built as an activity, so it ends the walk.
            if (next == null || next.getComponent() == null) {
                break;
            }
            current = Robolectric.buildActivity(activityClass(next), next).setup().get();
        }
        System.out.println("== " + current.getClass().getName());
        printTexts(current.getWindow().getDecorView());
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static void printTexts(View view) {
        // A view that is not visible hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The hint takes the place of empty text, so empty input fields still show their
            // label.
            CharSequence s = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (s != null && s.length() > 0) {
                System.out.println(s);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
