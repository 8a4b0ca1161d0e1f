/*
 * Robolectric tests that drive the profile screens from taps to server records: each test signs a
 * user in through PayFlow, builds an activity, clicks its views, and opens each following screen
 * from the intent its shadow recorded. Each test then checks both the texts on screen and what the
 * StandIn server holds. openForResult and returnResult share the static forResult intent, so each
 * child opened for a result must hand its result back before the next one is opened. next drains
 * started intents until it finds the wanted screen, and find walks a view tree depth-first. size
 * and storedSize read objects over HTTP, and identityAuths keeps only the signed-in user's
 * identity documents.
 */
package com.cyridor.app.activity.personinfo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.AuthenticationActivity;
import com.cyridor.app.activity.IdentityAuthenticationActivity;
import com.cyridor.app.activity.InstalledApp;
import com.cyridor.app.activity.MainActivity;
import com.cyridor.app.activity.pay.PayFlow;
import com.cyridor.app.photoalbum.PickOrTakeImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.finalteam.galleryfinal.PhotoSelectActivity;
import standin.DeviceImages;
import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My profile, another user's profile with follow, identity authentication; and their refusals. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends InstalledApp {

    /** The home screen, with the profile tab (MyselfFragment, in the map's left drawer) built. */
    static MainActivity openMain() {
        // setup() runs the activity through create, start and resume; waitFor then holds until the
        // avatar view of the profile tab can be found, so callers can click it at once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PayFlow.waitFor(() -> main.findViewById(R.id.civ_myself_info));
        return main;
    }

    /**
     * Reads the signed-in user's own record and descends data, scopes, REGISTERED; if data or
     * scopes is absent, optJSONObject gives null and the next call throws a NullPointerException.
     */
    public static JSONObject registered(StandIn.Peer peer) {
        return peer.call("GET", "/user/me", null).optJSONObject("data").optJSONObject("scopes").optJSONObject("REGISTERED");
    }

    /**
     * Set by openForResult and read by returnResult; receiveResult matches the reply to this exact
     * intent, so an interleaved second openForResult would make the first child's result go to the
     * wrong request.
     */
    static Intent forResult;

    /** The activity it started for a result, opened; {@link #returnResult} hands its result back. */
    static <A extends Activity> A openForResult(Activity from, Class<A> expected) {
        // Pops the oldest start-for-result the parent recorded; the class-name check fails fast
        // when a tap opened a different screen than expected.
        forResult = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), forResult.getComponent().getClassName());
        // Building the child from the same intent gives it the extras the parent sent.
        return Robolectric.buildActivity(expected, forResult).setup().get();
    }

    static void returnResult(Activity from, Activity child) {
        // Delivers the child's setResult code and data to the parent's onActivityResult; the child
        // must already have set its result, usually by its confirm tap.
        shadowOf(from).receiveResult(forResult, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The screen of this class that the activity started next (intents for other things skipped). */
    static <A extends Activity> A next(Activity from, Class<A> expected) {
        // Each pass consumes started intents in order, skipping implicit ones and other classes;
        // those skipped are gone for good. Returning null when the queue is empty lets waitFor
        // poll again.
        Intent intent = PayFlow.waitFor(() -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && expected.getName().equals(i.getComponent().getClassName())) return i;
            }
            return null;
        });
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    @Test
    public void myProfileIsEditedAndShowsAfterSigningInAgain() {
        StandIn.Peer me = PayFlow.signedIn("13800000171", 0);
        MainActivity main = openMain();
        // Avatar tap opens the profile, whose edit button opens the form that every change below
        // is made on.
        main.findViewById(R.id.civ_myself_info).performClick();
        MyselfInfoActivity info = PayFlow.next(main, MyselfInfoActivity.class);
        info.findViewById(R.id.btn_myselfinfo_ediet).performClick();
        MyselfInfoEditActivity edit = PayFlow.next(info, MyselfInfoEditActivity.class);

        ((EditText) edit.findViewById(R.id.tv_act_myinfoedit_nikename)).setText("小张");
        ((EditText) edit.findViewById(R.id.et_act_myinfoedit_school)).setText("北京大学");
        // The skill row opens SkillsActivity for a result; a skill is typed, added, then confirmed
        // from the title bar before the result is handed back.
        edit.findViewById(R.id.act_myinfo_skill).performClick();
        SkillsActivity skills = openForResult(edit, SkillsActivity.class);
        ((EditText) skills.findViewById(R.id.skill_edittext)).setText("摄影");
        skills.findViewById(R.id.skill_add_btn).performClick();
        skills.findViewById(R.id.publish_title_bar_right_text).performClick();
        returnResult(edit, skills);
        assertEquals("摄影", text(edit, R.id.tv_act_myinfo_skill));
        // a photo from the device goes to the object store
        writePhoto("me.jpg");
        // The add-photo tile opens the picker for a result; writePhoto just registered one device
        // image, so grid position 0 is that file.
        edit.findViewById(R.id.iv_act_myinfo_reladd).performClick();
        PickOrTakeImageActivity picker = openForResult(edit, PickOrTakeImageActivity.class);
        find(picker.getWindow().getDecorView(), GridView.class).performItemClick(null, 0, 1);
        // find returns the first Button in depth-first order, which here is the picker's confirm.
        find(picker.getWindow().getDecorView(), Button.class).performClick();
        returnResult(edit, picker);
        ViewGroup photos = edit.findViewById(R.id.ly_act_myinfo_addphoto);
        // The photo row gains one child once the returned path is taken in.
        PayFlow.waitFor(() -> photos.getChildCount() == 1);
        edit.findViewById(R.id.act_myinfo_profession).performClick();
        SelectPositionActivity positions = openForResult(edit, SelectPositionActivity.class);
        String job = pickFirstTechnologyTitle(positions);
        positions.findViewById(R.id.publish_title_bar_right_text).performClick();
        returnResult(edit, positions);
        assertEquals(job, text(edit, R.id.tv_act_myinfo_profession));
        // Saving finishes the edit screen; only after that are the server fields read back.
        edit.findViewById(R.id.publish_title_bar_right_text).performClick();
        PayFlow.waitFor(edit::isFinishing);
        JSONObject saved = registered(me);
        assertEquals("小张", saved.optString("nickname"));
        // userIcon holds URLs; size fetching more than zero bytes shows the photo reached the
        // object store, and the URL is the failure message.
        String photoUrl = saved.optJSONArray("userIcon").optString(0);
        assertTrue(photoUrl, size(photoUrl) > 0);

        // Signing in again and building MyselfInfoActivity without a userId extra shows the user's
        // own profile, now filled from the server.
        PayFlow.login(me);
        MyselfInfoActivity again = Robolectric.buildActivity(MyselfInfoActivity.class).setup().get();
        assertEquals("小张", text(again, R.id.tv_act_personinfo_nikename));
        assertEquals("北京大学", text(again, R.id.tv_act_myinfo_shcool));
        assertEquals(1, ((ViewGroup) again.findViewById(R.id.ly_act_personinfo_imgelist)).getChildCount());
        // The chosen profession title is the first item of the first tag list, and the skill is
        // the first item of the second.
        ViewGroup jobs = again.findViewById(R.id.act_personinfo_skill_technology);
        assertEquals(job, ((TextView) jobs.getChildAt(0).findViewById(R.id.skill_layout_item_text)).getText().toString());
        ViewGroup majors = again.findViewById(R.id.act_personinfo_skill_technology_2);
        assertEquals("摄影", ((TextView) majors.getChildAt(0).findViewById(R.id.skill_layout_item_text)).getText().toString());
        // the honor row opens the honor level with the profile's score
        again.findViewById(R.id.ly_act_personinfo_fen).performClick();
        MyHonorActivity honor = next(again, MyHonorActivity.class);
        // The profile shows the score with the 分 suffix and the honor screen shows the bare
        // number, for example 80分 against 80.
        assertEquals(text(again, R.id.tv_act_personinfo_fen), text(honor, R.id.tv_act_myhonor_fen) + "分");
        // its rules, and the explanation of the level tapped there
        honor.findViewById(R.id.publish_title_bar_right_img).performClick();
        HonorRuleActivity rules = next(honor, HonorRuleActivity.class);
        rules.findViewById(R.id.ry_act_honor_2).performClick();
        // Tapping the second level row shows the second explanation panel and hides the first.
        ExplainHonorActivity explain = next(rules, ExplainHonorActivity.class);
        assertEquals(View.VISIBLE, explain.findViewById(R.id.act_explainhon_2).getVisibility());
        assertEquals(View.GONE, explain.findViewById(R.id.act_explainhon_1).getVisibility());
    }

    static JSONArray following(StandIn.Peer peer) {
        // The data array lists whom the peer follows, each entry carrying the followed user's
        // name.
        return peer.call("GET", "/user/" + peer.name + "/following", null).optJSONArray("data");
    }

    static void confirmFollowDialog(MyselfInfoActivity info) {
        // The same row both follows and unfollows; each tap raises a confirm popup, taken as the
        // application's latest popup window, and tv_determine accepts it.
        info.findViewById(R.id.ry_act_personinfo).performClick();
        PopupWindow dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        dialog.getContentView().findViewById(R.id.tv_determine).performClick();
    }

    @Test
    public void anotherUsersProfileIsFollowedThenUnfollowed() {
        StandIn.Peer other = StandIn.signUp("13800000172", "pw172");
        // The other user sets a nickname in the REGISTERED scope, so the profile title can be
        // waited on.
        other.call("PUT", "/user/me", StandIn.json("scopes", StandIn.json("REGISTERED", StandIn.json("nickname", "老王"))));
        StandIn.Peer me = PayFlow.signedIn("13800000173", 0);
        // as the contact list (message/ContactActivity) opens a user's profile
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyselfInfoActivity.class).putExtra("userId", other.name);
        // A userId extra makes the screen show that user rather than the signed-in one.
        MyselfInfoActivity info = Robolectric.buildActivity(MyselfInfoActivity.class, intent).setup().get();
        PayFlow.waitFor(() -> "老王".equals(text(info, R.id.tv_title)));
        assertEquals("加关注", text(info, R.id.tv_act_personinfo_attention));
        // Before any follow the button offers 加关注, and the edit button is hidden on someone else's
        // profile.
        assertEquals(View.GONE, info.findViewById(R.id.btn_myselfinfo_ediet).getVisibility());

        confirmFollowDialog(info);
        PayFlow.waitFor(() -> "已关注".equals(text(info, R.id.tv_act_personinfo_attention)));
        // After the first confirm the server lists exactly the other user as followed; the second
        // confirm empties the list.
        assertEquals(other.name, following(me).optJSONObject(0).optString("name"));

        confirmFollowDialog(info);
        PayFlow.waitFor(() -> "加关注".equals(text(info, R.id.tv_act_personinfo_attention)));
        assertEquals(0, following(me).length());
    }

    /** A photo on the device, the only one in its image list. */
    static void writePhoto(String name) {
        // The file holds "photo " plus its name, so its byte count is known; front.jpg gives 15
        // bytes, which storedSize is later checked against.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(("photo " + name).getBytes("UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Registers the file as the device's image list, which the picking screens read.
        DeviceImages.holding(photo.getPath());
    }

    /** A photo on the device, picked on the picking screen that the tap opens. */
    static void pickPhoto(Activity form, int imageId, String name) {
        // Unlike the edit screen's picker, this form starts PhotoSelectActivity without a result
        // request, so next finds it among started intents.
        writePhoto(name);
        form.findViewById(imageId).performClick();
        PhotoSelectActivity picker = next(form, PhotoSelectActivity.class);
        find(picker.getWindow().getDecorView(), GridView.class).performItemClick(null, 0, 1);
    }

    static <V extends View> V find(View v, Class<V> type) {
        // The root is tested before its children, and the first match ends the search; null means
        // no view of that type exists in the tree.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The object's size in the stand-in object store, -1 when it isn't there. */
    static int storedSize(String bucket, String key) {
        // The object's URL is the StandIn server on loopback at its port, then bucket and key.
        return size("http://127.0.0.1:" + StandIn.server().port() + "/" + bucket + "/" + key);
    }

    static int size(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 reads as -1; an I/O failure is rethrown unchecked so the
            // helper works inside assertions and lambdas.
            return c.getResponseCode() == 200 ? c.getInputStream().readAllBytes().length : -1;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's identity_auth documents on the server. */
    static JSONArray identityAuths(StandIn.Peer me) {
        // Fetches every identity_auth document the user can read and keeps those whose uid is the
        // user's name; it is empty when none match.
        JSONArray all = me.call("GET", "/document/identity_auth", null).optJSONArray("data"), mine = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (me.name.equals(all.optJSONObject(i).optString("uid"))) mine.put(all.optJSONObject(i));
        }
        return mine;
    }

    /** From the profile tab: the identity form filled with a name, an ID number and both photos, sent. */
    private static IdAuthenResultActivity submitIdentity(MainActivity main) {
        // The authentication row of the profile tab opens the identity form.
        main.findViewById(R.id.rl_myself_authentication).performClick();
        IdentityAuthenticationActivity form = next(main, IdentityAuthenticationActivity.class);
        ((EditText) form.findViewById(R.id.et_identity_name)).setText("张三");
        ((EditText) form.findViewById(R.id.et_identity_number)).setText("11010519491231002X");
        // Front and hand photos are both picked before sending; each is written to the device
        // first.
        pickPhoto(form, R.id.iv_identity_front, "front.jpg");
        pickPhoto(form, R.id.iv_identity_hand, "hand.jpg");
        form.findViewById(R.id.btn_identity_commit).performClick();
        return next(form, IdAuthenResultActivity.class);
    }

    @Test
    public void identityIsSubmittedFromTheProfileTabAndTheResultShowsItInReview() {
        StandIn.Peer me = PayFlow.signedIn("13800000174", 0);
        MainActivity main = openMain();
        IdAuthenResultActivity result = submitIdentity(main);
        // The result screen fills in once its data arrives, so the test waits on the name before
        // checking the rest.
        PayFlow.waitFor(() -> "张三".equals(text(result, R.id.tv_act_identity_result_name)));
        assertEquals("等待审核", text(result, R.id.tv_act_identity_result));
        assertEquals("11010519491231002X", text(result, R.id.tv_act_identity_result_id));
        // Stored objects keep the written bytes: 15 for "photo front.jpg", 14 for "photo
        // hand.jpg", under keys built from the user's name.
        assertEquals("photo front.jpg".length(), storedSize("time-auth", me.name + ".idcard.front"));
        assertEquals("photo hand.jpg".length(), storedSize("time-auth", me.name + ".idcard.hand"));
        JSONObject auth = identityAuths(me).optJSONObject(0);
        // A fresh submission has status 1; the foid and boid entries hold object keys rather than
        // full URLs.
        assertEquals(1, auth.optInt("s"));
        assertEquals(me.name + ".idcard.front", auth.optJSONObject("foid").optString("url"));
        assertEquals(me.name + ".idcard.hand", auth.optJSONObject("boid").optString("url"));
    }

    @Test
    public void aRejectedIdentityIsSubmittedAgainInPlaceAndShowsInReview() {
        StandIn.Peer me = PayFlow.signedIn("13800000177", 0);
        // Seeds a rejected record with status -2 and a reason, which makes the profile tab show
        // 身份未认证.
        me.call("POST", "/document/identity_auth", StandIn.json("uid", me.name, "s", -2, "r", "照片不清晰",
                "ids", StandIn.json("idn", "11010519491231002X", "n", "张三", "s", 0)));
        MainActivity main = openMain();
        PayFlow.waitFor(() -> "身份未认证".equals(((TextView) main.findViewById(R.id.tv_myself_info_auth)).getText().toString()));
        IdAuthenResultActivity result = submitIdentity(main);
        PayFlow.waitFor(() -> "等待审核".equals(text(result, R.id.tv_act_identity_result)));
        JSONArray auths = identityAuths(me);
        // Resubmitting updates the existing record instead of adding one: still one document, now
        // at status 1.
        assertEquals(1, auths.length());
        assertEquals(1, auths.optJSONObject(0).optInt("s"));
    }

    @Test
    public void aSentBackIdentityWithARefusedFrontPhotoIsSentAgainWithTheNewFrontPhoto() {
        StandIn.Peer me = PayFlow.signedIn("13700070002", 0);
        // The seeded record marks the front photo refused with -1 and the hand photo at 0.
        me.call("POST", "/document/identity_auth", StandIn.json("uid", me.name, "s", -2, "r", "照片不清晰",
                "ids", StandIn.json("idn", "11010519491231002X", "n", "张三", "s", 0),
                "foid", StandIn.json("url", me.name + ".idcard.front", "s", -1),
                "boid", StandIn.json("url", me.name + ".idcard.hand", "s", 0)));
        // the authentication screen hands its sent-back record to the form
        AuthenticationActivity screen = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        // The authentication screen shows 认证失败 for the seeded record, and its row opens the form
        // filled from it.
        PayFlow.waitFor(() -> "认证失败".equals(text(screen, R.id.tv_is_authentication1)));
        screen.findViewById(R.id.rl_identity_authentication).performClick();
        IdentityAuthenticationActivity form = next(screen, IdentityAuthenticationActivity.class);
        assertEquals("张三", text(form, R.id.et_identity_name));
        pickPhoto(form, R.id.iv_identity_front, "front.jpg");
        pickPhoto(form, R.id.iv_identity_hand, "hand.jpg");
        form.findViewById(R.id.btn_identity_commit).performClick();
        next(form, IdAuthenResultActivity.class);
        // After resending, the front photo keeps its key and its status returns to 0.
        JSONObject front = identityAuths(me).optJSONObject(0).optJSONObject("foid");
        assertEquals(me.name + ".idcard.front", front.optString("url"));
        assertEquals(0, front.optInt("s"));
    }

    @Test
    public void identityFormRefusesAnEmptyNameAndAWrongIdNumber() {
        StandIn.Peer me = PayFlow.signedIn("13800000175", 0);
        // as MyselfFragment opens it before any authentication
        IdentityAuthenticationActivity form = Robolectric.buildActivity(IdentityAuthenticationActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.et_identity_number)).setText("11010519491231002X");
        // The number is valid, so the empty name alone raises this toast.
        form.findViewById(R.id.btn_identity_commit).performClick();
        assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.et_identity_name)).setText("张三");
        ((EditText) form.findViewById(R.id.et_identity_number)).setText("110105194912310021");
        form.findViewById(R.id.btn_identity_commit).performClick();
        assertEquals("身份证号码不正确", ShadowToast.getTextOfLatestToast());
        // Neither refusal starts a screen or saves a document.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(0, identityAuths(me).length());
    }

    @Test
    public void aFifteenDigitIdOfSomeoneBornIn1935IsAcceptedAndSubmitted() {
        // an old 15-digit ID number (born 1935-06-12) passes the form's check, as an 18-digit one does
        PayFlow.signedIn("13800000274", 0);
        IdentityAuthenticationActivity form = Robolectric.buildActivity(IdentityAuthenticationActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.et_identity_name)).setText("李四");
        ((EditText) form.findViewById(R.id.et_identity_number)).setText("110105350612002");
        pickPhoto(form, R.id.iv_identity_front, "front.jpg");
        pickPhoto(form, R.id.iv_identity_hand, "hand.jpg");
        form.findViewById(R.id.btn_identity_commit).performClick();
        // Any toast other than the number error passes, and so does no toast at all.
        assertNotEquals("身份证号码不正确", ShadowToast.getTextOfLatestToast());
        IdAuthenResultActivity result = next(form, IdAuthenResultActivity.class);
        PayFlow.waitFor(() -> "李四".equals(text(result, R.id.tv_act_identity_result_name)));
        assertEquals("110105350612002", text(result, R.id.tv_act_identity_result_id));
    }

    @Test
    public void userIdChangeRefusesAnEmptyIdThenTakesAValidOne() {
        PayFlow.signedIn("13800000176", 0);
        MyselfInfoEditActivity edit = Robolectric.buildActivity(MyselfInfoEditActivity.class).setup().get();
        // The user-id row opens ChangeJsjnumActivity for a result.
        edit.findViewById(R.id.ry_act_myinfoedit_jsj).performClick();
        ChangeJsjnumActivity change = openForResult(edit, ChangeJsjnumActivity.class);
        ((EditText) change.findViewById(R.id.et_act_changejsjnum)).setText("");
        change.findViewById(R.id.publish_title_bar_right_text).performClick();
        assertEquals("输入格式不正确!", ShadowToast.getTextOfLatestToast());
        // An empty id keeps the change screen open with a format toast; a valid one finishes it
        // and returns the id to the edit screen.
        assertTrue(!change.isFinishing());

        ((EditText) change.findViewById(R.id.et_act_changejsjnum)).setText("zhang2024");
        change.findViewById(R.id.publish_title_bar_right_text).performClick();
        PayFlow.waitFor(change::isFinishing);
        returnResult(edit, change);
        assertEquals("zhang2024", text(edit, R.id.tv_act_myinfoedit_uid));
    }

    @Test
    public void theSeniorDesignCategoryListsTheDesignManagementTitles() {
        PayFlow.signedIn("13700040002", 0);
        MyselfInfoEditActivity edit = Robolectric.buildActivity(MyselfInfoEditActivity.class).setup().get();
        edit.findViewById(R.id.act_myinfo_profession).performClick();
        SelectPositionActivity positions = openForResult(edit, SelectPositionActivity.class);
        // the design family's second row starts with its fourth category
        TextView senior = ((ViewGroup) positions.findViewById(R.id.select_position_design)).getChildAt(1)
                .findViewById(R.id.select_position_layout_item_text1);
        assertEquals("高端设计职位", senior.getText().toString());
        senior.performClick();
        ViewGroup titles = positions.findViewById(R.id.select_position_pop_item_layout);
        // Tapping a category fills the title list inside the picker; index 1 is its second title.
        assertEquals("设计总监", ((TextView) titles.getChildAt(1).findViewById(R.id.skill_layout_item_text)).getText().toString());
    }

    /** In the profession picker: the first technology category, its first title, confirmed; returns the title. */
    private static String pickFirstTechnologyTitle(SelectPositionActivity positions) {
        ((ViewGroup) positions.findViewById(R.id.select_position_technology)).getChildAt(0)
                .findViewById(R.id.select_position_layout_item_text1).performClick();
        // The category tap fills the title list; its first title is read before the tap so it can
        // be compared later.
        TextView position = ((ViewGroup) positions.findViewById(R.id.select_position_pop_item_layout)).getChildAt(0)
                .findViewById(R.id.skill_layout_item_text);
        String job = position.getText().toString();
        position.performClick();
        // Confirming closes the title list; the picker's own title-bar confirm or back prompt
        // still has to set the result.
        positions.findViewById(R.id.select_position_pop_confirm_btn).performClick();
        return job;
    }

    @Test
    public void aTitlePickedThenSavedAtTheBackPromptShowsOnTheEditScreen() {
        PayFlow.signedIn("13700070001", 0);
        MyselfInfoEditActivity edit = Robolectric.buildActivity(MyselfInfoEditActivity.class).setup().get();
        edit.findViewById(R.id.act_myinfo_profession).performClick();
        SelectPositionActivity positions = openForResult(edit, SelectPositionActivity.class);
        String job = pickFirstTechnologyTitle(positions);
        // back asks "要保存数据吗?", answered with 确定
        positions.findViewById(R.id.btn_back).performClick();
        // The back button shows a save prompt as a popup window, whose tv_determine accepts it.
        PopupWindow prompt = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("确定", ((TextView) prompt.getContentView().findViewById(R.id.tv_determine)).getText().toString());
        prompt.getContentView().findViewById(R.id.tv_determine).performClick();
        // Accepting sets the picked title as the result, which the edit screen then shows.
        returnResult(edit, positions);
        assertEquals(job, text(edit, R.id.tv_act_myinfo_profession));
    }
}
