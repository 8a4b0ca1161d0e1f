/*
 * Tests the contact picker, the followings list it opens, the invitation screen and the favourites
 * screen. Accounts are set up directly on the server: users are signed up with md5 passwords,
 * nicknames are set through PUT /user/me, and follows and favourite documents are created with
 * peer calls. Each test then signs in and builds the screen with Robolectric. List rows are read
 * by building adapter views by hand: firstRow returns row 0 only when its name matches, or null so
 * that a wait keeps polling, and shows searches a view tree for an exact text.
 */
package com.cyridor.app.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.utils.Pwdmd5Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts tab, in the contact picker that hosts it, lists the friends (users who follow each other) and
 * hands the chosen one back; the invitation screen shows the user's phone and copies it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends InstalledApp {

    @Test
    public void listsTheFriendsPicksOneAndInvitesAFriend() {
        StandIn.Peer me = StandIn.signUp("13900001611", Pwdmd5Utils.md5("abc123"));
        StandIn.Peer friend = StandIn.signUp("13900001612", Pwdmd5Utils.md5("abc123"));
        // The nickname goes under scopes.REGISTERED, and it is the name the list rows show.
        friend.call("PUT", "/user/me", StandIn.json("scopes",
                StandIn.json("REGISTERED", StandIn.json("nickname", "小张"))));
        // Follows in both directions, which make the two users friends for the contacts tab.
        me.call("POST", "/user/" + friend.name + "/follow", StandIn.json());
        friend.call("POST", "/user/" + me.name + "/follow", StandIn.json());
        Screens.signIn("13900001611", "abc123");

        // nothing in the program opens the picker: the host starts it by intent
        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.listview);
        View row = Screens.waitFor(() -> firstRow(list, "小张"));
        // Tapping the row's head picks the contact; the picker finishes with RESULT_OK and returns
        // the friend's name under KeyPeopleID.
        row.findViewById(R.id.ll_item_head).performClick();
        Screens.waitFor(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(friend.name, shadowOf(picker).getResultIntent().getStringExtra(ContactPickerActivity.KeyPeopleID));

        // the intent fx/FragmentMyself builds for its "invite friends" row once the profile is loaded
        Intent intent = new Intent().putExtra(FriendInvitationActivity.MY_PhoneMumber, "13900001611");
        FriendInvitationActivity invite = Robolectric.buildActivity(FriendInvitationActivity.class, intent).setup().get();
        invite.findViewById(R.id.btn_copy).performClick();
        // The copy button puts the phone passed in the extra on the clipboard.
        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("13900001611", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // DemoApplication.showToast, under TimeApplication, shows its snackbar in the screen
        String copied = invite.getString(R.string.onclick_copy_success);
        // The whole decor view is searched, because the snackbar is shown inside the screen's
        // window.
        Screens.waitFor(() -> shows(invite.getWindow().getDecorView(), copied));
    }

    @Test
    public void theFollowingsRowOfThePickerHandsBackTheChosenUser() {
        StandIn.Peer me = StandIn.signUp("13900001613", Pwdmd5Utils.md5("abc123"));
        StandIn.Peer followed = StandIn.signUp("13900001614", Pwdmd5Utils.md5("abc123"));
        followed.call("PUT", "/user/me", StandIn.json("scopes",
                StandIn.json("REGISTERED", StandIn.json("nickname", "小李"))));
        // A one-way follow only, so the picker counts exactly one following.
        me.call("POST", "/user/" + followed.name + "/follow", StandIn.json());
        Screens.signIn("13900001613", "abc123");

        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class).setup().get();
        TextView followings = (TextView) picker.findViewById(R.id.tv_followings_sum);
        // The followings count reads as the number followed by the person-unit string, e.g. "1"
        // plus that unit.
        String one = "1" + picker.getString(R.string.person_unit);
        Screens.waitFor(() -> one.equals(followings.getText().toString()));
        picker.findViewById(R.id.rl_concerned_people).performClick();
        // Polls until the picker has started the followings list for a result.
        ShadowActivity.IntentForResult open = Screens.waitFor(() -> shadowOf(picker).getNextStartedActivityForResult());
        MyConcernedPeopleActivity list = Robolectric.buildActivity(MyConcernedPeopleActivity.class, open.intent).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.listview);
        Screens.waitFor(() -> firstRow(rows, "小李")).findViewById(R.id.ll_item_head).performClick();
        Screens.waitFor(list::isFinishing);

        // Hands the list's result back; the picker then finishes itself and returns the same user.
        shadowOf(picker).receiveResult(open.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertTrue(picker.isFinishing());
        assertEquals(followed.name, shadowOf(picker).getResultIntent().getStringExtra(ContactPickerActivity.KeyPeopleID));
    }

    @Test
    public void theFavouritesListTheSavedServices() {
        StandIn.Peer me = StandIn.signUp("13900001615", Pwdmd5Utils.md5("abc123"));
        StandIn.Peer seller = StandIn.signUp("13900001616", Pwdmd5Utils.md5("abc123"));
        seller.call("PUT", "/user/me", StandIn.json("scopes", StandIn.json("REGISTERED", StandIn.json("nickname", "小李"))));
        // Anonymous users may read the service document; its id is taken from the response's
        // "data".
        JSONObject service = seller.call("POST", "/document/service", StandIn.json("doc", StandIn.json("t", 1, "d", "陪跑",
                "p", 30, "s", 1), "acl", StandIn.json("anonymous", "READ"))).optJSONObject("data");
        // the favourite as ui/time/TimeServiceActivity saves it (PTFavorite.save)
        me.call("POST", "/document/favorite", StandIn.json("doc", StandIn.json("uid", me.name, "seller", seller.name,
                "sid", service.optString("id"), "ts", System.currentTimeMillis()), "acl", StandIn.json("registered", "READ")));
        Screens.signIn("13900001615", "abc123");

        // the intent fx/FragmentMyself builds for its favourites row
        MyFavoriteActivity favourites = Robolectric.buildActivity(MyFavoriteActivity.class).setup().get();
        ListView rows = (ListView) favourites.findViewById(R.id.list);
        Screens.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        // The single favourite row shows the seller's nickname.
        assertTrue(shows(rows.getAdapter().getView(0, null, rows), "小李"));
    }

    /**
     * Depth-first: true if the view is itself a TextView with exactly this text, or if any
     * descendant is; false for a view without such a match.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when there is no adapter, no rows, or a first row whose tv_last_name differs,
     * so that callers can poll until the row appears.
     */
    private static View firstRow(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        if (adapter == null || adapter.getCount() == 0) {
            return null;
        }
        View row = adapter.getView(0, null, list);
        return name.equals(((TextView) row.findViewById(R.id.tv_last_name)).getText().toString()) ? row : null;
    }
}
