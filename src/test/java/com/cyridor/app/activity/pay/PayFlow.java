package com.cyridor.app.activity.pay;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.cyridor.app.R;
import com.cyridor.app.model.PTProfile;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the pay screens: a signed-in user, screens the app starts, the wallet on the server. */
public final class PayFlow {
    private PayFlow() {
    }

    /** A registered user signed in on the app, with the wallet credited by the server. */
    public static StandIn.Peer signedIn(String phone, double credit) {
        StandIn.Peer peer = StandIn.signUp(phone, "pw" + phone);
        if (credit > 0) {
            StandIn.server().credit(peer.name, credit);
        }
        login(peer);
        return peer;
    }

    /** Signs the user in on the app (again: the app then holds the user's current scopes). */
    public static void login(StandIn.Peer peer) {
        AtomicReference<HubResult<HubUser>> login = new AtomicReference<>();
        HubUser.withUserName(peer.name).setPassword(peer.password).login(login::set);
        assertEquals(true, waitFor(() -> login.get() == null ? null : login.get().isSuccess()));
    }

    /** The pay password set as the app sets it (PTProfile with the password encoded). */
    public static void payPassword(String password) {
        AtomicReference<Boolean> saved = new AtomicReference<>();
        PTProfile profile = PTProfile.getLocalCurrentUserProfile();
        profile.setPayPassword(password);
        profile.save(saved::set, true);
        assertEquals(true, waitFor(saved::get));
    }

    /** The user's wallet on the server. */
    public static double wallet(StandIn.Peer peer) {
        JSONObject me = peer.call("GET", "/user/me", null).optJSONObject("data");
        return me.optJSONObject("scopes").optJSONObject("PRIVATE").optDouble("_wallet");
    }

    /** Runs the main looper until the value is there (at most 20 s). */
    public static <T> T waitFor(Supplier<T> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // the app's own delays (dialogs, "finish after 1 s") pass on the looper's clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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

    /** Opens the screen that the activity, or the app's context (NEW_TASK), started next. */
    public static <A extends Activity> A next(Activity from, Class<A> expected) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = waitFor(() -> {
            Intent i = from == null ? null : shadowOf(from).getNextStartedActivity();
            return i != null ? i : shadowOf(app).getNextStartedActivity();
        });
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Types the text into the screen's field. */
    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Types the digits on the pay-password keypad. */
    public static void typePayPassword(Activity keypad, String digits) {
        int[] keys = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6,
                R.id.btn_7, R.id.btn_8, R.id.btn_9};
        for (char c : digits.toCharArray()) {
            keypad.findViewById(keys[c - '0']).performClick();
        }
    }

    /** The auth code the server issues for the phone on the request (not an earlier one). */
    public static String newAuthCode(String phone, Runnable request) {
        String before = StandIn.server().lastAuthCode(phone);
        request.run();
        return waitFor(() -> {
            String code = StandIn.server().lastAuthCode(phone);
            return code != null && !code.equals(before) ? code : null;
        });
    }
}
