/*
 * Gives each EMMessageListener callback shown here an empty body, so a subclass registered with
 * the chat SDK only has to override the events it reacts to; every other callback still compiles
 * and simply ignores its messages.
 */
package com.jalrodex.business.service.logics.listeners;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMMessage;

import java.util.List;

/**
 * Does nothing on every callback; extend it to override just the needed ones.
 */
public class WrapperEMMessageListener implements EMMessageListener {
    @Override
    public void onMessageReceived(List<EMMessage> messages) {

    }

    @Override
    public void onCmdMessageReceived(List<EMMessage> messages) {

    }

    @Override
    public void onMessageRead(List<EMMessage> messages) {

    }

    @Override
    public void onMessageDelivered(List<EMMessage> messages) {

    }

    @Override
    public void onMessageChanged(EMMessage message, Object change) {

    }
}
