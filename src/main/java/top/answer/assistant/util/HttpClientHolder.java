package top.answer.assistant.util;

import java.io.File;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import top.answer.assistant.App;
import top.answer.assistant.network.CacheInterceptor;
import top.answer.assistant.network.HeaderInterceptor;

/**
 * One client for the whole app, built when the class first loads. App.instance must already exist,
 * because the cache directory comes from it.
 */
public final class HttpClientHolder {
    private static final OkHttpClient client;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.v = true;

        builder.a(new CacheInterceptor()).a(new HeaderInterceptor());
        builder.j = new Cache(new File(App.instance.getCacheDir(), "response_cache"));
        builder.k = null;
        builder.y = okhttp3.internal.c_2.a("timeout", TimeUnit.SECONDS);
        builder.A = okhttp3.internal.c_2.a("timeout", TimeUnit.SECONDS);
        builder.z = okhttp3.internal.c_2.a("timeout", TimeUnit.SECONDS);
        // Connections go direct and ignore any proxy configured on the device.
        builder.b = Proxy.NO_PROXY;
        // pin the certificate of the own server
        builder.p = new CertificatePinner.Builder()
                .add("www.appserver.example", "sha256/Vjs8r4z+80wjNcr1YKepWQboSIRi63WsWXhIMN+eWys=").build();

        client = new OkHttpClient(builder);
    }

    public static OkHttpClient getClient() {
        return client;
    }
}
