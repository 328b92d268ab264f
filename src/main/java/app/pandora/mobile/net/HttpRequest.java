/*
 * Performs HTTP GET or POST requests through HttpConnection, sends cookies and headers from its
 * own CookieJar, and follows 302 redirects by calling open again. open turns form data into a
 * POST, sends the request with sendRequest, reads response headers and cookies in processResponse,
 * and returns the response stream. loadBytes reads that stream fully while counting bytesRead;
 * getBytesRead and getContentLength expose the counts for progress display. The method, the
 * counters, the response headers and the cookie jar live on the instance and carry over from one
 * call to the next, including redirected calls.
 */
package app.pandora.mobile.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.pandora.mobile.error.AppException;
import la.pandora.mobile.util.StringSplitter;

public final class HttpRequest {

    /**
     * When set, open and loadBytes refuse to run.
     */
    private boolean completed;

    /**
     * Checked between reads and between writes; once set, reading returns null and stream uploads
     * stop.
     */
    private boolean cancelled;

    /**
     * When true, the output stream is flushed after each write.
     */
    private boolean autoFlush = true;

    /**
     * Taken from HttpConnection.getLength, which gives -1 when the server sends no length.
     */
    private long contentLength;

    /**
     * Bytes of response body read so far. It is never reset, so it keeps growing across calls on
     * the same instance.
     */
    private long bytesRead;

    private long bytesWritten;

    private int readBufferSize = 256;

    private int writeBufferSize = 2048;

    private int responseCode;

    /**
     * Becomes "POST" once form data is passed and is never set back, so later calls on this
     * instance also post.
     */
    private String method = "GET";

    /**
     * Filled by the cookie jar from each response. A redirect adds the new response's headers on
     * top of the old ones.
     */
    private Hashtable responseHeaders = new Hashtable();

    private Hashtable requestHeaders;

    /**
     * A raw request body, sent only when there is no form data; postLength is sent as its
     * Content-Length.
     */
    private InputStream postStream;

    private int postLength;

    /**
     * Each request has its own jar, so cookies are shared only with the redirects this instance
     * follows.
     */
    private CookieJar cookieJar = new CookieJar();
    
    public final InputStream open(String url) throws AppException {

    	return open(url, null);
    }

    public final InputStream open(String url, Hashtable data) throws AppException {

        checkNotCompleted();

        HttpConnection httpConnection = null;
        InputStream in = null;

        try {

            if(data != null) {

                method = "POST";
            }

            if(method.equals("POST") && url.indexOf('?') != -1) {

                if(data == null) {

                    data = new Hashtable();
                }

                String urlParts[] = StringSplitter.split(url, '?');
                url = urlParts[0];

                String params[] = StringSplitter.split(urlParts[1], '&');

                for(int i = 0; i < params.length; i++) {

                    String pair[] = StringSplitter.split(params[i], '=');

                    if(pair.length == 2 && pair[0].length() > 0) {

                        data.put(pair[0], pair[1]);
                    }
                }
            }

            httpConnection = (HttpConnection)Connector.open(url);

            sendRequest(httpConnection, data);

            // getResponseCode sends the request if it has not been sent yet and waits for the
            // status line.
            responseCode = httpConnection.getResponseCode();

            // Read before a redirect is followed, so that the cookies it sets go with it.
            processResponse(httpConnection);

            // Only status 302 is followed.
            if(responseCode == HttpConnection.HTTP_MOVED_TEMP) {

                String redirectedTo = httpConnection.getHeaderField("Location");

                if(redirectedTo != null) {

                    if(!redirectedTo.startsWith(httpConnection.getProtocol())) {

                        String absoluteUrl = httpConnection.getProtocol() + "://" + httpConnection.getHost();

                        if(httpConnection.getPort() != 80) {

                            absoluteUrl = absoluteUrl + ":" + httpConnection.getPort();
                        }

                        absoluteUrl = absoluteUrl + redirectedTo;

                        // The original query goes along only when the new location has none.
                        if(redirectedTo.indexOf('?') == -1 && httpConnection.getQuery() != null && httpConnection.getQuery().length() > 1) {

                            absoluteUrl = absoluteUrl + "?" + httpConnection.getQuery();
                        }

                        redirectedTo = absoluteUrl;
                    }
                }
                else {

                    try {
                        httpConnection.close();
                    }
                    catch(Exception ex) {
                    }

                    throw new AppException("Could not handle redirect!");
                }

                try {
                    httpConnection.close();
                }
                catch(Exception ex) {
                }

                httpConnection = null;

                // The recursive call gets no form data, but method keeps its value. After a POST,
                // any query in the new URL is therefore split into the body again.
                return open(redirectedTo);
            }

            in = httpConnection.openInputStream();

            // The connection is closed right after its stream is opened. In the Generic Connection
            // Framework, an open stream keeps the connection alive until the stream itself is
            // closed.
            contentLength = httpConnection.getLength();

            try {
                httpConnection.close();
            }
            catch(Exception ex) {
            }

            httpConnection = null;

            return in;
        }
        catch(IOException ioException) {

            // httpConnection is still null if Connector.open failed; the NullPointerException from
            // close then lands in the catch below.
            try {
                httpConnection.close();
            }
            catch(Exception ex) {

                // DEAD END SILENT!
            }

            throw new AppException("Http error in loadInputStreamFromURL()", ioException);
        }
    }

