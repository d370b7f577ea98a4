// Stand-in for LiteHttp's request base (com.litesuits.http): URL, method, headers, body and listener.
package com.litesuits.http.request;

import com.litesuits.http.exception.HttpClientException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.content.UrlEncodedFormBody;
import com.litesuits.http.request.param.HttpMethods;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractRequest<T> {
    private final String url;
    private HttpMethods method = HttpMethods.Get;
    private final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
    private UrlEncodedFormBody httpBody;
    private HttpListener<T> httpListener;

    protected AbstractRequest(String url) {
        this.url = url;
    }

    /** Turns the response body into the result handed to the listener. */
    public abstract T parseBody(String body);

    public AbstractRequest<T> setMethod(HttpMethods method) {
        this.method = method;
        return this;
    }

    public HttpMethods getMethod() {
        return method;
    }

    public AbstractRequest<T> addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public AbstractRequest<T> setHttpBody(UrlEncodedFormBody httpBody) {
        this.httpBody = httpBody;
        return this;
    }

    public UrlEncodedFormBody getHttpBody() {
        return httpBody;
    }

    public AbstractRequest<T> setHttpListener(HttpListener<T> httpListener) {
        this.httpListener = httpListener;
        return this;
    }

    public HttpListener<T> getHttpListener() {
        return httpListener;
    }

    /** The URL as given, without parameters. */
    public String getUri() {
        return url;
    }

    /** The URL to request; fails for an empty, relative or malformed URL. */
    public String getFullUri() throws HttpClientException {
        // LiteHttp builds its full URI by appending the request's URL parameters to this URL; the
        // stub keeps no parameters and returns the URL unchanged once it passes these checks.
        if (url == null || url.isEmpty()) {
            throw new HttpClientException("Empty request URL");
        }
        try {
            URL parsed = new URL(url);
            String protocol = parsed.getProtocol();
            if (!("http".equals(protocol) || "https".equals(protocol))
                    || parsed.getHost() == null || parsed.getHost().isEmpty()) {
                throw new HttpClientException("Not an absolute http URL: " + url);
            }
        } catch (MalformedURLException e) {
            throw new HttpClientException("Malformed URL: " + url, e);
        }
        return url;
    }
}
