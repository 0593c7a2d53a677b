package top.answer.assistant.util;

import com.google.gson.Gson;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * 网络请求service创建
 */
public final class ServiceFactory {

    private static final String baseUrl = "https://www.service.example/api/";

    /**
     * 创建restFul service
     *
     * @param service service post或get接口定义
     * @param <T>     service类型
     * @return service
     */
    public static <T> T create(Class<T> service) {
        // A new Retrofit is built on every call. Converter factories are tried in order, so the scalars
        // converter gets first pick and Gson handles the rest.
        return new Retrofit.Builder()
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .baseUrl(baseUrl)
                .client(HttpClientHolder.getClient())
                .build()
                .create(service);
    }
}
