// Stand-in for LiteHttp's form body (com.litesuits.http): parameters sent URL-encoded in the request body.
package com.litesuits.http.request.content;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class UrlEncodedFormBody {
    public static final String CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";
    private final byte[] bytes;

    /** A null value is dropped. */
    public UrlEncodedFormBody(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    public byte[] getBytes() {
        return bytes;
    }
}
