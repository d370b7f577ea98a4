// Stand-in for the Hyphenate IM SDK (com.hyphenate): in-memory IM for running the app under Robolectric.
package com.hyphenate;

/**
 * Result of an IM operation (login, logout, send, download). The stand-in calls it synchronously,
 * on the thread that started the operation.
 */
public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
