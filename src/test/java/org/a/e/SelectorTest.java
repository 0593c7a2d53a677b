/*
 * Checks, on a small parsed page, that collecting by id or by class searches only below the given
 * root and returns matches in document order.
 */
package org.a.e;

import static org.junit.Assert.assertEquals;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;

public class SelectorTest {
    private static final String PAGE = "<div id='top'><p class='a b'>one</p><span id='x' class='b'>two</span>"
            + "<div><p class='b'>three</p></div></div><p class='b'>outside</p>";

    @Test
    public void picksByIdAndByClassWithinTheRootInDocumentOrder() {
        Document doc = Jsoup.parse(PAGE);
        org.jsoup.nodes.Element root = doc.getElementById("top");

        Elements byId = Collector.collect(new Evaluator.Id("x"), root);
        assertEquals(1, byId.size());
        assertEquals("two", byId.first().text());

        Elements byClass = Collector.collect(new Evaluator.Class("b"), root);
        // Three class b matches lie inside the root: a paragraph with two classes, the span and
        // the nested paragraph; the paragraph after the root is left out.
        assertEquals(3, byClass.size());
        assertEquals("one", byClass.first().text());
        assertEquals("three", byClass.get(2).text());

        // An id that matches nothing gives an empty result, whose first element is null.
        assertEquals(null, Collector.collect(new Evaluator.Id("missing"), root).first());
    }
}
