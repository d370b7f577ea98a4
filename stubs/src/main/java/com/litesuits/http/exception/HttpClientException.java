// Stand-in for LiteHttp's client-side failure (com.litesuits.http): a request that cannot be built, e.g. a bad URL.
package com.litesuits.http.exception;

public class HttpClientException extends HttpException {

    public HttpClientException(String message) {
        super(message);
    }

    public HttpClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
