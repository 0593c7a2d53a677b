// Stand-in for the WeChat OpenSDK (the WeChat app can't run here): a shared web page.
package com.tencent.mm.opensdk.modelmsg;

public final class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
