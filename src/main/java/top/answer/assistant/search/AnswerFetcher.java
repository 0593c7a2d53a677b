/*
 * Answers a multiple-choice question by running several asynchronous HTTP requests in parallel and
 * pushing styled answer snippets and a recommended option to an AnswerListener. search() clears
 * the per-question state and enqueues one main query for each source ("baidu" and "sougou"). It
 * also enqueues one baidu query per option, used for result-count scoring, and a lexer request
 * whose keyword list is used to highlight snippets. Each SearchCallback parses its page with Jsoup
 * and counts how often each option appears in it. When the top count is unique, that option is
 * recommended; otherwise the callback falls back to the count-based choice produced by the
 * CountCallback batch. The callbacks share fields such as baiduDone, countRecommend and
 * searchResult, so whichever response arrives last fills in what earlier ones could not show;
 * cancel() or a new search() cancels every call and drops the listener.
 */
package top.answer.assistant.search;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import retrofit2.Call;
import retrofit2.Response;

import top.answer.assistant.App;
import top.answer.assistant.R;
import top.answer.assistant.search.AnswerProviderFactory.ProviderType;
import top.answer.assistant.model.ItemContainer;
import top.answer.assistant.util.ApiService;
import top.answer.assistant.util.ServiceFactory;

/**
 * Holds the state of one search at a time; every result field is overwritten by the next search(),
 * and callbacks of an earlier search are cancelled rather than isolated.
 */
public final class AnswerFetcher implements AnswerProvider {

    /**
     * Builds every request this class sends: the main queries, the per-option count queries and
     * the lexer request.
     */
    final ApiService api = ServiceFactory.create(ApiService.class);

    // 百度
    private Call<String> baiduCall;
    /**
     * Kept alongside baiduCall so cancelRequests can cancel both; callbacks check their cancelled
     * flag first, so late responses of an old search do nothing.
     */
    private CancellableCallback<String> baiduCallback;

    /**
     * Becomes true once the baidu main response has been handled or has failed; CountCallback
     * reads it to decide whether it must show the count recommendation for baidu itself.
     */
    private volatile boolean baiduDone;
    private volatile String baiduRecommend; // 该字段用于百度提供推荐选项的情况，只有不为空才显示在推荐处
    private volatile String countRecommend; // 该字段用于没有提供推荐选项时，只通过计数工具统计得出的推荐选项
    /**
     * Snippet texts parsed from the baidu page, null until that page is handled; kept so
     * LexerCallback can rebuild the highlighted list if the lexer answers later.
     */
    private List<String> baiduAnswers;
    /**
     * Options ranked by how often they appear in the baidu page, most frequent first, or least
     * frequent first for negative questions; index 0 is the option recommended.
     */
    private List<String> baiduBest;

    /**
     * One count query per option, in option order; cancelled and cleared by cancelCallbacks.
     */
    private List<Call<String>> baiduCalls = new ArrayList<>();
    /**
     * CountCallbacks matching baiduCalls one to one, cancelled together with them.
     */
    private List<CancellableCallback<String>> baiduCallbacks = new ArrayList<>();

    // 搜狗
    private Call<String> sougouCall;
    private CancellableCallback<String> sougouCallback;

    /**
     * Sougou counterpart of baiduDone, read by CountCallback for the same purpose.
     */
    private volatile boolean sougouDone;
    private volatile String sougouRecommend; // 该字段用于搜狗提供推荐选项的情况，只有不为空才显示在推荐处
    /**
     * Sougou snippets, null until the sougou page is handled; LexerCallback re-renders them when
     * set.
     */
    private List<String> sougouAnswers;
    private List<String> sougouBest;

    /**
     * Number of count queries not yet finished; each CountCallback decrements it on response or
     * failure, and the one that brings it to zero computes countRecommend.
     */
    int pendingCount;
    /**
     * One score per option, at the option's index; a slot that never gets a parsed count stays 0.
     */
    double[] scores;

    // 词法分析
    private Call<ResponseBody> baiduLexerCall;
    private CancellableCallback<ResponseBody> lexerCallback;
    /**
     * Parsed lexer response whose getValidItems() words are highlighted in snippets; stays null
     * until the lexer answers, and a failed lexer request leaves it null.
     */
    private ItemContainer searchResult;

    /**
     * Colour for a recommendation taken from occurrence counts in a source page.
     */
    private int highlightColor = App.instance.getResources().getColor(R.color.orange_light);
    /**
     * Colour for a recommendation taken from the per-option result counts.
     */
    private int pointColor = App.instance.getResources().getColor(R.color.possible_result_points);

