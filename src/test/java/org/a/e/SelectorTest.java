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

        b_2 byId = a_2.a(new c_2.b_2("x"), root);
        assertEquals(1, byId.size());
        assertEquals("two", byId.a().text());

        b_2 byClass = a_2.a(new c_2.a_2("b"), root);
        assertEquals(3, byClass.size());
        assertEquals("one", byClass.a().text());
        assertEquals("three", byClass.get(2).text());

        assertEquals(null, a_2.a(new c_2.b_2("missing"), root).a());
    }
}
