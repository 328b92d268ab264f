/*
 * Keeps cookies across HTTP requests. Before a request is sent, applyRequestHeaders drops expired
 * cookies, joins the matching ones into one Cookie header, and then sets the request's own headers
 * and the User-Agent. After a response arrives, readResponseHeaders copies each header into the
 * request and passes each Set-Cookie value to parseSetCookie. parseSetCookie splits the value into
 * cookies and hands each to storeCookie, which checks its domain, path and expiry. The cookies
 * Vector is the state shared by both paths, and totalBytes sums the byte counts that callers
 * report.
 */
package app.pandora.mobile.net;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import app.pandora.mobile.error.AppException;
import la.pandora.mobile.util.StringSplitter;

public final class CookieJar {

    /**
     * Stored cookies in the order they were added; a new cookie replaces an earlier one that
     * Cookie.equals matches.
     */
    private Vector cookies = new Vector();

    /**
     * Sent as User-Agent only when it is not null.
     */
    private String userAgent = null;

    /**
     * Running sum of the byte counts passed to addTotalBytes.
     */
    private long totalBytes;

    protected final void applyRequestHeaders(HttpRequest request, HttpConnection connection) throws IOException {

        // A copy is walked, because removing an expired cookie from the Vector would skip the next.
        Cookie[] stored = new Cookie[cookies.size()];

        cookies.copyInto(stored);

        for(int i = 0; i < stored.length; i++) {

            Cookie nextCookie = stored[i];

            // An expiry time of zero or less is never treated as expired here.
            if(nextCookie.getExpiryTime() > 0 && nextCookie.getExpiryTime() < System.currentTimeMillis()) {

                removeCookie(nextCookie);

                continue;
            }

            // The domain's first character is dropped before matching. For example, ".bar.com"
            // matches any host containing "bar.com", such as foo.bar.com.
            if(nextCookie.getDomain() != null && connection.getHost().indexOf(nextCookie.getDomain().substring(1)) == -1) {

                continue;
            }

            // setRequestProperty replaces a header, so each cookie joins those already set.
            String cookieHeader = connection.getRequestProperty("Cookie");

            // If the header so far ends with a space, no separator is added; otherwise "; " goes
            // between cookies.
            connection.setRequestProperty("Cookie", cookieHeader == null ? nextCookie.toString() : cookieHeader + (cookieHeader.endsWith(" ") ? "" : "; ") + nextCookie.toString());
        }

        // add in user-defined headers
        if(request.getRequestHeaders() != null) {

            // These are set after the cookies, so a user-defined Cookie header replaces the joined
            // one.
            Enumeration keys = request.getRequestHeaders().keys();

            while(keys.hasMoreElements()) {

                String nextKey = (String)keys.nextElement();

                connection.setRequestProperty(nextKey, (String)request.getRequestHeaders().get(nextKey));
            }
        }

        if(userAgent != null) {

            connection.setRequestProperty("User-Agent", userAgent);
        }
    }

    /** Copies the response headers into the request's response header table and stores
     * any cookies that the response sets. */
    protected final void readResponseHeaders(HttpRequest request, HttpConnection connection) throws IOException, AppException {

        String key = null;

        int i = 0;

        // Header indexes are read from zero until the first null key.
        while((key = connection.getHeaderFieldKey(i)) != null) {

            String value = connection.getHeaderField(i);

            // A later header with the same key replaces an earlier one in the table, but every
            // Set-Cookie value is still parsed.
            request.getResponseHeaders().put(key, value);

            if(key.toUpperCase().equals("SET-COOKIE")) {

                parseSetCookie(value, connection);
            }

            i++;
        }
    }

