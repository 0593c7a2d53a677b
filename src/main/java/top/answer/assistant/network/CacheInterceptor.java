package top.answer.assistant.network;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * When a GET can't reach the network, answers it from the response cache if a copy is there.
 */
public final class CacheInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        try {
            return chain.proceed(request);
        } catch (IOException e) {
            // Other methods rethrow the network error unchanged.
            if (!"GET".equals(request.method())) throw e;
            // With FORCE_CACHE, OkHttp answers 504 when the cache holds no usable copy.
            Response cached = chain.proceed(request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build());
            if (cached.code() == 504) {
                // Closed so the unused 504 body releases its connection resources.
                cached.close();
                // The caller sees the original network error, not the 504.
                throw e;
            }
            return cached;
        }
    }
}
