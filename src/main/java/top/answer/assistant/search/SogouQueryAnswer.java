/*
 * Replaces the base search with another engine's query, which also takes the current time in
 * milliseconds. Answers are read from class matches across the whole page, not from numbered
 * blocks. Everything else, including counting, sorting and recommendation, is inherited unchanged.
 */
package top.answer.assistant.search;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;

public final class SogouQueryAnswer extends QueryAnswer {
    /**
     * Tried in order; only the first class that matches anything is used.
     */
    private final static List<String> selectors = Arrays.asList("zs-info js-show-little", "best-answer");

    @Override
    protected Call<String> query(String question) {
        return service.querySoGou(question, System.currentTimeMillis());
    }

    @Override
    protected List<String> parseAnswers(String html) {
        Document doc = Jsoup.parse(html);
        List<String> answers = new ArrayList<>();
        if (doc != null) {
            Elements abstracts = null;
            // Stops at the first selector that found something, then uses all of its matches.
            for (String selector : selectors) {
                // If neither class matches, the last empty result is iterated and no answers are
                // produced.
                abstracts = doc.getElementsByClass(selector);
                if (abstracts != null && !abstracts.isEmpty()) break;
            }
            if (abstracts != null) {
                for (Element anAbstract : abstracts) {
                    //get text without the trailing "...展开全部"
                    String abstractText = anAbstract.text();
                    // Text from the trailing expand marker onward is cut off, so truncated answers
                    // carry no marker text.
                    Pattern p = Pattern.compile(Pattern.quote("...展开全部"));
                    Matcher m = p.matcher(abstractText);
                    if (m.find()) {
                        abstractText = abstractText.substring(0, m.start());
                    }
                    answers.add(abstractText);

                }
            }
        }
        return answers;
    }
}
