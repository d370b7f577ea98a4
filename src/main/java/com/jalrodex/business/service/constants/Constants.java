/*
 * Groups the app's shared constants into nested classes by topic: pull-to-refresh timings,
 * environment names, stored-value keys, intent extras, message categories and types, service and
 * work types, broadcast action names and their extras, error codes and appointment values. The
 * classes hold literals only and have no logic. PCM_FILE_PATH and WAV_FILE_PATH are the only
 * computed values, built from the external storage directory when the class is initialized.
 */
package com.jalrodex.business.service.constants;

import android.os.Environment;

/**
 * <p>
 * 常量
 */
final public class Constants {

	public static final class Ptr {

		public static final int DURATION_TO_CLOSE_HEADER = 350;
		public static final int LOADING_MIN_TIME = 350;
		public static final int DURATION_TO_ALERT_FINISH = 320;


	}

	public static final class Env {

		public static final String TES = "env_tes";
		public static final String EXP = "env_exp";
		public static final String OFFICE = "env_office";
		public static final String DEV = "env_dev";
	}

	/**
	 * Key names for stored values, such as the token and the current worker.
	 */
	public static final class Keys {

		public static final String TOKEN = "key_token";
		public static final String KEY_WORKER = "key_worker";
	}
	/**
	 * Intent extra key names, used as keys rather than as values.
	 */
	public static final String EXTRA_KICK_OFF = "extra_kick_off";
	public static final String EXTRA_OFFLINE = "extra_offline";
	
	/**
	 * NEED_JUDGE is -1, so it cannot clash with the non-negative categories 0 to 2.
	 */
	public static final class MessageCategory {

		public static final int COMMUNAL = 0;
		public static final int SEND = 1;
		public static final int RECEIVE = 2;
		public static final int NEED_JUDGE = -1;
		
		public static final String KEY = "message_category";
	}
	
	/**
	 * 当前消息来源的服务类型
	 */
	public static final class ServiceType {
		/**
		 * KEY is the name the value is stored under; the ints below are the values.
		 */
		public static final String KEY = "service_type";
		public static final int NONE_SOURCE = 0;
		/**
		 * DEFAULT_SOURCE and SECOND_CAR share the value 2, so a stored 2 cannot tell them apart.
		 */
		public static final int DEFAULT_SOURCE = 2;
		public static final int CAR_REPAIR = 4;
		public static final int SECOND_CAR = 2;
		public static final int CAR_ASSISTANT = 8;
		public static final int SERVICE_EXPERT = 16;
		public static final int SERVICE_ADVISER = 32;
	}

	public static final class WorkType {

		public static final String DEFAULT = "";
		public static final String SOS = "sos";
		public static final String CALL = "call";
		public static final String SELL = "sell";
		public static final String TROUBLE_TRACING = "troubleTracing";
		public static final String REPAIR = "repair";
	}

	/**
	 * Metadata key names, not their values.
	 */
	public static final class Meta {

		public static final String CHANNEL_ID = "CarChannelId";
		public static final String CAR_TYPE = "CarType";
	}
	
	/** raw pcm audio file*/
	public static final String PCM_FILE_PATH = Environment.getExternalStorageDirectory()
			+"/msc/newIat.pcm";
	
	/** wav audio file*/
	public static final String WAV_FILE_PATH = Environment.getExternalStorageDirectory()
            +"/msc/newIat.wav";
	
	/**
	 * Distinct integer tags from 0 to 11, with UNKNOWN_TYPE as 0.
	 */
	public static final class MessageType {
		public static final int UNKNOWN_TYPE = 0;
		public static final int TYPE_TEXT = 1;
		public static final int TYPE_CAR_REPAIR = 2;
		public static final int TYPE_SECOND_CAR = 3;
		/**
		 * 定位消息
		 */
		public static final int TYPE_LOCATION = 4;
		/**
		 * 分享位置
		 */
		public static final int TYPE_SHARE_LOCATION = 5;
		public static final int TYPE_CALL_INFO = 6;
		public static final int TYPE_ASSISTANT = 7;
		public static final int TYPE_VOICE = 8;
		public static final int TYPE_NOTIFY = 9;
		public static final int TYPE_CARD = 10;
		public static final int TYPE_IMAGE = 11;
	}
	
