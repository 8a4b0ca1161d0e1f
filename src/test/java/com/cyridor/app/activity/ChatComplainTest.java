/*
 * Files a complaint from ChatComplainActivity about another signed-up user and reads it back from
 * the server. The activity is opened by an intent that carries the partner's name under
 * KeyOppositeID. After the second reason is picked, a description is typed and the complaint is
 * sent, the activity is expected to finish with RESULT_OK and to return the complaint's id under
 * KeyComplainID. The complainant then fetches the document by that id and checks its reason,
 * description and partner fields.
 */
package com.cyridor.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.cyridor.app.R;
import com.cyridor.app.activity.pay.PayFlow;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A complaint about a chat partner is filed with its reason and description. */
@RunWith(RobolectricTestRunner.class)
public class ChatComplainTest {

    /**
     * Calls StandIn.server() once, before any test in the class runs and before any user is signed
     * up; this class does not extend InstalledApp.
     */
    @BeforeClass
    public static void server() {
        StandIn.server();
    }

    @Test
    public void complaintIsFiledWithTheChosenReason() {
        StandIn.Peer other = StandIn.signUp("13800000183", "pw-other");
        // Signs in as the complainant; the other user only needs an account to be complained
        // about.
        StandIn.Peer me = PayFlow.signedIn("13800000184", 0);
        // opened by intent with the partner's id, as the chat's complaint entry does
        ChatComplainActivity complain = Robolectric.buildActivity(ChatComplainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatComplainActivity.class)
                        .putExtra(ChatComplainActivity.KeyOppositeID, other.name)).setup().get();
        // Picks the second reason button; its label is what the saved document must hold under
        // "r".
        complain.findViewById(R.id.btn_reason_2).performClick();
        ((EditText) complain.findViewById(R.id.input_des)).setText("连续发辱骂消息");
        complain.findViewById(R.id.btn_send).performClick();
        PayFlow.waitFor(complain::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(complain).getResultCode());

        // The result intent carries the id of the saved complaint document.
        String id = shadowOf(complain).getResultIntent().getStringExtra(ChatComplainActivity.KeyComplainID);
        // The document is fetched with the complainant's own credentials, and its fields are read
        // under "data".
        JSONObject filed = me.call("GET", "/document/complain/" + id, null).optJSONObject("data");
        assertEquals("骚扰辱骂", filed.optString("r"));
        assertEquals("连续发辱骂消息", filed.optString("d"));
        assertEquals(other.name, filed.optString("oid"));
    }
}
