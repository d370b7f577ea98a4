// Stand-in for LiteHttp's request methods (com.litesuits.http).
package com.litesuits.http.request.param;

public enum HttpMethods {
    Get("GET"),
    Post("POST");

    private final String name;

    HttpMethods(String name) {
        this.name = name;
    }

    public String getMethodName() {
        return name;
    }
}
