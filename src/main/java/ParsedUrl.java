/**
 * Splits a URL into the host (without port) and the path (without query or fragment), the keys
 * of the cookie jar and the visit counts.
 */
public final class ParsedUrl {
    public String host;
    public String path;

    public ParsedUrl(String url) {
        // Without "://" the whole string is read as host first, so "h:80/x" gives host "h" and
        // path "/x".
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0)
            end++;
        host = url.substring(start, end);
        int colon = host.indexOf(':');
        if (colon >= 0)
            host = host.substring(0, colon);
        int stop = end;
        while (stop < url.length() && "?#".indexOf(url.charAt(stop)) < 0)
            stop++;
        path = url.substring(end, stop);
        if (path.length() == 0)
            path = "/";
    }
}
