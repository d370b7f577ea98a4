// Stand-in for LiteHttp's failure type (com.litesuits.http): toString() is the failure message the app reports.
package com.litesuits.http.exception;

public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
