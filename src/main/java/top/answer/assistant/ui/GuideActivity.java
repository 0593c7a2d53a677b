package top.answer.assistant.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import top.answer.assistant.R;

/**
 * A sample question with its options, for the answer window to read when the user tries it out.
 */
public class GuideActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set. The sample question and options come from activity_guide.
        setContentView(R.layout.activity_guide);
    }
}
