import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

/**
 * WML pages read by PageParser into a BookDocument, as PageLoader.fetchSubPage does.
 */
public class PageParserTest {

    private static final String URL = "http://127.0.0.1/wap/deck.wml";

    private BrowserCanvas canvas;
    private BookDocument doc;
    private PageParser parser;

    @Before
    public void setUp() throws Exception {
        EmulatorSupport.start();
        canvas = EmulatorSupport.canvas();
        doc = new BookDocument();
        doc.initFields();
        // A parser keeps its redirect and delay, so each parse needs a fresh one.
        parser = new PageParser(canvas, null);
    }

    private void parse(String wml, Hashtable variables, String fragment) throws Exception {
        parser.parse(new ByteArrayInputStream(wml.getBytes("UTF-8")), URL, "http://127.0.0.1/wap/index.wml",
                variables, doc, fragment);
    }

    private String text() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < doc.layoutItems.size(); i++) {
            if (doc.layoutItems.elementAt(i) instanceof TextBlock) {
                sb.append(((TextBlock) doc.layoutItems.elementAt(i)).getText());
            }
        }
        return sb.toString();
    }

    private ImageHolder link(int i) {
        int n = 0;
        for (int j = 0; j < doc.links.size(); j++) {
            // Counts only ImageHolder links and skips form controls.
            if (doc.links.elementAt(j) instanceof ImageHolder && n++ == i) {
                return (ImageHolder) doc.links.elementAt(j);
            }
        }
        return null;
    }

    private BaseItem field(String name) {
        for (int i = 0; i < doc.extras.size(); i++) {
            BaseItem item = (BaseItem) doc.extras.elementAt(i);
            if (name.equals(item.name)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void prevGoesBackAndEachImageIsQueuedOnceByItsKey() throws Exception {
        parse("<wml><card><p><anchor>返回<prev/></anchor><img src=\"logo.png\"/><img src=\"logo.png\"/>"
                + "<img src=\"b.png\" width=\"8\" height=\"4\"/></p></card></wml>", null, null);
        assertEquals("ext:back", link(0).getText());
        // An image's key is its resolved URL plus "#width,height", with 0,0 when no size is given.
        // The repeated logo is queued once.
        assertEquals("[http://127.0.0.1/wap/logo.png#0,0, http://127.0.0.1/wap/b.png#8,4]", doc.imageKeys.toString());
    }

    @Test
    public void inputsAndSelectsTakeTheirVariablesAndGoCarriesSetvar() throws Exception {
        Hashtable vars = new Hashtable();
        vars.put("q", "绿茶");
        vars.put("c", "b");
        parse("<wml><card><p>$(q)<input name=\"q\" value=\"x\"/><input name=\"pw\" type=\"password\"/>"
                + "<select name=\"c\"><option value=\"a\">A</option><option value=\"b\">B</option></select>"
                + "<anchor>搜索<go href=\"s.wml?c=$(c)\"><postfield name=\"q\" value=\"$(q)\"/>"
                + "<setvar name=\"n\" value=\"1\"/></go></anchor></p></card></wml>", vars, null);
        // $(q) in the text is filled in from the variables while parsing.
        assertTrue(text().startsWith("绿茶"));
        assertEquals("绿茶", field("q").getValue());
        // A password with no value and no variable starts empty.
        assertEquals("", field("pw").getValue());
        // The variable c picks the option whose value is "b".
        assertEquals("b", field("c").getValue());
        FormRequest go = link(0).request;
        // a variable of the card's own select or input is filled in when the link is opened
        assertEquals("http://127.0.0.1/wap/s.wml?c=$(c)", go.action);
        assertEquals("$(q)", ((BaseItem) go.fields.elementAt(0)).getValue());
        // The request carries the setvar values and the variable q in its headers.
        assertEquals("1", go.headers.get("n"));
        assertEquals("绿茶", go.headers.get("q"));
    }

    @Test
    public void onenterforwardCarriesSetvarAndOntimerToAnotherDeckRedirectsAfterItsDelay() throws Exception {
        parse("<wml><card><onevent type=\"onenterforward\"><go href=\"next.wml\"><setvar name=\"k\" value=\"v\"/></go>"
                + "</onevent></card></wml>", null, null);
        assertEquals("http://127.0.0.1/wap/next.wml", parser.getRedirect().href);
        assertEquals("v", parser.getRedirect().headers.get("k"));
        assertEquals(URL, parser.getRedirect().referer);
        // onenterforward redirects at once.
        assertEquals(0, parser.delay);

        // A new parser, so the first redirect is not carried over.
        parser = new PageParser(canvas, null);
        parse("<wml><card ontimer=\"other.wml\"><timer value=\"30\"/><p>稍候</p></card></wml>", null, null);
        assertEquals("http://127.0.0.1/wap/other.wml", parser.getRedirect().href);
        // A timer to another deck is a redirect, not a refresh.
        assertNull(parser.getRefresh());
        // WML timer values are in tenths of a second, so 30 gives a delay of 3.
        assertEquals(3, parser.delay);
    }

    @Test
    public void fragmentChoosesTheCard() throws Exception {
        String deck = "<wml><card id=\"one\" title=\"一\"><p><a href=\"#two\">二</a></p></card>"
                + "<card id=\"two\" title=\"二\"><p>第二张</p></card></wml>";
        parse(deck, null, "two");
        assertEquals("二", doc.title);
        assertTrue(text().indexOf("第二张") >= 0);

        // A fresh document and parser for the second parse of the same deck.
        setUp();
        parse(deck, null, null);
        assertEquals("一", doc.title);
        // With no fragment the first card is shown, and "#two" is resolved against the deck's URL.
        assertEquals(URL + "#two", link(0).getText());
    }

    @Test
    public void unreadableCharsetThrowsUnsupportedEncoding() throws Exception {
        try {
            parse("<?xml version=\"1.0\" encoding=\"x-no-such-charset\"?><wml><card/></wml>", null, null);
            fail();
        } catch (UnsupportedEncodingException e) {
        }
    }
}
