package com.cyridor.app.activity.myself;

import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.bean.Contacter;
import com.cyridor.app.db.ContacterDao;
import com.cyridor.app.utils.ToastUtil;

/**
 * Result of following one nearby user. On success it stores the user as a local contact and
 * removes their row.
 */
class AddFriendActivity$1$2$1 implements HubHandler<HubUser> {
    final AddFriendActivity$1$2 outer;
    final int position;
    final Object row;

    AddFriendActivity$1$2$1(AddFriendActivity$1$2 outer, int position) {
        this.outer = outer;
        this.position = position;
        this.row = outer.outer.activity.nearbyUsers.get(position);
    }

    @Override
    public void handle(HubResult<HubUser> res) {
        if (res.isSuccess()) {
            // The list may have changed since the tap, so look up the row's current index.
            int position = this.outer.outer.activity.nearbyUsers.indexOf(row);
            if (position < 0) {
                return;
            }
            ContacterDao dao = ContacterDao.getInstance(TimeApplication.getInstance().getApplicationContext());
            int relation = dao.getRelation(this.outer.outer.activity.nearbyUsers.get(position).get("uid"));
            Contacter c = new Contacter();
            // parseInt succeeds for values built by AddFriendActivity$1, which stores either an
            // int string or the default "1".
            c.setGender(Integer.parseInt(this.outer.outer.activity.nearbyUsers.get(position).get("gender")));
            // A getRelation result of -1 saves relation 1; any other value saves 3.
            if (relation == -1) {
                c.setRelation(1);
            } else {
                c.setRelation(3);
            }
            c.setUserId(this.outer.outer.activity.nearbyUsers.get(position).get("uid"));
            c.setUserImg(this.outer.outer.activity.nearbyUsers.get(position).get("avator"));
            c.setUserJob(this.outer.outer.activity.nearbyUsers.get(position).get("position"));
            c.setUserName(this.outer.outer.activity.nearbyUsers.get(position).get("nickname"));
            ContacterDao.getInstance(TimeApplication.getInstance().getApplicationContext()).save(c);
            ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "关注成功");

            if (null != this.outer.outer.activity.nearbyUsers) {
                // Removing the row and notifying works because the adapter holds this same list.
                this.outer.outer.activity.nearbyUsers.remove(position);
            }
            this.outer.outer.activity.adapter.notifyDataSetChanged();
            return;
        }
        // On failure the row stays, so the user can tap follow again.
        ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "关注失败，请稍后重试");
    }
}
