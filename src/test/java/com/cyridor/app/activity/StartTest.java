/*
 * Walks a first app start through the splash, the guide and the login screen, then makes a second
 * start that skips the guide. For that, whether the guide was shown has to persist from the first
 * start into the second.
 */
package com.cyridor.app.activity;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.cyridor.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The start — splash, the guide on the first run, then the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsTheGuideThenTheLoginScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing is started at once: the splash moves on only after a delay.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Robolectric's paused main looper runs delayed tasks only when advanced, and 3 s covers
        // the splash's delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        GuideActivity guide = Screens.next(splash, GuideActivity.class);

        ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_guide);
        View enter = guide.findViewById(R.id.tv_guide);
        // The last page is count - 1; with 3 pages that is item 2, and the enter view is expected
        // to be visible there.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        assertEquals(View.VISIBLE, enter.getVisibility());
        enter.performClick();

        LoginActivity login = Screens.next(guide, LoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());

        // the guide is shown once: the next start goes from the splash to the login screen
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The same delay is needed again before the splash decides where to go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Screens.next(again, LoginActivity.class);
    }
}
