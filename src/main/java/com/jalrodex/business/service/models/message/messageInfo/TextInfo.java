/*
 * Wraps the text of a chat message; update replaces it only with a non-null value, and the summary
 * shows the text or the generic text resource string when it is null or empty.
 */
package com.jalrodex.business.service.models.message.messageInfo;

import android.text.TextUtils;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.models.message.IMessageInfo;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.utils.GsonHelper;

import java.io.Serializable;

public class TextInfo implements Serializable, IMessageInfo {
	private String text;


	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public void update(IMessageInfo newInfo) {
		if(newInfo != null) {
			TextInfo info = (TextInfo) newInfo;
			// An empty string is non-null, so it does overwrite the text, after which
			// getContentSummary returns the fallback string.
			if (info.text != null) {
				text = info.text;
			}
		}
	}

	@Override
	public String getContentSummary() {
		return TextUtils.isEmpty(text) ? ServiceUtils.getString(R.string.message_summary_text) : text;
	}

	@Override
	public String toJson() {
		return GsonHelper.toJson(this);
	}
}
