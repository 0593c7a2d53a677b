/*
 * Supplies the Baidu OCR access token in one of two modes, fixed at class load. When a key pair is
 * read from baidu.key on external storage, tokens come from that pair; otherwise they come from
 * the user's ak and sk held by User. Each mode keeps its token in memory and as JSON in private
 * preferences under its own key, loads it lazily, and replaces it through an asynchronous refresh.
 * getAccessToken returns the active mode's token, and each refresh method does nothing in the
 * other mode.
 */
package top.answer.assistant.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.util.Scanner;

import top.answer.assistant.App;
import top.answer.assistant.model.TokenInfo;
import top.answer.assistant.user.User;

public final class TokenStore {
    /**
     * Decided once in the static block, so granting storage permission or adding the file later
     * has no effect until the class is loaded again in a new process.
     */
    public static final boolean hasKeys;
    private static final SharedPreferences prefs =
            App.instance.getSharedPreferences("top.answer.assistant.KeyHelper", Context.MODE_PRIVATE);
    private static TokenInfo userOcrToken;
    private static TokenInfo ocrToken;
    private static String apiKey;
    private static String secretKey;
    private static com.google.gson.Gson gson;

    static {
        // api key and secret key may be given as the first two lines of baidu.key on external storage
        if (ActivityCompat.checkSelfPermission(App.instance, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED &&
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = new File(Environment.getExternalStorageDirectory(), "baidu.key");
            if (file.exists()) {
                try (Scanner scanner = new Scanner(file)) {
                    String[] keys = new String[2];
                    // Reads at most two lines, and a blank line stops the loop. Keys are set only
                    // when both lines are non-empty; a file with one line, or with "key", "",
                    // "secret", leaves hasKeys false.
                    for (int i = 0; scanner.hasNext(); ++i) {
                        keys[i] = scanner.nextLine();
                        if (TextUtils.isEmpty(keys[i])) {
                            break;
                        }
                        if (i == 1) {
                            apiKey = keys[0];
                            secretKey = keys[1];
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        hasKeys = apiKey != null;
        gson = new com.google.gson.Gson();
    }

    public static String getAccessToken() {
        if (hasKeys) {
            if (ocrToken == null) {
                // Loaded from preferences only on first need. No expiry is checked here, so the
                // cached value stays in use until refreshOcrToken replaces it.
                final String json = prefs.getString("baidu_ocr_token", "");
                if (!TextUtils.isEmpty(json)) {
                    ocrToken = gson.fromJson(json, TokenInfo.class);
                }
            }

            return ocrToken != null ? ocrToken.accessToken : null;
        }

        return getUserOcrToken();
    }

    public static void saveUserOcrToken(TokenInfo oauth) {
        // The memory copy is updated before persisting, so getAccessToken sees the new token even
        // if the JSON is empty and nothing is written.
        userOcrToken = oauth;
        String json = gson.toJson(oauth);
        if (TextUtils.isEmpty(json)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("baidu_user_ocr_token", json);
        editor.apply();
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean hasUserOcrToken() {
        // Unlike hasOcrToken, this goes through getUserOcrToken and so loads the stored token when
        // memory is empty.
        return !TextUtils.isEmpty(getUserOcrToken());
    }

    /**
     * Checks only the in-memory token, so it stays false until getAccessToken has loaded the
     * stored one or a refresh has finished.
     */
    public static boolean hasOcrToken() {
        return ocrToken != null && !TextUtils.isEmpty(ocrToken.accessToken);
    }

    public static void refreshOcrToken() {
        if (!hasKeys) {
            return;
        }

        ServiceFactory.create(ApiService.class).getAccessToken("client_credentials", apiKey, secretKey)
                .enqueue(new Callback<TokenInfo>() {
                    @Override
                    public void onResponse(Call<TokenInfo> call, Response<TokenInfo> response) {
                        // A failed, non-2xx or empty reply leaves the previous token in place. The
                        // new token becomes visible to hasOcrToken as soon as it is assigned.
                        if (!response.isSuccessful()) {
                            return;
                        }

                        final TokenInfo oauth = response.body();
                        if (oauth == null) {
                            return;
                        }

                        ocrToken = oauth;
                        String json = gson.toJson(oauth);
                        if (!TextUtils.isEmpty(json)) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("baidu_ocr_token", json);
                            editor.apply();
                        }
                    }

                    @Override
                    public void onFailure(Call<TokenInfo> call, Throwable t) {
                    }
                });
    }

    public static void refreshUserOcrToken() {
        // Runs only in user-key mode, and only when both the user's ak and sk are non-empty.
        if (hasKeys) {
            return;
        }

        String ak = User.getAk();
        if (TextUtils.isEmpty(ak)) {
            return;
        }

        String sk = User.getSk();
        if (TextUtils.isEmpty(sk)) {
            return;
        }

        ServiceFactory.create(ApiService.class).getAccessToken("client_credentials", User.getAk(), User.getSk())
                .enqueue(new Callback<TokenInfo>() {
                    @Override
                    public void onResponse(Call<TokenInfo> call, Response<TokenInfo> response) {
                        if (!response.isSuccessful()) {
                            return;
                        }

                        final TokenInfo oauth = response.body();
                        if (oauth == null) {
                            return;
                        }

                        saveUserOcrToken(oauth);
                    }

                    @Override
                    public void onFailure(Call<TokenInfo> call, Throwable t) {
                    }
                });
    }

    /**
     * Lazily restores the user token from preferences, and returns null when none was ever saved.
     */
    private static String getUserOcrToken() {
        if (userOcrToken == null) {
            final String json = prefs.getString("baidu_user_ocr_token", "");
            if (!TextUtils.isEmpty(json)) {
                userOcrToken = gson.fromJson(json, TokenInfo.class);
            }
        }

        return userOcrToken != null ? userOcrToken.accessToken : null;
    }
}
