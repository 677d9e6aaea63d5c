package com.zenlator.android.webapp;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers in the background and returns a message, which onPostExecute logs.
 */
final class GcmRegisterTask extends AsyncTask<Void, Void, String> {
	
	final WebApp app;
	GcmRegisterTask(final WebApp webApp) {
		app = webApp;
	}
	
    private String registerInBackground() {
            String msg = "";
            try {
                    if (app.gcmRegistrar == null) {
                            app.gcmRegistrar = GoogleCloudMessaging.getInstance(app.appContext);
                    }
                    // register() blocks on the network, so it runs on this worker thread. The ID
                    // is written straight into the activity's field.
                    app.registrationId = app.gcmRegistrar.register(app.senderId);
                    // Only after a successful register is the ID sent to the backend and stored.
                    // If an IOException occurs, nothing is stored, so the next onCreate registers
                    // again.
                    msg = "Device registered, registration ID=" + app.registrationId;

                    // Submit this registration ID to the Backend service.
                    app.sendRegistrationIdToBackend();

                    // Save the registration ID with the current app version
                    app.storeRegistrationId(app.appContext, app.registrationId);

            } catch (final IOException ex) {
                    // A failure is only logged, and there is no retry within this launch.
                    msg = "Error :" + ex.getMessage();
            }

            // Return the message logged in onPostExecute
            return msg;
    }

    @Override
    protected final String doInBackground(final Void... params) {
            return registerInBackground();
    }

    @Override
    protected final void onPostExecute(final String msg) {
            Log.i("GCMCash", msg);
    }
	
}
