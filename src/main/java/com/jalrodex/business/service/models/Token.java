package com.jalrodex.business.service.models;

/**
 * The token reply: {"token": "...", "expires": seconds}.
 */
public class Token {

    private String token;
    private long expires;

    public String getToken() {
        return token;
    }

    public long getExpires() {
        return expires;
    }
}
