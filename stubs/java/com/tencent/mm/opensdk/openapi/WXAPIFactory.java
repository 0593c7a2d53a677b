// Stand-in for the WeChat OpenSDK: it plays the WeChat app, which can't run here. A sign-in request
// is answered, as the SDK's convention has it, at the calling app's .wxapi.WXEntryActivity with an
// auth code for this device's WeChat account (or with authErrCode when a test sets one); a share is
// answered there with success. It makes no user: the app's server makes the user from the code.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.UUID;

public final class WXAPIFactory {
    /** What the next sign-in answers: ERR_OK, or a refusal a test asks for. */
    public static int authErrCode = BaseResp.ErrCode.ERR_OK;
    /** The last share request, as the WeChat app received it. */
    public static SendMessageToWX.Req lastShare;

    /**
     * checkSignature is ignored; the SDK uses it to verify the WeChat app's signature.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        Context app = context.getApplicationContext();
        return new IWXAPI() {
            private boolean registered;

            @Override
            public boolean registerApp(String id) {
                registered = appId.equals(id);
                return registered;
            }

            @Override
            public boolean isWXAppInstalled() {
                // Always true here; the SDK reports whether WeChat is actually installed.
                return true;
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // No checkArgs here; the SDK refuses a request whose fields fail it.
                if (!registered) return false;
                Intent intent = new Intent().setClassName(app, app.getPackageName() + ".wxapi.WXEntryActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("wx_transaction", req.transaction);
                if (req instanceof SendAuth.Req) {
                    intent.putExtra("wx_type", SendAuth.TYPE).putExtra("wx_err", authErrCode)
                            .putExtra("wx_state", ((SendAuth.Req) req).state);
                    if (authErrCode == BaseResp.ErrCode.ERR_OK) intent.putExtra("wx_code", account(app));
                } else if (req instanceof SendMessageToWX.Req) {
                    lastShare = (SendMessageToWX.Req) req;
                    intent.putExtra("wx_type", SendMessageToWX.TYPE).putExtra("wx_err", BaseResp.ErrCode.ERR_OK);
                } else {
                    return false;
                }
                app.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                int type = intent.getIntExtra("wx_type", 0);
                BaseResp resp;
                if (type == SendAuth.TYPE) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra("wx_code");
                    auth.state = intent.getStringExtra("wx_state");
                    resp = auth;
                } else if (type == SendMessageToWX.TYPE) {
                    resp = new SendMessageToWX.Resp();
                } else {
                    return false;
                }
                resp.errCode = intent.getIntExtra("wx_err", BaseResp.ErrCode.ERR_OK);
                resp.transaction = intent.getStringExtra("wx_transaction");
                handler.onResp(resp);
                return true;
            }
        };
    }

    /** The WeChat account signed in on this device, made once. */
    private static String account(Context context) {
        SharedPreferences sp = context.getSharedPreferences("wechat_stand_in", Context.MODE_PRIVATE);
        String account = sp.getString("account", null);
        if (account == null) {
            account = UUID.randomUUID().toString();
            sp.edit().putString("account", account).apply();
        }
        return account;
    }
}
