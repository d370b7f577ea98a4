// Stand-in for LiteHttp's string request (com.litesuits.http): the response body as text.
package com.litesuits.http.request;

public class StringRequest extends AbstractRequest<String> {

    public StringRequest(String url) {
        super(url);
    }

    @Override
    public String parseBody(String body) {
        return body;
    }
}
