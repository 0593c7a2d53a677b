/*
 * Answers a quiz-style question with options by running a web search and scoring each option
 * against the results. search() first resets any earlier run and stores the question, options and
 * listener. It then starts three kinds of asynchronous calls: the main query, a lexer request for
 * keywords, and, with at least two options, one count query per option. The callbacks share this
 * object's fields. The main query parses result abstracts, orders options by how often they occur
 * there, and may recommend the top option. The count queries pick the option with the highest
 * parsed result count. The lexer reply re-renders answers with keyword highlighting. Callbacks
 * check their cancelled flag first, so cancel() and a new search() silence any reply still in
 * flight.
 */
package top.answer.assistant.search;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import top.answer.assistant.model.ItemContainer;
import top.answer.assistant.util.ApiService;
import top.answer.assistant.util.ServiceFactory;

public class QueryAnswer implements AnswerProvider {
    /**
     * Class names tried in order inside each numbered result block; the first one whose element
     * has non-empty text supplies that block's answer.
     */
    private static final List<String> answerSelectors =
            Arrays.asList("c-abstract", "c-span-last", "c-span18 c-span-last");

    /**
     * One service instance per object, shared by the main query, the lexer request and every count
     * query.
     */
    final ApiService service = ServiceFactory.create(ApiService.class);

    /**
     * Set by search(); a second search() while it is true resets the first run's calls and
     * listener before storing new state. cancel() does not clear it.
     */
    private volatile boolean running;
    private Call<String> queryCall;
    private CancellableCallback<String> queryCallback;
    private Call<ResponseBody> lexerCall;
    private CancellableCallback<ResponseBody> lexerCallback;
    /**
     * Filled by whichever of the lexer and main-query callbacks arrives; both are reset to null by
     * search(). The second of the two to arrive redraws the answer list using both.
     */
    private ItemContainer lexerResult;
    private List<String> parsedAnswers;

    /**
     * Parallel lists, one entry per option in send order, so cancelCountCalls() can cancel every
     * count query and mute its callback.
     */
    private List<Call<String>> countCalls = new ArrayList<>();
    private List<CancellableCallback<String>> countCallbacks = new ArrayList<>();
    /**
     * Number of count queries still outstanding; each count callback decrements it on success or
     * failure, and the one that brings it to zero picks the recommendation.
     */
    int pendingCount;
    /**
     * One slot per counted option; a slot stays 0 when its reply fails or its count cannot be
     * parsed.
     */
    double[] scores;
    // options in the order the count queries were sent, matching the scores indices
    private List<String> countedOptions;

    private String question;
    private List<String> options;

    private AnswerListener listener;

    /**
     * Main-query pick, set only when the top two options differ in hit count.
     */
    private volatile String questionRecommend;
    /**
     * Count-query pick, set when the last count reply is in.
     */
    private volatile String countRecommend;
    /**
     * Lets a late count reply know whether the main query has already had its chance to show a
     * recommendation.
     */
    private volatile boolean queryFinished;
    private int highlightColor = App.instance.getResources().getColor(R.color.orange_light);
    private int pointColor = App.instance.getResources().getColor(R.color.possible_result_points);
    /**
     * True when the question contains either of two negation markers. When set, option order is
     * reversed and count scores are inverted.
     */
    boolean hasNegation;
    /**
     * True when the question contains a marker for "the following"; only then are the options
     * appended to the main query text.
     */
    boolean hasFollowing;

    /**
     * 百度查询
     */
    protected Call<String> query(String question) {
        // Base search; subclasses override this to use another engine, with parseAnswers()
        // matching its page layout.
        return service.query(question);
    }

