package top.answer.assistant.network;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import top.answer.assistant.config.Prefs;
import top.answer.assistant.user.User;

/**
 * Tells the own API who calls: the logged-in user's token and this device's id.
 */
public final class HeaderInterceptor implements Interceptor {
    static final String API_HOST = "www.service.example";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!API_HOST.equals(request.url().host())) {
            return chain.proceed(request);
        }
        Request.Builder builder = request.newBuilder();
        User user = User.liveUser.getValue();
        if (user != null && !TextUtils.isEmpty(user.token)) {
            builder.header("token", user.token);
        }
        String deviceId = Prefs.PREF.getDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            builder.header("device", deviceId);
        }
        return chain.proceed(builder.build());
    }
}
