// Stand-in for the backend SDK's document ACL (com.zenmeza.baas.android): grants per role, sent with a save.
package com.zenmeza.baas.android;

import org.json.JSONException;
import org.json.JSONObject;

public class HubACL {
    final JSONObject roles = new JSONObject();

    public static HubACL grantRole(String role, Grant grant) {
        HubACL acl = new HubACL();
        try {
            acl.roles.put(role, grant.name());
        } catch (JSONException ignored) {
        }
        return acl;
    }
}