    /**
     * The reply is read as raw bytes and decoded as GBK before Gson maps it to an ItemContainer.
     * If answers were already parsed, the list is redrawn with keyword highlighting. Failures are
     * ignored, so answers simply stay without keywords.
     */
    private class LexerCallback extends CancellableCallback<ResponseBody> {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            if (cancelled) return;
            if (response.raw().isSuccessful()) {
                ResponseBody body = response.body();
                if (body != null) {
                    try {
                        byte[] bytes = body.bytes();
                        String string = new String(bytes, "GBK");
                        Gson gson = new Gson();
                        lexerResult = gson.fromJson(string, ItemContainer.class);
                        //刷新已缓存成功的解析结果
                        if (parsedAnswers != null && listener != null) {
                            // An empty keyword list is passed as null so buildSpannedItems() skips
                            // the keyword pass.
                            List<SpannableString> spannedItems =
                                    lexerResult != null && !lexerResult.getValidItems().isEmpty() ?
                                            buildSpannedItems(parsedAnswers, lexerResult.getValidItems(), options) :
                                            buildSpannedItems(parsedAnswers, null, options);
                            listener.showResults(spannedItems);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {

        }
    }

    /**
     * 百度词法分析
     */
    private void requestLexer() {
        // The lexer text is the question followed by each option, space-separated. Example: "Q?"
        // with [A, B] gives "Q? A B".
        JSONObject jsonBody = new JSONObject();
        try {
            StringBuilder builder = new StringBuilder();
            builder.append(question);
            if (options != null) {
                for (String item : options) {
                    builder.append(" ");
                    builder.append(item);
                }
            }
            jsonBody.put("text", builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sent with a GBK charset; if put() threw above, an empty JSON object is sent instead.
        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=gbk"), jsonBody.toString());
        lexerCall = service.getBaiduLexer(body);
        lexerCallback = new LexerCallback();
        lexerCall.enqueue(lexerCallback);
    }

    /**
     * Handles the main search page. It counts option hits, parses answers, reorders options and
     * shows results. It then picks a recommendation from the main query or falls back to the count
     * queries. It always marks queryFinished, except when cancelled.
     */
    private class SimpleAnswerCallback extends CancellableCallback<String> {
        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            if (cancelled) return;
            boolean succeeded = false;
            if (response.raw().isSuccessful()) {
                String body = response.body();
                if (!TextUtils.isEmpty(body)) {
                    // 此处尝试计数，或得知选项在选择结果中的分布
                    Map<String, Integer> optionCountMap = null;
                    // Hits are counted by splitting the page on the literal option. Example:
                    // "xAyAz" split on "A" gives 3 pieces, so count 2.
                    if (!TextUtils.isEmpty(body) && options != null && !options.isEmpty()) {
                        optionCountMap = new HashMap<>();
                        for (String option : options) {
                            if (TextUtils.isEmpty(option)) continue;
                            int count = 0;
                            if (body.contains(option)) {
                                String[] items = body.split(Pattern.quote(option));
                                if (items != null && items.length > 0) {
                                    count = items.length - 1;
                                }
                            }
                            optionCountMap.put(option, count);
                        }
                    }
                    parsedAnswers = parseAnswers(body);
                    if (parsedAnswers != null && !parsedAnswers.isEmpty()) {
                        if (optionCountMap != null && !optionCountMap.isEmpty()) {
                            // Insertion sort by descending count. Each entry goes before the first
                            // option whose count is less than or equal to its own. Example: counts
                            // A=1, B=3, C=3 iterated A, B, C give [A], then [B, A], then [C, B,
                            // A]. Ties follow HashMap iteration order.
                            List<String> sortedOptions = new LinkedList<>();
                            for (Map.Entry<String, Integer> entry : optionCountMap.entrySet()) {
                                if (!sortedOptions.isEmpty()) {
                                    boolean placed = false;
                                    for (int index = 0; index < sortedOptions.size(); index++) {
                                        //按查询字典序以外的优先级排序选项(命中个数优先)
                                        Integer currentCount = optionCountMap.get(sortedOptions.get(index));
                                        if (currentCount <= entry.getValue()) {
                                            sortedOptions.add(index, entry.getKey());
                                            placed = true;
                                            break;
                                        }
                                    }
                                    if (placed) continue;
                                }
                                sortedOptions.add(entry.getKey());
                            }
                            // With negation the option with the fewest hits comes first.
                            if (hasNegation) {
                                Collections.reverse(sortedOptions);
                            }
                            // The field is replaced, not mutated, so countedOptions keeps the
                            // caller's order that matches the scores indices.
                            options = sortedOptions;//将排好序的选项赋值（代替原来的选项顺序）
                        } else {
                            // Without counts there is no option ranking, so options are neither
                            // highlighted nor recommended.
                            options = null;
                        }
                        List<SpannableString> spannedItems = lexerResult != null && !lexerResult.getValidItems().isEmpty() ?
                                buildSpannedItems(parsedAnswers, lexerResult.getValidItems(), options) :
                                buildSpannedItems(parsedAnswers, null, options);
                        if (listener != null) {
                            listener.showResults(spannedItems);
                            succeeded = true;
                            // The top option is recommended only if its count strictly exceeds the
                            // second's. The count queries are then cancelled, because the main
                            // query's pick wins. On a tie the count pick is used if it has
                            // arrived; otherwise succeeded drops to false and nothing is shown
                            // yet.
                            if (!hasAtLeastTwo(options)) {
                                listener.showRecommendation(null);
                            } else if (optionCountMap != null && options != null && options.size() >= 2 &&
                                    optionCountMap.get(options.get(0)).intValue()
                                            != optionCountMap.get(options.get(1)).intValue()) {
                                questionRecommend = options.get(0);
                                if (!TextUtils.isEmpty(questionRecommend)) {
                                    SpannableString maybeText = new SpannableString(questionRecommend);
                                    maybeText.setSpan(new ForegroundColorSpan
                                                    (highlightColor), 0, maybeText.length(),
                                            Spanned
                                                    .SPAN_INCLUSIVE_EXCLUSIVE);
                                    listener.showRecommendation(maybeText);
                                    cancelCountCalls();
                                }
                            } else if (!TextUtils.isEmpty(countRecommend)) {
                                SpannableString maybeText = new SpannableString(countRecommend);
                                maybeText.setSpan(new ForegroundColorSpan
                                                (pointColor), 0, maybeText.length(),
                                        Spanned
                                                .SPAN_INCLUSIVE_EXCLUSIVE);
                                listener.showRecommendation(maybeText);
                            } else {
                                // Leaves the recommendation to BaiduCountCallback, which shows it
                                // once queryFinished is true and questionRecommend is still empty.
                                succeeded = false;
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
            // Set on every non-cancelled path, so count replies that arrive later may show their
            // pick.
            queryFinished = true;
            //show count recommend
            if (!succeeded && listener != null) {
                if (!hasAtLeastTwo(options)) {
                    listener.showRecommendation((SpannableString) null);
                } else if (!TextUtils.isEmpty(countRecommend)) {
                    SpannableString maybeText = new SpannableString(countRecommend);
                    maybeText.setSpan(new ForegroundColorSpan
                                    (pointColor), 0, maybeText.length(),
                            Spanned
                                    .SPAN_INCLUSIVE_EXCLUSIVE);
                    listener.showRecommendation(maybeText);
                }

                // parsedAnswers stays null when the reply failed or had an empty body, which is
                // reported as a network error.
                if (parsedAnswers == null) {//网络错误
                    listener.showError(0, App.instance.getResources()
                            .getString(R.string.net_error));
                }
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            // A transport failure does not touch the count queries; their pick can still be shown
            // later because queryFinished is now true.
            if (cancelled) return;
            queryFinished = true;
            String netError = App.instance.getResources().getString(R.string.net_error);
            Crashlytics.log("SimpleQueryAnswer onFail");
            Crashlytics.logException(new Exception(t));
            if (listener != null) listener.showError(0, netError);
        }
    }

    private static boolean hasAtLeastTwo(List<String> options) {
        return options != null && options.size() >= 2;
    }

    /**
     * Returns null for null or empty answers. Answers containing any keyword or option are moved
     * ahead of the rest, each group keeping its original order. Each answer is prefixed "[n]" by
     * its new position. Keyword matches are then colored and bolded, followed by option matches.
     * Example: answers [x, yA] with options [A] come out as "[1]yA", "[2]x".
     */
    private static List<SpannableString> buildSpannedItems(List<String>
                                                                           answers, List<String>
                                                                   keywords,
                                                           List<String> options) {
        if (answers == null || answers.isEmpty()) {
            return null;
        }
        List<String> keys = new ArrayList<>();
        List<String> pendingAnswers = new ArrayList<>();
        List<String> sortedAnswers = new ArrayList<>();
        if (keywords != null) keys.addAll(keywords);
        if (options != null) keys.addAll(options);
        for (String item : answers) {
            if (!keys.isEmpty()) {
                try {
                    boolean hasMatch = false;
                    for (int i = 0; i < keys.size(); i++) {
                        // Pattern.quote makes keys match literally, so regex characters in option
                        // text are not special.
                        Pattern p = Pattern.compile(Pattern.quote(keys.get(i)));
                        Matcher m = p.matcher(item);
                        if (m.find()) {
                            hasMatch = true;
                            break;
                        }
                    }
                    if (hasMatch) {
                        sortedAnswers.add(item);
                    } else {
                        pendingAnswers.add(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            } else {
                pendingAnswers.add(item);
            }
        }
        if (!pendingAnswers.isEmpty()) {
            sortedAnswers.addAll(pendingAnswers);
        }

        List<SpannableString> spannedAnswers = new ArrayList<>();
        for (int i = 0; i < sortedAnswers.size(); i++) {
            // Spans are computed on the prefixed string, so their offsets include the "[n]"
            // prefix.
            String answer = "[" + (i + 1) + "]" + sortedAnswers.get(i);
            SpannableString spannable = new SpannableString(answer);
            if (keywords != null && !keywords.isEmpty()) {
                try {
                    for (int k = 0; k < keywords.size(); k++) {
                        Pattern p = Pattern.compile(Pattern.quote(keywords.get(k)));
                        Matcher m = p.matcher(answer);
                        while (m.find()) {
                            spannable.setSpan(new ForegroundColorSpan(deepTealColor), m.start(), m.end(),
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(),
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
            // Options are styled after keywords, so where both match, the option's spans are added
            // on top. Index 0, the top-ranked option after sorting, gets its own color.
            if (options != null && !options.isEmpty()) {
                try {
                    for (int k = 0; k < options.size(); k++) {
                        Pattern p = Pattern.compile(Pattern.quote(options.get(k)));
                        Matcher m = p.matcher(answer);
                        int color = k == 0 ? errorColor : primaryColor;
                        while (m.find()) {
                            spannable.setSpan(new ForegroundColorSpan(color), m.start(), m.end(),
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(),
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
            spannedAnswers.add(spannable);
        }
        return spannedAnswers;
    }

    /**
     * parse answer texts out of a search result page. Override to provide your search engine rules.
     *
     * @param html document to parse
     * @return result
     */
    protected List<String> parseAnswers(String html) {
        Document doc = Jsoup.parse(html);
        List<String> answers = new ArrayList<>();
        if (doc != null) {
            for (int i = 1; i <= 10; i++) {
                Element reDiv = doc.getElementById(String.valueOf(i));
                if (reDiv != null) {
                    boolean gotAbstract = false;
                    for (String selector : answerSelectors) {
                        Elements abstracts = reDiv.getElementsByClass(selector);
                        if (abstracts == null) continue;
                        Element anAbstract = abstracts.first();
                        if (anAbstract == null) continue;
                        String abstractText = anAbstract.text();
                        if (!TextUtils.isEmpty(abstractText)) {
                            // The greedy .* still cuts at the start of the first marker, so
                            // everything after it is dropped.
                            Pattern p = Pattern.compile("更多关于.*的问题>>");
                            Matcher m = p.matcher(abstractText);
                            if (m.find()) {
                                abstractText = abstractText.substring(0, m.start());
                            }
                            answers.add(abstractText);
                            gotAbstract = true;
                            break;
                        }
                    }
                    if (!gotAbstract) {
                        // use the whole result's text if no abstract was found.
                        String text = reDiv.text();
                        Pattern p = Pattern.compile("更多关于.*的问题>>");
                        Matcher m = p.matcher(text);
                        if (m.find()) {
                            text = text.substring(0, m.start());
                        }
                        answers.add(text);
                    }
                }
            }
        }
        return answers;
    }

    /**
     * Dropping the listener after cancelling keeps any reply already past its cancelled check from
     * reaching the old listener.
     */
    private void reset() {
        cancelCalls();
        cancelCountCalls();
        listener = null;
    }

    /**
     * Cancels both the network call and its callback flag, because a reply already dispatched
     * would otherwise still be handled.
     */
    private void cancelCalls() {
        if (queryCall != null) {
            queryCall.cancel();
            queryCall = null;
        }
        if (queryCallback != null) {
            queryCallback.cancel();
            queryCallback = null;
        }
        if (lexerCall != null) {
            lexerCall.cancel();
            lexerCall = null;
        }
        if (lexerCallback != null) {
            lexerCallback.cancel();
            lexerCallback = null;
        }
    }

    private void cancelCountCalls() {
        if (!countCalls.isEmpty()) {
            for (Call<String> call : countCalls) {
                call.cancel();
            }
            countCalls.clear();
        }
        if (!countCallbacks.isEmpty()) {
            for (CancellableCallback<String> callback : countCallbacks) {
                callback.cancel();
            }
            countCallbacks.clear();
        }
    }

    /**
     * index is assigned right after construction in search() and selects this reply's slot in
     * scores.
     */
    private class BaiduCountCallback extends CancellableCallback<String> {
        int index;

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            if (cancelled) return;
            if (response.raw().isSuccessful()) {
                String body = response.body();
                if (!TextUtils.isEmpty(body)) {
                    // The count is taken from 11 characters after the marker's start up to the
                    // next end marker, with commas removed. Example: "1,230" gives 1230.
                    int indexStart = body.indexOf("百度为您找到相关结果约");
                    if (indexStart >= 0) {
                        int indexEnd = body.indexOf("个", indexStart + 11);
                        if (indexEnd >= 0) {
                            try {
                                String countStr = body.substring
                                        (indexStart + 11, indexEnd);
                                scores[index] = Long.parseLong(countStr.replaceAll(",", ""));
                                // Inverts under negation, so fewer results score higher. Example:
                                // 2048 results give 0.5 and 512 give 2.0.
                                if (hasNegation) scores[index] = 1024.0 / scores[index];
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Decremented whether or not parsing worked, so the last reply always runs the
            // selection.
            pendingCount--;
            if (pendingCount == 0 && listener != null) {
                String recommend = null;
                double[] score = scores;
                if (score != null && score.length > 0) {
                    // Strict > keeps the earliest option on ties. If every score is 0, maxIndex
                    // stays 0 and the first counted option is picked.
                    double highScore = 0;
                    int maxIndex = 0;
                    for (int i = 0; i < score.length; i++) {
                        if (score[i] > highScore) {
                            highScore = score[i];
                            maxIndex = i;
                        }
                    }
                    // Indexes countedOptions, the send order, not the re-sorted options field.
                    if (hasAtLeastTwo(countedOptions)) recommend = countedOptions.get(maxIndex);
                }
                countRecommend = recommend;
                // Shown here only when the main query has finished without its own pick; if the
                // main query is still running, its tie branch reads countRecommend instead.
                if (queryFinished && TextUtils.isEmpty(questionRecommend)) {
                    SpannableString maybeText = new SpannableString(countRecommend);
                    maybeText.setSpan(new ForegroundColorSpan
                                    (pointColor), 0, maybeText.length(),
                            Spanned
                                    .SPAN_INCLUSIVE_EXCLUSIVE);
                    listener.showRecommendation(maybeText);
                }
            }
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            if (cancelled) return;
            pendingCount--;
            if (pendingCount == 0 && listener != null) {
                String recommend = null;
                double[] score = scores;
                if (score != null && score.length > 0) {
                    double highScore = 0;
                    int maxIndex = 0;
                    for (int i = 0; i < score.length; i++) {
                        if (score[i] > highScore) {
                            highScore = score[i];
                            maxIndex = i;
                        }
                    }
                    if (hasAtLeastTwo(countedOptions)) recommend = countedOptions.get(maxIndex);
                }
                countRecommend = recommend;
                if (queryFinished && TextUtils.isEmpty(questionRecommend)) {
                    SpannableString maybeText = new SpannableString(countRecommend);
                    maybeText.setSpan(new ForegroundColorSpan
                                    (pointColor), 0, maybeText.length(),
                            Spanned
                                    .SPAN_INCLUSIVE_EXCLUSIVE);
                    listener.showRecommendation(maybeText);
                }
            }
        }
    }

    @Override
    public void cancel() {
        reset();
    }

    @Override
    public void search(@NonNull String question, @Nullable List<String> options, @NonNull
            AnswerListener listener) {
        if (running) {
            reset();
            running = false;
        }
        running = true;
        this.question = question;
        this.options = options;
        this.listener = listener;
        questionRecommend = null;
        countRecommend = null;

        queryFinished = false;
        parsedAnswers = null;
        lexerResult = null;
        // Both flags are plain substring checks on the raw question.
        hasNegation = question.contains("不") || question.contains("没有");
        hasFollowing = question.contains("下列") || question.contains("以下") || question.contains("下面");

        Call<String> baiduCall;
        String preProcessedQuestion = question;
        // Options are appended only for "the following" style questions with at least two options.
        // Example: "Q" with [A, B] sends "Q A B ".
        if (hasAtLeastTwo(options)) {
            StringBuilder optionStr = new StringBuilder();
            optionStr.append(" ");
            for (String option : options) {
                optionStr.append(option);
                optionStr.append(" ");
            }
            if (hasFollowing) {
                baiduCall = query(preProcessedQuestion + optionStr.toString());
            } else {
                baiduCall = query(preProcessedQuestion);
            }
        } else {
            baiduCall = query(preProcessedQuestion);
        }
        queryCall = baiduCall;
        // The lexer request goes out before the main query so its result can arrive first and be
        // ready for highlighting.
        requestLexer();
        queryCallback = new SimpleAnswerCallback();
        queryCall.enqueue(queryCallback);

        // One count query per option, "question option". The results are only compared with each
        // other, so no option can win alone.
        if (hasAtLeastTwo(options)) {
            // Holds the caller's list in its original order; later sorting assigns a new list to
            // options, so the scores indices still line up here.
            countedOptions = options;
            pendingCount = options.size();
            scores = new double[pendingCount];
            for (int i = 0; i < options.size(); i++) {
                Call<String> call = service.query(question + " " + options.get(i));
                countCalls.add(call);
                CancellableCallback<String> callback = new BaiduCountCallback();
                ((BaiduCountCallback) callback).index = i;
                countCallbacks.add(callback);
                call.enqueue(callback);
            }
        }
    }
}
