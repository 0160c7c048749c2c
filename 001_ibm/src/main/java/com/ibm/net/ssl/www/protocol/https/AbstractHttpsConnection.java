package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

abstract class AbstractHttpsConnection extends URLConnection {

    // ------------------------------------------------------------------------------------------
    // Instance Data
    // ------------------------------------------------------------------------------------------
    private int contentLength = -1;
    private String contentType = null;

    // ------------------------------------------------------------------------------------------
    // HTTP Header functions
    // ------------------------------------------------------------------------------------------

    protected HttpHeaders headers = new HttpHeaders();

    /**
     * Creates a new instance of <code>AbstractHttpsConnection</code>.
     * @param url URL
     */
    public AbstractHttpsConnection(URL url) {
        super(url);
    }

    /**
     * Obtains the HttpHeaders associated with this connection.
     * @return the HttpHeaders object for access to the current headers
     * @see #setHeaders(HttpHeaders)
    **/

    public HttpHeaders getHeaders() {
        return headers;
    }

    /**
     * Sets the HttpHeaders object to be used by this connection.
     * @param headers the HttpHeaders to be used
     * @see #getHeaders()
    **/

    public void setHeaders(HttpHeaders headers) {
        this.headers = headers;
    }

    /**
     * Sets a general request property.
     *
     * @param  name   the keyword by which the request is known
     * @param  value  the value associated with it.
     * @exception  IllegalAccessError  if already connected
     * @exception  NullPointerException if name is <CODE>null</CODE>
     */
    public void setRequestProperty(String name, String value) {

        if (connected)
            throw new IllegalAccessError(decode(""));

        if (name == null)
            throw new NullPointerException(decode(""));

        headers.set(name, value);
    }

    /**
     * Returns the value of the named header field.
     * @param name the name of a header field.
     * @return the value of the named header field, or null
     *     if the headers could not be read.
     */
    public String getHeaderField(String name) {

        try {
            getInputStream();
        }
        catch (Exception any) {
            return null;
        }
        return (headers == null) ? null : headers.get(name);
    }

    /**
     * Returns the key for the nth header field.
     * @param n an index, where n>=0
     * @return the key for the nth header field, or null
     *     if the headers could not be read.
     */
    public String getHeaderFieldKey(int n) {

        try {
            getInputStream();
        }
        catch (Exception any) {
            return null;
        }
        return (headers == null) ? null : headers.getKey(n);
    }

    /**
     * Returns the value for the nth header field.
     * @param n an index, where n>=0
     * @return the value of the nth header field, or null
     *     if the headers could not be read.
     */
    public String getHeaderField(int n) {

        try {
            getInputStream();
        }
        catch (Exception any) {
            return null;
        }
        return (headers == null) ? null : headers.getValue(n);
    }

    /**
     * Returns the content type of the resource, guessing one
     * when the header field is absent.
     * @return the content type of the resource.
     */
    public String getContentType() {

        if (contentType == null)
            contentType = getHeaderField(decode(""));
        if (contentType == null) {
            String guessContentType = null;
            try {
                guessContentType = URLConnection.guessContentTypeFromStream(getInputStream());
            }
            catch (IOException any) {
                // Eat the exception, we will use default
            }
            String headerValue = headers.get(decode(""));
            if (guessContentType == null) {
                guessContentType = headers.get(decode(""));
                if (guessContentType == null) {
                    if (url.getFile().endsWith(""))
                        guessContentType = decode("");
                    else
                        guessContentType = URLConnection.guessContentTypeFromName(url.getFile());
                }
            }

            // Fall back to the default type when nothing was guessed or the header value is not an accepted one
            if (guessContentType == null
                    || (headerValue != null
                            && !headerValue.equalsIgnoreCase(decode(""))
                            && !headerValue.equalsIgnoreCase(decode(""))
                            && !headerValue.equalsIgnoreCase(decode("")))) {
                guessContentType = decode("");
            }

            contentType = guessContentType;
        }
        return contentType;
    }

    /**
     * Sets the value of the <code>content-type</code> header field.
     * @param contentType The content type header field.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Returns the value of the <code>content-length</code> header field.
     * @return the content length of the resource, or -1 if unknown.
     */
    public int getContentLength() {

        try {
            getInputStream();
        }
        catch (Exception any) {
            return -1;
        }
        int contentLength = this.contentLength;
        if (contentLength < 0) {
            try {
                contentLength = Integer.parseInt(headers.get(decode("")));
                this.contentLength = contentLength;
            }
            catch (Exception any) {
                // return the default
            }
        }
        return contentLength;
    }

    /**
     * Sets the value of the <code>content-length</code> header field.
     * @param contentLength The content length field.
     */
    protected void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    /**
     * Checks for absence of a URL query.
     * @return <code>true</code> if url has no query
    **/
    public boolean hasNoQuery() {
        return url.getFile().indexOf('?') < 0;
    }

    /**
     * Clears the URL of this connection.
    **/
    public void clearUrl() {
        this.url = null;
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            switch (index % 5) {
            case 0:
                key = 4;
                break;
            case 1:
                key = 106;
                break;
            case 2:
                key = 89;
                break;
            case 3:
                key = 19;
                break;
            default:
                key = 112;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars);
    }
}
