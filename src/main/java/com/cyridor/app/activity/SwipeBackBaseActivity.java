package com.cyridor.app.activity;

/**
 * 手势滑动返回、并接收新消息通知的页面基类
 */
public class SwipeBackBaseActivity extends BaseActivity {
}
