/*
 * Covers two screens: ChangeUserPasswordActivity, which changes the login password with a newly
 * sent phone code, and NotDisturbModeActivity, whose start time is set through a wheel popup. Both
 * tests sign a user in through PayFlow and poll with PayFlow.waitFor. The password test sends a
 * value that is too short and then an accepted one, and checks that the old password is refused
 * and the new one signs in. The wheel test confirms a scrolled time and then an unscrolled one,
 * and after the screen is destroyed reads the stored settings back. scrollTo drags a LoopView with
 * synthetic touch events until a chosen item is selected.
 */
package com.cyridor.app.activity;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.pay.PayFlow;
import com.cyridor.app.fx.NotDisturbModeActivity;
import com.cyridor.app.model.PTSettings;
import com.cyridor.app.utils.Pwdmd5Utils;
import com.cyridor.app.widget.rollerview.LoopView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

import standin.StandIn;

import static com.cyridor.app.activity.pay.PayFlow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The login password changed with the code sent to the user's phone; a malformed one refused; the do-not-disturb times. */
@RunWith(RobolectricTestRunner.class)
public class ChangeUserPasswordTest extends InstalledApp {

    @Test
    public void passwordIsChangedWithThePhoneCode() {
        String phone = "13800000182";
        // The account is signed up with the md5 of the old password and logged in before the
        // screen is built, because the screen reads the signed-in account's phone.
        PayFlow.login(StandIn.signUp(phone, Pwdmd5Utils.md5("old123")));
        // as fx/ChangePasswordActivity opens it
        ChangeUserPasswordActivity change = Robolectric.buildActivity(ChangeUserPasswordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangeUserPasswordActivity.class)).setup().get();
        // Waits until the phone number is shown, which means the account has loaded before a code
        // is requested.
        PayFlow.waitFor(() -> phone.equals(((TextView) change.findViewById(R.id.tv_phonenumber)).getText().toString()));
        // The code issued at sign-up is kept so that the wait below returns only a code requested
        // from this screen.
        String signupCode = StandIn.server().lastAuthCode(phone);
        change.findViewById(R.id.btn_get_verification_code).performClick();
        // The lambda returns null while there is no code or it is still the sign-up one; the first
        // different code is typed into the code field.
        type(change, R.id.et_verification_code, PayFlow.waitFor(() -> {
            String code = StandIn.server().lastAuthCode(phone);
            return code != null && !code.equals(signupCode) ? code : null;
        }));

        // "ab1" has only three characters and is refused: the screen stays open.
        type(change, R.id.et_newpassword, "ab1");
        change.findViewById(R.id.btn_submit).performClick();
        assertFalse(change.isFinishing());

        type(change, R.id.et_newpassword, "newpw2026");
        change.findViewById(R.id.btn_submit).performClick();
        // The screen finishes only once the change is accepted.
        PayFlow.waitFor(change::isFinishing);
        Screens.oldRefusedNewSignsIn(phone, "old123", "newpw2026");
    }

    @Test
    public void doNotDisturbStartConfirmedUnscrolledIsTheShownMidnight() {
        // Signs in a new user, so the settings the screen loads and saves belong to that account.
        PayFlow.signedIn("13800000183", 0);
        // as fx/MyselfSettingActivity's rl_myself_disturbance opens it
        ActivityController<NotDisturbModeActivity> screen = Robolectric.buildActivity(NotDisturbModeActivity.class).setup();
        NotDisturbModeActivity dnd = screen.get();
        // Waits for the loading view to be gone, so the stored times are shown before the
        // start-time row is tapped.
        PayFlow.waitFor(() -> dnd.findViewById(R.id.waiting).getVisibility() == View.GONE);
        dnd.findViewById(R.id.rl_starttime).performClick();
        // The wheel popup is the latest PopupWindow the application shadow has recorded.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Moves the hour wheel to item 7; once confirmed, the start time reads "07:00".
        scrollTo((LoopView) popup.findViewById(R.id.loopview_hour), 7);
        popup.findViewById(R.id.btn_finish).performClick();
        assertEquals("07:00", text(dnd, R.id.tv_starttime));

        // reopened, the wheels show 00:00; confirmed as they are, 00:00 is shown and saved
        dnd.findViewById(R.id.rl_starttime).performClick();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The reopened hour wheel is at item 0, not at the 7 just confirmed.
        assertEquals(0, ((LoopView) popup.findViewById(R.id.loopview_hour)).getSelectedItem());
        popup.findViewById(R.id.btn_finish).performClick();
        assertEquals("00:00", text(dnd, R.id.tv_starttime));
        // The stored value is checked only after the screen has gone through pause, stop and
        // destroy.
        screen.pause().stop().destroy();
        PayFlow.waitFor(() -> {
            // The fetch callback stores its result in the AtomicReference, and the inner waitFor
            // polls until that result is set. The outer wait fetches again until the begin time
            // reads "00:00".
            AtomicReference<PTSettings> stored = new AtomicReference<>();
            PTSettings.fetchSettings(stored::set);
            return "00:00".equals(PayFlow.waitFor(stored::get).getDndBeginTime());
        });
    }

    /** Drags the wheel up, as a finger does, until the item is in its middle row. */
    static void scrollTo(LoopView wheel, int item) {
        // Every event uses the same down time and event time.
        long t = SystemClock.uptimeMillis();
        // The drag starts at y = 1000, and each MOVE goes 2 pixels up; e.g. reaching an item after
        // 30 moves leaves y at 940 for the UP event.
        float y = 1000;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        while (wheel.getSelectedItem() != item) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y -= 2, 0));
        }
        // Lifting the finger at the last position ends the drag, with the target item selected.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
    }
}
