// Stand-in for the Hyphenate IM SDK (com.hyphenate): in-memory IM for running the app under Robolectric.
package com.hyphenate.exceptions;

/** Thrown by call operations that need a call when there is none (or not the right one). */
public class EMNoActiveCallException extends HyphenateException {
    public EMNoActiveCallException(String message) {
        super(message);
    }
}
