package com.cyridor.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.zenmeza.android.sdk.SdkTestSupport;
import com.cyridor.app.utils.Pwdmd5Utils;
import com.cyridor.app.utils.SharedPrefsUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.util.function.Supplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the screens as the app starts them: follows started intents and waits for background
 * HTTP and MQTT results that arrive on the main looper.
 */
final class Screens {
    private Screens() {
    }

    /**
     * The app as installed on a phone that has shown the guide: Android binds the chat's MQTT
     * service (Robolectric needs to be told), the SDK's singletons belong to this test's app.
     */
    static void installedApp() {
        SdkTestSupport.bindMqttService();
        SharedPrefsUtil.putBoolean(RuntimeEnvironment.getApplication(), "isguide", true);
    }

    /** Drops the SDK's singletons, which would otherwise keep the finished test's app. */
    static void uninstall() {
        SdkTestSupport.resetManagers();
    }

    /** A user who registered earlier: signed up on the server with the password the app sends. */
    static void knownUser(String phone, String password) {
        standin.StandIn.signUp(phone, Pwdmd5Utils.md5(password));
    }

    /** From the launcher to the login screen. */
    static LoginActivity openLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return next(splash, LoginActivity.class);
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    static <T> T waitFor(Supplier<T> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the activity starts another one and opens it. */
    static <A extends Activity> A next(Activity from, Class<A> expected) {
        Intent intent = waitFor(() -> shadowOf(from).getNextStartedActivity());
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + ", expected " + expected.getName());
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** A user registered earlier with this password logs in on the login screen and reaches the home screen. */
    static MainActivity signIn(String phone, String password) {
        LoginActivity login = openLogin();
        LoginTest.typeAndLogin(login, phone, password);
        return next(login, MainActivity.class);
    }

    /** On the login screen the old password is refused, then the new one reaches the home screen. */
    static void oldRefusedNewSignsIn(String phone, String old, String now) {
        LoginActivity login = openLogin();
        LoginTest.typeAndLogin(login, phone, old);
        String failed = login.getString(com.cyridor.app.R.string.login_failed);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        LoginTest.typeAndLogin(login, phone, now);
        next(login, MainActivity.class);
    }

    /**
     * A new phone for the next test: the app's local database and contact manager are singletons
     * made once per process with the application of that time.
     */
    static void freshDatabase() {
        for (Class<?> c : new Class<?>[] {com.cyridor.app.db.DbOpenHelper.class, com.cyridor.app.db.ContacterDao.class,
                com.cyridor.app.manager.PTContactManager.class}) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The settings, as the home map's left drawer (MyselfFragment, "设置") opens them. */
    static SettingActivity openSettings(MainActivity main) {
        waitFor(() -> main.findViewById(com.cyridor.app.R.id.rl_myself) != null);
        main.findViewById(com.cyridor.app.R.id.rl_myself).performClick();
        return next(main, SettingActivity.class);
    }
}
