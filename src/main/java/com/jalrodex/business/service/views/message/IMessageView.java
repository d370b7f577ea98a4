/*
 * Contract for chat message views: each one binds a single message model through setMessageInfo.
 */
package com.jalrodex.business.service.views.message;

import com.jalrodex.business.service.models.message.IMessageInfo;

public interface IMessageView {
    public void setMessageInfo(IMessageInfo info);
}
