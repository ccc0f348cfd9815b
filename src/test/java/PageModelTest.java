import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * Page layout and forms: PageBuilder lays text, links and form controls out into the page, the
 * links open them, and FormRequest builds the name/value pairs a submit sends.
 */
public class PageModelTest {

    /**
     * Made once and shared by every test in this class; display() fills it on first use.
     */
    private static Display display;

    private BrowserCanvas canvas;
    private BookDocument page;
    private PageBuilder builder;
    private Font font;
    private BaseItem query;
    private SelectItem city;

    /** A display of its own, from a MIDlet made on another thread so the test thread's MIDlet stays. */
    private static synchronized Display display() throws Exception {
        // Only the first call builds the MIDlet; later calls return the same Display.
        if (display == null) {
            final MIDlet[] midlet = new MIDlet[1];
            Thread thread = new Thread() {
                public void run() {
                    midlet[0] = new MIDlet() {
                        protected void startApp() {
                        }

                        protected void pauseApp() {
                        }

                        protected void destroyApp(boolean unconditional) {
                        }
                    };
                }
            };
            thread.start();
            // join() makes sure midlet[0] has been set before getDisplay reads it, and makes that
            // write visible to this thread.
            thread.join();
            display = Display.getDisplay(midlet[0]);
        }
        return display;
    }

    @Before
    public void setUp() throws Exception {
        EmulatorSupport.start();
        // open() shows each link's screen on this display, so it must be set before any test opens
        // a link.
        MainMenu.display = display();
        // No MainMenu: a submit stops at the loader, which never reaches the network without one.
        canvas = EmulatorSupport.canvas();
        font = canvas.font;
        page = canvas.pageState;
        page.initFields();
        builder = new PageBuilder();
        builder.attach(canvas, page);
    }

