/*
 * Posts the device's registration ID to the notification backend on a background thread, as
 * request headers next to an action and an app name, then logs the server's reply on the UI
 * thread.
 */
package com.zenlator.android.webapp;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.message.BasicHeader;

final class BackendRegisterTask extends AsyncTask<Void, Void, String> {
	
	final WebApp app;
	
	BackendRegisterTask(final WebApp webApp) {
		app = webApp;
	}

	@Override
    protected final String doInBackground(final Void... params) {
		// registrationId is read when the task runs, so GcmRegisterTask sets it before starting
		// this task.
		BasicHeader[] headers = new BasicHeader[]{
				 new BasicHeader("action", "add"),
				 new BasicHeader("app-name", "Android-shopapp"),
				 new BasicHeader("device-token", app.registrationId)
		};
        return HttpHelper.request("https://m.notify-host.example/notifications/register.jsp", HttpHelper.Method.POST, headers);
    }
	
    @Override
    protected final void onPostExecute(final String msg) {
            Log.i("GCMCash","sendRegistrationIdToBackend: " + msg);
    }
}
