// Stand-in for LiteHttp's client configuration (com.litesuits.http): the app passes only null, so it holds nothing.
package com.litesuits.http;

public class HttpConfig {
}
