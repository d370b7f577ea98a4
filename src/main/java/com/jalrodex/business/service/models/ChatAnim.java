/*
 * Holds one shared, lazily created instance; position starts at -1.
 */
package com.jalrodex.business.service.models;

public class ChatAnim {
    /**
     * volatile makes one thread's write visible to reads on other threads.
     */
    public volatile int position = -1;
    private static ChatAnim instance;

    private ChatAnim() {

    }

    public static ChatAnim getInstance() {
        if (instance == null) {
            synchronized (ChatAnim.class) {
                if (instance == null) {
                    instance = new ChatAnim();
                }
            }
        }
        return instance;
    }

}
