package com.zenlator.android.webapp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives Google Cloud Messaging broadcasts and hands each one to GcmIntentService, holding a
 * wake lock until the service calls a(intent) for it.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	private static final String EXTRA_WAKE_LOCK_ID = "com.zenlator.android.webapp.wakeLockId";

	private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();

	private static int nextWakeLockId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent).setComponent(new ComponentName(context, GcmIntentService.class));
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		synchronized (wakeLocks) {
			int id = nextWakeLockId++;
			service.putExtra(EXTRA_WAKE_LOCK_ID, id);
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "webapp:gcm");
			wakeLock.setReferenceCounted(false);
			// The lock times out after a minute should the service never release it.
			wakeLock.acquire(60 * 1000);
			wakeLocks.put(id, wakeLock);
		}
		context.startService(service);
	}

	/**
	 * Releases the wake lock taken for this intent, if it holds one.
	 */
	static void a(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		synchronized (wakeLocks) {
			PowerManager.WakeLock wakeLock = wakeLocks.get(id);
			if (wakeLock != null) {
				wakeLock.release();
				wakeLocks.remove(id);
			}
		}
	}
}
