package top.answer.assistant.util;

import c.b.o;
import c.b.t;

import okhttp3.aa;
import okhttp3.ac;

import top.answer.assistant.model.DayEntryList;
import top.answer.assistant.model.OcrResult;
import top.answer.assistant.model.TokenInfo;

/**
 * Entries with a full URL name their host outright; the rest give only a path.
 */
public interface ApiService {
    @c.b.f(a = "item")
    c.b_2<ac> item(@t(a = "level") int level, @t(a = "first") int first);

    @o(a = "login")
    @c.b.e
    c.b_2<ac> login(@c.b.c_2(a = "code") String code);

    @o(a = "order")
    @c.b.e
    c.b_2<ac> order(@c.b.c_2(a = "iid") long iid, @c.b.c_2(a = "count") int count, @c.b.c_2(a = "price") int price,
            @c.b.c_2(a = "method") String method);

    @c.b.f(a = "orders")
    c.b_2<ac> orders();

    @c.b.f(a = "confirm")
    c.b_2<ac> checkOrderStatus(@t(a = "id") String id);

    @o(a = "count")
    @c.b.e
    c.b_2<ac> subCount(@c.b.c_2(a = "start") int start, @c.b.c_2(a = "len") int len);

    @o(a = "free")
    c.b_2<ac> freeTime();

    @o(a = "check")
    c.b_2<ac> checkIn();

    @c.b.f(a = "asset")
    c.b_2<ac> getAsset();

    @c.b.f(a = "key")
    c.b_2<ac> signingKey();

    @o(a = "ak_sk")
    @c.b.e
    c.b_2<ac> aksk(@c.b.c_2(a = "ak") String ak, @c.b.c_2(a = "sk") String sk);

    @c.b.k(a = {"Content-Type: application/x-www-form-urlencoded"})
    @o(a = "https://aip.baidubce.com/rpc/2.0/nlp/v1/lexer")
    c.b_2<ac> getBaiduLexer(@c.b.a_2 aa requestBody);

    /**
     * The token goes as the access_token query parameter, and the body is form-encoded as the
     * Content-Type header says.
     */
    @c.b.k(a = {"Content-Type: application/x-www-form-urlencoded"})
    @o(a = "https://aip.baidubce.com/rest/2.0/ocr/v1/general_basic")
    c.b_2<OcrResult> getBaiduOcrResult(@t(a = "access_token") String accessToken, @c.b.a_2 aa requestBody);

    /**
     * Same endpoint as getBaiduOcrResult, but with no access_token parameter of its own.
     */
    @c.b.k(a = {"Content-Type: application/x-www-form-urlencoded"})
    @o(a = "https://aip.baidubce.com/rest/2.0/ocr/v1/general_basic")
    c.b_2<OcrResult> getBaiduOcrResult2(@c.b.a_2 aa requestBody);

    /**
     * TokenStore calls this with grant_type "client_credentials" and an api key and secret key
     * pair, then keeps the returned token.
     */
    @c.b.f(a = "https://aip.baidubce.com/oauth/2.0/token")
    c.b_2<TokenInfo> getAccessToken(@t(a = "grant_type") String grantType, @t(a = "client_id") String client_id,
                                    @t(a = "client_secret") String client_secret);

    /**
     * The fixed query string is sent unchanged on every call, with query and sugtime added to it.
     * These search calls set browser-like headers by hand and read the page back as a String.
     */
    @c.b.f(a = "https://www.sogou.com/sogou?interation=196636&chuidq=28&pid=sogou-wsse-926c11cc055de9b8&ie=utf8&w=01019900&sut=32629&sst0=1522421923588&lkt=1%2C1522421923256%2C1522421923256&sugsuv=1522421429242800")
    @c.b.k(a = {
            "User-Agent: Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36",
            "Upgrade-Insecure-Requests: 1",
            "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8",
            "Host: www.sogou.com",
            "Accept-Language: en-US,en;q=0.9,zh-CN;q=0.8,zh;q=0.7",
    })
    c.b_2<String> querySoGou(@t(a = "query") String query, @t(a = "sugtime") long time);

    @c.b.f(a = "https://www4.bing.com/search?ensearch=1")
    @c.b.k(a = {
            "User-Agent: Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36",
            "Upgrade-Insecure-Requests: 1",
            "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8",
            "Accept-Language: en-US,en;q=0.9,zh-CN;q=0.8,zh;q=0.7",
    })
    c.b_2<String> queryBingI(@t(a = "q") String query);

    @c.b.f(a = "https://www.baidu.com/s")
    @c.b.k(a = {
            "User-Agent: Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36",
            "Upgrade-Insecure-Requests: 1",
            "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8",
            "DNT: 1",
            "Accept-Language: en-US,en;q=0.9,zh-CN;q=0.8,zh;q=0.7",
    })
    c.b_2<String> query(@t(a = "wd") String query);

    /**
     * The caller supplies the Cache-Control value, so each call chooses whether a cached copy may
     * be used.
     */
    @c.b.f(a = "https://s.appserver.example/c.json")
    c.b_2<com.a.b.l> getConfig(@c.b.i(a = "Cache-Control") String cacheControl);

    @c.b.f(a = "https://s.appserver.example/s.json")
    c.b_2<DayEntryList> getTimeline(@c.b.i(a = "Cache-Control") String cacheControl);

    /**
     * Plain text holding one integer. ForceUpdater.fetchMinVersion parses it and drops anything
     * that is not a number.
     */
    @c.b.f(a = "https://s.appserver.example/min.txt")
    c.b_2<String> getMinVersion();
}
