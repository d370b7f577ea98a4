/*
 * Carries a notification's content and a notifyTo value; the summary shows the content itself,
 * falling back to the generic notify resource string when the content is null or empty.
 */
package com.jalrodex.business.service.models.message.messageInfo;

import android.text.TextUtils;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.models.message.IMessageInfo;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.utils.GsonHelper;

import java.io.Serializable;

public class NotifyInfo implements Serializable, IMessageInfo {

	private String notifyContent;
    /**
     * Set only through its setter and never copied by update, so merging a newer NotifyInfo keeps
     * the old value.
     */
    private String notifyTo;


    /**
     * The only constructor, so every instance is built with its content, which may still be null.
     */
    public NotifyInfo(String notifyContent) {
        this.notifyContent = notifyContent;
    }

    public String getNotifyContent() {
        return notifyContent;
    }

    public void setNotifyContent(String notifyContent) {
        this.notifyContent = notifyContent;
    }

    public void setNotifyTo(String notifyTo) {
        this.notifyTo = notifyTo;
    }

    public String getNotifyTo() {
        return notifyTo;
    }

    @Override
	public void update(IMessageInfo newInfo) {
		if(newInfo != null) {
			NotifyInfo info = (NotifyInfo) newInfo;
			if (info.notifyContent != null) {
				notifyContent = info.notifyContent;
			}
		}
	}

	/**
	 * An empty string falls back just as null does, so "" and null give the same summary.
	 */
	@Override
	public String getContentSummary() {
		return TextUtils.isEmpty(notifyContent) ? ServiceUtils.getString(R.string.message_summary_notify) : notifyContent;
	}

	@Override
	public String toJson() {
		return GsonHelper.toJson(this);
	}
}
