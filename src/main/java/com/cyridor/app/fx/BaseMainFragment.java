package com.cyridor.app.fx;

import android.support.v4.app.Fragment;

/**
 * 主页各标签页（地图、消息、联系人、我的）的基类
 */
public class BaseMainFragment extends Fragment {
}
