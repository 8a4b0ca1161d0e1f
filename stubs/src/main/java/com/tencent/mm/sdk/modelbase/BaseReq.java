// Stand-in for WeChat's old SDK BaseReq (not served): a request to the WeChat app.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public abstract int getType();
}
