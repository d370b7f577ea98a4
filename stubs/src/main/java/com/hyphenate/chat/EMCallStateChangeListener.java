// Stand-in for the Hyphenate IM SDK (com.hyphenate): in-memory IM for running the app under Robolectric.
package com.hyphenate.chat;

public interface EMCallStateChangeListener {
    enum CallState {
        IDLE, CONNECTING, ANSWERING, ACCEPTED, DISCONNECTED
    }

    enum CallError {
        ERROR_NONE, REJECTED
    }

    void onCallStateChanged(CallState callState, CallError error);
}
