/*
 * Tests finding and following users from the add-friend screens, and how ContactActivity groups
 * followings, followers and friends. Before each test a fresh phone and account are made; after
 * each, the app is uninstalled and the database reset, so the phone's contact store starts empty.
 * Other users and follows are made with peer calls to the server, and login goes through the login
 * screen to MainActivity. Results are checked both in the screens' adapters and in GET /friends,
 * whose first data entry lists the followings.
 */
package com.cyridor.app.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.message.ContactActivity;
import com.cyridor.app.activity.message.SearchPersonActivity;
import com.cyridor.app.activity.myself.AddFriendActivity;
import com.cyridor.app.activity.pay.PayFlow;
import com.cyridor.app.db.ContacterDao;
import com.cyridor.app.fragment.FragmentMap;
import com.cyridor.app.utils.Pwdmd5Utils;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's user finds a user by phone from "add friend" and follows them; the contacts screen
 * shows the followings, followers and friends the server knows.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends InstalledApp {
    /**
     * Added to each number, so that phones made within one run differ.
     */
    private static int phones = 0;
    private String phone;
    private StandIn.Peer me;

    @Before
    public void signUp() {
        phone = newPhone();
        me = StandIn.signUp(phone, Pwdmd5Utils.md5("abc123"));
    }

    @After
    public void tearDown() {
        Screens.uninstall();
        Screens.freshDatabase();
    }

    private static String newPhone() {
        // Computes 13500000000 + (nanoTime mod 1000000) × 10 + counter; e.g. a clock ending in
        // 123456 with counter 3 gives 13501234563.
        return String.valueOf(13500000000L + System.nanoTime() % 1000000 * 10 + phones++);
    }

    private StandIn.Peer user(String nickname) {
        // These users only make server calls and never log in through the app, so their password
        // is not hashed.
        StandIn.Peer p = StandIn.signUp(newPhone(), "abc123");
        p.call("PUT", "/user/me", StandIn.json("scopes",
                StandIn.json("REGISTERED", StandIn.json("nickname", nickname))));
        return p;
    }

    private void login() {
        LoginActivity login = Screens.openLogin();
        LoginTest.typeAndLogin(login, phone, "abc123");
        Screens.next(login, MainActivity.class);
    }

    /**
     * True if any entry's "id" equals the peer's name; false for an empty array.
     */
    private static boolean has(JSONArray users, StandIn.Peer p) {
        for (int i = 0; i < users.length(); i++) {
            if (p.name.equals(users.optJSONObject(i).optString("id"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void searchesAUserByPhoneAndFollows() {
        StandIn.Peer other = user("小李");
        // Reads the other user's phone from the private scope of that user's own profile.
        String otherPhone = other.call("GET", "/user/me", null).optJSONObject("data")
                .optJSONObject("scopes").optJSONObject("PRIVATE").optString("_phone");
        // Follows a second user first, so that the contacts store is filled at login and the
        // followings group later holds two entries.
        me.call("POST", "/user/" + user("小王").name + "/follow", null);
        login();
        // once the phone's store holds contacts, the contacts screen reads only it
        Screens.waitFor(() -> ContacterDao.getInstance(RuntimeEnvironment.getApplication()).hasContacts());
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContactActivity.class)).setup().get();
        // FragmentMap's "add friend" entry opens it so
        AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddFriendActivity.class)).setup().get();
        add.findViewById(R.id.act_add_friend_search_ll).performClick();
        SearchPersonActivity search = Screens.next(add, SearchPersonActivity.class);
        ((EditText) search.findViewById(R.id.et_friend_search)).setText("13000000000");
        search.findViewById(R.id.btn_search).performClick();
        // The snackbar's text view exists only once the search has answered.
        Screens.waitFor(() -> search.findViewById(R.id.snackbar_text) != null);
        assertEquals("没有找到该账号", ((TextView) search.findViewById(R.id.snackbar_text)).getText().toString());
        ((EditText) search.findViewById(R.id.et_friend_search)).setText(otherPhone);
        search.findViewById(R.id.btn_search).performClick();
        ListView list = search.findViewById(R.id.listview);
        Screens.waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("小李", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());

        row.findViewById(R.id.rl_list_option).performClick();
        UserInfoDetails2Activity details = Screens.next(search, UserInfoDetails2Activity.class);
        details.findViewById(R.id.userinfo_details2_gz_img1).performClick();
        PopupWindow confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        confirm.getContentView().findViewById(R.id.tv_determine).performClick();
        // Waits until the server lists the other user among the followings.
        Screens.waitFor(() -> has(me.call("GET", "/friends", null).optJSONArray("data")
                .optJSONObject(0).optJSONArray("followings"), other));
        // the contacts screen, open all along, lists him among the followings
        ExpandableListView groups = contacts.findViewById(R.id.explistview);
        // The first group now holds the earlier following and the newly followed user.
        Screens.waitFor(() -> groups.getExpandableListAdapter().getChildrenCount(0) == 2);
        String names = "";
        // The order of the two children is not checked, so the names are joined and searched with
        // contains.
        for (int i = 0; i < 2; i++) {
            View child = groups.getExpandableListAdapter().getChildView(0, i, true, null, groups);
            names += ((TextView) child.findViewById(R.id.tv_contact_child_name)).getText() + " ";
        }
        assertTrue(names, names.contains("小李"));
    }

    @Test
    public void contactsShowFollowingsFollowersAndFriendsFromTheServer() {
        StandIn.Peer followed = user("关注的人");
        StandIn.Peer follower = user("粉丝");
        StandIn.Peer friend = user("好友");
        me.call("POST", "/user/" + followed.name + "/follow", null);
        follower.call("POST", "/user/" + me.name + "/follow", null);
        me.call("POST", "/user/" + friend.name + "/follow", null);
        friend.call("POST", "/user/" + me.name + "/follow", null);
        login();

        // MessageListAcitivty's contacts button opens it so
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContactActivity.class)).setup().get();
        ExpandableListView list = contacts.findViewById(R.id.explistview);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        // Waits for three groups holding three children in all; each group must then hold exactly
        // one, in the order followings, followers, friends.
        PayFlow.waitFor(() -> groups.getGroupCount() == 3 && groups.getChildrenCount(0) + groups.getChildrenCount(1)
                + groups.getChildrenCount(2) == 3);
        String[] expected = {"关注的人", "粉丝", "好友"};
        for (int g = 0; g < 3; g++) {
            assertEquals(1, groups.getChildrenCount(g));
            View child = groups.getChildView(g, 0, true, null, list);
            assertEquals(expected[g], ((TextView) child.findViewById(R.id.tv_contact_child_name)).getText().toString());
        }
    }

    @Test
    public void nearbyListLeavesOutMeAndWhomIFollowAndItsButtonFollows() {
        StandIn.Peer followed = user("关注的人");
        StandIn.Peer stranger = user("路人");
        String[] names = {"我", "关注的人", "路人"};
        StandIn.Peer[] near = {me, followed, stranger};
        // All three users are placed at the same coordinates, which the map centre below also
        // uses.
        for (int i = 0; i < near.length; i++) {
            near[i].call("PUT", "/user/me", StandIn.json("scopes", StandIn.json("REGISTERED",
                    StandIn.json("nickname", names[i], "lat", 30.2741, "lng", 120.1551))));
        }
        me.call("POST", "/user/" + followed.name + "/follow", null);
        login();
        // the login keeps the contacts in the phone's database
        Screens.waitFor(() -> ContacterDao.getInstance(RuntimeEnvironment.getApplication()).hasContacts());
        // the map's centre, where FragmentMap's "add friend" entry looks for people
        FragmentMap.latitude = 30.2741;
        FragmentMap.longitude = 120.1551;

        AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddFriendActivity.class)).setup().get();
        RecyclerView list = add.findViewById(R.id.act_add_friend_recyclerview);
        RecyclerView.Adapter adapter = Screens.waitFor(list::getAdapter);
        // Only the stranger is listed: the signed-in user and the one already followed are left
        // out.
        assertEquals(1, adapter.getItemCount());
        // The row is created and bound by hand through the adapter, without laying out the
        // RecyclerView.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        assertEquals("路人", ((TextView) row.itemView.findViewById(R.id.tv_contact_username)).getText().toString());

        row.itemView.findViewById(R.id.ll_contact_option).performClick();
        // Following the stranger takes him off the list, and the server then shows him among the
        // followings.
        Screens.waitFor(() -> adapter.getItemCount() == 0);
        assertTrue(has(me.call("GET", "/friends", null).optJSONArray("data").optJSONObject(0).optJSONArray("followings"),
                stranger));
    }
}
