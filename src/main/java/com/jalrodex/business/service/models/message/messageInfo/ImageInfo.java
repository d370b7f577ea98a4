/*
 * Holds a message id and a picture path for an image message; update copies each non-null field
 * from a newer ImageInfo. Unlike the other message info types here, it isn't Serializable and its
 * summary is a fixed literal rather than a string resource.
 */
package com.jalrodex.business.service.models.message.messageInfo;

import com.jalrodex.business.service.models.message.IMessageInfo;
import com.jalrodex.common.utils.GsonHelper;

public class ImageInfo implements IMessageInfo {

	private String msgId;
	private String picPath;

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getPicPath() {
		return picPath;
	}

	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}

	@Override
	public void update(IMessageInfo newInfo) {
		if(newInfo != null) {
			ImageInfo info = (ImageInfo) newInfo;
			if (info.msgId != null) {
				msgId = info.msgId;
			}
			if (info.picPath != null) {
				picPath = info.picPath;
			}
		}
	}

	@Override
	public String getContentSummary() {
		return "图片消息";
	}

	@Override
	public String toJson() {
		return GsonHelper.toJson(this);
	}
}
