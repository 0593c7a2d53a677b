package top.answer.assistant.network;

import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import top.answer.assistant.config.Prefs;
import top.answer.assistant.user.AnswerDatabase;
import top.answer.assistant.user.SigningKey;
import top.answer.assistant.user.User;

/**
 * Tells the own API who calls: the logged-in user's token and this device's id. An OCR request
 * without an access token is signed with the server's signing key.
 */
public final class HeaderInterceptor implements Interceptor {
    static final String API_HOST = "www.service.example";
    static final String OCR_HOST = "aip.baidubce.com";
    static final String OCR_PATH = "/rest/2.0/ocr/v1/general_basic";

    /**
     * The signing key's auth prefix, the signed header and the HMAC-SHA256 (hex) of the request's
     * method, path, empty query and host, made with the signing key.
     */
    static String authorization(SigningKey key, Request request) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.signingKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The signed text is method, path, an empty query line, then the host. E.g.
            // "POST\n/rest/2.0/ocr/v1/general_basic\n\nhost:aip.baidubce.com".
            byte[] signature = mac.doFinal((request.method() + "\n" + request.url().encodedPath() + "\n\nhost:"
                    + request.url().host()).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Two lowercase hex digits per byte: 32 bytes give 64 characters.
            for (byte b : signature) hex.append(String.format("%02x", b));
            return key.authPrefix + "/host/" + hex;
        } catch (Exception e) {
            // Any crypto failure becomes unchecked, so it leaves intercept() without a response.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // A request that already carries access_token (the user's own key) passes unsigned.
        if (OCR_HOST.equals(request.url().host()) && OCR_PATH.equals(request.url().encodedPath())
                && request.url().queryParameter("access_token") == null) {
            // The key is read on every OCR call, so one replaced by fetchSigningKey takes effect
            // at once.
            SigningKey key = AnswerDatabase.INSTANCE.signingKeyDao().getFirst();
            // Without a valid key, the request still goes out, but unsigned.
            if (SigningKey.isValid(key)) {
                request = request.newBuilder().header("Authorization", authorization(key, request)).build();
            }
            // Returns here, so the OCR host never gets the token or device headers.
            return chain.proceed(request);
        }
        // Requests to any other host pass untouched.
        if (!API_HOST.equals(request.url().host())) {
            return chain.proceed(request);
        }
        Request.Builder builder = request.newBuilder();
        User user = User.liveUser.getValue();
        // With no user or an empty token, the header is left out instead of sent empty.
        if (user != null && !TextUtils.isEmpty(user.token)) {
            // header() replaces any token header already on the request.
            builder.header("token", user.token);
        }
        String deviceId = Prefs.PREF.getDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            builder.header("device", deviceId);
        }
        return chain.proceed(builder.build());
    }
}
