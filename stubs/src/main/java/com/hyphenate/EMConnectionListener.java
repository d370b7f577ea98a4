// Stand-in for the Hyphenate IM SDK (com.hyphenate): in-memory IM for running the app under Robolectric.
package com.hyphenate;

public interface EMConnectionListener {
    void onConnected();

    /** 206: the account logged in on another device; 207: the account was removed. */
    void onDisconnected(int error);
}
