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
        builder.followRedirects(true);

        builder.addInterceptor(new CacheInterceptor()).addInterceptor(new HeaderInterceptor());
        builder.cache(new Cache(new File(App.instance.getCacheDir(), "response_cache"), 10 * 1024 * 1024));
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.writeTimeout(15, TimeUnit.SECONDS);
        builder.readTimeout(15, TimeUnit.SECONDS);
        // Connections go direct and ignore any proxy configured on the device.
        builder.proxy(Proxy.NO_PROXY);
        // pin the certificate of the own server
        builder.certificatePinner(new CertificatePinner.Builder()
                .add("www.appserver.example", "sha256/Vjs8r4z+80wjNcr1YKepWQboSIRi63WsWXhIMN+eWys=").build());

        // Unset on a phone. Where it names host:port (the server replacement on this machine), every
        // request goes there over plain HTTP, with its original host kept in the Host header.
        String loopback = System.getProperty("answer.loopback");
        if (loopback != null && !loopback.isEmpty()) {
            String[] address = loopback.split(":");
            builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .header("Host", chain.request().url().host())
                    .url(chain.request().url().newBuilder().scheme("http").host(address[0])
                            .port(Integer.parseInt(address[1])).build())
                    .build()));
        }
        client = builder.build();
    }

    public static OkHttpClient getClient() {
        return client;
    }
}
