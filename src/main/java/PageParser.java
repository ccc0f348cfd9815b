import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a WML deck fetched directly and lays one card out into the document through PageBuilder.
 * The card's onenterforward task and its ontimer task become the redirect or refresh result, with
 * the timer's delay in seconds. A task is an HttpEntry whose kind is 1 go, 2 prev or 3 refresh and
 * whose headers carry the WML variables for the next page.
 */
public final class PageParser {
    private BrowserCanvas canvas;
    private PageLoader loader;
    private PageBuilder builder;
    private BookDocument doc;
    private String url;
    private String baseUrl;
    private Hashtable variables; // WML variables of the browser context
    private Vector inputNames; // variables set by the card's input and select elements
    private PropertyList card; // the card's input and select items
    private ImageHolder link; // the link being laid out
    private HttpEntry redirect;
    private HttpEntry refresh;
    public int delay; // seconds before the redirect or refresh
    public Vector sizeless = new Vector(); // the "index#key" entries of images without a size

    public PageParser(BrowserCanvas canvas, PageLoader loader) {
        this.canvas = canvas;
        this.loader = loader;
    }

    public final HttpEntry getRedirect() {
        return redirect;
    }

    public final HttpEntry getRefresh() {
        return refresh;
    }

    /**
     * delay and sizeless are not reset here.
     */
    public final void cleanup() {
        builder = null;
        doc = null;
        variables = null;
        inputNames = null;
        card = null;
        link = null;
        redirect = null;
        refresh = null;
    }

    /**
     * Parses the deck and lays out the card named by fragment, or the first card. A charset the
     * platform can't decode throws UnsupportedEncodingException.
     */
    public final void parse(InputStream in, String url, String baseUrl, Hashtable variables,
            BookDocument doc, String fragment) throws IOException {
        this.url = url;
        this.baseUrl = baseUrl;
        this.doc = doc;
        // A null context becomes an empty map, so get and isEmpty can be called on it without a
        // null check.
        this.variables = variables == null ? new Hashtable() : variables;
        if (loader != null) {
            builder = loader.pageBuilder;
        } else {
            builder = new PageBuilder();
            builder.attach(canvas, doc);
        }
        Document xml = new Document();
        try {
            KXmlParser parser = new KXmlParser();
            // Relaxed mode tolerates markup that is not well formed. A null encoding lets the
            // parser take the charset from the stream itself.
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            parser.setInput(in, null);
            // These entities are not predefined in XML. nbsp becomes a no-break space, which
            // collapse() leaves alone, and shy is removed.
            parser.defineEntityReplacementText("nbsp", "\u00a0");
            parser.defineEntityReplacementText("shy", "");
            xml.parse(parser);
        } catch (XmlPullParserException e) {
            // A charset failure is rethrown with its own type so that callers can tell it apart
            // from a parse error.
            if (e.getDetail() instanceof UnsupportedEncodingException) {
                throw (UnsupportedEncodingException) e.getDetail();
            }
            throw new IOException(e.getMessage());
        }
        Element wml = xml.getRootElement();
        Element template = null;
        Element shown = null;
        // Only the root's direct children are examined, and with several templates the last one
        // wins.
        for (int i = 0; i < wml.getChildCount(); i++) {
            Element e = wml.getElement(i);
            if (e == null) {
                continue;
            }
            if ("template".equals(e.getName())) {
                template = e;
            } else if ("card".equals(e.getName())) {
                // The first card is shown unless a later card's id matches the fragment. With
                // duplicate ids the last match wins, and an unmatched fragment leaves the first
                // card.
                if (shown == null || fragment != null && fragment.equals(e.getAttributeValue(null, "id"))) {
                    shown = e;
                }
            }
        }
        if (shown == null) {
            return;
        }
        // The input names must be known before event() and task() resolve hrefs, because
        // substitute with keepInputs leaves those variables in place.
        inputNames = new Vector();
        collectInputs(shown);
        card = new PropertyList();

        HttpEntry enter = event(shown, template, "onenterforward");
        // A prev on entry is ignored. A refresh on entry replaces the context with its setvars, so
        // the timer lookup and the layout below already see the new values.
        if (enter != null && enter.kind != 2) {
            if (enter.kind == 3 && enter.headers != null) {
                this.variables = enter.headers;
            }
            redirect = enter;
        }
        HttpEntry timed = event(shown, template, "ontimer");
        Element timer = find(shown, "timer");
        // The timer is used only when there is no entry redirect, and only when the card has both
        // an ontimer task and a timer element.
        if (redirect == null && timed != null && timed.kind != 2 && timer != null) {
            String value = timer.getAttributeValue(null, "name");
            // A variable named by the timer takes precedence over its value attribute.
            value = value == null ? null : (String) this.variables.get(value);
            if (value == null) {
                value = timer.getAttributeValue(null, "value");
            }
            // The WML timer value counts tenths of a second, so "25" gives a delay of 2 seconds,
            // and anything under 10 gives 0.
            delay = number(value) / 10;
            // A go back to this same URL is treated as a refresh rather than a redirect.
            if (timed.kind == 3 || timed.href.equals(url)) {
                refresh = timed;
            } else {
                redirect = timed;
            }
        }

        builder.setTitle(substitute(shown.getAttributeValue(null, "title")));
        layout(shown);
        // Template do elements are laid out after the card's content, so they appear at its end.
        if (template != null) {
            for (int i = 0; i < template.getChildCount(); i++) {
                Element e = template.getElement(i);
                if (e != null && "do".equals(e.getName())) {
                    element(e);
                }
            }
        }
    }

