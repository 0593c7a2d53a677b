/*
 * Answers a question by fetching one search results page and, when there are two or more options,
 * one more page per option so their hit counts can be compared. search() cancels any earlier run,
 * derives keywords and flags from the query, then starts the main query with an AnswerCallback and
 * one CountCallback per option. AnswerCallback pulls result snippets from the page, ranks the
 * options by how often the page mentions them, highlights the results, and recommends the top
 * option when the top two counts differ. CountCallback turns each page's hit count into a score,
 * and the last one to end picks the best option. Both paths share finished, questionRecommendation
 * and countRecommendation, so whichever ends last shows the count-based pick, and only when no
 * page-based pick was made.
 */
package top.answer.assistant.search;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import retrofit2.Call;
import retrofit2.Response;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import top.answer.assistant.App;
import top.answer.assistant.R;
import top.answer.assistant.util.ApiService;
import top.answer.assistant.util.ServiceFactory;

public final class BingAnswerProvider implements AnswerProvider {
    private static final List<String> answerClassNames = Arrays.asList(
            "b_ans",
            "b_algo"
    );
    /**
     * Built once per provider; the main query and every per-option count query go through its
     * queryBingI.
     */
    final ApiService apiService;
    /**
     * scores[i] is the hit-count score of countedOptions[i]. It stays 0 when that option's count
     * could not be read.
     */
    double[] scores;
    /**
     * Count queries still outstanding for the current search; CountCallback decrements it, and the
     * call that brings it to 0 makes the count-based pick.
     */
    int pending;
    /**
     * Colour for a recommendation drawn from option mentions in the main page; pointsColor marks
     * one drawn from per-option hit counts.
     */
    private int orangeColor;
    private int pointsColor;
    private AnswerListener listener;
    /**
     * The current search's per-option count calls and callbacks, kept so that cancelPending can
     * stop them all at once and then clear both lists.
     */
    private List<CancellableCallback<String>> pendingCallbacks;
    private List<Call<String>> pendingCalls;
    private String query;
    /**
     * Starts as the caller's options; AnswerCallback replaces it with the ranked list, or with
     * null when nothing was counted.
     */
    private List<String> options;
    /** The options in the order the count queries were made, which scores[i] follows. */
    private List<String> countedOptions;
    /**
     * The main results query and its callback; cancelCurrent cancels both and sets them to null.
     */
    private Call<String> currentCall;
    private CancellableCallback<String> currentCallback;
    /**
     * Set when the query contains " not " with a space on each side; it flips both rankings so
     * that fewer hits or mentions rank higher.
     */
    private boolean negated;
    /**
     * True when the query contains "Which "; with two or more options, the main query then carries
     * the options too.
     */
    private boolean whichQuestion;
    /**
     * Set by every search; if it is already set, the next search resets the previous one before
     * reusing the shared fields.
     */
    private volatile boolean busy;
    /**
     * Words of the query longer than three characters; results that contain them are moved first
     * and the words are highlighted.
     */
    private List<String> keywords;
    /**
     * Set once the main query's callback has run, whether it succeeded or failed; CountCallback
     * shows its own pick only after this.
     */
    private volatile boolean finished;
    /**
     * Set only when the main page gives the top option a clear lead; while it is non-empty, the
     * count-based pick is not shown.
     */
    private volatile String questionRecommendation;
    /**
     * The best option by per-option hit counts; it stays null until the last count call of the
     * search ends.
     */
    private volatile String countRecommendation;
    /**
     * Snippets from the main page; it stays null when the response failed or had no body, and the
     * fallback uses that to decide whether to show a network error.
     */
    private List<String> parsedResults;

    public BingAnswerProvider() {
        apiService = ServiceFactory.create(ApiService.class);
        pendingCalls = new ArrayList<>();
        pendingCallbacks = new ArrayList<>();
        orangeColor = App.instance.getResources().getColor(R.color.orange_light);
        pointsColor = App.instance.getResources().getColor(R.color.possible_result_points);
    }

