/*
 * Shows installed apps through AppListAdapter. On the add button, each app the adapter has
 * selected becomes a SavedApp appended to SavedApp.savedApps; the list is then saved once and the
 * activity finishes with RESULT_OK.
 */
package top.answer.assistant.ui;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import top.answer.assistant.R;
import top.answer.assistant.adapter.AppListAdapter;
import top.answer.assistant.app.SavedApp;

/**
 * Lists the installed apps not yet saved; the ticked ones are saved when addButton is pressed.
 */
public class AddAppActivity extends AppCompatActivity {
    public Button addButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_app);
        AppListAdapter adapter = new AppListAdapter(this);
        RecyclerView list = findViewById(R.id.app_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        addButton = findViewById(R.id.add_button);
        addButton.setEnabled(false);
        addButton.setOnClickListener(v -> {
            for (ApplicationInfo info : adapter.selectedApps) {
                SavedApp app = new SavedApp();
                app.packageName = info.packageName;
                // Each app's label is read once from the package manager and kept as customLabel.
                app.customLabel = String.valueOf(adapter.packageManager.getApplicationLabel(info));
                app.type = 4;
                // Language 0 keeps the user's chosen search method; FloatWindowService switches to
                // BINGI only for language 1.
                app.language = 0;
                SavedApp.savedApps.add(app);
            }
            // Saved once after the loop; RESULT_OK tells the caller the saved list changed.
            SavedApp.save();
            setResult(RESULT_OK);
            finish();
        });
    }
}
