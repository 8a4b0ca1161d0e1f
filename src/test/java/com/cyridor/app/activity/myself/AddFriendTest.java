package com.cyridor.app.activity.myself;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.message.SearchPersonActivity;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J23: from "add friend" the search screen finds a user by phone and lists them. Parked until BaseAcivity and
 * TimeApplication compile.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFriendTest {

    @Test
    public void searchesAUserByPhone() {
        StandIn.signUp("13900002301", "pw13900002301");
        StandIn.Peer other = StandIn.signUp("13900002302", "pw13900002302");
        other.call("PUT", "/user/me", StandIn.json("scopes",
                StandIn.json("REGISTERED", StandIn.json("nickname", "小李"))));
        final HubUser[] me = new HubUser[1];
        HubUser.withUserPhone("13900002301").setPassword("pw13900002301").login(new HubHandler<HubUser>() {
            @Override
            public void handle(HubResult<HubUser> result) {
                me[0] = result.value();
            }
        });
        assertTrue(StandIn.waitFor(() -> me[0] != null, 10000));

        AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        add.findViewById(R.id.act_add_friend_search_ll).performClick();
        Intent next = Shadows.shadowOf(add).getNextStartedActivity();
        assertEquals(SearchPersonActivity.class.getName(), next.getComponent().getClassName());
        SearchPersonActivity search = Robolectric.buildActivity(SearchPersonActivity.class, next).setup().get();
        ((EditText) search.findViewById(R.id.et_friend_search)).setText("13900002302");
        search.findViewById(R.id.btn_search).performClick();
        ListView list = (ListView) search.findViewById(R.id.listview);
        assertTrue(StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 15000));
        TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_name);
        assertEquals("小李", name.getText().toString());
    }
}
