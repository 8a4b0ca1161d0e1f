/*
 * Lazily created singleton that holds the current user's documents from the "group" collection,
 * reloaded by author name on each refresh.
 */
package com.cyridor.app.manager;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubQuery;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前用户的联系人分组（group表，登录后刷新）
 */
public class PTContactGroupManager {
    private static PTContactGroupManager instance;
    private List<HubDocument> groups = new ArrayList<>();

    public static synchronized PTContactGroupManager getInstance() {
        if (instance == null) {
            instance = new PTContactGroupManager();
        }
        return instance;
    }

    public void refresh() {
        HubUser user = HubUser.current();
        // With no logged-in user nothing is fetched and the previous list stays.
        if (user == null) {
            return;
        }
        // Matches documents whose _author equals the current user's name. The name is passed as a
        // bound parameter rather than joined into the query text.
        HubDocument.fetchAll("group", HubQuery.builder().where("_author = ?").whereParams(user.getName()).criteria(),
                new HubHandler<List<HubDocument>>() {
                    @Override
                    public void handle(HubResult<List<HubDocument>> result) {
                        // A failed result or a null value leaves the previous list in place. A
                        // success replaces it whole.
                        if (result.isSuccess() && result.value() != null) {
                            groups = result.value();
                        }
                    }
                });
    }
}
