// Stand-in for LiteHttp's result listener (com.litesuits.http): callbacks run on the main thread.
package com.litesuits.http.listener;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.response.Response;

public abstract class HttpListener<T> {

    public void onSuccess(T data, Response<T> response) {
    }

    public void onFailure(HttpException e, Response<T> response) {
    }
}
