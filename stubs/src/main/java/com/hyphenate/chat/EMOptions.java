// Stand-in for the Hyphenate IM SDK (com.hyphenate): in-memory IM for running the app under Robolectric.
package com.hyphenate.chat;

/** Options given to EMClient.init. Of these only autoLogin changes the stand-in's behaviour. */
public class EMOptions {
    private boolean acceptInvitationAlways;
    private boolean requireAck;
    private boolean requireDeliveryAck;
    boolean autoLogin;
    private String appKey;

    public void setAcceptInvitationAlways(boolean value) {
        acceptInvitationAlways = value;
    }

    public void setRequireAck(boolean value) {
        requireAck = value;
    }

    public void setRequireDeliveryAck(boolean value) {
        requireDeliveryAck = value;
    }

    public void setAutoLogin(boolean value) {
        autoLogin = value;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
