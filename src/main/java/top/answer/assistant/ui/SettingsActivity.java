/*
 * Binds each control on the settings screen to a value in Prefs.PREF. Each control is first set
 * from the stored value, then writes changes back either through the shared preferences editor
 * directly or through a Prefs setter. The two seek bars store offset values, the check boxes store
 * booleans or the net type, and the search method radio group is filled at runtime with one button
 * per ProviderType. Every write uses apply, so it is saved in the background without blocking the
 * UI.
 */
package top.answer.assistant.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import top.answer.assistant.R;
import top.answer.assistant.config.Prefs;
import top.answer.assistant.search.AnswerProviderFactory.ProviderType;

/**
 * Sets what Prefs reads: the window's alpha, the result font size, whether the mode switch shows,
 * the recommend switch, the search method and the net type.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Prefs prefs = Prefs.PREF;

        SeekBar alpha = findViewById(R.id.float_alpha);
        // The bar's progress is the alpha in percent minus 30: an alpha of 0.8 shows as 80 - 30 =
        // 50, and progress 50 is saved back as (50 + 30) / 100 = 0.8, so the bar's zero means an
        // alpha of 0.3.
        alpha.setProgress(Math.round(prefs.getFloatAlpha() * 100) - 30);
        alpha.setOnSeekBarChangeListener(new SeekBarListener(
                progress -> prefs.prefs.edit().putFloat("float_alpha", (progress + 30) / 100f).apply()));
        SeekBar fontSize = findViewById(R.id.search_font_size);
        // Font size is offset by 10: a stored size of 16 shows as progress 6, and progress 6 saves
        // 16.
        fontSize.setProgress(prefs.getSearchFontSize() - 10);
        fontSize.setOnSeekBarChangeListener(new SeekBarListener(
                progress -> prefs.prefs.edit().putInt("search_font_size", progress + 10).apply()));

        CheckBox methodShown = findViewById(R.id.search_method_show_switch);
        methodShown.setChecked(prefs.isSearchMethodShown());
        methodShown.setOnCheckedChangeListener((v, checked) ->
                prefs.prefs.edit().putBoolean("search_method_show_switch", checked).apply());
        CheckBox recommend = findViewById(R.id.recommend_switch);
        recommend.setChecked(prefs.isRecommendSwitch());
        recommend.setOnCheckedChangeListener((v, checked) -> prefs.setRecommendSwitch(checked));
        CheckBox netType = findViewById(R.id.net_type);
        netType.setChecked(prefs.getNetType() == 1);
        netType.setOnCheckedChangeListener((v, checked) -> {
            prefs.setNetType(checked ? 1 : 0);
            // A change made by the user also marks the net type as chosen by hand, in the same
            // preferences.
            prefs.prefs.edit().putBoolean("net_type_manual", true).apply();
        });

        RadioGroup methods = findViewById(R.id.search_method);
        for (ProviderType type : ProviderType.values()) {
            RadioButton button = new RadioButton(this);
            // Button ids are ordinal plus 1, keeping them off -1, which a RadioGroup uses for no
            // selection; the listener below maps an id back with id - 1, so the two must stay in
            // step.
            button.setId(type.ordinal() + 1);
            button.setText(type.label);
            methods.addView(button);
        }
        // valueOf throws IllegalArgumentException when the stored method name matches no
        // ProviderType, so the stored value must be one of the enum's names.
        methods.check(ProviderType.valueOf(prefs.getSearchMethod()).ordinal() + 1);
        methods.setOnCheckedChangeListener((group, id) -> prefs.setSearchMethod(ProviderType.values()[id - 1].name()));
    }

    /**
     * Saves the progress on each drag step made by the user and again when the touch ends; changes
     * made in code report fromUser as false and are not saved.
     */
    private static final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        interface OnProgress {
            void save(int progress);
        }

        private final OnProgress onProgress;

        SeekBarListener(OnProgress onProgress) {
            this.onProgress = onProgress;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) onProgress.save(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            onProgress.save(seekBar.getProgress());
        }
    }
}
