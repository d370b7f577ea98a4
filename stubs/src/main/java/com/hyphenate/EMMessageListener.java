// Stand-in for the Hyphenate IM SDK (com.hyphenate): in-memory IM for running the app under Robolectric.
package com.hyphenate;

import com.hyphenate.chat.EMMessage;

import java.util.List;

/**
 * Incoming messages. Each listener gets its own mutable list. CMD messages come only through
 * onCmdMessageReceived, all others through onMessageReceived.
 */
public interface EMMessageListener {
    void onMessageReceived(List<EMMessage> messages);

    void onCmdMessageReceived(List<EMMessage> messages);

    void onMessageRead(List<EMMessage> messages);

    void onMessageDelivered(List<EMMessage> messages);

    void onMessageChanged(EMMessage message, Object change);
}
