package com.cyridor.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.myself.AddOtherServiceActivity;
import com.cyridor.app.activity.myself.AddServiceActivity;
import com.cyridor.app.activity.myself.AlertServiceActivity;
import com.cyridor.app.activity.myself.MyServiceActivity;
import com.cyridor.app.activity.pay.PayFlow;
import com.cyridor.app.model.PTTimeService;
import com.cyridor.app.utils.GetNatviePic;
import com.cyridor.app.utils.Pwdmd5Utils;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The app's user adds a skill service from the server's tags, sees it listed, changes it and sees the change. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends InstalledApp {

    /**
     * The tag document holds one group with two children; the add screen loads them, and the first
     * child's name is what later rows are checked against.
     */
    @BeforeClass
    public static void server() {
        StandIn.server();
        // the server's tag collection: one group of second-level tags, readable by everyone
        StandIn.Peer admin = StandIn.signUp("13400001801", "abc123");
        admin.call("POST", "/document/tag", StandIn.json("doc", StandIn.json("t", "生活服务", "cats",
                new JSONArray().put(StandIn.json("id", "0101", "t", "跑腿")).put(StandIn.json("id", "0102", "t", "陪练"))),
                "acl", StandIn.json("anonymous", "READ")));
    }

    /** A user signed in on the app; my services, as MyselfFragment's "my service" row opens it. */
    private static MyServiceActivity myServices(String phone) {
        signIn(phone);
        return myServices();
    }

    /** A new user signed in on the app; its session on the server stands for the user's other phone. */
    private static StandIn.Peer signIn(String phone) {
        // Signs up with the MD5 of the password, which is what the app sends, then logs in with
        // the plain password; the returned session lets a test act on the server as the same user.
        StandIn.Peer user = StandIn.signUp(phone, Pwdmd5Utils.md5("abc123"));
        LoginActivity login = Screens.openLogin();
        LoginTest.typeAndLogin(login, phone, "abc123");
        Screens.next(login, MainActivity.class);
        return user;
    }

    private static MyServiceActivity myServices() {
        return Robolectric.buildActivity(MyServiceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyServiceActivity.class)).setup().get();
    }

    /** The list's row at the position, bound as the list shows it. */
    private static RecyclerView.ViewHolder row(MyServiceActivity services, int position) {
        RecyclerView list = services.findViewById(R.id.act_my_service_recyclerview);
        // Waits until the adapter exists and has more items than the position, because the list
        // fills only after the server answers.
        PayFlow.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        RecyclerView.Adapter adapter = list.getAdapter();
        // A fresh holder is created and bound for the position instead of reading a laid-out
        // child, so its views always hold the bound data.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** "添加": the tags to choose from, loaded from the server. */
    private static AddServiceActivity addScreen(MyServiceActivity services) {
        services.findViewById(R.id.act_my_service_add_btn).performClick();
        AddServiceActivity add = PayFlow.next(services, AddServiceActivity.class);
        ExpandableListView tags = add.findViewById(R.id.act_add_service_listview);
        PayFlow.waitFor(() -> tags.getExpandableListAdapter() != null);
        return add;
    }

    /** The first tag of the first group chosen on the add screen. */
    private static void chooseFirstTag(AddServiceActivity add) {
        ExpandableListView tags = add.findViewById(R.id.act_add_service_listview);
        // Clicking the child's view selects the tag; the add screen's count then reads one.
        tags.getExpandableListAdapter().getChildView(0, 0, false, null, tags).performClick();
    }

    private static String name(RecyclerView.ViewHolder row) {
        return ((TextView) row.itemView.findViewById(R.id.my_service_item_name_tv)).getText().toString();
    }

    @Test
    public void addsAServiceFromATagSeesItListedChangesItAndSeesTheChange() {
        MyServiceActivity services = myServices("13400001802");
        AddServiceActivity add = addScreen(services);
        chooseFirstTag(add);
        assertEquals("1", ((TextView) add.findViewById(R.id.act_add_service_num_tv)).getText().toString());
        // The title bar's right text saves the chosen tags, and the add screen finishes once the
        // save is done.
        add.findViewById(R.id.publish_title_bar_right_text).performClick();
        PayFlow.waitFor(add::isFinishing);

        // the list reloads on the save's broadcast
        RecyclerView.ViewHolder listed = row(services, 0);
        assertEquals("跑腿", name(listed));
        listed.itemView.performClick();
        AlertServiceActivity alert = PayFlow.next(services, AlertServiceActivity.class);
        EditText description = alert.findViewById(R.id.act_publish_task_posi_introduce_et);
        ((CheckBox) alert.findViewById(R.id.act_publish_task_posi_rule_check)).setChecked(true);
        description.setText("帮忙跑腿");
        alert.findViewById(R.id.act_alert_service_commit_btn).performClick();
        // The short description is refused with this toast before any save; the longer text below
        // passes the screen's length check.
        assertEquals("任务描述最少20个字", ShadowToast.getTextOfLatestToast());
        String text = "同城跑腿，代买代送，取送文件，排队挂号，一小时内送达。";
        description.setText(text);
        alert.findViewById(R.id.act_alert_service_commit_btn).performClick();
        PayFlow.waitFor(alert::isFinishing);
        assertEquals("服务发布成功", ShadowToast.getTextOfLatestToast());

        // opened again later, the service shows the change
        MyServiceActivity again = myServices();
        row(again, 0).itemView.performClick();
        AlertServiceActivity changed = PayFlow.next(again, AlertServiceActivity.class);
        assertEquals("跑腿", ((TextView) changed.findViewById(R.id.act_alert_service_name)).getText().toString());
        assertEquals(text, ((EditText) changed.findViewById(R.id.act_publish_task_posi_introduce_et)).getText().toString());
    }

    @Test
    public void anOtherServiceNeedsANewNameAndIsListed() {
        MyServiceActivity services = myServices("13400001803");
        AddServiceActivity add = addScreen(services);
        ExpandableListView tags = add.findViewById(R.id.act_add_service_listview);
        // The last child of the last group must be the other-service entry; the seeded group has
        // only the two named tags, so this entry comes from the screen itself.
        int last = tags.getExpandableListAdapter().getGroupCount() - 1;
        int other = tags.getExpandableListAdapter().getChildrenCount(last) - 1;
        TextView otherTag = (TextView) tags.getExpandableListAdapter().getChildView(last, other, true, null, tags);
        assertEquals("其他", otherTag.getText().toString());
        otherTag.performClick();
        AddOtherServiceActivity named = PayFlow.next(add, AddOtherServiceActivity.class);
        EditText name = named.findViewById(R.id.act_otherservice_add_name);

        name.setText("跑腿");
        named.findViewById(R.id.publish_title_bar_right_text).performClick();
        // An existing tag name is refused with a toast and the screen stays open; a new name
        // finishes both the name screen and the add screen, and that service is listed first.
        assertEquals("服务名已存在", ShadowToast.getTextOfLatestToast());
        name.setText("修电脑");
        named.findViewById(R.id.publish_title_bar_right_text).performClick();
        PayFlow.waitFor(() -> named.isFinishing() && add.isFinishing());
        assertEquals("修电脑", name(row(services, 0)));
    }

    /** The user's services stored on the server. */
    private static JSONArray servicesOf(StandIn.Peer user) {
        // Queries the user's services by author with a JSON where clause, URL-encoded into the
        // query string.
        return user.call("GET", "/document/service?where=" + java.net.URLEncoder.encode("{\"_author\":\"" + user.name + "\"}"), null)
                .optJSONArray("data");
    }

    @Test
    public void aServiceSavedBeforeAnotherFailedIsNotSavedTwiceWhenSaveIsTappedAgain() {
        StandIn.Peer me = signIn("13700060001");
        MyServiceActivity services = myServices();
        AddServiceActivity add = addScreen(services);
        chooseFirstTag(add);
        add.findViewById(R.id.publish_title_bar_right_text).performClick();
        PayFlow.waitFor(add::isFinishing);
        assertEquals("跑腿", name(row(services, 0)));
        // the listed service is deleted on the user's other phone, then a second one is added here
        me.call("DELETE", "/document/service/" + servicesOf(me).optJSONObject(0).optString("id"), null);
        AddServiceActivity again = addScreen(services);
        chooseFirstTag(again);
        TextView save = again.findViewById(R.id.publish_title_bar_right_text);
        save.performClick();
        PayFlow.waitFor(() -> save.isClickable() && servicesOf(me).length() == 1);
        // A condition that never holds just lets 300 ms pass, so late answers land before the
        // toast is read.
        StandIn.waitFor(() -> false, 300); // the other save's answer reaches the screen as well
        assertEquals("保存失败，请重试", ShadowToast.getTextOfLatestToast());

        save.performClick();
        PayFlow.waitFor(save::isClickable);
        StandIn.waitFor(() -> false, 300);
        // The retry leaves the count at one, so the service already stored by the failed attempt
        // is not posted a second time.
        assertEquals(1, servicesOf(me).length());
    }

    /** The first listed service opened for changes, its rules accepted. */
    private static AlertServiceActivity alert(MyServiceActivity services) {
        row(services, 0).itemView.performClick();
        AlertServiceActivity alert = PayFlow.next(services, AlertServiceActivity.class);
        ((CheckBox) alert.findViewById(R.id.act_publish_task_posi_rule_check)).setChecked(true);
        return alert;
    }

    /** The video picker's broadcast after its upload: the video's path and URL and its thumbnail. */
    private static void pickVideo(AlertServiceActivity alert, String name, int colour) {
        // A 4x4 bitmap filled with the given colour is the thumbnail; the two colours make the two
        // videos' thumbnails differ.
        Bitmap thumbnail = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(colour);
        // The broadcast is limited to this package and carries the local path, the uploaded path
        // and the thumbnail bytes; idling the main looper delivers it before the test goes on.
        alert.sendBroadcast(new Intent("video_url").setPackage(alert.getPackageName())
                .putExtra("localUrl", alert.getCacheDir() + "/" + name).putExtra("ossUrl", "video/" + name)
                .putExtra("bitmapByte", GetNatviePic.bitmapToBytes(thumbnail)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The video image of the first listed service, as the list loads it from the server. */
    private static String savedVideoImage() {
        // Opens the first row of a freshly loaded list and reads the service from the row's intent
        // extra, so the URL is the one the server holds.
        return ((PTTimeService) alert(myServices()).getIntent().getSerializableExtra("service")).getVideoImageUrl();
    }

    @Test
    public void aVideoReplacedAfterDeletingTheOldOneIsSavedWithItsOwnThumbnail() {
        MyServiceActivity services = myServices("13700040001");
        AddServiceActivity add = addScreen(services);
        chooseFirstTag(add);
        add.findViewById(R.id.publish_title_bar_right_text).performClick();
        PayFlow.waitFor(add::isFinishing);
        AlertServiceActivity first = alert(services);
        pickVideo(first, "first.mp4", Color.RED);
        first.findViewById(R.id.act_alert_service_commit_btn).performClick();
        PayFlow.waitFor(first::isFinishing);
        String oldThumbnail = savedVideoImage();
        assertNotNull(oldThumbnail);

        AlertServiceActivity again = alert(myServices());
        again.findViewById(R.id.act_publish_task_serv_del_video_img).performClick();
        // The delete first shows a progress toast; the test waits until that toast is replaced,
        // then checks the result.
        PayFlow.waitFor(() -> !"删除视频中...".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        pickVideo(again, "second.mp4", Color.BLUE);
        again.findViewById(R.id.act_alert_service_commit_btn).performClick();
        PayFlow.waitFor(again::isFinishing);
        String newThumbnail = savedVideoImage();
        assertNotNull(newThumbnail);
        // The second video's thumbnail must be saved under a URL that differs from the first
        // one's.
        assertNotEquals(oldThumbnail, newThumbnail);
    }
}
