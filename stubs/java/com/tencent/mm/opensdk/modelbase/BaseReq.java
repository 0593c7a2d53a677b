// Stand-in for the WeChat OpenSDK (the WeChat app can't run here): a request to the WeChat app.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
