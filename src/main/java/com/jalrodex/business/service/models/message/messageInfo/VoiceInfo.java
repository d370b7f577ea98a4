/*
 * Wraps a Hyphenate EMMessage for a voice message together with an id. Path, length, read state
 * and the text under MessageKey.VOICE_CONTENT are all read from the wrapped message rather than
 * from fields here, so setEmMessage must be called before getPath or getLength.
 */
package com.jalrodex.business.service.models.message.messageInfo;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.constants.Constants.MessageKey;
import com.jalrodex.business.service.models.message.IMessageInfo;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.utils.GsonHelper;

import java.io.Serializable;

public class VoiceInfo implements Serializable, IMessageInfo {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * getPath and getLength cast the body to EMVoiceMessageBody, so they need a non-null emMessage
	 * with a voice body or they throw.
	 */
	public String getPath(){
		return getVoiceMessageBody().getFileName();
	}
	public static VoiceInfo parseFromJson(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, VoiceInfo.class);
	}
	
	public int getLength() {
		return getVoiceMessageBody().getLength();
	}

	/**
	 * Any exception, including one from a null emMessage, is printed and the empty string
	 * returned.
	 */
	public String getVoiceContent() {
		String content = "";
		try {
			content = emMessage.getStringAttribute(MessageKey.VOICE_CONTENT, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}
	public EMVoiceMessageBody getVoiceMessageBody() {
		return (EMVoiceMessageBody) emMessage.getBody();
	}

	public EMMessage getEmMessage() {
		return emMessage;
	}

	public void setEmMessage(EMMessage emMessage) {
		this.emMessage = emMessage;
	}

	private EMMessage emMessage;

	/**
	 * A missing emMessage counts as unread.
	 */
	public boolean isRead() {
		return  emMessage==null ? false : !emMessage.isUnread();
	}

	/**
	 * Copies id and emMessage only when the newer copy has them non-null; newInfo must be a
	 * VoiceInfo or the cast throws.
	 */
	@Override
	public void update(IMessageInfo newInfo) {
		if(newInfo != null) {
			VoiceInfo info = (VoiceInfo) newInfo;
			if (info.id != null) {
				id = info.id;
			}
			if (info.emMessage != null) {
				emMessage = info.emMessage;
			}
		}
	}

	/**
	 * Checks for a null emMessage instead of catching exceptions; an empty attribute falls back to
	 * the generic voice resource string.
	 */
	@Override
	public String getContentSummary() {
		String voiceContent = null;
		if(emMessage != null) {
			voiceContent = emMessage.getStringAttribute(MessageKey.VOICE_CONTENT, "");
		}
		return TextUtils.isEmpty(voiceContent) ? ServiceUtils.getString(R.string.message_summary_voice) : voiceContent;
	}

	@Override
	public String toJson() {
		return GsonHelper.toJson(this);
	}
}
