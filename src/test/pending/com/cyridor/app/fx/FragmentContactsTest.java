package com.cyridor.app.fx;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.ContactPickerActivity;
import com.cyridor.app.activity.FriendInvitationActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * D9: the contacts tab (in the contact picker that hosts it) lists the friends, the users who follow each other;
 * the invitation screen shows the user's phone as the invitation and copies it.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentContactsTest {

    @BeforeClass
    public static void server() {
        StandIn.server();
    }

    @Test
    public void listsTheFriendsAndInvitesAFriend() {
        StandIn.Peer me = Session.signUp("13900001611");
        StandIn.Peer friend = Session.signUp("13900001612");
        friend.call("PUT", "/user/me", StandIn.json("scopes",
                StandIn.json("REGISTERED", StandIn.json("nickname", "小张"))));
        me.call("POST", "/user/" + friend.name + "/follow", StandIn.json());
        friend.call("POST", "/user/" + me.name + "/follow", StandIn.json());
        Session.logIn("13900001611");

        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.listview);
        assertTrue(StandIn.waitFor(() -> "小张".equals(firstName(list)), 15000));

        FriendInvitationActivity invite = Robolectric.buildActivity(FriendInvitationActivity.class).setup().get();
        TextView phone = (TextView) invite.findViewById(R.id.tv_phonenumber);
        assertTrue(StandIn.waitFor(() -> "13900001611".equals(phone.getText().toString()), 10000));
        invite.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("13900001611", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    private static String firstName(ListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter == null || adapter.getCount() == 0) {
            return null;
        }
        View row = adapter.getView(0, null, list);
        return ((TextView) row.findViewById(R.id.tv_last_name)).getText().toString();
    }
}
