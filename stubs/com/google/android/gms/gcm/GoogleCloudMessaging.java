// Stand-in for the cloud-messaging client: that library is not served by any registry used here
// and its servers are not rebuilt, so this holds only what the app's GCMIntentService calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Reads the type of a delivered message from its intent.
 */
public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	/**
	 * The intent's "message_type" extra, or MESSAGE_TYPE_MESSAGE when it has none.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
