/*
 * Contract for message payloads: JSON form, merging another payload, and summary.
 */
package com.jalrodex.business.service.models.message;

import java.io.Serializable;

public interface IMessageInfo extends Serializable {

    String toJson();

    void update(IMessageInfo info);

    String getContentSummary();
}
