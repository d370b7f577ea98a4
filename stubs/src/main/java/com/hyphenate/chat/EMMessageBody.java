// Stand-in for the Hyphenate IM SDK (com.hyphenate): in-memory IM for running the app under Robolectric.
package com.hyphenate.chat;

/** Base of all message bodies. */
public abstract class EMMessageBody {
}
