/*
 * Records one call as a state code (answered, canceled or rejected) and a call time that only the
 * answered factory fills in. update merges fields from a newer copy, treating 0 as unset, and the
 * summary is one resource string for every state.
 */
package com.jalrodex.business.service.models.message.messageInfo;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.models.message.IMessageInfo;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.utils.GsonHelper;
import com.jalrodex.common.utils.Utils;

import java.io.Serializable;

public class CallInfo implements Serializable, IMessageInfo {
    /**
     * One of the STATE_ constants; the default 0 matches none of them and is skipped by update.
     */
    private int callState;
    private int callTime;

    public CallInfo(int callState) {
        this.callState = callState;
    }

    public CallInfo(int callState, int callTime) {
        this.callState = callState;
        this.callTime = callTime;
    }

    public CallInfo() {
    }

    public int getCallState() {
        return callState;
    }

    public void setCallState(int callState) {
        this.callState = callState;
    }

    public int getCallTime() {
        return callTime;
    }

    public void setCallTime(int callTime) {
        this.callTime = callTime;
    }

    public static final int STATE_ANSWERED = 1;
    public static final int STATE_CANCELED = 2;
    public static final int STATE_REJECTED = 3;


    /**
     * Only an answered call carries a time; the rejected and canceled factories leave callTime at
     * 0.
     */
    public static CallInfo makeAnsweredMessage(int time) {
        CallInfo callInfo = new CallInfo();
        callInfo.setCallState(STATE_ANSWERED);
        callInfo.setCallTime(time);
        return callInfo;
    }


    public static CallInfo makeRejectedMessage() {
        CallInfo callInfo = new CallInfo();
        callInfo.setCallState(STATE_REJECTED);
        return callInfo;
    }

    public static CallInfo makeCanceledMessage() {
        CallInfo callInfo = new CallInfo();
        callInfo.setCallState(STATE_CANCELED);
        return callInfo;
    }

    public String getCallTimeString() {
        return Utils.formatCallTime(callTime);

    }

    /**
     * Copies callState and callTime only when they are non-zero, so update can't reset either
     * field back to 0; newInfo must be a CallInfo or the cast throws.
     */
    @Override
    public void update(IMessageInfo newInfo) {
        if (newInfo != null) {
            CallInfo info = (CallInfo) newInfo;
            if (info.callState != 0) {
                callState = info.callState;
            }
            if (info.callTime != 0) {
                callTime = info.callTime;
            }
        }
    }

    /**
     * Returns the same summary whatever the call state or time.
     */
    @Override
    public String getContentSummary() {
        return ServiceUtils.getString(R.string.message_summary_call);
    }

    @Override
    public String toJson() {
        return GsonHelper.toJson(this);
    }
}
