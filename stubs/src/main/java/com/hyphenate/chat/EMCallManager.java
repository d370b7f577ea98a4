// Stand-in for the Hyphenate IM SDK (com.hyphenate): in-memory IM for running the app under Robolectric.
package com.hyphenate.chat;

import android.content.Intent;
import android.util.Log;

import com.hyphenate.chat.EMCallStateChangeListener.CallError;
import com.hyphenate.chat.EMCallStateChangeListener.CallState;
import com.hyphenate.exceptions.EMNoActiveCallException;
import com.hyphenate.exceptions.EMServiceNotReadyException;
import com.hyphenate.exceptions.HyphenateException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One voice call at a time, without audio. Outgoing: makeVoiceCall -> CONNECTING; the peer answers
 * (EMClient.handInCall(peer, ACCEPTED)) -> ACCEPTED. Incoming (EMClient.handInCall(peer, CONNECTING)
 * while idle): CONNECTING and the incoming-call broadcast; answerCall -> ANSWERING, ACCEPTED. Either
 * side ending it -> DISCONNECTED, and the state is IDLE again. Listeners are called synchronously on
 * the calling thread.
 */
public class EMCallManager {
    private static final String INCOMING_CALL_ACTION = "com.hyphenate.action.incomingcall";

    private final EMClient client;
    private final List<EMCallStateChangeListener> listeners = new CopyOnWriteArrayList<>();
    private CallState state = CallState.IDLE;
    private String peer;
    private boolean incoming;

    EMCallManager(EMClient client) {
        this.client = client;
    }

    /** Action of the broadcast sent for an incoming call; extras "from" (caller's account) and "type" ("voice"). */
    public String getIncomingCallBroadcastAction() {
        return INCOMING_CALL_ACTION;
    }

    public void addCallStateChangeListener(EMCallStateChangeListener listener) {
        listeners.add(listener);
    }

    public synchronized CallState getCallState() {
        return state;
    }

    public synchronized void makeVoiceCall(String to) throws EMServiceNotReadyException {
        if (!client.isLoggedInBefore()) {
            throw new EMServiceNotReadyException("not logged in");
        }
        if (state != CallState.IDLE) {
            throw new EMServiceNotReadyException("another call is active");
        }
        peer = to;
        incoming = false;
        changeState(CallState.CONNECTING, CallError.ERROR_NONE);
    }

    public synchronized void answerCall() throws EMNoActiveCallException {
        checkRinging();
        changeState(CallState.ANSWERING, CallError.ERROR_NONE);
        changeState(CallState.ACCEPTED, CallError.ERROR_NONE);
    }

    public synchronized void rejectCall() throws EMNoActiveCallException {
        checkRinging();
        end(CallError.REJECTED);
    }

    public synchronized void endCall() throws EMNoActiveCallException {
        checkActive();
        end(CallError.ERROR_NONE);
    }

    /** No audio here: pausing and resuming the voice sent to the peer is logged (tag EMCallManager). */
    public synchronized void pauseVoiceTransfer() throws HyphenateException {
        checkActive();
        Log.i("EMCallManager", "voice transfer paused, call with " + peer);
    }

    public synchronized void resumeVoiceTransfer() throws HyphenateException {
        checkActive();
        Log.i("EMCallManager", "voice transfer resumed, call with " + peer);
    }

    /** The peer's side of a call (see EMClient.handInCall). */
    synchronized void peerChanged(String from, CallState peerState) {
        if (peerState == CallState.CONNECTING && state == CallState.IDLE && client.isLoggedInBefore()) {
            peer = from;
            incoming = true;
            changeState(CallState.CONNECTING, CallError.ERROR_NONE);
            Intent intent = new Intent(INCOMING_CALL_ACTION);
            intent.putExtra("from", from);
            intent.putExtra("type", "voice");
            client.appContext().sendBroadcast(intent);
        } else if (peerState == CallState.ACCEPTED && state == CallState.CONNECTING && !incoming
                && from.equals(peer)) {
            changeState(CallState.ACCEPTED, CallError.ERROR_NONE);
        } else if (peerState == CallState.DISCONNECTED && state != CallState.IDLE && from.equals(peer)) {
            end(state == CallState.CONNECTING && !incoming ? CallError.REJECTED : CallError.ERROR_NONE);
        }
    }

    private void checkActive() throws EMNoActiveCallException {
        if (state == CallState.IDLE) {
            throw new EMNoActiveCallException("no active call");
        }
    }

    private void checkRinging() throws EMNoActiveCallException {
        if (!incoming || state != CallState.CONNECTING) {
            throw new EMNoActiveCallException("no incoming call is ringing");
        }
    }

    private void end(CallError error) {
        peer = null;
        state = CallState.IDLE;
        for (EMCallStateChangeListener listener : listeners) {
            listener.onCallStateChanged(CallState.DISCONNECTED, error);
        }
    }

    private void changeState(CallState newState, CallError error) {
        state = newState;
        for (EMCallStateChangeListener listener : listeners) {
            listener.onCallStateChanged(newState, error);
        }
    }
}