    private static String repeat(String s, int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Returns the n-th link (counting from 0) that is an instance of type, in page order, or null
     * if there are fewer. n is only counted down on matching links.
     */
    private Object link(Class type, int n) {
        for (int i = 0; i < page.links.size(); i++) {
            if (type.isInstance(page.links.elementAt(i)) && n-- == 0) {
                return page.links.elementAt(i);
            }
        }
        return null;
    }

    private void open(Object link) {
        ((ScreenBase) link).open(canvas, MainMenu.display, canvas, 0, 0, false);
    }

    /**
     * Every pair ends with '&', so an expected string ends with '&'. No values gives "".
     */
    private static String pairs(NameValue[] values) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            sb.append(values[i].name).append('=').append(values[i].value).append('&');
        }
        return sb.toString();
    }

    @Test
    public void longTextWrapsIntoLinesThatFitTheContentWidthAndTheNextTextFollowsItsLastLine() {
        // Fourteen copies of mixed CJK and Latin text, long enough to need more than two lines.
        String text = repeat("浏览网页 browse ", 14);
        builder.layoutText(text, null, null);
        builder.layoutText("下一段", null, null);

        TextBlock block = (TextBlock) page.layoutItems.elementAt(0);
        assertNotNull(block.lineBreaks);
        assertTrue(block.lineBreaks.length > 2);
        int start = 0;
        // Lines start at x = 2 (as next.x shows below), so a line of the 234-pixel width may hold
        // 232 pixels of text.
        int room = 234 - 2;
        for (int i = 0; i < block.lineBreaks.length; i++) {
            int end = block.lineBreaks[i];
            assertTrue(end > start);
            assertTrue(font.stringWidth(text.substring(start, end)) <= room);
            start = end;
        }
        // The lines cover the whole text, and the block is as high as its lines.
        assertEquals(text.length(), start);
        assertEquals(block.lineBreaks.length * block.getLineHeight(), block.getHeight());

        TextBlock next = (TextBlock) page.layoutItems.elementAt(1);
        int lastLine = text.substring(block.lineBreaks[block.lineBreaks.length - 2]).length();
        assertTrue(lastLine > 0);
        // The next text carries on along the block's last line instead of starting below it.
        assertEquals(block.y + (block.lineBreaks.length - 1) * block.getLineHeight(), next.y);
        // It starts right after the last line's text: 2 plus that text's width.
        assertEquals(2 + font.stringWidth(text.substring(block.lineBreaks[block.lineBreaks.length - 2])), next.x);
    }

    @Test
    public void shortTextThatDoesNotFitTheLineMovesWholeToTheNextLineWhenItIsALink() {
        // Twelve wide characters leave too little room on the line for twelve more.
        builder.layoutText(repeat("文", 12), null, null);
        ImageHolder link = new ImageHolder(null, "http://127.0.0.1/a", false, false);
        builder.layoutText(repeat("链", 12), null, link);

        TextBlock first = (TextBlock) page.layoutItems.elementAt(0);
        TextBlock second = (TextBlock) page.layoutItems.elementAt(1);
        // No line breaks: the link's text was moved whole to the next line, not split across two.
        assertEquals(null, second.lineBreaks);
        assertEquals(2, second.x);
        assertTrue(second.y > first.y);
    }

    @Test
    public void aLinkCoversEveryBoxItsTextWentIntoAndATapOnAWrappedLineHitsOnlyWithinTheText() throws Exception {
        builder.layoutText("前文 ", null, null);
        ImageHolder link = new ImageHolder(null, "http://127.0.0.1/next", false, false);
        String text = repeat("下一页的链接文字", 6);
        builder.layoutText(text, text.getBytes("UTF-8"), link);
        builder.layoutText("更多", null, link);
        // addBlock closes the link. It then starts at item 1, after "前文 ", and covers the two
        // boxes its text went into.
        builder.addBlock(link);

        assertSame(link, page.links.elementAt(0));
        assertEquals(1, link.getIndex());
        assertEquals(2, link.getItemCount());

        TextBlock box = (TextBlock) page.layoutItems.elementAt(1);
        int last = box.lineBreaks.length - 1;
        int lastWidth = font.stringWidth(text.substring(box.lineBreaks[last - 1], box.lineBreaks[last]));
        // The + 1 puts the tap inside the last line, not on its top edge.
        int lastY = box.y + last * box.getLineHeight() + 1;
        assertTrue(box.hitTest(lastWidth / 2, lastY));
        // 236 is past the 234-pixel line width.
        assertFalse(box.hitTest(236, lastY));
        // a wrapped line is tested alone, from x = 2 where it is drawn to the end of its own text
        assertFalse(box.hitTest(2 + lastWidth + 4, lastY));
        // Right of the block's first line.
        assertFalse(box.hitTest(box.x + box.getWidth() + 5, box.y + 1));
        // Below the whole block.
        assertFalse(box.hitTest(lastWidth / 2, box.y + box.getHeight() + 2));
    }

    /** The find form: q, agree, (the disabled news,) sizes s and l, and the city list. */
    private FormRequest findForm(boolean news) {
        FormRequest form = new FormRequest("http://127.0.0.1/find", false, null, null, false);
        query = builder.addInput("q", "手机", 1, 10, 20, 0, form, null, false, false, "q", false);
        builder.addChoiceItem("agree", null, form, false, 2, "agree", false, false);
        if (news) {
            // Checked but disabled. The submit test expects it to be left out of the pairs.
            builder.addChoiceItem("news", "yes", form, true, 2, "news", false, true);
        }
        // Both sizes share the name "size" and type 3, so checking one unchecks the other.
        builder.addChoiceItem("size", "s", form, true, 3, "size1", false, false);
        builder.addChoiceItem("size", "l", form, false, 3, "size2", false, false);
        city = new SelectItem("city", false, "city");
        city.options.addElement(new SelectOption(city, "北京", "bj", false));
        city.options.addElement(new SelectOption(city, "上海", "sh", false));
        builder.addOptionList(city, null, form, false, null);
        return form;
    }

    @Test
    public void submitSendsTheActiveFieldsInFormOrderWithTheButtonAndItsClientAction() throws Exception {
        FormRequest form = findForm(true);
        builder.addLabel("token", "abc", form, "token");
        builder.addButtons("go", "搜索", form, 4, null, "go");

        query.setValue("a b");
        open(link(ChoiceLink.class, 0)); // agree: on
        open(link(ChoiceLink.class, 1)); // news is disabled: stays as it is
        open(link(ChoiceLink.class, 3)); // the second size unchecks the first
        city.select(1);
        open(link(ButtonLink.class, 0));

        // Fields are sent in form order. The label added after the form comes next, then the
        // button's own pair and its clientAction. The disabled news sends nothing, and "a b" is
        // kept as typed.
        assertEquals("q=a b&agree=on&size=l&city=sh&token=abc&go=搜索&clientAction=go.click&",
                pairs(canvas.currentLink.formFields));
        assertEquals("http://127.0.0.1/find", canvas.currentLink.url);
        // A FormRequest made with false submits by get; the post test below passes true.
        assertEquals("get", canvas.currentLink.method);
        // The pressed button's id becomes the pending anchor.
        assertEquals("go", canvas.pendingAnchor);
    }

    @Test
    public void aMultipleSelectSendsEveryChosenOptionUnderItsName() {
        FormRequest form = new FormRequest("http://127.0.0.1/pick", true, null, null, false);
        SelectItem tags = new SelectItem("tag", true, "tag");
        tags.options.addElement(new SelectOption(tags, "一", "1", true));
        tags.options.addElement(new SelectOption(tags, "二", "2", false));
        tags.options.addElement(new SelectOption(tags, "三", "3", true));
        builder.addOptionList(tags, null, form, false, null);
        builder.addButtons("ok", "确定", form, 4, null, "ok");

        open(link(ButtonLink.class, 0));

        // Only the preselected options are sent, each under the select's name and in option order.
        assertEquals("tag=1&tag=3&ok=确定&clientAction=ok.click&", pairs(canvas.currentLink.formFields));
        assertEquals("post", canvas.currentLink.method);
    }

    @Test
    public void aSingleSelectSendsItsPreselectedOptionAfterAWideOne() {
        FormRequest form = new FormRequest("http://127.0.0.1/pick", false, null, null, false);
        SelectItem size = new SelectItem("size", false, "size");
        // A very wide first option. The preselected second one must still be the one sent.
        size.options.addElement(new SelectOption(size, repeat("很长的选项", 20), "long", false));
        size.options.addElement(new SelectOption(size, "二", "2", true));
        builder.addOptionList(size, null, form, false, null);
        builder.addButtons("ok", "确定", form, 4, null, "ok");

        open(link(ButtonLink.class, 0));

        assertEquals("size=2&ok=确定&clientAction=ok.click&", pairs(canvas.currentLink.formFields));
    }

    /** The pixels the box paints, drawn at the image's corner. */
    private static int[] painted(Box box) {
        // One pixel more each way, so the box's right and bottom edges fall inside the image.
        Image image = Image.createImage(box.getWidth() + 1, box.getHeight() + 1);
        OffsetGraphics g = new OffsetGraphics(image.getGraphics());
        // Moves the box's corner to the image's corner (0, 0).
        g.translate(-box.x, -box.y);
        box.paint(g, false, 0);
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void aPasswordFieldIsPaintedMaskedWhateverItsType() {
        builder.addInput("pin", "1234", 1, 10, 20, TextField.PASSWORD | TextField.NUMERIC, null, null, false, false, "pin", false);
        builder.addInput("pw", "1234", 1, 10, 20, TextField.PASSWORD, null, null, false, false, "pw", false);

        // Both fields hold the same value, so equal pixels mean the NUMERIC flag does not change
        // the masking.
        assertArrayEquals(painted((Box) page.layoutItems.elementAt(1)), painted((Box) page.layoutItems.elementAt(0)));
    }

    @Test
    public void theResetButtonPutsEveryFieldBackToItsPageValue() {
        FormRequest form = findForm(false);
        builder.addButtons("reset", null, form, 5, null, "reset");

        query.setValue("other");
        // With news left out, ChoiceLink 0 is agree and 2 is size l.
        open(link(ChoiceLink.class, 0));
        open(link(ChoiceLink.class, 2));
        city.select(1);
        open(link(ButtonLink.class, 0));

        assertEquals("手机", query.getValue());
        // Without news, fields 1 to 3 are agree, size s and size l.
        BaseItem agree = (BaseItem) form.fields.elementAt(1);
        BaseItem small = (BaseItem) form.fields.elementAt(2);
        BaseItem large = (BaseItem) form.fields.elementAt(3);
        assertFalse(agree.active);
        assertTrue(small.active);
        assertFalse(large.active);
        assertEquals("bj", city.getValue());
        // Reset only restores values. No request is made.
        assertEquals(null, canvas.currentLink);
    }

    @Test
    public void aBackgroundRuleEndsBelowTheLineThatClosesItAndColoursItsBoxes() {
        // addRule returns the style that placeRule later closes; a colour of 0 gives null (checked
        // at the end).
        Style rule = builder.addRule(0xeeeeee);
        builder.layoutText("标题", null, null);
        builder.placeRule(rule);
        // This line break comes after the rule was placed, so the rule's height already covers the
        // closed line plus DownloadStore.lineGap.
        builder.newLine(font.getHeight());
        Style empty = builder.addRule(0xdddddd);
        // Placed with nothing laid out since it was added, this rule ends up 1 pixel high.
        builder.placeRule(empty);

        TextBlock title = (TextBlock) page.layoutItems.elementAt(0);
        assertSame(rule, title.style);
        assertEquals(0, rule.y);
        assertEquals(font.getHeight() + DownloadStore.lineGap, rule.getHeight());
        assertEquals(0xeeeeee, rule.getColor());
        assertEquals(1, empty.getHeight());
        assertEquals(2, page.marks.size());
        assertEquals(null, builder.addRule(0));
    }

    @Test
    public void anAnchorScrollsThePageToWhereItWasLaidOut() {
        builder.layoutText("开头", null, null);
        builder.newLine(font.getHeight());
        builder.newLine(font.getHeight());
        // Registered as "Part2" and found as "part2", so anchors are matched without regard to
        // case.
        builder.registerAnchor("Part2");
        builder.layoutText("第二部分", null, null);

        assertTrue(canvas.scrollToAnchor("part2"));
        // selectedIndex holds the scroll position, here the y of the text laid out after the
        // anchor.
        assertEquals(((TextBlock) page.layoutItems.elementAt(1)).y, page.selectedIndex);
        assertFalse(canvas.scrollToAnchor("none"));
    }

    @Test
    public void aSavedPageKeepsItsTextLinksAndBackgrounds() throws Exception {
        // Set before layout, because saving and loading go by this line width.
        page.lineWidth = 234;
        Style rule = builder.addRule(0xeeeeee);
        ImageHolder link = new ImageHolder(null, "http://127.0.0.1/x", false, false);
        builder.layoutText("保存的页面", null, link);
        builder.addBlock(link);
        builder.placeRule(rule);
        page.title = "页";
        // The texts are kept before saving so the loaded page can be compared with them.
        Vector stored = new Vector();
        for (int i = 0; i < page.layoutItems.size(); i++) {
            stored.addElement(((Box) page.layoutItems.elementAt(i)).getText());
        }

        page.save("");
        RecordStore pages = RecordStore.openRecordStore("pages", true);
        // The page just saved is the newest record, one below the next record ID.
        int id = pages.getNextRecordID() - 1;
        pages.closeRecordStore();
        BookDocument loaded = new BookDocument();
        loaded.loadResource(id);

        assertEquals("页", loaded.title);
        assertEquals(stored.elementAt(0), ((TextBlock) loaded.layoutItems.elementAt(0)).getText());
        assertEquals("http://127.0.0.1/x", ((ImageHolder) loaded.links.elementAt(0)).getText());
        assertEquals(0xeeeeee, ((Style) loaded.marks.elementAt(0)).color);
    }

    @Test
    public void aReadOnlyPasswordFieldOpensMasked() throws Exception {
        builder.addInput("pw", "abc", 1, 10, 20, TextField.PASSWORD, null, null, false, false, "pw", true);
        open(link(TextInputView.class, 0));
        // The TextBox is shown later. This waits up to 250 × 20 ms = 5 s for it.
        for (int i = 0; i < 250 && !(MainMenu.display.getCurrent() instanceof TextBox); i++) {
            Thread.sleep(20);
        }
        // Read-only adds UNEDITABLE and keeps the PASSWORD mask.
        assertEquals(TextField.PASSWORD | TextField.UNEDITABLE, ((TextBox) MainMenu.display.getCurrent()).getConstraints());
    }

    /** Records the page of that address (or, with fields, of that form) as loaded, under that title. */
    private void visit(String url, String title) {
        canvas.currentLink = new LinkInfo();
        canvas.currentLink.url = url;
        if (url == null) {
            canvas.currentLink.formFields = new NameValue[] {new NameValue("q", title)};
        }
        page.title = title;
        canvas.recordHistory(true);
    }

    @Test
    public void recentPagesKeepOnePageAHostAndAreSavedWithFormOnlyEntries() {
        visit("https://a.example/1", "A1");
        visit(null, "F");
        visit("https://b.example/2", "B");
        visit("https://a.example/3", "A3");

        LinkInfo[] saved = LinkInfo.parse(DownloadStore.getHistoryData());
        // Newest first. A3 replaces A1 from the same host, and the form-only entry F is kept.
        assertEquals("A3", saved[0].title);
        assertEquals("B", saved[1].title);
        assertEquals("F", saved[2].title);
        // Only three entries were saved.
        assertEquals(null, saved[3]);
    }
}
