/*
 * Shows the OCR guide layout, whose set_key view opens SetKeyActivity.
 */
package top.answer.assistant.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import top.answer.assistant.R;

/**
 * Tells where the OCR keys come from, and leads to SetKeyActivity.
 */
public class OcrGuideActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_guide);
        findViewById(R.id.set_key).setOnClickListener(v -> {
            startActivity(new Intent(this, SetKeyActivity.class));
            // The guide finishes as the key screen opens, so going back from SetKeyActivity skips
            // it.
            finish();
        });
    }
}