    /**
     * Set by search() and cleared by reset(); every callback checks it for null before calling it.
     */
    private AnswerListener listener;

    /**
     * Reverses the ranking: the least frequent option is recommended, and count scores become 1024
     * divided by the result count.
     */
    boolean negativeQuestion;
    /**
     * When true, the main queries carry the option texts after the question.
     */
    boolean listQuestion;

    private String question;
    private List<String> options;
    /**
     * Once a search has started this stays true, so every later search() first tears down the
     * previous one with reset().
     */
    private volatile boolean inProgress;

    @Override
    public void cancel() {
        reset();
    }

    @Override
    public void search(@NonNull String question, @NonNull List<String> options,
                       @NonNull AnswerListener listener) {
        if (inProgress) {
            reset();
            inProgress = false;
        }
        this.inProgress = true;

        this.question = question;
        this.options = options;
        this.listener = listener;

        // Results of the previous question are cleared so checks such as baiduDone and an empty
        // baiduRecommend in the callbacks do not see stale values.
        baiduRecommend = null;
        sougouRecommend = null;
        countRecommend = null;
        baiduDone = false;
        sougouDone = false;
        baiduAnswers = null;
        sougouAnswers = null;
        baiduBest = null;
        sougouBest = null;
        searchResult = null;
        // Plain substring tests, so a question can be both: one containing "以下" and "不" is a
        // negative list question.
        negativeQuestion = question.contains("不") || question.contains("没有");
        listQuestion = question.contains("下列") || question.contains("以下") || question.contains("下面");

        if (hasMultiple(options)) {
            // For options [A, B, C] the builder yields " A B C ", which is appended straight after
            // the question.
            StringBuilder builder = new StringBuilder();
            builder.append(" ");
            for (String option : options) {
                builder.append(option).append(" ");
            }
            // Only list questions put the options into the main query; other questions search the
            // bare question text.
            if (listQuestion) {
                baiduCall = api.query(question + builder.toString());
                sougouCall = api.querySoGou(question + builder.toString(), System.currentTimeMillis());
            } else {
                baiduCall = api.query(question);
                sougouCall = api.querySoGou(question, System.currentTimeMillis());
            }
        } else {
            baiduCall = api.query(question);
            sougouCall = api.querySoGou(question, System.currentTimeMillis());
        }

        // Enqueued before the main searches, but its response may arrive in either order:
        // SearchCallback uses searchResult if it is already set, and LexerCallback re-renders any
        // lists already parsed.
        requestLexer();

        // The source name selects the parsing branch and the listener method that receives the
        // results.
        baiduCallback = new SearchCallback("baidu");
        baiduCall.enqueue(baiduCallback);

        sougouCallback = new SearchCallback("sougou");
        sougouCall.enqueue(sougouCallback);

        // With fewer than two options no CountCallback is started, so countRecommend stays null
        // for this search.
        if (hasMultiple(options)) {
            // Set before any count call is enqueued, so an early response cannot drive the counter
            // to zero before all queries exist.
            pendingCount = options.size();
            scores = new double[pendingCount];
            for (int i = 0; i < options.size(); i++) {
                // Each count query is the question followed by a space and one option, e.g.
                // "question A".
                Call<String> optionCall = api.query(question + " " + options.get(i));
                baiduCalls.add(optionCall);

                CountCallback callback = new CountCallback();
                // The index links the callback to its slot in scores and to the option it
                // recommends.
                callback.index = i;
                baiduCallbacks.add(callback);

                optionCall.enqueue(callback);
            }
        }
    }

    /**
     * Scores one option by the total result count the baidu page reports for "question option".
     * Whichever callback finishes last turns all scores into countRecommend and shows it for every
     * source that is done but has no recommendation of its own.
     */
    final class CountCallback extends CancellableCallback<String> {
        int index;

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            if (cancelled) {
                return;
            }

