/*
 * Keeps cookies in memory per domain and moves them between HTTP responses and requests.
 * storeCookies reads Set-Cookie headers from a response, turns each into a Cookie through
 * parseSetCookie and merges them into that domain's bucket with addCookies. applyCookies later
 * builds the Cookie request header for the domain through cookiesFor. Every entry of cookies is an
 * Object[2] of the domain string and a Vector of Cookie, looked up by exact domain equality, and
 * the path arguments do not select cookies.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * 简化的内存级 Cookie 存储。
 */
public final class CookieJar {

	/**
	 * Holds at most six domain entries in insertion order; addCookies evicts the entry at index 0
	 * when a new domain arrives and six already exist.
	 */
	private Vector cookies = new Vector();

	/**
	 * The first name=value pair that is not path, domain, expires or max-age is kept, so the
	 * attributes after it (HttpOnly, Secure, SameSite...) cannot overwrite the cookie. A bare token
	 * with no '=' sets only the name, and a value may itself contain '='.
	 */
	public final Cookie parseSetCookie(String header) {
		// A new Cookie is returned for every header; its name stays null when every part is path,
		// domain, expires or max-age.
		Cookie result = new Cookie();
		String[] parts = Notifier.split(header, ";");
		// The loop stops as soon as a name is set, so a bare token also ends the scan: "a=1;
		// HttpOnly" gives name a and value 1.
		for (int i = 0; i < parts.length && result.name == null; i++) {
			String part = parts[i];
			int eq = part.indexOf('=');
			// Splitting only at the first '=' keeps the rest as the value, so "t=x=y" gives key t
			// and value x=y.
			String[] pair = eq < 0 ? new String[] {part}
					: new String[] {part.substring(0, eq), part.substring(eq + 1)};
			if (pair.length == 2) {
				String key = pair[0];
				String value = pair[1];
				key = key == null ? "" : key.trim();
				value = value == null ? "" : value.trim();
				String lowerKey = key.toLowerCase();
				if ("path".equals(lowerKey)) {
					continue;
				}
				if ("domain".equals(lowerKey)) {
					continue;
				}
				if ("expires".equals(lowerKey)) {
					continue;
				}
				if ("max-age".equals(lowerKey)) {
					continue;
				}
				result.name = key;
				result.value = value;
				continue;
			}
			if (pair.length == 1) {
				result.name = pair[0].trim();
			}
		}
		return result;
	}

	/**
	 * Linear search by exact, case-sensitive domain match; returns -1 when the domain has no
	 * entry.
	 */
	private int findDomainIndex(String domain) {
		int count = cookies.size();
		for (int i = 0; i < count; i++) {
			Object[] entry = (Object[]) cookies.elementAt(i);
			String key = (String) entry[0];
			if (domain.equals(key)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Only a domain that already has an entry is emptied; the entry is removed and re-added with
	 * an empty bucket, which moves it to the end so it becomes the last candidate for eviction.
	 */
	public final void resetDomain(String domain, String path) {
		int idx = findDomainIndex(domain);
		if (idx != -1) {
			cookies.removeElementAt(idx);
			Vector jar = new Vector();
			Object[] entry = new Object[2];
			entry[0] = domain;
			entry[1] = jar;
			cookies.addElement(entry);
		}
	}

	public final void addCookies(String domain, String path, Vector stored) {
		if ((stored == null) || (stored.size() == 0)) {
			return;
		}
		int idx = findDomainIndex(domain);
		if (idx == -1) {
			// With six entries the oldest is dropped before the new one is added, so the count
			// stays at six.
			if (cookies.size() > 5) {
				cookies.removeElementAt(0);
			}
			Vector bucket = new Vector();
			for (int i = 0; i < stored.size(); i++) {
				Cookie cookie = (Cookie) stored.elementAt(i);
				bucket.addElement(cookie);
			}
			Object[] entry = new Object[2];
			entry[0] = domain;
			entry[1] = bucket;
			cookies.addElement(entry);
			return;
		}
		Object[] entry = (Object[]) cookies.elementAt(idx);
		Vector bucket = (Vector) entry[1];
		for (int i = 0; i < stored.size(); i++) {
			Cookie cookie = (Cookie) stored.elementAt(i);
			// Existing cookies with the same name are removed before the new one is appended, so
			// the latest Set-Cookie for a name wins and moves to the end of the bucket.
			removeDuplicate(bucket, cookie);
			bucket.addElement(cookie);
		}
		cookies.setElementAt(entry, idx);
	}

	private void removeDuplicate(Vector bucket, Cookie cookie) {
		Enumeration e = bucket.elements();
		while (e.hasMoreElements()) {
			Cookie existing = (Cookie) e.nextElement();
			String left = existing.name;
			String right = cookie.name;
			if ((left != null) && (left.equals(right))) {
				bucket.removeElement(existing);
			}
		}
	}

	public final String cookiesFor(String domain, String path) {
		int idx = findDomainIndex(domain);
		if (idx == -1) {
			return "";
		}
		Object[] entry = (Object[]) cookies.elementAt(idx);
		Vector bucket = (Vector) entry[1];
		if ((bucket == null) || (bucket.size() == 0)) {
			return "";
		}
		// Each cookie's toString() is appended in bucket order with no separator added here.
		StringBuffer buffer = new StringBuffer();
		int count = bucket.size();
		for (int i = 0; i < count; i++) {
			Cookie c = (Cookie) bucket.elementAt(i);
			buffer.append(c.toString());
		}
		return buffer.toString();
	}

	public final void storeCookies(String domain, String path, HttpConnection connection) throws IOException {
		Vector parsed = new Vector();
		int index = 0;
		// Only header indexes 0 to 15 are read, so a Set-Cookie header at a later index is not
		// stored; header names are compared case-insensitively.
		while (index < 16) {
			String key = connection.getHeaderFieldKey(index);
			if ((key != null) && (key.length() != 0)) {
				if ("set-cookie".equals(key.toLowerCase())) {
					String value = connection.getHeaderField(index);
					Cookie c = parseSetCookie(value);
					if (c != null) {
						parsed.addElement(c);
					}
				}
			}
			index++;
		}
		addCookies(domain, path, parsed);
	}

	public final void applyCookies(String domain, String path, HttpConnection connection) throws IOException {
		String cookieHeader = cookiesFor(domain, path);
		// No header is set when the domain has no cookies. setRequestProperty only works while the
		// HttpConnection is still in its setup state, so this must run before the request is sent.
		if ((cookieHeader == null) || (cookieHeader.length() == 0)) {
			return;
		}
		connection.setRequestProperty("Cookie", cookieHeader);
	}

}
