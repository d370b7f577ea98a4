/*
 * Records a location-sharing session: when it was created, the initiator's name, and the user and
 * worker accounts. update merges it field by field from a newer copy, and the summary is one fixed
 * resource string.
 */
package com.jalrodex.business.service.models.message.messageInfo;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.models.message.IMessageInfo;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.utils.GsonHelper;

import java.io.Serializable;

public class ShareLocationInfo implements Serializable, IMessageInfo {

    /**
     * 0 stands for unset here: update ignores a newer createDate of 0 and keeps the current one.
     */
    private long createDate;
    private String initiatorName;
    private String userHxAccount;
    private String workerHxAccount;

    public String getWorkerHxAccount() {
        return workerHxAccount;
    }

    public void setWorkerHxAccount(String workerHxAccount) {
        this.workerHxAccount = workerHxAccount;
    }

    public String getUserHxAccount() {
        return userHxAccount;
    }

    public void setUserHxAccount(String userHxAccount) {
        this.userHxAccount = userHxAccount;
    }

    public String getInitiatorName() {
        return initiatorName;
    }

    public void setInitiatorName(String initiatorName) {
        this.initiatorName = initiatorName;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    /**
     * Copies each field only when the newer copy has it (non-null, or non-zero for createDate), so
     * a sparse update leaves the other fields untouched; newInfo must be a ShareLocationInfo or
     * the cast throws.
     */
    @Override
    public void update(IMessageInfo newInfo) {
        if (newInfo != null) {
            ShareLocationInfo info = (ShareLocationInfo) newInfo;
            if (info.createDate != 0L) {
                createDate = info.createDate;
            }
            if (info.initiatorName != null) {
                initiatorName = info.initiatorName;
            }
            if (info.userHxAccount != null) {
                userHxAccount = info.userHxAccount;
            }
            if (info.workerHxAccount != null) {
                workerHxAccount = info.workerHxAccount;
            }
        }
    }

    @Override
    public String getContentSummary() {
        // The same summary whatever the fields hold.
        return ServiceUtils.getString(R.string.message_summary_share_location);
    }

    @Override
    public String toJson() {
        return GsonHelper.toJson(this);
    }
}
