package com.cyridor.app.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.personinfo.ProfileTest;
import com.cyridor.app.activity.pay.PayFlow;
import com.cyridor.app.bean.PTAuthImageKey;
import com.cyridor.app.bean.PTAuthJob;
import com.cyridor.app.fx.MyPersonalDataActivity;
import com.cyridor.app.fx.PersonalDataActivity;
import com.cyridor.app.fx.PersonalDataEditActivity;
import com.cyridor.app.model.PTJobAuthentication;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.widget.rollerview.LoopView;
import com.cyridor.app.widget.wheelview.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import cn.finalteam.galleryfinal.PhotoSelectActivity;
import standin.DeviceImages;
import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A work history entry is added (its end no earlier than its start) and shows in the work history. */
@RunWith(RobolectricTestRunner.class)
public class WorkHistoryTest extends InstalledApp {

    /**
     * Both dates come from one year wheel and one finish button shared by the start and end
     * pickers, so each pick depends on what the wheel still holds from the one before.
     */
    @Test
    public void addedWorkShowsInTheWorkHistory() {
        // No other test in this file uses this number, which keeps this account's work history
        // apart on the shared server.
        StandIn.Peer me = PayFlow.signedIn("13800000185", 0);
        // as AlertUserInfoActivity's "add work" opens it
        WorkHistoryAddActivity add = Robolectric.buildActivity(WorkHistoryAddActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WorkHistoryAddActivity.class)
                        .putExtra("flag", "add").putExtra("uid", me.name)).setup().get();
        ((EditText) add.findViewById(R.id.work_history_add_company_text)).setText("时间科技");
        ((EditText) add.findViewById(R.id.work_history_add_position_text)).setText("产品经理");
        ((EditText) add.findViewById(R.id.work_history_add_content)).setText("负责服务发布");
        // Looked up once, because the same wheel serves whichever date field was tapped last.
        WheelView year = (WheelView) add.findViewById(R.id.select_time_year);
        // The expected strings are computed from the current year in GMT+8 rather than fixed, so
        // they hold in any year.
        android.text.format.Time clock = new android.text.format.Time("GMT+8");
        clock.setToNow();
        int now = clock.year;

        add.findViewById(R.id.work_history_add_time1_text).performClick();
        // The assertion below reads item 3 as three years back; the month wheel stays at its first
        // item, hence "-01".
        year.setCurrentItem(3);
        add.findViewById(R.id.select_time_finish).performClick();
        assertEquals((now - 3) + "-01", text(add, R.id.work_history_add_time1_text));

        // an end in the start's month is refused
        add.findViewById(R.id.work_history_add_time2_text).performClick();
        // The wheel still holds item 3 and month 01 from the start pick, so this end would equal
        // the start and the field stays empty.
        add.findViewById(R.id.select_time_finish).performClick();
        assertEquals("", text(add, R.id.work_history_add_time2_text));
        // Item 1 is one year back, which is two years after the start, so this end is accepted.
        year.setCurrentItem(1);
        add.findViewById(R.id.select_time_finish).performClick();
        assertEquals((now - 1) + "-01", text(add, R.id.work_history_add_time2_text));

        // The screen closes itself after the commit, so the list below is built once the entry is
        // stored.
        add.findViewById(R.id.work_history_add_commit_btn).performClick();
        PayFlow.waitFor(add::isFinishing);

