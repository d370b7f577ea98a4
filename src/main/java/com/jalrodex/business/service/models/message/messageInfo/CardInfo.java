/*
 * Holds a received card's name and phone. getContentSummary returns one fixed resource string
 * whatever the fields hold. update merges a later copy field by field, and toJson serialises both
 * fields.
 */
package com.jalrodex.business.service.models.message.messageInfo;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.models.message.IMessageInfo;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.utils.GsonHelper;

import java.io.Serializable;

/**
 * A user's business card (type 10), only ever received.
 */
public class CardInfo implements Serializable, IMessageInfo {

    private String userName;
    private String userPhone;

    public String getUserName() {
        return userName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    /**
     * Non-null fields of newInfo replace these. newInfo must be a CardInfo.
     */
    @Override
    public void update(IMessageInfo newInfo) {
        if (newInfo != null) {
            // The cast throws ClassCastException for any other IMessageInfo type. A null field in
            // the newer copy keeps the old value, so update cannot clear a field.
            CardInfo info = (CardInfo) newInfo;
            if (info.userName != null) {
                userName = info.userName;
            }
            if (info.userPhone != null) {
                userPhone = info.userPhone;
            }
        }
    }

    @Override
    public String getContentSummary() {
        return ServiceUtils.getString(R.string.message_summary_card);
    }

    @Override
    public String toJson() {
        return GsonHelper.toJson(this);
    }
}
