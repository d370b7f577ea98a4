package com.hyphenate.chat;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The IM stand-in keeps no copy of the commands a client sends; this chat manager passes every send
 * on to the stand-in's own and keeps what went out, so a test can read what reached a peer.
 */
public class SentMessages extends EMChatManager {
    public final List<EMMessage> sent = new CopyOnWriteArrayList<>();

    private SentMessages(EMClient client) {
        super(client);
    }

    /** Puts a recording chat manager in place of the IM client's (after init and login). */
    public static SentMessages record() throws ReflectiveOperationException {
        SentMessages manager = new SentMessages(EMClient.getInstance());
        Field field = EMClient.class.getDeclaredField("chatManager");
        field.setAccessible(true);
        field.set(EMClient.getInstance(), manager);
        return manager;
    }

    @Override
    public void sendMessage(EMMessage message) {
        sent.add(message);
        super.sendMessage(message);
    }
}
