/*
 * Declares the Retrofit endpoints the app calls. Relative paths go to the configured base URL,
 * while absolute URLs reach fixed hosts: Baidu text analysis, OCR and OAuth tokens, three web
 * search pages, and static config, timeline and minimum-version files. ResponseBody results leave
 * parsing to the caller. The String, JsonObject and model results rely on converters registered
 * where the Retrofit instance is built. Each method only builds a Call, so nothing is sent until
 * the caller executes or enqueues it.
 */
package top.answer.assistant.util;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import top.answer.assistant.model.DayEntryList;
import top.answer.assistant.model.OcrResult;
import top.answer.assistant.model.TokenInfo;

public interface ApiService {
    @GET("item")
    Call<ResponseBody> item(@Query("level") int level, @Query("first") int first);

    @POST("login")
    @FormUrlEncoded
    Call<ResponseBody> login(@Field("code") String code);

    @POST("order")
    @FormUrlEncoded
    Call<ResponseBody> order(@Field("iid") long iid, @Field("count") int count, @Field("price") int price,
            @Field("method") String method);

    @GET("orders")
    Call<ResponseBody> orders();

    @GET("confirm")
    Call<ResponseBody> checkOrderStatus(@Query("id") String id);

    @POST("count")
    @FormUrlEncoded
    Call<ResponseBody> subCount(@Field("start") int start, @Field("len") int len);

    @POST("free")
    Call<ResponseBody> freeTime();

    @POST("check")
    Call<ResponseBody> checkIn();

    @GET("asset")
    Call<ResponseBody> getAsset();

    @GET("key")
    Call<ResponseBody> signingKey();

    @POST("ak_sk")
    @FormUrlEncoded
    Call<ResponseBody> aksk(@Field("ak") String ak, @Field("sk") String sk);

    /**
     * The absolute URL overrides the base URL, and the caller must supply a body whose text is
     * already form-encoded.
     */
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    @POST("https://aip.baidubce.com/rpc/2.0/nlp/v1/lexer")
    Call<ResponseBody> getBaiduLexer(@Body RequestBody requestBody);

    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    @POST("https://aip.baidubce.com/rest/2.0/ocr/v1/general_basic")
    Call<OcrResult> getBaiduOcrResult(@Query("access_token") String accessToken, @Body RequestBody requestBody);

    /**
     * Hits the same OCR endpoint as above but without the access_token query, so any credential
     * must travel in the body or be added to the request outside this interface.
     */
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    @POST("https://aip.baidubce.com/rest/2.0/ocr/v1/general_basic")
    Call<OcrResult> getSignedBaiduOcrResult(@Body RequestBody requestBody);

    /**
     * TokenStore calls this with grant type client_credentials and either the file-loaded key pair
     * or the user's ak and sk; the JSON reply is mapped onto TokenInfo.
     */
    @GET("https://aip.baidubce.com/oauth/2.0/token")
    Call<TokenInfo> getAccessToken(@Query("grant_type") String grantType, @Query("client_id") String client_id,
                                    @Query("client_secret") String client_secret);

    /**
     * The fixed query string is kept as written and Retrofit appends query and sugtime after it;
     * the headers make the request look like a desktop browser's.
     */
    @GET("https://www.sogou.com/sogou?interation=196636&chuidq=28&pid=sogou-wsse-926c11cc055de9b8&ie=utf8&w=01019900&sut=32629&sst0=1522421923588&lkt=1%2C1522421923256%2C1522421923256&sugsuv=1522421429242800")
    @Headers({
            "User-Agent: Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36",
            "Upgrade-Insecure-Requests: 1",
            "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8",
            "Host: www.sogou.com",
            "Accept-Language: en-US,en;q=0.9,zh-CN;q=0.8,zh;q=0.7",
    })
    Call<String> querySoGou(@Query("query") String query, @Query("sugtime") long time);

    @GET("https://www4.bing.com/search?ensearch=1")
    @Headers({
            "User-Agent: Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36",
            "Upgrade-Insecure-Requests: 1",
            "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8",
            "Accept-Language: en-US,en;q=0.9,zh-CN;q=0.8,zh;q=0.7",
    })
    Call<String> queryBingI(@Query("q") String query);

    @GET("https://www.baidu.com/s")
    @Headers({
            "User-Agent: Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36",
            "Upgrade-Insecure-Requests: 1",
            "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8",
            "DNT: 1",
            "Accept-Language: en-US,en;q=0.9,zh-CN;q=0.8,zh;q=0.7",
    })
    Call<String> query(@Query("wd") String query);

    /**
     * The caller picks the Cache-Control value on each call, which decides whether the shared
     * client's response cache may answer instead of the network.
     */
    @GET("https://s.appserver.example/c.json")
    Call<com.google.gson.JsonObject> getConfig(@Header("Cache-Control") String cacheControl);

    @GET("https://s.appserver.example/s.json")
    Call<DayEntryList> getTimeline(@Header("Cache-Control") String cacheControl);

    /**
     * The body is expected to be a bare integer, which ForceUpdater parses.
     */
    @GET("https://s.appserver.example/min.txt")
    Call<String> getMinVersion();
}