            // Reads the number between the result-count prefix and the next "个"; e.g.
            // "…约1,230,000个" gives "1,230,000", which becomes 1230000 once the commas are removed.
            if (response.isSuccessful()) {
                String body = response.body();
                if (!TextUtils.isEmpty(body)) {
                    String prefix = "百度为您找到相关结果约";
                    int start = body.indexOf(prefix);
                    if (start >= 0) {
                        start += prefix.length();
                        int end = body.indexOf("个", start);
                        if (end >= 0) {
                            try {
                                String countValue = body.substring(start, end).replaceAll(",", "");
                                // Stored as a double so the negative case keeps fractions: a count
                                // of 2048 becomes 1024 / 2048 = 0.5, making options with fewer
                                // results score higher.
                                scores[index] = Long.parseLong(countValue);
                                if (negativeQuestion) {
                                    scores[index] = 1024 / scores[index];
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Decremented whether or not the page could be read, so the batch still completes when
            // some counts are missing.
            pendingCount--;

            // Only the callback that finishes the batch aggregates; the listener is null after
            // reset().
            if (pendingCount == 0 && listener != null) {
                // 获取计数工具推荐选项
                String countRecommend = null;
                if (scores != null && scores.length > 0) {
                    // The comparison is strict, so ties keep the earlier index: scores [5, 9, 9]
                    // give index 1. If every score is 0, maxIndex stays 0 and the first option is
                    // chosen.
                    int maxIndex = 0;
                    double maxScore = 0;
                    for (int i = 0; i < scores.length; i++) {
                        if (scores[i] > maxScore) {
                            maxIndex = i;
                            maxScore = scores[i];
                        }
                    }

                    // Guards options.get against a search with fewer than two options.
                    if (hasMultiple(options)) {
                        countRecommend = options.get(maxIndex);
                    }
                }
                // Stored in the field so a SearchCallback that finishes later can use it in its
                // fallback branch.
                AnswerFetcher.this.countRecommend = countRecommend;

                // Shown here only when the baidu page is already handled and produced no
                // recommendation of its own; if baidu is still pending, its SearchCallback reads
                // countRecommend itself.
                if (baiduDone && TextUtils.isEmpty(baiduRecommend)) {
                    new StringBuilder("count recommend:").append(AnswerFetcher.this.countRecommend);

                    String titlePrefix = ProviderType.SIMPLE.label + ":";
                    SpannableString spannedAnswer = null;
                    if (!TextUtils.isEmpty(AnswerFetcher.this.countRecommend)) {
                        spannedAnswer = new SpannableString(titlePrefix + AnswerFetcher.this.countRecommend);
                        // The span covers only the option text after the label, e.g. for "label:A"
                        // only "A" is coloured.
                        spannedAnswer.setSpan(new ForegroundColorSpan(pointColor), titlePrefix.length(), spannedAnswer.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    // Receives null when no count recommendation could be derived.
                    listener.showNamedRecommendation("baidu", spannedAnswer);
                }

                // Same step for sougou, delivered through showTitledRecommendation.
                if (sougouDone && TextUtils.isEmpty(sougouRecommend)) {
                    new StringBuilder("count recommend:").append(AnswerFetcher.this.countRecommend);

                    String titlePrefix = ProviderType.SOGOU.label + ":";
                    SpannableString spannedAnswer = null;
                    if (!TextUtils.isEmpty(AnswerFetcher.this.countRecommend)) {
                        spannedAnswer = new SpannableString(titlePrefix + AnswerFetcher.this.countRecommend);
                        spannedAnswer.setSpan(new ForegroundColorSpan(pointColor), titlePrefix.length(), spannedAnswer.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    listener.showTitledRecommendation("sougou", spannedAnswer);
                }
            }
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            if (cancelled) {
                return;
            }

            pendingCount--;

            // Identical selection and display to the success path, so a batch whose last query
            // fails still produces countRecommend.
            if (pendingCount == 0 && listener != null) {
                // 获取计数工具推荐选项
                String countRecommend = null;
                if (scores != null && scores.length > 0) {
                    int maxIndex = 0;
                    double maxScore = 0;
                    for (int i = 0; i < scores.length; i++) {
                        if (scores[i] > maxScore) {
                            maxIndex = i;
                            maxScore = scores[i];
                        }
                    }

                    if (hasMultiple(options)) {
                        countRecommend = options.get(maxIndex);
                    }
                }
                AnswerFetcher.this.countRecommend = countRecommend;

                if (baiduDone && TextUtils.isEmpty(baiduRecommend)) {
                    new StringBuilder("count recommend:").append(AnswerFetcher.this.countRecommend);

                    String titlePrefix = ProviderType.SIMPLE.label + ":";
                    SpannableString spannedAnswer = null;
                    if (!TextUtils.isEmpty(AnswerFetcher.this.countRecommend)) {
                        spannedAnswer = new SpannableString(titlePrefix + AnswerFetcher.this.countRecommend);
                        spannedAnswer.setSpan(new ForegroundColorSpan(pointColor), titlePrefix.length(), spannedAnswer.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    listener.showNamedRecommendation("baidu", spannedAnswer);
                }

                if (sougouDone && TextUtils.isEmpty(sougouRecommend)) {
                    new StringBuilder("count recommend:").append(AnswerFetcher.this.countRecommend);

                    String titlePrefix = ProviderType.SOGOU.label + ":";
                    SpannableString spannedAnswer = null;
                    if (!TextUtils.isEmpty(AnswerFetcher.this.countRecommend)) {
                        spannedAnswer = new SpannableString(titlePrefix + AnswerFetcher.this.countRecommend);
                        spannedAnswer.setSpan(new ForegroundColorSpan(pointColor), titlePrefix.length(), spannedAnswer.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    listener.showTitledRecommendation("sougou", spannedAnswer);
                }
            }
        }
    }

    /**
     * Handles the main results page of one source: extracts snippets, ranks the options by
     * occurrence count and shows a recommendation, falling back to countRecommend when the top
     * counts tie.
     */
    final class SearchCallback extends CancellableCallback<String> {

        String sourceName;

        SearchCallback(String sourceName) {
            this.sourceName = sourceName;
        }

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            if (cancelled) {
                return;
            }

            if (response.isSuccessful()) { // 这次请求获取到响应
                String body = response.body();
                if (!TextUtils.isEmpty(body)) {
                    // 1. 计数；2. 提取答案
                    if (!TextUtils.isEmpty(body)) {
                        if ("baidu".equals(sourceName)) {
                            // Counts occurrences in the raw HTML body, markup included; the result
                            // is null when there are no options.
                            Map<String, Integer> occurs = countOccurrences(body, options);

                            // 获取推荐选项
                            boolean hasRecommend = false;

                            // 提取答案
                            Document doc = Jsoup.parse(body);
                            List<String> answers = new ArrayList<>();
                            if (doc != null) {
                                // Baidu result blocks are looked up by element ids "1" to "10";
                                // ids that are absent are skipped.
                                for (int index = 1; index <= 10; index++) {
                                    Element mention = doc.getElementById(String.valueOf(index));
                                    if (mention != null) {
                                        boolean valid = false;
                                        // The first selector whose first matching element has
                                        // non-empty text supplies the snippet; later selectors are
                                        // not tried.
                                        for (String selector : CLASS_SELECTORS) {
                                            Elements value = mention.getElementsByClass(selector);
                                            if (value != null) {
                                                Element span = value.first();
                                                if (span == null) continue;

                                                String s = span.text();
                                                if (TextUtils.isEmpty(s)) continue;

                                                // Keeps only the text before the first "更多关于…的问题>>"
                                                // trailer.
                                                Pattern pattern = Pattern.compile("更多关于.*的问题>>");
                                                Matcher matcher = pattern.matcher(s);
                                                if (matcher.find()) {
                                                    s = s.substring(0, matcher.start());
                                                }
                                                answers.add(s);

                                                valid = true;
                                                break;
                                            }
                                        }

                                        // When no selector matched, the whole block text is used,
                                        // trimmed the same way.
                                        if (!valid) {
                                            String description = mention.text();
                                            Pattern pattern = Pattern.compile("更多关于.*的问题>>");
                                            Matcher matcher = pattern.matcher(description);
                                            if (matcher.find()) {
                                                description = description.substring(0, matcher.start());
                                            }
                                            answers.add(description);
                                        }
                                    }
                                }
                            }

                            // Stored so LexerCallback can re-render these snippets if the lexer
                            // responds afterwards.
                            AnswerFetcher.this.baiduAnswers = answers;
                            AnswerFetcher.this.baiduBest = sortKeys(occurs, negativeQuestion);

                            List<SpannableString> spannedAnswers;
                            // Uses the lexer words only if the lexer has already answered with a
                            // non-empty list.
                            if (AnswerFetcher.this.searchResult != null &&
                                    !searchResult.getValidItems().isEmpty()) {
                                spannedAnswers = buildSpannedAnswers(answers, searchResult.getValidItems(), baiduBest);
                            } else {
                                spannedAnswers = buildSpannedAnswers(answers, null, baiduBest);
                            }

                            // 3. 刷新分析结果
                            String titlePrefix = ProviderType.SIMPLE.label + ":";
                            if (listener != null) {
                                listener.showAlternateResults(spannedAnswers);
                                // A ranking of fewer than two options gets a null recommendation,
                                // and hasRecommend is set so no fallback is tried.
                                if (hasMultiple(baiduBest)) {
                                    // Counts {A:5, B:3} recommend A in the highlight colour; {A:5,
                                    // B:5} tie and fall back to countRecommend in the point
                                    // colour.
                                    if (hasDistinctCounts(baiduBest, occurs)) { // 出现次数最多的选项唯一
                                        hasRecommend = true;
                                        baiduRecommend = baiduBest.get(0);
                                        new StringBuilder("4 question recommend:").append(baiduRecommend);
                                        SpannableString spannedAnswer = null;
                                        if (!TextUtils.isEmpty(baiduRecommend)) {
                                            spannedAnswer = new SpannableString(titlePrefix + baiduRecommend);
                                            spannedAnswer.setSpan(new ForegroundColorSpan(highlightColor), titlePrefix.length(), spannedAnswer.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                        }
                                        listener.showNamedRecommendation("baidu", spannedAnswer);
                                    } else {
                                        // countRecommend may still be null if count queries are
                                        // pending; CountCallback then shows it later because
                                        // baiduDone is true and baiduRecommend is empty.
                                        if (!TextUtils.isEmpty(countRecommend)) {
                                            new StringBuilder("5 count recommend:").append(countRecommend);
                                            hasRecommend = true;
                                            SpannableString spannedAnswer = null;
                                            if (!TextUtils.isEmpty(countRecommend)) {
                                                spannedAnswer = new SpannableString(titlePrefix + countRecommend);
                                                spannedAnswer.setSpan(new ForegroundColorSpan(pointColor), titlePrefix.length(), spannedAnswer.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                            }
                                            listener.showNamedRecommendation("baidu", spannedAnswer);
                                        }
                                    }
                                } else {
                                    listener.showNamedRecommendation("baidu", null);
                                    hasRecommend = true;
                                }
                            }
                            // Set after the listener calls so a CountCallback finishing later
                            // knows this source needs its count recommendation.
                            AnswerFetcher.this.baiduDone = true;

                            // Reached only after a tie with no count recommendation yet; re-reads
                            // countRecommend after baiduDone is set, so a batch that completed in
                            // between is still shown.
                            if (!hasRecommend && listener != null) {
                                if (hasMultiple(baiduBest)) {
                                    if (!TextUtils.isEmpty(countRecommend)) {
                                        new StringBuilder("7 count recommend:").append(countRecommend);
                                        SpannableString spannedAnswer = null;
                                        if (!TextUtils.isEmpty(countRecommend)) {
                                            spannedAnswer = new SpannableString(titlePrefix + countRecommend);
                                            spannedAnswer.setSpan(new ForegroundColorSpan(pointColor), titlePrefix.length(), spannedAnswer.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                        }
                                        listener.showNamedRecommendation("baidu", spannedAnswer);
                                    }
                                } else {
                                    listener.showNamedRecommendation("baidu", null);
                                }
                            }
                        } else if ("sougou".equals(sourceName)) {
                            // The sougou branch mirrors the baidu one but takes snippets from
                            // recommended-answer blocks and reports through showExtraResults and
                            // showTitledRecommendation.
                            List<String> answers = new ArrayList<>();

                            Map<String, Integer> occurs = countOccurrences(body, options);

                            Document doc = Jsoup.parse(body);
                            if (doc != null) {
                                Elements value = null;
                                // Selectors are tried in order until one matches anything; if none
                                // match, value ends as the last empty result and no snippets are
                                // added.
                                for (String selector : RECOMMEND_SELECTORS) {
                                    value = doc.getElementsByClass(selector);
                                    if (value != null && !value.isEmpty()) break;
                                }
                                if (value != null) {
                                    for (Element element : value) {
                                        String s = element.text();
                                        // Quoted so the dots are literal; text from the "...展开全部"
                                        // marker onwards is dropped.
                                        Pattern pattern = Pattern.compile(Pattern.quote("...展开全部"));
                                        Matcher matcher = pattern.matcher(s);
                                        if (matcher.find()) {
                                            s = s.substring(0, matcher.start());
                                        }
                                        answers.add(s);
                                    }
                                }
                            }
                            AnswerFetcher.this.sougouAnswers = answers;
                            AnswerFetcher.this.sougouBest = sortKeys(occurs, negativeQuestion);

                            List<SpannableString> spannedAnswers;
                            if (AnswerFetcher.this.searchResult != null &&
                                    !searchResult.getValidItems().isEmpty()) {
                                spannedAnswers = buildSpannedAnswers(answers, searchResult.getValidItems(), sougouBest);
                            } else {
                                spannedAnswers = buildSpannedAnswers(answers, null, sougouBest);
                            }

                            String titlePrefix = ProviderType.SOGOU.label + ":";
                            boolean hasRecommend = false;
                            if (listener != null) {
                                listener.showExtraResults(spannedAnswers);
                                if (hasMultiple(sougouBest)) {
                                    if (hasDistinctCounts(sougouBest, occurs)) { // 出现次数最多的选项唯一
                                        hasRecommend = true;
                                        sougouRecommend = sougouBest.get(0);
                                        new StringBuilder("8 question recommend:").append(sougouRecommend);
                                        SpannableString spannedAnswer = null;
                                        if (!TextUtils.isEmpty(sougouRecommend)) {
                                            spannedAnswer = new SpannableString(titlePrefix + sougouRecommend);
                                            spannedAnswer.setSpan(new ForegroundColorSpan(highlightColor), titlePrefix.length(), spannedAnswer.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                        }
                                        listener.showTitledRecommendation("sougou", spannedAnswer);
                                    } else {
                                        if (!TextUtils.isEmpty(countRecommend)) {
                                            new StringBuilder("9 count recommend:").append(countRecommend);
                                            hasRecommend = true;
                                            SpannableString spannedAnswer = null;
                                            if (!TextUtils.isEmpty(countRecommend)) {
                                                spannedAnswer = new SpannableString(titlePrefix + countRecommend);
                                                spannedAnswer.setSpan(new ForegroundColorSpan(pointColor), titlePrefix.length(), spannedAnswer.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                            }
                                            listener.showTitledRecommendation("sougou", spannedAnswer);
                                        }
                                    }
                                } else {
                                    listener.showTitledRecommendation("sougou", null);
                                    hasRecommend = true;
                                }
                            }
                            // Marks sougou as handled for CountCallback, which then shows
                            // countRecommend if sougouRecommend is still empty.
                            sougouDone = true;

                            // Same late second attempt as for baidu, for the tie case with no
                            // count recommendation yet.
                            if (!hasRecommend && listener != null) {
                                if (hasMultiple(sougouBest)) {
                                    if (!TextUtils.isEmpty(countRecommend)) {
                                        new StringBuilder("1 count recommend:").append(countRecommend);
                                        SpannableString spannedAnswer = null;
                                        if (!TextUtils.isEmpty(countRecommend)) {
                                            spannedAnswer = new SpannableString(titlePrefix + countRecommend);
                                            spannedAnswer.setSpan(new ForegroundColorSpan(pointColor), titlePrefix.length(), spannedAnswer.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                        }
                                        listener.showTitledRecommendation("sougou", spannedAnswer);
                                    }
                                } else {
                                    listener.showTitledRecommendation("sougou", null);
                                }
                            }
                        }
                    }
                }
            } else { // 这次的响应不成功
                // A non-success HTTP status is logged to Crashlytics and then treated as a failure
                // with a null Throwable.
                Crashlytics.log("SimpleQueryAnswer response not successful");
                Crashlytics.logException(new Exception());
                onFailure(call, null);
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            if (cancelled) {
                return;
            }

            final String errorMsg = App.instance.getResources().getString(R.string.net_error);

            if (listener != null) {
                if ("baidu".equals(sourceName)) {
                    baiduDone = true;
                    listener.showFailure(0, errorMsg);
                }

                if ("sougou".equals(sourceName)) {
                    sougouDone = true;
                    listener.showWarning(0, errorMsg);
                }
            }
        }
    }

    /**
     * Parses the lexer response into searchResult and re-renders every snippet list already parsed
     * so its keywords get highlighted.
     */
    final class LexerCallback extends CancellableCallback<ResponseBody> {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            if (cancelled) {
                return;
            }
            if (response.isSuccessful()) { // 这次请求获取到响应
                ResponseBody body = response.body();
                if (body != null) {
                    try {
                        byte[] bytes = body.bytes();
                        // The response bytes are decoded as GBK before Gson parses them into
                        // ItemContainer.
                        String text = new String(bytes, "GBK");
                        AnswerFetcher.this.searchResult = new Gson().fromJson(text, ItemContainer.class);

                        // Only sources already parsed are rebuilt; a source parsed later picks up
                        // searchResult on its own.
                        if (baiduAnswers != null && listener != null) {
                            List<SpannableString> spannedAnswers;
                            if (AnswerFetcher.this.searchResult != null &&
                                    !searchResult.getValidItems().isEmpty()) {
                                spannedAnswers = buildSpannedAnswers(baiduAnswers, searchResult.getValidItems(), baiduBest);
                            } else {
                                spannedAnswers = buildSpannedAnswers(baiduAnswers, null, baiduBest);
                            }

                            listener.showAlternateResults(spannedAnswers);
                        }

                        if (sougouAnswers != null && listener != null) {
                            List<SpannableString> spannedAnswers;
                            if (AnswerFetcher.this.searchResult != null &&
                                    !searchResult.getValidItems().isEmpty()) {
                                spannedAnswers = buildSpannedAnswers(sougouAnswers, searchResult.getValidItems(), sougouBest);
                            } else {
                                spannedAnswers = buildSpannedAnswers(sougouAnswers, null, sougouBest);
                            }

                            listener.showExtraResults(spannedAnswers);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            // 词法分析失败时不做处理
        }

    }

    /**
     * Class names tried in order on each baidu result block to find its snippet.
     */
    private static final List<String> CLASS_SELECTORS = Arrays.asList("c-abstract",
            "c-span-last", "c-span18 c-span-last");
    /**
     * Class names tried in order on the sougou page to find recommended-answer blocks.
     */
    private static final List<String> RECOMMEND_SELECTORS = Arrays.asList("zs-info js-show-little",
            "best-answer");

    /**
     * Orders snippets so those containing any lexer word or ranked option come first, keeping the
     * original order inside each group. It then prefixes each with "[n]" and colours and bolds
     * every lexer word and option match.
     */
    private static List<SpannableString> buildSpannedAnswers(List<String> originalAnswers,
                                                             List<String> validWords,
                                                             List<String> bestOptions) {
        // Returns null for a null or empty snippet list, and that null is what the listener
        // receives.
        if (originalAnswers == null || originalAnswers.isEmpty()) {
            return null;
        }

        List<SpannableString> validList = new ArrayList<>();
        List<SpannableString> invalidList = new ArrayList<>();

        // Lexer words and ranked options together decide which snippets move to the front.
        List<String> keys = new ArrayList<>();
        if (validWords != null) {
            keys.addAll(validWords);
        }
        if (bestOptions != null) {
            keys.addAll(bestOptions);
        }

        for (String a : originalAnswers) {
            SpannableString answer = new SpannableString(a);

            // With no keys at all every snippet lands in the second group, so the order is
            // unchanged.
            if (!keys.isEmpty()) {
                try {
                    boolean contains = false;
                    for (int j = 0; j < keys.size(); j++) {
                        String vw = keys.get(j);
                        // Quoted so each key is matched as literal text; find() here is a plain
                        // contains test.
                        Pattern pattern = Pattern.compile(Pattern.quote(vw));
                        Matcher matcher = pattern.matcher(a);
                        if (matcher.find()) {
                            contains = true;
                            break;
                        }
                    }

                    if (contains) {
                        validList.add(answer);
                    } else {
                        invalidList.add(answer);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            } else {
                invalidList.add(answer);
            }
        }

        validList.addAll(invalidList);

        List<SpannableString> answers = new ArrayList<>();
        for (int a = 0; a < validList.size(); a++) {
            String content = validList.get(a).toString();
            // The third snippet "abc" becomes "[3]abc"; matching runs on this numbered text so
            // span offsets line up with what is shown.
            content = "[" + (a + 1) + "]" + content;
            SpannableString answer = new SpannableString(content);

            if (validWords != null && !validWords.isEmpty()) {
                try {
                    for (int j = 0; j < validWords.size(); j++) {
                        String vw = validWords.get(j);
                        Pattern pattern = Pattern.compile(Pattern.quote(vw));
                        Matcher matcher = pattern.matcher(content);
                        while (matcher.find()) {
                            answer.setSpan(new ForegroundColorSpan(deepTealColor),
                                    matcher.start(), matcher.end(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            answer.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(),
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }

            // Every ranked option is bolded, with index 0 (the recommended option) in its own
            // colour and the rest in another.
            if (bestOptions != null && !bestOptions.isEmpty()) {
                try {
                    for (int b = 0; b < bestOptions.size(); b++) {
                        String bo = bestOptions.get(b);
                        Pattern pattern = Pattern.compile(Pattern.quote(bo));
                        Matcher matcher = pattern.matcher(content);
                        int color = primaryColor;

                        if (b == 0) {
                            color = errorColor;
                        }

                        while (matcher.find()) {
                            answer.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(),
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            answer.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(),
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }

            answers.add(answer);
        }

        return answers;
    }

    /**
     * Counts literal occurrences of each non-empty token by splitting the body on it: "xAyAz"
     * split on "A" gives ["x", "y", "z"], so A counts 2. Returns null for an empty body or no
     * tokens.
     */
    private static Map<String, Integer> countOccurrences(String body, List<String> tokens) {
        if (TextUtils.isEmpty(body) || tokens == null || tokens.isEmpty()) {
            return null;
        }

        Map<String, Integer> occurrences = new HashMap<>();
        for (int a = 0; a < tokens.size(); a++) {
            String token = tokens.get(a);
            // Empty tokens get no map entry, so they never appear in the ranking.
            if (TextUtils.isEmpty(token)) {
                continue;
            }

            if (body.contains(token)) {
                String regEx = Pattern.quote(token);
                String[] tmp = body.split(regEx); // 发生一次匹配就会产生2子串，所以用length-1
                if (tmp != null && tmp.length > 0) {
                    occurrences.put(token, tmp.length - 1);
                    continue;
                }
            }
            // Tokens absent from the body are still recorded with 0 so they take part in the
            // ranking.
            occurrences.put(token, 0); // 放入没有匹配的结果
        }
        return occurrences;
    }

    /**
     * Insertion-sorts the keys by count, highest first, then reverses the list when asked. E.g.
     * {A:2, B:5, C:0} gives [B, A, C], or [C, A, B] when reversed. Returns null for a null or
     * empty map.
     */
    private static List<String> sortKeys(Map<String, Integer> occurs, boolean reverse) {
        if (occurs == null || occurs.isEmpty()) {
            return null;
        }

        List<String> list = new LinkedList<>();
        for (Map.Entry<String, Integer> entry : occurs.entrySet()) {
            boolean add = false;
            if (!list.isEmpty()) {
                for (int index = 0; index < list.size(); index++) {
                    Integer value = occurs.get(list.get(index));
                    // With <= a new key goes in front of an equal one, so the order of tied keys
                    // follows HashMap iteration order, not the option order.
                    if (value <= entry.getValue()) {
                        list.add(index, entry.getKey());
                        add = true;
                        break;
                    }
                }
            }

            if (!add) {
                list.add(entry.getKey());
            }
        }

        if (reverse) {
            Collections.reverse(list);
        }
        return list;
    }

    private static boolean hasMultiple(List<String> list) {
        return list != null && list.size() >= 2;
    }

    /**
     * Compares only the first two ranked keys: counts 4, 4, 1 give false, and 5, 4, 4 give true.
     * For a reversed ranking this compares the two lowest counts.
     */
    private static boolean hasDistinctCounts(List<String> list, Map<String, Integer> occurs) {
        if (occurs == null || list == null || list.size() < 2) {
            return false;
        }

        return occurs.get(list.get(0)).intValue() != occurs.get(list.get(1)).intValue();
    }

    /**
     * Sends the question and options joined by spaces as {"text": …}; the charset in the media
     * type makes OkHttp encode the body as GBK.
     */
    private void requestLexer() {
        // 组成query对象
        JSONObject object = new JSONObject();
        try {
            StringBuilder builder = new StringBuilder();
            builder.append(question);
            if (options != null) {
                for (String text : options) {
                    builder.append(" ").append(text);
                }
            }
            object.put("text", builder.toString());
        } catch (Exception e) {
            // If building the JSON fails, an empty object is sent.
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=gbk"), object.toString());
        baiduLexerCall = api.getBaiduLexer(body);
        lexerCallback = new LexerCallback();
        baiduLexerCall.enqueue(lexerCallback);
    }

    /**
     * Requests are cancelled before the listener is dropped; callbacks that still run see their
     * cancelled flag and return early.
     */
    private void reset() {
        cancelRequests();
        cancelCallbacks();
        listener = null;
    }

    /**
     * Cancels the main and lexer calls and their callbacks and nulls the fields, so calling it
     * again does nothing.
     */
    private void cancelRequests() {
        if (baiduCall != null) {
            baiduCall.cancel();
            baiduCall = null;
        }
        if (baiduCallback != null) {
            baiduCallback.cancel();
            baiduCallback = null;
        }

        if (sougouCall != null) {
            sougouCall.cancel();
            sougouCall = null;
        }
        if (sougouCallback != null) {
            sougouCallback.cancel();
            sougouCallback = null;
        }

        if (baiduLexerCall != null) {
            baiduLexerCall.cancel();
            baiduLexerCall = null;
        }
        if (lexerCallback != null) {
            lexerCallback.cancel();
            lexerCallback = null;
        }
    }

    /**
     * Cancels and clears every per-option count call and its CountCallback, so the next search
     * starts with empty lists.
     */
    private void cancelCallbacks() {
        if (!baiduCalls.isEmpty()) {
            for (Call<String> call : baiduCalls) {
                call.cancel();
            }
            baiduCalls.clear();
        }
        if (!baiduCallbacks.isEmpty()) {
            for (CancellableCallback<String> callback : baiduCallbacks) {
                callback.cancel();
            }
            baiduCallbacks.clear();
        }
    }

}
