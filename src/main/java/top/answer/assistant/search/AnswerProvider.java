/*
 * Contract for a search back end that takes a question and optional answer options, then reports
 * results, errors, warnings and recommended options through AnswerListener callbacks; cancel()
 * stops a search that is in progress.
 */
package top.answer.assistant.search;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;

import java.util.List;

import top.answer.assistant.App;
import top.answer.assistant.R;

public interface AnswerProvider {

    /**
     * These three colours are read from the app's resources when the interface is first
     * initialized, so App.instance must already be set by then; every provider shares them for
     * highlighting.
     */
    int deepTealColor = App.instance.getResources().getColor(R.color.material_deep_teal_500);
    int errorColor = App.instance.getResources().getColor(R.color.design_textinput_error_color_dark);
    int primaryColor = App.instance.getResources().getColor(R.color.colorPrimary);

    void cancel();

    void search(@NonNull String content, @Nullable List<String> options, @NonNull AnswerListener listener);

    interface AnswerListener {
        void showResults(List<SpannableString> results);

        void showAlternateResults(List<SpannableString> results);

        void showExtraResults(List<SpannableString> results);

        void showError(int code, String msg);

        void showFailure(int code, String msg);

        void showWarning(int code, String msg);


        void showRecommendation(SpannableString recommend);

        void showNamedRecommendation(String name, SpannableString recommend);

        void showTitledRecommendation(String title, SpannableString recommend);
    }
}
