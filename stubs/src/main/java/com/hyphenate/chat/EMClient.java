// Stand-in for the Hyphenate IM SDK (com.hyphenate): in-memory IM for running the app under Robolectric.
package com.hyphenate.chat;

import android.content.Context;
import android.content.SharedPreferences;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The IM client, a singleton. init() starts from a clean IM (no conversations or listeners; logged in
 * only with autoLogin and an earlier login kept in the app's data), so each Robolectric test that
 * inits gets a fresh one. Callbacks and listeners are called
 * synchronously on the calling thread.
 *
 * Beyond the real SDK's members, the IM service's side comes in through handIn (a peer's message),
 * handInDisconnect (the server drops the connection) and handInCall (the peer's side of a call).
 */
public class EMClient {
    private static final EMClient INSTANCE = new EMClient();

    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private volatile Context appContext;
    private volatile EMChatManager chatManager = new EMChatManager(this);
    private volatile EMCallManager callManager = new EMCallManager(this);
    private volatile String currentUser;
    private volatile boolean connected;

    private EMClient() {
    }

    public static EMClient getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context, EMOptions options) {
        appContext = context;
        chatManager = new EMChatManager(this);
        callManager = new EMCallManager(this);
        connectionListeners.clear();
        // autoLogin: the account logged in before (kept in the app's data) is logged in again.
        currentUser = options.autoLogin ? logins().getString("user", null) : null;
        connected = currentUser != null;
    }

    private SharedPreferences logins() {
        return appContext.getSharedPreferences("hyphenate", Context.MODE_PRIVATE);
    }

    public void setDebugMode(boolean debugMode) {
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMCallManager callManager() {
        return callManager;
    }

    /**
     * Accepts any non-empty account and password (the IM account the backend gave the worker).
     * Errors: 101 empty account, 102 empty password, 200 already logged in.
     */
    public void login(String userName, String password, EMCallBack callback) {
        if (userName == null || userName.isEmpty()) {
            callback.onError(101, "empty user name");
        } else if (password == null || password.isEmpty()) {
            callback.onError(102, "empty password");
        } else if (currentUser != null) {
            callback.onError(200, "already logged in as " + currentUser);
        } else {
            currentUser = userName;
            connected = true;
            logins().edit().putString("user", userName).apply();
            callback.onSuccess();
            for (EMConnectionListener listener : connectionListeners) {
                listener.onConnected();
            }
        }
    }

    public void logout(boolean unbindToken, EMCallBack callback) {
        currentUser = null;
        logins().edit().remove("user").apply();
        connected = false;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public boolean isLoggedInBefore() {
        return currentUser != null;
    }

    public boolean isConnected() {
        return connected;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }

    /**
     * The IM service delivers a peer's message to this client. Build it with
     * EMMessage.createTxtSendMessage(content, myAccount) or createSendMessage(type) + addBody +
     * setTo(myAccount), then setFrom(peer). Only a message to the logged-in account arrives (others
     * are ignored): it becomes a received, unread message (status SUCCESS), is stored in the peer's
     * conversation (CMD messages are not) and goes to the message listeners. A voice or image file
     * must exist when handed in: the service keeps a copy for downloadAttachment.
     */
    public void handIn(EMMessage message) {
        String account = currentUser;
        if (account != null && account.equals(message.getTo())) {
            chatManager.receive(message);
        }
    }

    /** The IM service drops the connection: isConnected() turns false and listeners get onDisconnected(errorCode). */
    public void handInDisconnect(int errorCode) {
        connected = false;
        for (EMConnectionListener listener : connectionListeners) {
            listener.onDisconnected(errorCode);
        }
    }

    /**
     * The peer's side of a voice call. CONNECTING while idle and logged in: an incoming call from
     * peer (state CONNECTING, listeners told, incoming-call broadcast sent through the init Context).
     * ACCEPTED while this client's call to peer is connecting: the peer answered. DISCONNECTED
     * during a call with peer: the peer hung up (or declined). Anything else is ignored.
     */
    public void handInCall(String peer, EMCallStateChangeListener.CallState state) {
        callManager.peerChanged(peer, state);
    }

    String currentUser() {
        return currentUser;
    }

    Context appContext() {
        return appContext;
    }
}
