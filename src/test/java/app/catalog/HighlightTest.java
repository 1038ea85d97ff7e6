package app.catalog;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The detail pages wrap each search word in a highlight span; the word is put back literally. */
public class HighlightTest {

    static final String SPAN = "<span style=\"background:yellow;\">%s</span><br/><br/><br/><br/><br/><br/>";

    @Test
    public void wordsWithDollarOrBackslashAreHighlightedLiterally() {
        DrugDetailFragment drug = new DrugDetailFragment();
        drug.highlightWords = new String[]{"", "5$", "a\\b"};
        assertEquals("take " + String.format(SPAN, "5$").replace("<br/>", "") + " or " + String.format(SPAN, "a\\b"),
                drug.highlightKeywords("take 5$ or a\\b"));

        IllDetailFragment ill = new IllDetailFragment();
        ill.highlightWords = new String[]{"$1"};
        assertEquals("cost " + String.format(SPAN, "$1"), ill.highlightKeywords("cost $1"));
    }
}