    public final byte[] loadBytes(String url) throws AppException {

        return loadBytes(url, null);
    }

    private byte[] loadBytes(String url, Hashtable data) throws AppException {

        checkNotCompleted();

        InputStream inputStream = open(url, data);

        if(inputStream == null) {

            return null;
        }

        return readAll(inputStream);
    }

    private byte[] readAll(InputStream inputStream) throws AppException {

        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] data = new byte[readBufferSize];
            int length = 0;

            // cancelled is tested after each read, so the chunk read just as it is set is dropped.
            while((length = inputStream.read(data)) != -1 && !cancelled) {

                bytesRead += length;

                output.write(data, 0, length);
            }

            cookieJar.addTotalBytes(bytesRead);

            try {
                inputStream.close();
            }
            catch(Exception ex) {

                // DEAD END SILENT
            }

            // A cancelled read returns null even though the stream was closed normally.
            if(cancelled) {

                return null;
            }
            else {

                return output.toByteArray();
            }
        }
        catch(IOException ioException) {

            // The stream is closed on failure too, and the IOException is wrapped in an
            // AppException.
            try {
                inputStream.close();
            }
            catch(Exception ex) {
            }

            throw new AppException("Http error in loadBytesFromInputStream()", ioException);
        }
    }

    /**
     * Each UTF-8 byte of everything but ASCII letters and digits becomes '%' plus lowercase hex;
     * e.g. ' ' gives "%20" and '\u00e9' gives "%c3%a9".
     */
    public static String urlEncode(String s) {

        if(s == null) {

            return null;
        }

        StringBuffer buffer = new StringBuffer();

        byte[] bytes;

        try {
            bytes = s.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException unsupportedEncodingException) {

            // Falls back to the platform's default encoding when UTF-8 is unavailable.
            bytes = s.getBytes();
        }

        int length = bytes.length;

        for(int i = 0; i < length; i++) {

            // Masking with 0xff maps a negative byte to 0–255, so bytes above 127 are encoded as
            // two hex digits.
            char character = (char)(bytes[i] & 0xff);

            if(!((character >= '0') && (character <= '9'))
               && !((character >= 'A') && (character <= 'Z'))
               && !((character >= 'a') && (character <= 'z'))) {

                buffer.append("%");

                // Values up to 15 give a single hex digit, so a '0' is padded in front; for
                // example, '\n' (10) becomes "%0a".
                if(character <= '\017') {

                    buffer.append("0");
                }

                buffer.append(Integer.toHexString(character));
            }
            else {
                buffer.append(character);
            }
        }

        return buffer.toString();
    }

    public final Hashtable getRequestHeaders() {

        return requestHeaders;
    }

    public final Hashtable getResponseHeaders() {

        return responseHeaders;
    }

    private void checkNotCompleted() throws AppException {

        if(completed) {

            throw new AppException("This HttpRequest has already completed!");
        }
    }

    private void sendRequest(HttpConnection httpConnection, Hashtable data) throws IOException {

        // Cookies, headers and the method must be set before openOutputStream, because
        // HttpConnection accepts them only in its setup state.
        cookieJar.applyRequestHeaders(this, httpConnection);

        httpConnection.setRequestMethod(method);

        // Form data becomes key=value pairs joined by '&'. Keys are used as given, values are
        // urlEncoded, and a null value gives "key=". An Object[] value repeats the key, so {q: ["a
        // b", "c"]} gives "q=a%20b&q=c". Hashtable order decides the order of the pairs.
        if(method.equals("POST") && data != null) {

            boolean first = true;
            StringBuffer urlEncodedFormData = new StringBuffer();

            Enumeration keyEnumeration = data.keys();

            while(keyEnumeration.hasMoreElements()) {

                Object key = keyEnumeration.nextElement();

                Object value = data.get(key);

                if(value instanceof Object[]) {

                    Object[] dataAsArray = (Object[])value;

                    for(int i = 0; i < dataAsArray.length; i++) {

                        if(!first) {

                            urlEncodedFormData.append("&");
                        }

                        String stringValue = dataAsArray[i] == null ? "" : urlEncode((String)dataAsArray[i]);

                        urlEncodedFormData.append(key + "=" + stringValue);

                        first = false;
                    }
                }
                else {
                    if(!first) {

                        urlEncodedFormData.append("&");
                    }

                    String stringValue = value == null ? "" : urlEncode((String)value);

                    urlEncodedFormData.append(key + "=" + stringValue);
                }

                if(first) {

                    first = false;
                }
            }

            // The character count is sent as Content-Length, and the same text is written as bytes
            // in the platform's default encoding.
            httpConnection.setRequestProperty("Content-Length", urlEncodedFormData.length() + "");
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStream out = httpConnection.openOutputStream();
            out.write(urlEncodedFormData.toString().getBytes());

            if(autoFlush) {

                out.flush();
            }

            try {

                out.close();
            }
            catch(IOException ex) {

                // SILENT DEAD END
            }

            cookieJar.addTotalBytes(urlEncodedFormData.length());
        }
        else if(postStream != null) {

            // Content-Length comes from postLength, not from counting the stream.
            httpConnection.setRequestProperty("Content-Length", postLength + "");

            OutputStream out = httpConnection.openOutputStream();

            byte[] chunk = new byte[writeBufferSize];

            int read = 0;
            int bytesSent = 0;

            // The body is copied in writeBufferSize chunks until the stream ends or cancelled is
            // set; bytesWritten counts what was sent.
            while(!cancelled && (read = postStream.read(chunk)) != -1) {

                out.write(chunk, 0, read);

                if(autoFlush) {

                    out.flush();
                }

                bytesWritten += read;
            }

            try {
                out.close();
            }
            catch(IOException ex) {

                // DEAD END SILENT!
            }

            cookieJar.addTotalBytes(postLength);
        }
    }

    private void processResponse(HttpConnection httpConnection) {
        try {
            // Any Throwable from header or cookie handling is swallowed, so a bad Set-Cookie value
            // never fails the request.
            cookieJar.readResponseHeaders(this, httpConnection);
        }
        catch(Throwable t) {

            // errors while reading the response headers and cookies are ignored
        }
    }

    public final long getContentLength() {

        return contentLength;
    }

    public final long getBytesRead() {

        return bytesRead;
    }
}
