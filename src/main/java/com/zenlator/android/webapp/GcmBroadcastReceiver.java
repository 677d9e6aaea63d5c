/*
 * Copies each incoming push intent, points the copy at GcmIntentService and starts that service
 * under a wake lock.
 */
package com.zenlator.android.webapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives Google Cloud Messaging broadcasts and hands each one to GcmIntentService, holding a
 * wake lock until the service calls completeWakefulIntent for it.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the component changes, so the action, categories and message extras reach the
		// service unchanged.
		Intent service = new Intent(intent).setComponent(new ComponentName(context, GcmIntentService.class));
		startWakefulService(context, service);
	}
}