    private void parseSetCookie(String value, HttpConnection conn) throws AppException {

        try {
            // jsessionid=ckt1bt4bl1; domain=.foo.com; path=/
            String[] parts = StringSplitter.split(value.trim(), ';');

            // The cookie being built. Attributes that arrive before any name=value pair find it
            // null and are dropped.
            Cookie newCookie = null;

            for(int i = 0; i < parts.length; i++) {

                String part = parts[i];

                // several cookies may arrive joined by commas, giving a part such as
                // "domain=.foo.com, foo=bar"; the text after the last comma is put back
                // into parts[] and handled in the next pass
                int firstEq = part.indexOf('=');
                int lastEq = part.lastIndexOf('=');

                int lastComma = part.lastIndexOf(',');
                // A part is split only when it has two different '=' positions and a comma after
                // the first one. An expires value that contains a comma but only one '=' therefore
                // stays whole.
                if(firstEq > -1 && lastEq > -1 && firstEq != lastEq && lastComma > -1 && lastComma > firstEq) {

                    // parts[i--] writes the tail into the current slot and steps i back, so the
                    // loop's i++ revisits that slot. With "domain=.foo.com, foo=bar", the part
                    // becomes "domain=.foo.com" and the slot then holds "foo=bar".
                    parts[i--] = part.substring(lastComma + 1).trim();
                    part = part.substring(0, lastComma).trim();
                }

                String[] kvPair = StringSplitter.split(part, '=');

                // Parts that do not split into exactly two pieces are skipped.
                if(kvPair != null && kvPair.length == 2) {

                    // Attribute names are compared after trimming and lowercasing; their values
                    // are stored as given.
                    if(kvPair[0].trim().toLowerCase().equals("comment")) {

                        if(newCookie != null) {

                            newCookie.setComment(kvPair[1]);
                        }
                    }
                    else if(kvPair[0].trim().toLowerCase().equals("domain")) {

                        if(newCookie != null) {

                            newCookie.setDomain(kvPair[1]);
                        }
                    }
                    else if(kvPair[0].trim().toLowerCase().equals("max-age")) {

                        if(newCookie != null) {

                            newCookie.setMaxAge(kvPair[1]);
                        }
                    }
                    else if(kvPair[0].trim().toLowerCase().equals("expires")) {

                        if(newCookie != null) {

                            newCookie.setExpires(kvPair[1]);
                        }
                    }
                    else if(kvPair[0].trim().toLowerCase().equals("path")) {

                        if(newCookie != null) {

                            newCookie.setPath(kvPair[1]);
                        }
                    }
                    else if(kvPair[0].trim().toLowerCase().equals("secure")) {

                        if(newCookie != null) {

                            newCookie.setSecure(true);
                        }
                    }
                    else if(kvPair[0].trim().toLowerCase().equals("version") || kvPair[0].trim().toLowerCase().equals("samesite") || kvPair[0].trim().toLowerCase().startsWith("$")) {

                        // ignore
                    }
                    else {
                        // There was a key/value pair in there, but we didn't recognize the header, so we
                        // should check for the end of any "current" cookie, and make a new one

                        if(newCookie != null) {

                            storeCookie(newCookie, conn);
                        }

                        if(kvPair.length == 2) {

                            newCookie = new Cookie();

                            // The cookie name is taken untrimmed, unlike the attribute names
                            // compared above.
                            newCookie.setName(kvPair[0]);
                            newCookie.setValue(kvPair[1]);
                        }
                    }
                }
            }

            // don't forget the last guy
            if(newCookie != null) {

                storeCookie(newCookie, conn);
            }
        }
        catch(Exception e) {

            // Any Exception raised while parsing is wrapped together with the raw header value.
            // Cookies already stored by then stay in the jar.
            throw new AppException("Failed to parse cookie: " + value, e);
        }
    }

    private void storeCookie(Cookie newCookie, HttpConnection httpConn) {

        // A cookie whose path does not start with '/' is dropped without notice.
        if(newCookie.getPath() != null && !newCookie.getPath().startsWith("/")) {

            return;
        }

        if(newCookie.getDomain() != null && !newCookie.getDomain().startsWith(".")) {

            return;
        }

        // Domains whose last dot is at index 0 or 1 are refused. For example, ".com" has its last
        // dot at 0 and is refused, while ".bar.com" has it at 4 and passes.
        if(newCookie.getDomain() != null && newCookie.getDomain().lastIndexOf('.') < 2) {

            return;
        }

        // This is the same host test as in applyRequestHeaders: the domain without its leading dot
        // must appear in the host.
        if(newCookie.getDomain() != null && httpConn.getHost().indexOf(newCookie.getDomain().substring(1)) == -1) {

            return;
        }

        /*
		 * http://foo.bar.com is an acceptable domain for a cookie that specifies something like
		 * Domain=.bar.com
		 */

        String fileName = httpConn.getFile() == null ? "/" : httpConn.getFile();

        // The request path must begin with the cookie path; for example, "/app" is accepted for
        // "/app/list".
        if(newCookie.getPath() != null && !fileName.startsWith(newCookie.getPath())) {

            return;
        }

        // contains and indexOf rely on Cookie.equals. The old match is removed before the checks
        // below, so a Max-Age of 0 or a past expiry deletes a stored cookie without adding the new
        // one.
        if(cookies.contains(newCookie)) {

            Cookie existingCookie = (Cookie)cookies.elementAt(cookies.indexOf(newCookie));

            removeCookie(existingCookie);
        }

        if(newCookie.getMaxAge() == 0) {

            return;
        }

        if(newCookie.getExpiryTime() > 0 && newCookie.getExpiryTime() < System.currentTimeMillis()) {

            return;
        }

        cookies.addElement(newCookie);
    }

    private void removeCookie(Cookie cookie) {

        cookies.removeElement(cookie);
    }

    protected final void addTotalBytes(long bytes) {

        totalBytes += bytes;
    }
}
