/*
 * Runs QueryAnswer and BingAnswerProvider against the server replacement's pages and checks what
 * they would show: the recommended option, its colour, result order, cancellation and a search
 * without options. Answers arrive asynchronously, so the tests wait through
 * FloatWindowServiceTest.await until the listener has received the value they check. The cancel
 * test instead calls FloatWindowServiceTest.step for a fixed time and expects nothing to arrive.
 */
package top.answer.assistant.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import top.answer.assistant.App;
import top.answer.assistant.R;
import top.answer.assistant.service.FloatWindowServiceTest;

/**
 * The rules the default provider ranks and recommends by, on the server replacement's pages.
 */
@RunWith(RobolectricTestRunner.class)
public class QueryAnswerTest {
    /** What the window would be shown. */
    static class Shown implements AnswerProvider.AnswerListener {
        /**
         * Only the main results and the recommendation are recorded; the other callbacks drop what
         * they are given.
         */
        List<SpannableString> results;
        SpannableString recommendation;

        public void showResults(List<SpannableString> results) { this.results = results; }
        public void showAlternateResults(List<SpannableString> results) {}
        public void showExtraResults(List<SpannableString> results) {}
        public void showError(int code, String msg) {}
        public void showFailure(int code, String msg) {}
        public void showWarning(int code, String msg) {}
        public void showRecommendation(SpannableString recommend) { recommendation = recommend; }
        public void showNamedRecommendation(String name, SpannableString recommend) {}
        public void showTitledRecommendation(String title, SpannableString recommend) {}
    }

    /**
     * Starts a search with a fresh listener and waits until a recommendation arrives, so it suits
     * only questions where one is expected.
     */
    private static Shown search(String question, String... options) throws Exception {
        Shown shown = new Shown();
        new QueryAnswer().search(question, Arrays.asList(options), shown);
        FloatWindowServiceTest.await(() -> shown.recommendation != null);
        return shown;
    }

    /**
     * Reads the colour of the first ForegroundColorSpan; an uncoloured recommendation makes this
     * throw ArrayIndexOutOfBoundsException.
     */
    private static int color(SpannableString text) {
        return text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    @Test
    public void theMostMentionedOptionIsRecommendedAndANegatedQuestionTurnsTheRankingRound() throws Exception {
        // The orange_light colour marks a recommendation taken from the page. The negated
        // question, with the peak listed first, must pick the other option in that same colour.
        int pageColor = App.instance.getResources().getColor(R.color.orange_light);
        Shown plain = search("世界最高峰是哪座山", "泰山", "珠穆朗玛峰", "黄山");
        assertEquals("珠穆朗玛峰", plain.recommendation.toString());
        assertEquals(pageColor, color(plain.recommendation));
        Shown negated = search("以下哪座山不是世界最高峰", "珠穆朗玛峰", "泰山");
        assertEquals("泰山", negated.recommendation.toString());
        assertEquals(pageColor, color(negated.recommendation));
    }

    @Test
    public void aTieOnThePageFallsBackToTheCountRecommendation() throws Exception {
        // With two poets the page gives no winner, so results must still be shown and the
        // recommendation must carry the possible_result_points colour instead of the page colour.
        Shown tie = search("唐代著名诗人是谁", "李白", "杜甫");
        assertNotNull(tie.results);
        assertEquals(App.instance.getResources().getColor(R.color.possible_result_points), color(tie.recommendation));
    }

    @Test
    public void resultsMatchingAKeywordOrAnOptionComeFirst() throws Exception {
        // "和" brings in passages that match nothing but that function word, which the lexer marks c
        Shown shown = search("唐代诗仙和", "李白", "木星");
        // Records the last index of a result naming the planet option and of one naming 珠穆朗玛峰,
        // which matches neither an option nor a keyword; the planet result must come first.
        int planet = -1, river = -1;
        for (int i = 0; i < shown.results.size(); i++) {
            if (shown.results.get(i).toString().contains("木星")) planet = i;
            if (shown.results.get(i).toString().contains("珠穆朗玛峰")) river = i;
        }
        assertTrue(planet >= 0 && river >= 0 && planet < river);
    }

    @Test
    public void aNewSearchIsNotCountedDownByTheLastOnesCancelledCounts() throws Exception {
        // the page names neither option, so the counts decide, and they pick the second
        QueryAnswer simple = new QueryAnswer();
        // The first search's listener is never awaited; the second search on the same provider
        // must still end with the option its own counts favour.
        simple.search("唐代著名诗人是谁", Arrays.asList("李白", "杜甫"), new Shown());
        Shown shown = new Shown();
        simple.search("世界最高峰是哪座山", Arrays.asList("泰山", "海拔八千米"), shown);
        FloatWindowServiceTest.await(() -> shown.recommendation != null);
        assertEquals("海拔八千米", shown.recommendation.toString());

        // The same must hold for the Bing provider with English questions and options.
        BingAnswerProvider bing = new BingAnswerProvider();
        bing.search("Which city is the capital of Japan", Arrays.asList("Paris", "Tokyo"), new Shown());
        Shown english = new Shown();
        bing.search("Which is the highest mountain", Arrays.asList("Zzz", "Everest peak"), english);
        FloatWindowServiceTest.await(() -> english.recommendation != null);
        assertEquals("Everest peak", english.recommendation.toString());
    }

    @Test
    public void bingShowsEveryResultOfAQuestionWithoutKeywordsOrOptions() throws Exception {
        Shown shown = new Shown();
        // Null options and a question without keywords must still give a non-empty result list.
        new BingAnswerProvider().search("Why is the sky red", null, shown);
        FloatWindowServiceTest.await(() -> shown.results != null);
        assertFalse(shown.results.isEmpty());
    }

    @Test
    public void cancelDropsTheAnswersThatArriveLater() throws Exception {
        Shown shown = new Shown();
        QueryAnswer provider = new QueryAnswer();
        provider.search("世界最高峰是哪座山", Arrays.asList("泰山", "珠穆朗玛峰"), shown);
        // Cancelling right after search; FloatWindowServiceTest.step is then called repeatedly for
        // three seconds of wall time so any late answer has the chance to arrive, and none may
        // reach the listener.
        provider.cancel();
        long end = System.nanoTime() + 3_000_000_000L;
        while (System.nanoTime() < end) FloatWindowServiceTest.step();
        assertNull(shown.results);
        assertNull(shown.recommendation);
    }
}
