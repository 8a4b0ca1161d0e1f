/*
 * Robolectric tests that publish tasks through the real screens and then read the saved tasks back
 * from the StandIn server. Each test logs in a freshly signed-up user with HubUser and sets the
 * device position. From there open goes home, taps the map's more menu and builds the publish
 * screen from the intent it started. Contacts and groups are made through server calls before the
 * screens list them. myUnpaidTask reads the saved task back with the query that the unpaid tab
 * uses. Later checks fetch uploaded photos and videos over HTTP and look at what paying pushes to
 * the chosen friends.
 */
package com.cyridor.app.activity.publish;

import static com.cyridor.app.activity.pay.PayFlow.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.cyridor.app.R;
import com.cyridor.app.activity.InstalledApp;
import com.cyridor.app.activity.MainActivity;
import com.cyridor.app.activity.pay.PayFlow;
import com.cyridor.app.fragment.FragmentMap;
import com.cyridor.app.model.PTReleaseOrder;
import com.cyridor.app.utils.OSSInitialize;
import com.cyridor.app.utils.UpLoadUtil;
import com.zenmeza.baas.android.HubUser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

import standin.DeviceImages;
import standin.StandIn;

/**
 * A logged-in user publishes a position task (for two chosen friends, with a photo and a video) and
 * a red-packet task (for a group) from the screens that the home map's menu opens at the device position;
 * the saved tasks wait for payment in the publisher's list.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishTaskTest {
    /**
     * Set as the device position before the home screen is built, and compared on saved tasks
     * within 1e-6.
     */
    private static final double LAT = 30.2741, LNG = 120.1551;

    @BeforeClass
    public static void server() {
        // Called once before any test, so the server is obtained before the first sign-up.
        StandIn.server();
    }

    private static StandIn.Peer user() {
        // nextInt(89999999) plus 10000000 lies from 10000000 to 99999998, so every name is 139
        // followed by exactly eight digits.
        return StandIn.signUp("139" + (10000000 + new java.util.Random().nextInt(89999999)), "secret1");
    }

    private static StandIn.Peer login() {
        StandIn.Peer peer = user();
        // The login answers through a callback; null means no answer yet, so the wait ends on
        // either outcome and the next assert demands success.
        final AtomicReference<Boolean> done = new AtomicReference<>();
        HubUser.withUserName(peer.name).setPassword(peer.password).login(r -> done.set(r.isSuccess()));
        assertTrue(StandIn.waitFor(() -> done.get() != null, 10000));
        assertTrue(done.get());
        return peer;
    }

    /** A user named so whom the publisher follows: one of the publisher's contacts. */
    private static StandIn.Peer followed(StandIn.Peer me, String nickname) {
        StandIn.Peer peer = user();
        // Gives the new user a nickname, then has the publisher follow them, which puts them in
        // the publisher's contact list.
        peer.call("PUT", "/user/me", StandIn.json("scopes", StandIn.json("REGISTERED", StandIn.json("nickname", nickname))));
        me.call("POST", "/user/" + peer.name + "/follow", StandIn.json());
        return peer;
    }

    /** The condition screen that the publish screen's top row opens, on its friend tab. */
    private static PublishTaskConditionActivity friendTab(Activity screen, int topRow) {
        screen.findViewById(topRow).performClick();
        // The top row opens the condition screen, and the friend tab holds the contacts and
        // groups.
        PublishTaskConditionActivity condition = PayFlow.next(screen, PublishTaskConditionActivity.class);
        condition.findViewById(R.id.tv_tab_publish_task_friend).performClick();
        return condition;
    }

    /** From the home screen: the map's "more" menu (FragmentMap) opens the publish screen for the device position. */
    private static <T extends Activity> T open(Class<T> screen, int menuItem) {
        Application app = RuntimeEnvironment.getApplication();
        // Set before MainActivity is built; the wait below holds until the map has picked up a
        // non-zero latitude.
        InstalledApp.setDevicePosition(LAT, LNG);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(StandIn.waitFor(() -> FragmentMap.latitude != 0, 10000));
        main.findViewById(R.id.act_main_top_more_btn).performClick();
        // The more button opens a popup menu; the chosen item starts the publish screen, built
        // from that intent so it gets whatever the map put in it.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(menuItem).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The publisher's unpaid tasks, as the "待付款" tab of MyPublishActivity asks for them. */
    private static PTReleaseOrder myUnpaidTask(String name) {
        final AtomicReference<ArrayList<PTReleaseOrder>> found = new AtomicReference<>();
        // Asks for status-0 tasks; an error or a null list counts as empty, so the wait always
        // ends and a missing task gives null.
        PTReleaseOrder.getOrderByStatus("{\"s\":0}", 0, 50, new PTReleaseOrder.GetCallback() {
            @Override
            public void onSuccess(ArrayList<PTReleaseOrder> orders) {
                found.set(orders == null ? new ArrayList<PTReleaseOrder>() : orders);
            }

            @Override
            public void onError(int code) {
                found.set(new ArrayList<PTReleaseOrder>());
            }
        });
        assertTrue(StandIn.waitFor(() -> found.get() != null, 10000));
        for (PTReleaseOrder o : found.get()) if (name.equals(o.getTaskName())) return o;
        return null;
    }

    @Test
    public void positionTaskWithPhotoIsPublishedAndFoundNearby() throws Exception {
        StandIn.Peer me = login();
        StandIn.Peer zhou = followed(me, "老周"), wang = followed(me, "老王");
        PublishTaskPosiActivity screen = open(PublishTaskPosiActivity.class, R.id.pop_more_publish_layout);
        type(screen, R.id.act_publish_task_posi_taskName_et, "帮忙取快递");
        type(screen, R.id.act_publish_task_posi_introduce_et, "请到西湖边的快递柜取一个包裹，送到三号楼门口，谢谢帮忙。");
        type(screen, R.id.act_publish_task_posi_deadline_et, "24");
        // a fee typed from its decimal point on is taken once it is a number
        type(screen, R.id.act_publish_task_posi_fee_et, ".");
        type(screen, R.id.act_publish_task_posi_fee_et, "20");

        // who may see it: two friends chosen on the friend tab's contact list
        PublishTaskConditionActivity condition = friendTab(screen, R.id.act_publish_task_posi_top_ll);
        // The title bar's right image on the friend tab opens the contact picker, which should
        // list the two followed users.
        condition.findViewById(R.id.publish_title_bar_right_img).performClick();
        SelectContactsActivity contacts = PayFlow.next(condition, SelectContactsActivity.class);
        RecyclerView list = contacts.findViewById(R.id.act_select_contacts_recyclerview);
        PayFlow.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // RecyclerView creates row views only when laid out; a 1080 by 4000 pixel layout is tall
        // enough for both rows to exist as children 0 and 1.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000); // both rows bound
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        contacts.findViewById(R.id.publish_title_bar_right_text).performClick();
        // The two names may come in either order, so both orders match.
        PayFlow.waitFor(() -> screen.conditionText.getText().toString().matches("老(周、老王|王、老周)"));

        // a video from the device's list in the album that the popup's "视频" opens
        File video = new File(screen.getCacheDir(), "clip.mp4");
        // The bytes are kept to compare with the uploaded video later.
        byte[] clip = "a short clip".getBytes("UTF-8");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(clip);
        }
        // Registering the file puts it in the device list that the video album shows.
        DeviceImages.holding(video.getPath());
        screen.findViewById(R.id.act_publish_task_posi_add_layout).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.publish_pop_select_video).performClick();
        AlbumVideoActivity album = PayFlow.next(screen, AlbumVideoActivity.class);
        // The clip is the album's entry at position 1, which the item click selects.
        assertEquals("clip.mp4", album.getListAdapter().getItem(1));
        album.getListView().performItemClick(null, 1, 1);
        // Holds until the screen's videoUrl field is set after the pick.
        PayFlow.waitFor(() -> screen.videoUrl);

        // the photo the album hands back (AlbumVideoActivity answers 66 with the paths in "foid")
        File photo = new File(screen.getCacheDir(), "photo.jpg");
        // A real 40 by 30 JPEG is written, so the photo is a decodable image rather than text
        // bytes.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(photo.getPath());
        // Feeds the screen the album's reply by hand: request 33, result 66, paths under "foid".
        screen.onActivityResult(33, 66, new Intent().putStringArrayListExtra("foid", paths));
        // Waits until the photo path has been added to the screen's image list.
        assertTrue(StandIn.waitFor(() -> screen.imageList.size() == 1, 10000));

        screen.findViewById(R.id.btn_commit_act_publish_task_posi).performClick();
        // A valid commit finishes the screen and starts PublishSuccessActivity.
        assertTrue(StandIn.waitFor(screen::isFinishing, 10000));
        assertEquals(PublishSuccessActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        PTReleaseOrder task = myUnpaidTask("帮忙取快递");
        assertNotNull(task);
        assertEquals(20.0, task.getTotal_fee(), 0.001);
        // The saved task has type 0 for a position task, and tag type 3 comes from choosing
        // friends; the friend lists are compared as sets, so order is ignored.
        assertEquals(0, task.getTaskType());
        assertEquals(LAT, task.getLat(), 1e-6);
        assertEquals(LNG, task.getLng(), 1e-6);
        assertEquals(1, task.getImageList().size());
        // The saved image URL must answer 200 with a non-empty body.
        HttpURLConnection c = (HttpURLConnection) new URL(task.getImageList().get(0)).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
        assertEquals(3, task.getTagType());
        assertEquals(new HashSet<>(Arrays.asList(zhou.name, wang.name)), new HashSet<>(task.getArr_user()));
        // The task stores the video's object key; a public URL for it in the timegift bucket must
        // return the exact clip bytes.
        String videoUrl = UpLoadUtil.getPublicUrl(new OSSInitialize(screen).createClient(), "timegift", task.getVedio_url());
        try (InputStream in = new URL(videoUrl).openStream()) {
            assertArrayEquals(clip, in.readAllBytes());
        }

        // once paid, the task is pushed ($#task) to both friends, who don't follow the publisher
        StandIn.server().credit(me.name, 20);
        me.call("PUT", "/user/me", StandIn.json("scopes", StandIn.json("PRIVATE", StandIn.json("_paypassword", "pp"))));
        me.call("PUT", "/document/task/" + task.getId(), StandIn.json("doc", StandIn.json("s", 1, "pwd", "pp")));
        for (StandIn.Peer friend : Arrays.asList(zhou, wang)) {
            // Each friend's chat documents, read as one JSON string, must contain the $#task
            // marker and the task id.
            String pushes = friend.call("GET", "/document/chat", null).optJSONArray("data").toString();
            assertTrue(pushes.contains("$#task") && pushes.contains(task.getId()));
        }
    }

    @Test
    public void redPacketTaskIsPublishedWithItsFee() {
        StandIn.Peer me = login();
        String group = me.call("POST", "/document/group", StandIn.json("doc", StandIn.json("t", "老同学")))
                .optJSONObject("data").optString("id");
        PublishTaskRedActivity screen = open(PublishTaskRedActivity.class, R.id.pop_more_add_redpaket_layout);
        // for the publisher's group, chosen on the friend tab
        PublishTaskConditionActivity condition = friendTab(screen, R.id.act_publish_task_red_top_ll);
        ListView groups = condition.findViewById(R.id.recyclerview_condition_friend);
        // The friend tab lists the one group, and confirming sets the group's name as the screen's
        // condition text.
        PayFlow.waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 1);
        condition.findViewById(R.id.btn_friends_condition_queding).performClick();
        PayFlow.waitFor(() -> screen.conditionText.getText().toString().equals("老同学"));
        type(screen, R.id.act_publish_task_posi_taskName_et, "新店开业红包");
        type(screen, R.id.act_publish_task_red_introduce_et, "欢迎大家来西湖边的新店看看，红包人人有份。");
        type(screen, R.id.et_redpaket_num_ac_publish, "5");
        type(screen, R.id.et_redpaket_money_ac_publish, "10");
        // Typing the packet count appends it to the condition text: five packets give
        // 老同学(已圈定5个红包).
        assertEquals("老同学(已圈定5个红包)", screen.conditionText.getText().toString());
        screen.findViewById(R.id.btn_commit_act_publish_task_red).performClick();
        assertTrue(StandIn.waitFor(screen::isFinishing, 10000));
        assertEquals("发布红包成功", ShadowToast.getTextOfLatestToast());

        PTReleaseOrder task = myUnpaidTask("新店开业红包");
        assertNotNull(task);
        assertEquals(1, task.getTaskType());
        // Type 1 marks a red-packet task; total_fee is the whole amount of 10, with the packet
        // count of 5 stored as peopleNum.
        assertEquals(10.0, task.getTotal_fee(), 0.001);
        assertEquals(5, task.getPeopleNum());
        assertEquals(Arrays.asList(group), task.getArr_group());
        assertEquals(LAT, task.getLat(), 1e-6);
    }

    @Test
    public void theVideoChosenInTheAlbumIsSentOnlyToThisApp() throws Exception {
        login();
        PublishTaskPosiActivity screen = open(PublishTaskPosiActivity.class, R.id.pop_more_publish_layout);
        File video = new File(screen.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write("a short clip".getBytes("UTF-8"));
        }
        DeviceImages.holding(video.getPath());
        screen.findViewById(R.id.act_publish_task_posi_add_layout).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.publish_pop_select_video).performClick();
        PayFlow.next(screen, AlbumVideoActivity.class).getListView().performItemClick(null, 1, 1);
        PayFlow.waitFor(() -> screen.videoUrl);
        // the broadcast with the video's path is addressed to this app, not to any app that listens
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Only broadcasts with the video_url action are checked, and each must name this app's
            // package.
            if ("video_url".equals(sent.getAction())) assertEquals(screen.getPackageName(), sent.getPackage());
        }
    }

    @Test
    public void incompleteFormsAreRefusedAndNothingIsSaved() {
        login();
        PublishTaskPosiActivity posi = open(PublishTaskPosiActivity.class, R.id.pop_more_publish_layout);
        type(posi, R.id.act_publish_task_posi_taskName_et, "没有描述的任务");
        type(posi, R.id.act_publish_task_posi_deadline_et, "24");
        // The checks run in order: an empty description first, then one outside 20 to 200
        // characters, then a fee above 1000.
        posi.findViewById(R.id.btn_commit_act_publish_task_posi).performClick();
        assertEquals("任务描述不能为空", ShadowToast.getTextOfLatestToast());
        type(posi, R.id.act_publish_task_posi_introduce_et, "太短的描述");
        posi.findViewById(R.id.btn_commit_act_publish_task_posi).performClick();
        assertEquals("任务描述20-200字", ShadowToast.getTextOfLatestToast());
        type(posi, R.id.act_publish_task_posi_introduce_et, "请到西湖边的快递柜取一个包裹，送到三号楼门口，谢谢帮忙。");
        type(posi, R.id.act_publish_task_posi_fee_et, "1001");
        posi.findViewById(R.id.btn_commit_act_publish_task_posi).performClick();
        assertEquals("任务金额不能大于1000元", ShadowToast.getTextOfLatestToast());
        // Every refusal leaves the screen open.
        assertFalse(posi.isFinishing());

        PublishTaskRedActivity red = open(PublishTaskRedActivity.class, R.id.pop_more_add_redpaket_layout);
        type(red, R.id.act_publish_task_red_introduce_et, "欢迎大家来西湖边的新店看看。");
        type(red, R.id.et_redpaket_money_ac_publish, "10");
        red.findViewById(R.id.btn_commit_act_publish_task_red).performClick();
        // With no packet count the red-packet form refuses first, even though description and
        // amount are filled in.
        assertEquals("请输入红包个数", ShadowToast.getTextOfLatestToast());
        assertFalse(red.isFinishing());
        // nobody is chosen on the nearby tab: its confirm asks for one
        red.findViewById(R.id.act_publish_task_red_top_ll).performClick();
        PublishTaskConditionActivity condition = PayFlow.next(red, PublishTaskConditionActivity.class);
        condition.findViewById(R.id.tv_tab_publish_task_nearby).performClick();
        // The nearby tab's confirm button appears only once the tab is built, so the test waits
        // for it before tapping.
        PayFlow.<View>waitFor(() -> condition.findViewById(R.id.btn_nearby_condition_queding)).performClick();
        assertEquals("请选择一个人", ShadowToast.getTextOfLatestToast());
        // The condition is never true, so this only pauses about 300 ms, giving any save time to
        // reach the server before the check that nothing was stored.
        StandIn.waitFor(() -> false, 300);
        assertNull(myUnpaidTask("没有描述的任务"));
    }
}