	/**
	 * Numeric error codes; every value is distinct.
	 */
	public class ErrorCode {
		public static final int VERIFICATION_CODE_ERROR = 1001;
		public static final int PHONE_HAS_REGISTERED = 1020;
		public static final int PHONE_NOT_REGISTER = 1021;
		public static final int LOGIN_FAILED_WORKER_NO_FIND = 1044;
		public static final int NETWORK_UNAVAILABLE = 1033;
		public static final int LOGIN_FAILED_PASSWORD_ERROR = 1043;
		public static final int LOGIN_FAILED_WORKER_UNREGISTERED = 2001;
		public static final int TOKEN_EXPIRED_ERROR = 9999;
	}
	
	public class MessageKey {
		public static final String VOICE_CONTENT = "voice_content";
	}
	
	public static final class Config {
		/**
		 * Count of days, read as a plain int.
		 */
		public static final int MAX_APPOINTMENT_DAY = 30;
	}
	
	/**
	 * START_IAT_RECORD, STOP_IAT and INIT_IAT are the three actions ServiceAppLike registers
	 * RecorderReceiver for; the ON_IAT_* names are not in that filter.
	 */
	public static final class Actions {
		public static final String ON_IAT_VOLUME_CHANGE = "com.jalrodex.ON_IAT_VOLUME_CHANGE";
		public static final String ON_IAT_RESULT = "com.jalrodex.ON_IAT_RESULT";
		public static final String ON_IAT_ERROR = "com.jalrodex.ON_IAT_ERROR";
		public static final String ON_IAT_COMPLETE = "com.jalrodex.ON_IAT_COMPLETE";
		public static final String ON_IAT_WAV_FILE_COMPLETE = "com.jalrodex.ON_IAT_WAV_FILE_COMPLETE";
		public static final String START_IAT_RECORD = "com.jalrodex.START_IAT_RECORD";
		public static final String STOP_IAT = "com.jalrodex.STOP_IAT";
		public static final String INIT_IAT = "com.jalrodex.INIT_IAT";
	}
	
	/**
	 * Intent extra keys; each key string is the same as its field name.
	 */
	public static class ActionExtras {
		public static final String IAT_VOLUME = "IAT_VOLUME";
		public static final String IAT_VOICE_CONTENT = "IAT_VOICE_CONTENT";
		public static final String IAT_VOICE_TEXT = "IAT_VOICE_TEXT";
		public static final String IAT_VOICE_ISLAST = "IAT_VOICE_ISLAST";
	}
	
	/**
	 * Command action strings, each equal to its field name in lower case.
	 */
	public static final class CommandAction {
		public static final String UNKNOW_ACTION = "unknow_action";
		public static final String ACTION_APPOINTMENT_SHARE_LOCATION = "action_appointment_share_location";
		public static final String ACTION_COMMON_SHARE_LOCATION = "action_common_share_location";
	}
	
	/**
	 * Attribute key names, each a lower-case string.
	 */
	public static final class Attribution {
		public static final String LOCATION = "location";
		public static final String IS_SHARE_LOCATION = "is_share_location";
		public static final String CMD_CONTENT = "cmd_content";
		public static final String SENDER_NAME = "sender_name";
	}
	
	public class CMD {
		public static final String SHARE_LOCATION_ACTION = "share_location_action";
	}
	
	/**
	 * These strings overlap WorkType: CAR_REPAIR equals WorkType.REPAIR and CAR_ASSISTANT equals
	 * WorkType.SOS.
	 */
	public static final class AppointmentType {
		public static final String CAR_REPAIR = "repair";
		public static final String SECOND_CAR = "secondCar";
		public static final String CAR_ASSISTANT = "sos";
	}
	
	/**
	 * Status strings for an appointment, start and complete.
	 */
	public static final class AppointmentStatus {
		public static final String START = "start";
		public static final String COMPLETE = "complete";
	}
	
	/**
	 * Image name suffixes, each starting with an underscore.
	 */
	public static final class ImageType {
		public static final String SMALL_IMG = "_small";
		public static final String MIDDLE_IMG = "_middle";
	}
}
