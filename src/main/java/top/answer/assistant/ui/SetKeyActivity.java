/*
 * Lets the user enter an ak and sk pair, prefilled from User, and on save sends both to the API's
 * aksk call. The keys are stored only when the reply is successful, its parsed code is 100 and a
 * live user exists. In that case they are copied into that user, the OCR token is refreshed, the
 * user row is written on a background thread and the screen closes. Every other outcome, including
 * an exception while reading the body, ends in the network error toast.
 */
package top.answer.assistant.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import java.nio.ByteBuffer;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import top.answer.assistant.R;
import top.answer.assistant.net.ResponseParser;
import top.answer.assistant.user.AnswerDatabase;
import top.answer.assistant.user.User;
import top.answer.assistant.util.ApiService;
import top.answer.assistant.util.ServiceFactory;
import top.answer.assistant.util.TokenStore;

/**
 * Takes the user's own OCR keys (ak and sk), sends them to the own API and keeps them in the user
 * row, then fetches the user's OCR token with them.
 */
public class SetKeyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_key);
        EditText akView = findViewById(R.id.ak);
        EditText skView = findViewById(R.id.sk);
        akView.setText(User.getAk());
        skView.setText(User.getSk());
        findViewById(R.id.save).setOnClickListener(v -> {
            String ak = akView.getText().toString().trim();
            String sk = skView.getText().toString().trim();
            // Both keys are trimmed first, so input of only spaces counts as empty and no request
            // is sent.
            if (TextUtils.isEmpty(ak) || TextUtils.isEmpty(sk)) {
                Toast.makeText(this, R.string.key_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            ServiceFactory.create(ApiService.class).aksk(ak, sk).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // The live user is read when the reply arrives, not when the button was
                        // pressed; if it is null by then, the keys are not stored and the error
                        // toast shows.
                        User user = User.liveUser.getValue();
                        if (response.isSuccessful() && response.body() != null && user != null
                                && ResponseParser.parse(ByteBuffer.wrap(response.body().bytes())).code() == 100) {
                            user.ak = ak;
                            user.sk = sk;
                            TokenStore.refreshUserOcrToken();
                            // The database write is started on a new thread and not awaited, so
                            // the toast shows and the screen closes before the row is saved.
                            new Thread(() -> AnswerDatabase.INSTANCE.userDao().update(user)).start();
                            Toast.makeText(SetKeyActivity.this, R.string.key_saved, Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached whenever the success branch did not return; a null throwable is
                    // enough because onFailure only shows the toast.
                    onFailure(call, null);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Toast.makeText(SetKeyActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
}
