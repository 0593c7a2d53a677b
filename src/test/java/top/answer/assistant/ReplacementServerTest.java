/*
 * Calls ApiService endpoints synchronously with execute, against the server replacement that the
 * loopback setting points the client at, and checks each reply. The tests cover the config host,
 * the own API's login and item list, the search engine pages and the lexer, and the OCR token and
 * recognition calls. Each execute blocks the test thread until the reply has arrived.
 */
package top.answer.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import top.answer.assistant.model.DayEntryList;
import top.answer.assistant.model.OcrResult;
import top.answer.assistant.model.TokenInfo;
import top.answer.assistant.response.ItemsResponse;
import top.answer.assistant.response.LoginResponse;
import top.answer.assistant.util.ApiService;
import top.answer.assistant.util.ServiceFactory;

/**
 * Each host the app calls, reached through ServiceFactory's ApiService and the loopback setting.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReplacementServerTest {
    /**
     * JUnit makes a new instance of this class for each test, so each test builds its own client
     * here.
     */
    private final ApiService api = ServiceFactory.create(ApiService.class);

    @Test
    public void configHostServesConfigTodaysTimelineAndMinimumVersion() throws Exception {
        JsonObject config = api.getConfig("max-age=0").execute().body();
        assertTrue(config.has("guide_link"));
        DayEntryList timeline = api.getTimeline("max-age=0").execute().body();
        // The timeline's first entry must be dated today in yyyyMMdd form, using the test
        // machine's clock and default time zone, so it matches only if the server uses the same
        // day.
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()), timeline.get(0).day);
        assertEquals("33", api.getMinVersion().execute().body());
    }

    @Test
    public void ownApiMakesOneUserPerCodeAndListsItems() throws Exception {
        // Each login body is read as a LoginResponse root straight from the raw bytes; the same
        // code twice must give the same user id, and a different code a different id.
        LoginResponse first = LoginResponse.getRootAsLoginResponse(ByteBuffer.wrap(api.login("code-a").execute().body().bytes()));
        LoginResponse again = LoginResponse.getRootAsLoginResponse(ByteBuffer.wrap(api.login("code-a").execute().body().bytes()));
        LoginResponse other = LoginResponse.getRootAsLoginResponse(ByteBuffer.wrap(api.login("code-b").execute().body().bytes()));
        assertEquals(100, first.ret());
        assertEquals(first.id(), again.id());
        assertTrue(first.id() != other.id());
        ItemsResponse items = ItemsResponse.getRootAsItemsResponse(ByteBuffer.wrap(api.item(0, 0).execute().body().bytes()));
        // item(0, 0) must list exactly four items.
        assertEquals(4, items.itemsLength());
    }

    @Test
    public void searchEnginesRenderHitsWithCounts() throws Exception {
        // Each search check looks only for a known phrase in the returned page: the answer
        // sentence for the query engine, a best-answer block for the Sogou call and Jupiter for
        // the Bing call.
        assertTrue(api.query("世界上面积最大的国家 俄罗斯").execute().body().contains("俄罗斯是世界上面积最大的国家"));
        assertTrue(api.querySoGou("世界上面积最大的国家", 0).execute().body().contains("class=\"best-answer\""));
        assertTrue(api.queryBingI("largest planet").execute().body().contains("Jupiter"));
        // The lexer request and its reply are GBK bytes, so the JSON is encoded and the reply
        // decoded with GBK; with another charset the Chinese item text would not match.
        String lexer = new String(api.getBaiduLexer(RequestBody.create(MediaType.parse("application/json;charset=gbk"),
                "{\"text\":\"长江是中国最长的河流\"}".getBytes(Charset.forName("GBK")))).execute().body().bytes(), "GBK");
        assertTrue(lexer.contains("\"item\":\"长江\""));
    }

    @Test
    public void ocrReadsAPictureOfTextWithATokenFromKnownKeys() throws Exception {
        // A token is issued for this known key pair.
        TokenInfo token = api.getAccessToken("client_credentials", "file-ak-0001", "file-sk-0001").execute().body();
        assertNotNull(token.accessToken);

        // Draws two lines of black text on a white 900 by 220 bitmap, compresses it to JPEG and
        // sends it Base64-encoded, without line breaks, in the image form field.
        Bitmap bitmap = Bitmap.createBitmap(900, 220, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(56);
        canvas.drawText("世界上最高的山峰", 30, 90, paint);
        canvas.drawText("Mount Everest", 30, 180, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        RequestBody body = new FormBody.Builder().add("image", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)).build();

        OcrResult result = api.getBaiduOcrResult(token.accessToken, body).execute().body();
        // Both lines must come back as exactly two results, in the order they were drawn.
        assertEquals(2, result.wordsResultNum);
        assertEquals("世界上最高的山峰", result.wordsResult.get(0).words);
        assertEquals("Mount Everest", result.wordsResult.get(1).words);

        // The same image sent with an unknown token must be refused with error code 110.
        OcrResult refused = api.getBaiduOcrResult("wrong", body).execute().body();
        assertEquals(110, refused.errorCode);
    }
}