    /**
     * Collects one text for each top-level child of the element with id b_results whose classes
     * include b_ans or b_algo; it returns an empty list when that element is missing or has no
     * children.
     */
    protected static List<String> parseResults(String html) {
        Document document = Jsoup.parse(html);

        List<String> list = new ArrayList<>();

        if (document != null) {
            Element elementById = document.getElementById("b_results");
            if (elementById != null) {
                Elements elements = elementById.children();
                if (elements.isEmpty()) {
                    return list;
                }

                for (int i = 0; i < elements.size(); i++) {
                    Element element = elements.get(i);

                    if (null == element) {
                        continue;
                    }

                    // An absent class attribute reads as an empty string, which splits into a
                    // single empty name that is then removed; for example " b_algo  x" gives
                    // {b_algo, x}.
                    String[] split = element.attr("class").trim().split("\\s+");
                    Set<String> classNames = new LinkedHashSet<>(Arrays.asList(split));
                    classNames.remove("");
                    if (classNames.contains("b_ans") || classNames.contains("b_algo")) {
                        // If the result has a b_caption element with at least two children, only
                        // the second child's text is taken; otherwise the text of the whole result
                        // is used.
                        Elements elementsByClass = element.getElementsByClass("b_caption");
                        if (elementsByClass != null) {
                            Element answerCaption = elementsByClass.first();
                            if (answerCaption != null) {
                                Elements childElements = answerCaption.children();
                                if (childElements.size() >= 2) {
                                    element = childElements.get(1);
                                }
                            }
                        }
                        if (null != element) {
                            String text = element.text();
                            // Results with empty text are skipped, so list positions do not follow
                            // child positions.
                            if (!TextUtils.isEmpty(text)) {
                                list.add(text);
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    private Call<String> queryBing(String query) {
        return apiService.queryBingI(query);
    }

    /**
     * Puts results that contain any keyword or option, matched as literal text, first; numbers
     * them; and colours each keyword and option match. It returns null for a null or empty list.
     */
    private static List<SpannableString> buildSpannableResults(List<String> results, List<String> keywords, List<String> options) {
        if (results != null && !results.isEmpty()) {
            List<String> highlighted = new ArrayList<>();
            List<String> remains = new ArrayList<>();

            List<String> filterWords = new ArrayList<>();

            if (null != keywords) {
                filterWords.addAll(keywords);
            }

            if (null != options) {
                filterWords.addAll(options);
            }

            // Results that mention a keyword or an option come first
            for (String sample : results) {
                if (!filterWords.isEmpty()) {
                    try {
                        boolean match = false;

                        for (int i = 0; i < filterWords.size(); i++) {
                            String regex = filterWords.get(i);
                            Pattern pattern = Pattern.compile(Pattern.quote(regex));
                            Matcher matcher = pattern.matcher(sample);

                            if (matcher.find()) {
                                match = true;
                                break;
                            }
                        }

                        if (match) {
                            highlighted.add(sample);
                        } else {
                            remains.add(sample);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                } else {
                    remains.add(sample);
                }
            }

            // Both groups keep their original order; for example results [r1, r2, r3] where only
            // r3 matches become [r3, r1, r2].
            highlighted.addAll(remains);

            List<SpannableString> spannableResultList = new ArrayList<>();

            int index = 0;

            while (index < highlighted.size()) {
                // The "[n]" prefix is added before matching, so the match offsets line up with the
                // SpannableString; for example the second result becomes "[2]" followed by its
                // text.
                String sample = "[" + (index + 1) + "]" + highlighted.get(index++);

                SpannableString str = new SpannableString(sample);
                if (null != keywords && !keywords.isEmpty()) {
                    try {
                        for (int i = 0; i < keywords.size(); i++) {
                            String keyword = keywords.get(i);
                            Pattern pattern = Pattern.compile(Pattern.quote(keyword));
                            Matcher matcher = pattern.matcher(sample);

                            while (matcher.find()) {
                                str.setSpan(new ForegroundColorSpan(deepTealColor), matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                str.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }

                if (null != options && !options.isEmpty()) {
                    try {
                        for (int i = 0; i < options.size(); i++) {
                            String option = options.get(i);
                            Pattern pattern = Pattern.compile(Pattern.quote(option));
                            Matcher matcher = pattern.matcher(sample);

                            // The first option gets errorColor and the rest get primaryColor;
                            // because AnswerCallback passes the ranked list, the first option is
                            // the top-ranked one.
                            int color = i == 0 ? errorColor : primaryColor;
                            while (matcher.find()) {
                                str.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                str.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }

                spannableResultList.add(str);
            }

            return spannableResultList;
        }

        return null;
    }

    /**
     * Stops the main and per-option calls and drops the listener, so callbacks of this search that
     * arrive afterwards return early.
     */
    private void reset() {
        cancelCurrent();
        cancelPending();
        listener = null;
    }

    /**
     * Options only count when there are at least two; null or a single option means no ranking and
     * no recommendation.
     */
    private static boolean hasMultipleResults(List<String> options) {
        return null != options && options.size() >= 2;
    }

    private void cancelCurrent() {
        if (null != currentCall) {
            currentCall.cancel();
            currentCall = null;
        }

        if (null != currentCallback) {
            currentCallback.cancel();
            currentCallback = null;
        }
    }

    private void cancelPending() {
        if (!pendingCalls.isEmpty()) {
            for (Call<String> call : pendingCalls) {
                call.cancel();
            }

            pendingCalls.clear();
        }

        if (!pendingCallbacks.isEmpty()) {
            for (CancellableCallback<String> pendingCallback : pendingCallbacks) {
                pendingCallback.cancel();
            }

            pendingCallbacks.clear();
        }
    }

    @Override
    public final void cancel() {
        reset();
    }

    @Override
    public final void search(@NonNull String query, @Nullable List<String> options, @NonNull AnswerListener listener) {
        if (busy) {
            reset();
            busy = false;
        }

        busy = true;

        // Newlines become spaces so that the keyword split and the " not " test see words that
        // were on separate lines.
        String content = query.replace("\n", " ");

        this.query = content;
        this.options = options;
        this.listener = listener;

        questionRecommendation = null;
        countRecommendation = null;

        finished = false;

        parsedResults = null;

        negated = content.contains(" not ") || content.contains(" NOT ");
        whichQuestion = content.contains("Which ") || content.contains("WHICH ") || content.contains(" Which ");

        String searchPrefix = "";
        // For example, options [red, blue] give the suffix " red blue ", which is added to the
        // query for a which-question.
        if (hasMultipleResults(options)) {
            StringBuilder sb = new StringBuilder();
            sb.append(" ");
            for (String option : options) {
                sb.append(option).append(" ");
            }

            searchPrefix = sb.toString();
        }

        if (hasMultipleResults(options) && whichQuestion) {
            currentCall = queryBing(content + searchPrefix);
        } else {
            currentCall = queryBing(content);
        }

        keywords = new ArrayList<>();

        // For example, "Which city is the largest" gives the keywords Which, city and largest;
        // "is" and "the" are too short, and empty cells left by double spaces are dropped.
        String[] cells = content.split(" ");

        for (String cell : cells) {
            if (!TextUtils.isEmpty(cell) && cell.length() > 3) {
                keywords.add(cell);
            }
        }

        currentCallback = new AnswerCallback();
        // The main query is enqueued alongside the count queries below, and either one may finish
        // first.
        currentCall.enqueue(currentCallback);

        // One extra query per option to compare the result counts
        if (hasMultipleResults(options)) {
            // countedOptions keeps the caller's order even after AnswerCallback reorders options.
            countedOptions = options;
            // pending and scores are sized to the number of options before any count call is
            // enqueued.
            pending = options.size();
            scores = new double[pending];

            for (int i = 0; i < options.size(); i++) {
                String option = options.get(i);

                // Each count query is the cleaned question, a space, and then the option.
                Call<String> countCall = apiService.queryBingI(content + " " + option);
                pendingCalls.add(countCall);

                CountCallback callback = new CountCallback();
                // index ties this callback to scores[index] and countedOptions[index].
                callback.index = i;
                pendingCallbacks.add(callback);
                countCall.enqueue(callback);
            }
        }
    }

    /**
     * Reads the hit count for countedOptions[index]. The last count call to finish, whether it
     * succeeded or failed, picks the highest-scoring option.
     */
    final class CountCallback extends CancellableCallback<String> {

        int index;

        @Override
        public final void onResponse(Call<String> call, Response<String> response) {
            // A callback from a cancelled search returns before touching pending or scores, which
            // may already belong to the next search.
            if (cancelled) {
                return;
            }

            if (response.isSuccessful()) {
                String wholeHtml = response.body();
                if (!TextUtils.isEmpty(wholeHtml)) {
                    // The count is read from the end of the sb_count span opening up to the
                    // character just before "results"; for example a span text of "12,345 results"
                    // gives "12,345", and then 12345.
                    int start = wholeHtml.indexOf("<span class=\"sb_count\">");
                    if (start >= 0) {
                        start += "<span class=\"sb_count\">".length();
                        // If "results" is missing, indexOf returns -1 and end becomes -2, so the
                        // count is skipped and the score stays 0.
                        int end = wholeHtml.indexOf("results", start) - 1;
                        if (end >= 0) {
                            try {
                                String number = wholeHtml.substring(start, end).replaceAll(",", "");

                                // Any text that is not a plain number once the commas are removed
                                // makes parseLong throw, and the catch leaves the score at 0.
                                scores[index] = Long.parseLong(number);

                                // For negated questions fewer hits score higher
                                if (negated) {
                                    // For example, 100 hits score 10.24 and 2,000 hits score
                                    // 0.512; 0 hits divides to Infinity, which wins the pick.
                                    scores[index] = 1024 / scores[index];
                                }

                                "result[pos]:".concat(String.valueOf(scores[index]));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Decremented whether or not a count was read, so the pick happens once every count
            // call of this search has ended.
            pending--;

            if (pending == 0) {
                if (null != listener) {
                    String recommend = null;

                    if (null != scores && scores.length > 0) {
                        // The pick starts at index 0 with value 0 and moves only on a strictly
                        // larger score, so ties keep the earlier option and option 0 is chosen
                        // when no count was read; for example scores {0, 42, 42} pick index 1.
                        int max = 0;
                        double maxValue = 0;

                        for (int i = 0; i < scores.length; i++) {
                            double number = scores[i];
                            if (number > maxValue) {
                                max = i;
                                maxValue = number;
                            }
                        }

                        // countedOptions is the list the scores were built from, so index max
                        // names the matching option.
                        if (hasMultipleResults(countedOptions)) {
                            recommend = countedOptions.get(max);
                        }
                    }

                    countRecommendation = recommend;

                    // Shown here only if the main query has already finished without a page-based
                    // pick; if the main query is still running, AnswerCallback shows
                    // countRecommendation itself when it ends.
                    if (finished && TextUtils.isEmpty(questionRecommendation)) {
                        "count recommend:".concat(String.valueOf(countRecommendation));

                        SpannableString recommendation = new SpannableString(countRecommendation);
                        recommendation.setSpan(new ForegroundColorSpan(pointsColor), 0, recommendation.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                        listener.showRecommendation(recommendation);
                    }
                }
            }
        }

        /**
         * A failed count still counts down pending and leaves that option's score unchanged. One
         * from a cancelled search is ignored, so it never counts down the next search's pending.
         */
        @Override
        public final void onFailure(Call<String> call, Throwable t) {
            if (cancelled) {
                return;
            }

            pending--;

            // Makes the same pick as onResponse, so whichever handler ends the last count call
            // makes the pick.
            if (pending == 0) {
                if (null != listener) {
                    String recommend = null;

                    if (null != scores && scores.length > 0) {
                        int max = 0;
                        double maxValue = 0;

                        for (int i = 0; i < scores.length; i++) {
                            double number = scores[i];
                            if (number > maxValue) {
                                max = i;
                                maxValue = number;
                            }
                        }

                        if (hasMultipleResults(countedOptions)) {
                            recommend = countedOptions.get(max);
                        }
                    }

                    countRecommendation = recommend;

                    if (finished && TextUtils.isEmpty(questionRecommendation)) {
                        "count recommend:".concat(String.valueOf(countRecommendation));

                        SpannableString recommendation = new SpannableString(countRecommendation);
                        recommendation.setSpan(new ForegroundColorSpan(pointsColor), 0, recommendation.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                        listener.showRecommendation(recommendation);
                    }
                }
            }
        }
    }

    /**
     * Handles the main results page: it counts each option's mentions, ranks the options, shows
     * the highlighted results, and chooses between a page-based pick, a count-based pick or no
     * pick.
     */
    final class AnswerCallback extends CancellableCallback<String> {

        @Override
        public final void onResponse(Call<String> call, Response<String> response) {
            if (cancelled) {
                return;
            }

            // Stays false for a failed response, an empty body or no snippets, and is set back to
            // false when several options have no clear leader and there is no count pick yet;
            // false sends control to the fallback below.
            boolean success = false;

            if (response.isSuccessful()) {
                String wholeHtml = response.body();
                if (!TextUtils.isEmpty(wholeHtml)) {
                    // How often each option appears in the page
                    Map<String, Integer> countMap = null;
                    // Options are matched as literal text in the raw HTML, markup included; empty
                    // options are left out of the map, and duplicate options share one entry.
                    if (!TextUtils.isEmpty(wholeHtml)) {
                        if (null != options && !options.isEmpty()) {
                            countMap = new HashMap<>();

                            for (String option : options) {
                                if (!TextUtils.isEmpty(option)) {
                                    int count = 0;
                                    if (wholeHtml.contains(option)) {
                                        // Splitting on the quoted option counts its occurrences;
                                        // for example "aXbXc" split on X gives three pieces, so a
                                        // count of 2.
                                        String[] pieces = wholeHtml.split(Pattern.quote(option));
                                        if (null != pieces && pieces.length > 0) {
                                            count = pieces.length - 1;
                                        }
                                    }
                                    countMap.put(option, count);
                                }
                            }
                        }
                    }

                    // Set before the empty check, so an empty list marks a page that loaded but
                    // gave no snippets, and that case gets no network error.
                    parsedResults = BingAnswerProvider.parseResults(wholeHtml);

                    if (null != parsedResults && !parsedResults.isEmpty()) {
                        List<String> sortedOptions = null;

                        if (null != countMap && !countMap.isEmpty()) {
                            List<String> sortedCandidate = new LinkedList<>();

                            // Insertion sort by count, from high to low: each entry goes before
                            // the first candidate whose count is less than or equal to its own, or
                            // else at the end. For example, counts A=3, B=5, C=3 seen in that
                            // order give [B, C, A]; tie order follows the map's iteration order.
                            for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
                                if (!sortedCandidate.isEmpty()) {
                                    boolean insert = false;
                                    int length = sortedCandidate.size();

                                    for (int top = 0; top < length; top++) {
                                        String key = sortedCandidate.get(top);

                                        int topValue = countMap.get(key);
                                        int value = entry.getValue();

                                        if (topValue <= value) {
                                            insert = true;
                                            sortedCandidate.add(top, entry.getKey());
                                            break;
                                        }
                                    }

                                    if (insert) {
                                        continue;
                                    }
                                }

                                sortedCandidate.add(entry.getKey());
                            }

                            // For a negated question, the least-mentioned option moves to the
                            // front.
                            if (negated) {
                                Collections.reverse(sortedCandidate);
                            }

                            sortedOptions = sortedCandidate;
                        }

                        // From here options holds the ranked list, or null when nothing was
                        // counted. CountCallback reads countedOptions, whose order its scores follow.
                        options = sortedOptions;

                        // Highlighting uses the ranked options, so the top-ranked option gets the
                        // first-option colour.
                        List<SpannableString> spannableResultList = buildSpannableResults(parsedResults, keywords, options);

                        success = true;

                        if (null != listener) {
                            listener.showResults(spannableResultList);
                            // Fewer than two ranked options clears the recommendation with null;
                            // this includes the case where every option is empty or all options
                            // are the same.
                            if (!hasMultipleResults(options)) {
                                listener.showRecommendation(null);
                            } else {
                                boolean strong = false;

                                // Both top options were ranked from countMap's own keys, so both
                                // lookups find a value; a tie between them means there is no clear
                                // lead.
                                if (null != countMap && options.size() >= 2) {
                                    int score1 = countMap.get(options.get(0));
                                    int score2 = countMap.get(options.get(1));

                                    if (score1 != score2) {
                                        strong = true;
                                    }
                                }

                                if (strong) {
                                    questionRecommendation = options.get(0);

                                    "question recommend:".concat(String.valueOf(questionRecommendation));

                                    SpannableString recommendation = new SpannableString(questionRecommendation);
                                    recommendation.setSpan(new ForegroundColorSpan(orangeColor), 0, recommendation.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    listener.showRecommendation(recommendation);

                                    // A clear page-based pick makes the count queries unnecessary,
                                    // so they are cancelled and no count pick is shown for this
                                    // search.
                                    cancelPending();
                                } else if (!TextUtils.isEmpty(countRecommendation)) {
                                    "2 count recommend:".concat(countRecommendation);

                                    SpannableString recommendation = new SpannableString(countRecommendation);
                                    recommendation.setSpan(new ForegroundColorSpan(pointsColor), 0, recommendation.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                                    listener.showRecommendation(recommendation);
                                } else {
                                    // With no lead and no count pick yet, the result is marked
                                    // unsuccessful; because finished is set next, the last count
                                    // call to end will show its pick.
                                    success = false;
                                }
                            }
                        }
                    } else {
                        Crashlytics.log("SimpleQueryAnswer doc parse fail");
                        Crashlytics.logException(new Exception());
                    }
                } else {
                    Crashlytics.log("SimpleQueryAnswer response body empty");
                    Crashlytics.logException(new Exception());
                }
            } else {
                Crashlytics.log("SimpleQueryAnswer response not successful");
                Crashlytics.logException(new Exception());
            }

            // Set after the listener calls and before the fallback; CountCallback reads it to
            // decide whether to show its own pick.
            finished = true;

            // With several options, a count pick that already exists is shown here; otherwise
            // nothing is shown yet, and the count path shows its pick later.
            if (!success && null != listener) {
                if (!hasMultipleResults(options)) {
                    listener.showRecommendation(null);
                } else if (!TextUtils.isEmpty(countRecommendation)) {
                    "3 count recommend:".concat(String.valueOf(countRecommendation));
                    SpannableString recommendation = new SpannableString(countRecommendation);
                    recommendation.setSpan(new ForegroundColorSpan(pointsColor), 0, recommendation.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                    listener.showRecommendation(recommendation);
                }

                // Only a failed response or an empty body leaves parsedResults null, so only those
                // cases report a network error; an empty snippet list does not.
                if (null == parsedResults) {
                    listener.showError(0, App.instance.getResources().getString(R.string.net_error));
                }
            }
        }

        @Override
        public final void onFailure(Call<String> call, Throwable t) {
            if (cancelled) {
                return;
            }

            // Marking the search finished lets a count call that ends later still show its pick.
            finished = true;

            String errorMsg = App.instance.getResources().getString(R.string.net_error);

            Crashlytics.log("SimpleQueryAnswer onFail");
            Crashlytics.logException(new Exception(t));

            if (null != listener) {
                listener.showError(0, errorMsg);
            }
        }
    }
}