        // as UserinfoDetails1Activity's "more" opens the list
        WorkHistoryActivity history = Robolectric.buildActivity(WorkHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WorkHistoryActivity.class).putExtra("uid", me.name))
                .setup().get();
        LinearLayout list = (LinearLayout) history.findViewById(R.id.work_history_list);
        // Rows are added only after the list loads from the server, so an immediate child count
        // would be 0.
        PayFlow.waitFor(() -> list.getChildCount() > 0);
        assertEquals("时间科技", ((TextView) list.getChildAt(0).findViewById(R.id.work_history_list_item_company)).getText().toString());
        // The time row joins start and end with " - ", here three years back and one year back,
        // each with month 01.
        assertEquals((now - 3) + "-01 - " + (now - 1) + "-01",
                ((TextView) list.getChildAt(0).findViewById(R.id.work_history_list_item_time)).getText().toString());
    }

    @Test
    public void editButtonOfMyPersonalDataOpensTheEditScreen() {
        PayFlow.signedIn("13800000188", 0);
        // the edit button in the personal data screen's bar can be tapped and opens the edit screen
        MyPersonalDataActivity data = Robolectric.buildActivity(MyPersonalDataActivity.class).setup().get();
        // The button sits in the support action bar's custom view, so it is looked up there.
        View edit = data.getSupportActionBar().getCustomView().findViewById(R.id.btn_editdata);
        assertTrue(edit.isEnabled());
        // Robolectric's clickOn refuses a view that isn't shown or enabled, unlike a plain
        // performClick.
        ShadowView.clickOn(edit);
        PayFlow.next(data, PersonalDataEditActivity.class);
    }

    /**
     * The pager has one page for the avatar alone and two once a photo is added and the edit
     * screen's broadcast makes the screen reload.
     */
    @Test
    public void myPersonalDataShowsTheNewPhotosAfterAnEdit() {
        PayFlow.signedIn("13800000361", 0);
        PTProfile profile = PTProfile.getLocalCurrentUserProfile();
        profile.setAvator("http://127.0.0.1:1/a.jpg");
        AtomicReference<Boolean> saved = new AtomicReference<>();
        profile.save(saved::set, false);
        PayFlow.waitFor(saved::get);
        // as the host opens one's own personal data
        PersonalDataActivity data = Robolectric.buildActivity(PersonalDataActivity.class).setup().get();
        ViewPager pager = data.findViewById(R.id.pager);
        // The adapter is set only after the profile loads, hence the null check before the count.
        PayFlow.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);

        // a photo added on the edit screen, which tells the open screens when it closes
        profile.setUserIcon(Arrays.asList("http://127.0.0.1:1/b.jpg"));
        // Cleared so that the wait below sees this second save's result rather than the first
        // one's value.
        saved.set(null);
        profile.save(saved::set, false);
        PayFlow.waitFor(saved::get);
        // Stands in for the edit screen closing; the personal data screen reloads on this action.
        data.sendBroadcast(new Intent(PersonalDataEditActivity.action));
        PayFlow.waitFor(() -> pager.getAdapter().getCount() == 2);
    }

    /**
     * Passes if handling the edit broadcast after a failed load throws nothing while the looper
     * runs it.
     */
    @Test
    public void personalDataThatFailedToLoadOutlivesTheClosingOfAnEdit() {
        PayFlow.signedIn("13700080005", 0);
        // as the host opens the personal data of a user whom the server doesn't know: the load fails
        PersonalDataActivity data = Robolectric.buildActivity(PersonalDataActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PersonalDataActivity.class)
                        .putExtra(PersonalDataActivity.EXTRA_NAME, "13700080006")).setup().get();
        // The waiting view going away marks the end of the failed load.
        PayFlow.waitFor(() -> data.findViewById(R.id.waiting).getVisibility() == View.GONE);
        // the edit screen tells the open screens when it closes
        data.sendBroadcast(new Intent(PersonalDataEditActivity.action));
        // Runs the receiver's posted work inside the test, so an exception caused by the missing
        // data fails it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One user stores a service that anyone can read. Another user signs in and opens the first
     * user's personal data, which should list exactly that service.
     */
    @Test
    public void personalDataShowsTheTimeServicesOfItsUser() {
        // Signed up but not signed in: only the owner's account is needed, to post the service.
        StandIn.Peer seller = StandIn.signUp("13700080003", "pw80003");
        // saved as the app saves a service: readable by everyone
        seller.call("POST", "/document/service", StandIn.json("doc", StandIn.json("tag", "英语口语", "t", "0",
                "d", "一对一练口语", "p", 50.0, "s", 0), "acl", StandIn.json("anonymous", "READ")));
        // Signing in afterwards makes this second user the app's current user.
        PayFlow.signedIn("13700080004", 0);
        // as the host opens another user's personal data
        PersonalDataActivity data = Robolectric.buildActivity(PersonalDataActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PersonalDataActivity.class)
                        .putExtra(PersonalDataActivity.EXTRA_NAME, seller.name)).setup().get();
        LinearLayout rows = data.findViewById(R.id.all_services_layout);
        // Exactly one row is expected, for the one service posted above.
        PayFlow.waitFor(() -> rows.getChildCount() == 1);
        assertEquals("英语口语", ((TextView) rows.getChildAt(0).findViewById(R.id.tag)).getText().toString());
    }

    /** Saves with a number someone has already, which is refused, then with a free one, which closes the screen. */
    private static void saveRefusedThenWith(PersonalDataEditActivity edit, String taken, String free) {
        // The taken number is typed first, so the server refuses this save.
        PayFlow.type(edit, R.id.et_personal_number, taken);
        edit.findViewById(R.id.btn_personal_preserve).performClick();
        // The waiting view going away marks the refusal; pressing again only after it keeps the
        // two saves apart.
        PayFlow.waitFor(() -> edit.findViewById(R.id.sip_init_waiting).getVisibility() == View.GONE);
        PayFlow.type(edit, R.id.et_personal_number, free);
        edit.findViewById(R.id.btn_personal_preserve).performClick();
        // With the free number the save succeeds and the screen finishes.
        PayFlow.waitFor(edit::isFinishing);
    }

    /**
     * Adds an avatar and a photo from an album holding one image, gets the taken-username refusal,
     * then checks that both images reached the saved profile after the corrected save.
     */
    @Test
    public void newAvatarAndPhotoAreSavedOnceATakenUsernameIsCorrected() throws Exception {
        StandIn.Peer other = StandIn.signUp("13800000362", "pw362");
        StandIn.Peer me = PayFlow.signedIn("13800000363", 0);
        MyPersonalDataActivity data = Robolectric.buildActivity(MyPersonalDataActivity.class).setup().get();
        ShadowView.clickOn(data.getSupportActionBar().getCustomView().findViewById(R.id.btn_editdata));
        PersonalDataEditActivity edit = PayFlow.next(data, PersonalDataEditActivity.class);
        // A few bytes in the cache dir serve as the device's only picture for the album.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
        Files.write(photo.toPath(), "photo".getBytes("UTF-8"));
        DeviceImages.holding(photo.getPath());
        // a device has a folder for native libraries (Fresco's SoLoader looks there)
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = photo.getParent();
        // an avatar, then a photo: each from the add tile and the album, the device's one photo
        GridView photos = edit.findViewById(R.id.noScrollgridview);
        // n is both the grid position and the id: 0 is tapped for the avatar, 1 for the photo.
        for (int n = 0; n < 2; n++) {
            photos.performItemClick(photos, n, n);
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.item_popupwindows_Photo).performClick();
            PhotoSelectActivity picker = PayFlow.next(edit, PhotoSelectActivity.class);
            // The picker's views are reached by position: the root's last child is the image grid,
            // and the second child of its first child ends the pick. A change to the picker's
            // layout breaks this loop.
            ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
            ((GridView) root.getChildAt(root.getChildCount() - 1)).performItemClick(null, 0, 1);
            ((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick();
        }
        // The save succeeds only on the retry, so both images must survive the refused first
        // attempt.
        saveRefusedThenWith(edit, other.name, "zhang2025");
        JSONObject saved = ProfileTest.registered(me);
        // A value longer than 3 characters shows that an avatar was stored rather than left empty.
        assertTrue(saved.optString("avator").length() > 3);
        assertTrue(saved.optJSONArray("userIcon").length() > 0);
    }

    /**
     * Stores the avatar (none when null) and photos in the signed-in user's profile, then opens the edit screen as
     * MyPersonalDataActivity's edit button does, once its grid shows the stored ones (with its add tile) as cells.
     */
    private static ActivityController<PersonalDataEditActivity> editStored(int cells, String avatar, String... photos) {
        // cells counts the add tile: an avatar and one photo give 3, and no avatar with one photo
        // gives 2.
        PTProfile profile = PTProfile.getLocalCurrentUserProfile();
        profile.setAvator(avatar);
        profile.setUserIcon(Arrays.asList(photos));
        AtomicReference<Boolean> stored = new AtomicReference<>();
        profile.save(stored::set, false);
        PayFlow.waitFor(stored::get);
        // The controller is returned rather than the activity, so callers can drive the screen
        // through pause, stop and destroy.
        ActivityController<PersonalDataEditActivity> screen = Robolectric.buildActivity(PersonalDataEditActivity.class).setup();
        GridView grid = screen.get().findViewById(R.id.noScrollgridview);
        // Waits until the adapter holds the stored images, so callers start from a filled grid.
        PayFlow.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == cells);
        return screen;
    }

    /**
     * A photo kept from the stored profile must appear once in userIcon, even though save is
     * pressed twice.
     */
    @Test
    public void aKeptPhotoIsSavedOnceWhenSaveIsPressedAgain() {
        StandIn.Peer other = StandIn.signUp("13700080001", "pw80001");
        StandIn.Peer me = PayFlow.signedIn("13700080002", 0);
        ActivityController<PersonalDataEditActivity> screen = editStored(3, "http://127.0.0.1:1/a.jpg", "http://127.0.0.1:1/b.jpg");
        saveRefusedThenWith(screen.get(), other.name, "li80002");
        // Running the screen to destroy lets anything it does on closing happen before the saved
        // profile is read.
        screen.pause().stop().destroy();
        JSONObject saved = ProfileTest.registered(me);
        // One entry: the second press did not append the kept photo again.
        assertEquals(1, saved.optJSONArray("userIcon").length());
    }

    /**
     * The answer to the username change is held until after the save message, and the screen must
     * still finish.
     */
    @Test
    public void aUsernameChangeThatAnswersAfterTheSaveMessageIsSaved() {
        PayFlow.signedIn("13700120001", 0);
        PersonalDataEditActivity edit = Robolectric.buildActivity(PersonalDataEditActivity.class).setup().get();
        PayFlow.type(edit, R.id.et_personal_number, "wang120001");
        // the server answers the username change only after the save message (posted 1.5 s after the press)
        StandIn.whileServerWaits(() -> {
            edit.findViewById(R.id.btn_personal_preserve).performClick();
            // A condition that is never true just waits out 2500 ms, longer than the 1.5 s before
            // the save message.
            StandIn.waitFor(() -> false, 2500);
        });
        PayFlow.waitFor(edit::isFinishing);
    }

    /**
     * The day wheel must reset when a month that lacks the chosen day is picked.
     */
    @Test
    public void aBirthdayTakesTheDayThatTheWheelShowsAfterTheMonthChanges() {
        PayFlow.signedIn("13700120002", 0);
        PersonalDataEditActivity edit = Robolectric.buildActivity(PersonalDataEditActivity.class).setup().get();
        edit.findViewById(R.id.tv_personal_birthday).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // the 31st, then February: the day wheel goes back to the 1st
        ChangeUserPasswordTest.scrollTo((LoopView) popup.findViewById(R.id.loopview_day), 30);
        ChangeUserPasswordTest.scrollTo((LoopView) popup.findViewById(R.id.loopview_month), 1);
        popup.findViewById(R.id.btn_finish).performClick();
        // Day 1 is expected here, not the last day of February.
        assertEquals("1896-2-1", text(edit, R.id.tv_personal_birthday));
    }

    /**
     * Without an avatar, the stored photo must stay a photo and not become the avatar.
     */
    @Test
    public void photosOfAProfileWithoutAnAvatarStayPhotosWhenSaved() {
        StandIn.Peer me = PayFlow.signedIn("13700120003", 0);
        // Two cells: the one photo and the add tile.
        ActivityController<PersonalDataEditActivity> screen = editStored(2, null, "http://127.0.0.1:1/b.jpg");
        PersonalDataEditActivity edit = screen.get();
        edit.findViewById(R.id.btn_personal_preserve).performClick();
        PayFlow.waitFor(edit::isFinishing);
        screen.pause().stop().destroy();
        JSONObject saved = ProfileTest.registered(me);
        assertNotEquals("http://127.0.0.1:1/b.jpg", saved.optString("avator"));
        assertEquals(1, saved.optJSONArray("userIcon").length());
    }

    /**
     * A certification whose text was rejected and whose photos were accepted can be sent again
     * with new text only, and the screen then closes.
     */
    @Test
    public void certificationWithOnlyItsTextRejectedIsSentAgain() {
        PayFlow.signedIn("13836140001", 0);
        // as AuthenticationActivity opens a certification whose text was rejected and whose photos were accepted
        PTJobAuthentication rejected = new PTJobAuthentication();
        rejected.setStatus(PTJobAuthentication.StatusFailed);
        PTAuthJob job = new PTAuthJob();
        job.setName("张三");
        job.setJobTitle("工程师");
        job.setStatus(-1);
        rejected.setAuthJob(job);
        PTAuthImageKey front = new PTAuthImageKey();
        front.setImageKey("front.jpg");
        front.setStatus(1);
        rejected.setJobFrontKey(front);
        PTAuthImageKey hand = new PTAuthImageKey();
        hand.setImageKey("hand.jpg");
        hand.setStatus(1);
        rejected.setJobHandKey(hand);
        // a device has a folder for native libraries (Fresco's SoLoader looks there)
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                RuntimeEnvironment.getApplication().getCacheDir().getPath();
        PositionCertificationActivity screen = Robolectric.buildActivity(PositionCertificationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PositionCertificationActivity.class)
                        .putExtra("PositionCertification", rejected)).setup().get();
        ((EditText) screen.findViewById(R.id.et_id_card_number)).setText("高级工程师");
        // The save must go through with the accepted photos left as they are.
        screen.findViewById(R.id.btn_personal_preserve).performClick();
        // The screen finishing marks the resubmission as accepted.
        PayFlow.waitFor(screen::isFinishing);
    }
}
