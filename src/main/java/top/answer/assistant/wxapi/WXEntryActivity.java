/*
 * Receives WeChat's reply to a sign-in request: handleIntent passes it to onReq or onResp, and the
 * activity closes when the intent is not handled. A successful auth response's code is sent to the
 * API's login call. When the reply is successful and its ret is 100, a new User built from the
 * response's id, name, token and avatar is inserted on a background thread. Every path ends the
 * activity.
 */
package top.answer.assistant.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.nio.ByteBuffer;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import top.answer.assistant.response.LoginResponse;
import top.answer.assistant.user.AnswerDatabase;
import top.answer.assistant.user.User;
import top.answer.assistant.util.ApiService;
import top.answer.assistant.util.ServiceFactory;

/**
 * Where WeChat answers: a sign-in's auth code is sent to the own API, whose user is stored.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER", true);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not handled; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a successful SendAuth response goes on; a cancelled or denied sign-in, or any other
        // response type, closes at once.
        if (!(resp instanceof SendAuth.Resp) || resp.errCode != BaseResp.ErrCode.ERR_OK) {
            finish();
            return;
        }
        ServiceFactory.create(ApiService.class).login(((SendAuth.Resp) resp).code).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        LoginResponse res = LoginResponse.getRootAsLoginResponse(ByteBuffer.wrap(response.body().bytes()));
                        if (res.ret() == 100) {
                            User user = new User();
                            user.id = res.id();
                            user.name = res.name();
                            user.token = res.token();
                            user.avatar = res.avatar();
                            // The insert runs on its own thread and is not awaited, so finish
                            // below can run before the user row exists.
                            new Thread(() -> AnswerDatabase.INSTANCE.userDao().insert(user)).start();
                        }
                    }
                } catch (Exception e) {
                    // A failure to read or parse the body is only logged; the activity still
                    // closes without storing a user.
                    e.printStackTrace();
                }
                finish();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                finish();
            }
        });
    }
}
