import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class CookieJarTest {

    @Test
    public void setCookieAttributesDoNotOverwriteTheCookie() {
        // Path, domain, expires and Max-Age are read as attributes, never as the cookie's own name
        // or value.
        Cookie cookie = new CookieJar().parseSetCookie("sid=abc; Path=/; domain=h; expires=x; Max-Age=9");
        assertEquals("sid", cookie.name);
        assertEquals("abc", cookie.value);
        // Flags without '=' are skipped too, and toString gives "name=value;".
        assertEquals("sid=abc;", new CookieJar().parseSetCookie("sid=abc; HttpOnly; Secure; SameSite=Lax").toString());
    }

    @Test
    public void valueHoldingEqualsSignIsKeptAndALaterPairIsNoCookie() {
        // The value is cut at ';' only, so "YQ==" keeps its '=' signs.
        assertEquals("t=YQ==;", new CookieJar().parseSetCookie("t=YQ==; Path=/").toString());
        Cookie cookie = new CookieJar().parseSetCookie("a=1; b=x=y");
        // Only the first pair counts. "b=x=y" after ';' is treated as an attribute, not a second
        // cookie.
        assertEquals("a=1;", cookie.toString());
    }

    @Test
    public void cookieHeaderJoinsTheDomainsCookiesAndReplacesSameName() {
        CookieJar jar = new CookieJar();
        jar.addCookies("h", "/", cookies(jar, "a=1", "b=2"));
        jar.addCookies("h", "/", cookies(jar, "a=3"));
        // The second add replaces a=1 with a=3 and moves it to the end, so b comes first.
        assertEquals("b=2;a=3;", jar.cookiesFor("h", "/"));
        assertEquals("", jar.cookiesFor("other", "/"));
    }

    @Test
    public void seventhDomainDropsTheOldest() {
        CookieJar jar = new CookieJar();
        for (int i = 0; i < 7; i++) {
            jar.addCookies("h" + i, "/", cookies(jar, "n=" + i));
        }
        // The jar holds six domains. The seventh add drops h0, the oldest, and keeps h1 to h6.
        assertEquals("", jar.cookiesFor("h0", "/"));
        assertEquals("n=1;", jar.cookiesFor("h1", "/"));
    }

    @Test
    public void resetDomainEmptiesItsCookies() {
        CookieJar jar = new CookieJar();
        jar.addCookies("h", "/", cookies(jar, "a=1"));
        // Resetting clears the cookies, and the empty string shows the domain has none left.
        jar.resetDomain("h", "/");
        assertEquals("", jar.cookiesFor("h", "/"));
    }

    private static Vector cookies(CookieJar jar, String first) {
        Vector v = new Vector();
        v.addElement(jar.parseSetCookie(first));
        return v;
    }

    private static Vector cookies(CookieJar jar, String first, String second) {
        Vector v = cookies(jar, first);
        v.addElement(jar.parseSetCookie(second));
        return v;
    }
}
