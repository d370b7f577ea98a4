// Stand-in for LiteHttp's request base (com.litesuits.http): URL, method, headers, URL parameters and listener.
package com.litesuits.http.request;

import com.litesuits.http.exception.HttpClientException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.param.HttpMethods;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractRequest<T> {
    private final String url;
    private HttpMethods method = HttpMethods.Get;
    private final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> urlParams = new LinkedHashMap<>();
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

    /** A null value is dropped. */
    public AbstractRequest<T> addUrlParam(String key, String value) {
        if (key != null && value != null) {
            urlParams.put(key, value);
        }
        return this;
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

    /** The URL with the URL-encoded parameters; fails for an empty, relative or malformed URL. */
    public String getFullUri() throws HttpClientException {
        if (url == null || url.isEmpty()) {
            throw new HttpClientException("Empty request URL");
        }
        StringBuilder sb = new StringBuilder(url);
        try {
            char sep = url.indexOf('?') >= 0 ? '&' : '?';
            for (Map.Entry<String, String> e : urlParams.entrySet()) {
                sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                sep = '&';
            }
        } catch (UnsupportedEncodingException e) {
            throw new HttpClientException("Cannot encode parameters", e);
        }
        String full = sb.toString();
        try {
            URL parsed = new URL(full);
            String protocol = parsed.getProtocol();
            if (!("http".equals(protocol) || "https".equals(protocol))
                    || parsed.getHost() == null || parsed.getHost().isEmpty()) {
                throw new HttpClientException("Not an absolute http URL: " + url);
            }
        } catch (MalformedURLException e) {
            throw new HttpClientException("Malformed URL: " + url, e);
        }
        return full;
    }
}
