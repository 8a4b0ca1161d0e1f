package com.cyridor.app.fragment;

import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.cyridor.app.utils.ToastUtil;

class  FragmentPubConditionFriend$2$1 implements HubHandler<Void> {
    final  FragmentPubConditionFriend$2 listener;
    final int position;

    FragmentPubConditionFriend$2$1(FragmentPubConditionFriend$2 listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void handle(HubResult<Void> result) {
        // Removes by the position captured at click time, so this assumes groups was not reloaded
        // while the delete was pending. On failure the list is left as is.
        if(result.isSuccess()) {
            ToastUtil.showToast(this.listener.fragment.getActivity(), "删除成功");
            this.listener.fragment.groups.remove(this.position);
            this.listener.fragment.adapter.notifyDataSetChanged();
        } else {
            ToastUtil.showToast(this.listener.fragment.getActivity(), "删除失败");
        }

    }
}