    private void layout(Element parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            // Cancellation is checked before each child, which leaves the layout partial.
            if (loader != null && loader.cancelled) {
                return;
            }
            int type = parent.getType(i);
            if (type == Node.ELEMENT) {
                element(parent.getElement(i));
            } else if (type == Node.TEXT || type == Node.CDSECT) {
                text(parent.getText(i));
            }
        }
    }

    private void element(Element e) {
        String name = e.getName();
        if ("br".equals(name)) {
            builder.newLine(builder.font.getHeight());
        } else if ("p".equals(name) || "tr".equals(name) || "fieldset".equals(name)) {
            builder.breakIfNeeded(true, false, null, (byte) 5);
            layout(e);
            builder.breakAfterBlock(false, null, (byte) 5);
        } else if ("b".equals(name) || "strong".equals(name)) {
            builder.pushFont(Font.STYLE_BOLD);
            layout(e);
            builder.popFont();
        } else if ("i".equals(name) || "em".equals(name)) {
            builder.pushFont(Font.STYLE_ITALIC);
            layout(e);
            builder.popFont();
        } else if ("u".equals(name)) {
            builder.pushFont(Font.STYLE_UNDERLINED);
            layout(e);
            builder.popFont();
        } else if ("a".equals(name) && e.getAttributeValue(null, "href") != null) {
            // A plain href link carries the current context, without any setvars.
            HttpEntry go = new HttpEntry(null, resolve(e.getAttributeValue(null, "href")), null, null, null, (short) 1);
            go.headers = context(null);
            link(e, go, null);
        } else if ("anchor".equals(name)) {
            link(e, task(e), null);
        } else if ("do".equals(name)) {
            String label = e.getAttributeValue(null, "label");
            // Without a label, the do element's type is shown as its text.
            link(e, task(e), label != null ? label : e.getAttributeValue(null, "type"));
            builder.addSpace();
        } else if ("img".equals(name)) {
            image(e);
        } else if ("input".equals(name)) {
            input(e);
        } else if ("select".equals(name)) {
            select(e);
        } else if (!"onevent".equals(name) && !"timer".equals(name) && !"go".equals(name)
                && !"prev".equals(name) && !"refresh".equals(name) && !"noop".equals(name)
                && !"setvar".equals(name) && !"postfield".equals(name) && !"head".equals(name)) {
            layout(e);
        }
    }

    private void text(String s) {
        s = substitute(collapse(s));
        // collapse() leaves at most one leading space, and it is dropped while the cursor is not
        // past canvas.lineBreakType.
        if (s.length() > 0 && s.charAt(0) == ' ' && builder.cursorX <= canvas.lineBreakType) {
            s = s.substring(1);
        }
        if (s.length() > 0) {
            builder.layoutText(s, null, link);
        }
    }

    /**
     * Lays a link out the way PageLoader does for the gateway's link tag: underlined, its task
     * held by an ImageHolder. A plain go is opened as a URL; one with postfields, a post method,
     * variables to carry or a $ in its href is sent through a FormRequest.
     */
    private void link(Element e, HttpEntry task, String label) {
        if (task == null) {
            layout(e);
            return;
        }
        ImageHolder holder;
        NameValue[] params = task.getParams();
        if (task.kind == 2) {
            holder = new ImageHolder(card, "ext:back", false, true);
        } else if (params.length == 0 && !"post".equals(task.method) && task.headers == null
                && task.href.indexOf('$') < 0) {
            holder = new ImageHolder(card, task.href, false, true);
        } else {
            FormRequest request = new FormRequest(task.href, "post".equals(task.method), task.charset, null, true);
            request.headers = task.headers;
            for (int i = 0; i < params.length; i++) {
                request.addField(new BaseItem(params[i].name, params[i].value, true, null));
            }
            // The card's items go with the request only when postfields or a '$' in the href may
            // need them. Otherwise an empty list keeps the card's fields out of the request.
            holder = new ImageHolder(params.length > 0 || task.href.indexOf('$') >= 0 ? card : new PropertyList(),
                    task.href, true, true);
            holder.request = request;
        }
        // Text and images laid out inside the link pick up this holder. Resetting it to null
        // afterwards keeps the content that follows unlinked.
        link = holder;
        builder.pushFont(Font.STYLE_UNDERLINED);
        builder.enableBreak();
        if (label != null) {
            text(label);
        } else {
            layout(e);
        }
        // The block is added after the link's content. The font and break state are then undone in
        // the reverse order they were set.
        builder.addBlock(holder);
        builder.disableBreak();
        builder.popFont();
        link = null;
    }

    private void image(Element e) {
        String src = e.getAttributeValue(null, "src");
        if (src == null) {
            return;
        }
        String alt = substitute(e.getAttributeValue(null, "alt"));
        if (DownloadStore.imageMode <= 0) {
            // 无图: the alt text stands in for the image, as PageBuilder lays out an image button
            if (alt != null) {
                builder.layoutText(alt, null, link);
            }
            return;
        }
        src = resolve(src);
        int w = number(e.getAttributeValue(null, "width"));
        int h = number(e.getAttributeValue(null, "height"));
        builder.addImageSized(src, w, h, false, link, alt);
        // The key has the form "src#w,h", for example "a.png#40,30" or "a.png#0,0" when the image
        // has no size.
        String key = src + "#" + w + "," + h;
        if (w == 0 && h == 0) {
            // PageBuilder queued "index#key" for a later relayout; loadImages fetches by key instead
            sizeless.addElement(builder.getItems().lastElement());
            builder.getItems().removeElementAt(builder.getItems().size() - 1);
        }
        // A null imageKeys list means keys are not collected. Otherwise duplicates are not added.
        if (doc.imageKeys != null && !doc.imageKeys.contains(key)) {
            doc.imageKeys.addElement(key);
        }
    }

    private void input(Element e) {
        String name = e.getAttributeValue(null, "name");
        if (name == null) {
            return;
        }
        // The context value takes precedence over the value attribute, and "" is used when neither
        // is set.
        String value = (String) variables.get(name);
        if (value == null) {
            value = substitute(e.getAttributeValue(null, "value"));
        }
        if (value == null) {
            value = "";
        }
        int type = "password".equals(e.getAttributeValue(null, "type")) ? TextField.PASSWORD : TextField.ANY;
        builder.addInput(name, value, 1, number(e.getAttributeValue(null, "size")),
                number(e.getAttributeValue(null, "maxlength")), type, null, card, false, false, name, false);
    }

    private void select(Element e) {
        String name = e.getAttributeValue(null, "name");
        boolean multiple = "true".equals(e.getAttributeValue(null, "multiple"));
        String value = name == null ? null : (String) variables.get(name);
        if (value == null) {
            value = substitute(e.getAttributeValue(null, "value"));
        }
        SelectItem list = new SelectItem(name, multiple, name);
        // The selected values are wrapped in ';' so matching is exact: "a;b" becomes ";a;b;",
        // which matches option "a" but not option "ab".
        options(e, list, value == null ? null : ';' + value + ';');
        builder.addOptionList(list, card, null, false, card);
    }

    // Adds the options of a select or optgroup; value holds the selected values between ';'
    private void options(Element parent, SelectItem list, String value) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            Element e = parent.getElement(i);
            if (e == null) {
                continue;
            }
            if ("optgroup".equals(e.getName())) {
                options(e, list, value);
            } else if ("option".equals(e.getName())) {
                String optionValue = e.getAttributeValue(null, "value");
                boolean selected = value != null && optionValue != null && value.indexOf(';' + optionValue + ';') >= 0;
                list.options.addElement(new SelectOption(list, substitute(collapse(textOf(e)).trim()), optionValue, selected));
            }
        }
    }

    /**
     * The task of an anchor, do or onevent element: go (kind 1) with its method, charset,
     * postfields and setvars, prev (2) or refresh (3) of this page with its setvars.
     */
    private HttpEntry task(Element parent) {
        // The first go, refresh or prev child decides the task; any later ones are ignored.
        for (int i = 0; i < parent.getChildCount(); i++) {
            Element e = parent.getElement(i);
            if (e == null) {
                continue;
            }
            String name = e.getName();
            HttpEntry task;
            if ("go".equals(name)) {
                task = new HttpEntry(null, resolve(e.getAttributeValue(null, "href")), null, null, null, (short) 1);
                String method = e.getAttributeValue(null, "method");
                // The method is lowercased so that "POST" matches the "post" comparisons in
                // link().
                task.method = method == null ? null : method.toLowerCase();
                task.enctype = e.getAttributeValue(null, "enctype");
                task.charset = e.getAttributeValue(null, "accept-charset");
            } else if ("refresh".equals(name)) {
                task = new HttpEntry(null, url, null, null, null, (short) 3);
            } else if ("prev".equals(name)) {
                // Prev carries no referer and no variables.
                return new HttpEntry(null, "ext:back", null, null, null, (short) 2);
            } else {
                continue;
            }
            // A refresh uses the base URL as its referer, and a go uses the page URL.
            task.referer = task.kind == 3 ? baseUrl : url;
            Hashtable set = null;
            for (int j = 0; j < e.getChildCount(); j++) {
                Element field = e.getElement(j);
                if (field == null) {
                    continue;
                }
                String fieldName = substitute(field.getAttributeValue(null, "name"));
                // Postfield values keep the card's input variables for the request to fill in.
                // Setvar values and field names are substituted in full.
                String fieldValue = substitute(field.getAttributeValue(null, "value"), "postfield".equals(field.getName()));
                if (fieldName == null) {
                    continue;
                }
                if ("postfield".equals(field.getName())) {
                    // Fields without a name are skipped, and a missing value becomes "".
                    task.addParam(fieldName, fieldValue == null ? "" : fieldValue);
                } else if ("setvar".equals(field.getName())) {
                    if (set == null) {
                        set = new Hashtable();
                    }
                    set.put(fieldName, fieldValue == null ? "" : fieldValue);
                }
            }
            task.headers = context(set);
            return task;
        }
        return null;
    }

    // The card's (or else the template's) task for an event: an attribute URL or an onevent element
    private HttpEntry event(Element shown, Element template, String type) {
        // The card is searched first and then the template. Within each element, an attribute URL
        // takes precedence over an onevent child.
        for (Element e = shown; e != null; e = e == shown ? template : null) {
            String href = e.getAttributeValue(null, type);
            if (href != null) {
                HttpEntry go = new HttpEntry(null, resolve(href), null, null, null, (short) 1);
                go.referer = url;
                go.headers = context(null);
                return go;
            }
            for (int i = 0; i < e.getChildCount(); i++) {
                Element event = e.getElement(i);
                if (event != null && "onevent".equals(event.getName())
                        && type.equals(event.getAttributeValue(null, "type"))) {
                    return task(event);
                }
            }
        }
        return null;
    }

    // The variables the next page gets: the context with the setvars over it; null when both are empty
    private Hashtable context(Hashtable set) {
        // The context is copied, so setvars never change this parser's variables. An empty but
        // non-null set still produces a map.
        if (variables.isEmpty() && set == null) {
            return null;
        }
        Hashtable vars = new Hashtable();
        for (Enumeration en = variables.keys(); en.hasMoreElements();) {
            Object key = en.nextElement();
            vars.put(key, variables.get(key));
        }
        if (set != null) {
            for (Enumeration en = set.keys(); en.hasMoreElements();) {
                Object key = en.nextElement();
                vars.put(key, set.get(key));
            }
        }
        return vars;
    }

    private void collectInputs(Element parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            Element e = parent.getElement(i);
            if (e == null) {
                continue;
            }
            if ("input".equals(e.getName()) || "select".equals(e.getName())) {
                String name = e.getAttributeValue(null, "name");
                if (name != null) {
                    inputNames.addElement(name);
                }
            }
            collectInputs(e);
        }
    }

    private static Element find(Element parent, String name) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            Element e = parent.getElement(i);
            if (e != null && name.equals(e.getName())) {
                return e;
            }
        }
        return null;
    }

    private static String textOf(Element parent) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.isText(i)) {
                sb.append(parent.getText(i));
            } else if (parent.getElement(i) != null) {
                sb.append(textOf(parent.getElement(i)));
            }
        }
        return sb.toString();
    }

    private String resolve(String href) {
        return Notifier.resolveUrl(url, substitute(href, true));
    }

    /**
     * Replaces $(name), $(name:escape) and $name by the variable's value ("" when unset) and $$
     * by $. With keepInputs (hrefs and postfields) the variables of the card's own inputs and
     * selects stay as they are: the link's FormRequest or PageLoader fills them in with what the
     * user entered.
     */
    private String substitute(String s) {
        return substitute(s, false);
    }

    private String substitute(String s, boolean keepInputs) {
        if (s == null || s.indexOf('$') < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // A '$' at the end of the string is kept as it is.
            if (c != '$' || i + 1 >= s.length()) {
                sb.append(c);
                i++;
                continue;
            }
            char d = s.charAt(i + 1);
            if (d == '$') {
                sb.append('$');
                i += 2;
                continue;
            }
            int start;
            int end;
            int next;
            if (d == '(') {
                start = i + 2;
                end = s.indexOf(')', start);
                // An unclosed "$(" is kept as a literal '$' and scanning goes on from the next
                // character.
                if (end < 0) {
                    sb.append(c);
                    i++;
                    continue;
                }
                next = end + 1;
            } else {
                start = i + 1;
                end = start;
                while (end < s.length() && isNameChar(s.charAt(end))) {
                    end++;
                }
                next = end;
            }
            String name = s.substring(start, end);
            // Only the part before ':' names the variable; the rest of "$(name:escape)" has no
            // effect on the value.
            if (name.indexOf(':') >= 0) {
                name = name.substring(0, name.indexOf(':'));
            }
            // An empty name is kept literally, so "$ 5" and "$()" stay as they are. An unset
            // variable is dropped: with q="x", "a$q-$(q)$$$z" becomes "ax-x$" when z is unset.
            if (name.length() == 0 || keepInputs && inputNames.contains(name)) {
                sb.append(s.substring(i, next));
            } else if (variables.get(name) != null) {
                sb.append((String) variables.get(name));
            }
            i = next;
        }
        return sb.toString();
    }

    private static boolean isNameChar(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_';
    }

    // Turns each run of white space into one space
    private static String collapse(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only space, CR, LF and tab are collapsed.
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                if (!space) {
                    sb.append(' ');
                }
                space = true;
            } else {
                sb.append(c);
                space = false;
            }
        }
        return sb.toString();
    }

    // The leading digits of a number attribute such as "40" or "50%", 0 when there are none
    private static int number(String s) {
        int n = 0;
        // Reading stops at the first non-digit: "50%" gives 50, while "-3", "" and null give 0.
        for (int i = 0; s != null && i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9'; i++) {
            n = n * 10 + s.charAt(i) - '0';
        }
        return n;
    }
}
