/*
 * Stand-in for the device and its WebView engine, for running WebApp under Robolectric: it gives
 * the device an ANDROID_ID, launches the activity, lets the main looper and the background work
 * run, and reports onPageFinished for each page that a WebView was given, as the engine would.
 * The app's own classes do all the rest.
 */
package com.zenlator.android.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public final class Host {

    /** The page each WebView last reported finished. */
    private static final Map<WebView, String> finished = new HashMap<WebView, String>();

    public static ActivityController<WebApp> launch() {
        // A fixed ANDROID_ID, the same on every launch, unlike a real device's own.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f3c1a2b9d8e7f60");
        ActivityController<WebApp> controller = Robolectric.buildActivity(WebApp.class).setup();
        // The load is done once its progress dialog is dismissed.
        settle(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return !(dialog instanceof ProgressDialog && dialog.isShowing());
        });
        return controller;
    }

    /** Runs the main looper, and lets background work go on, until done holds (20 s at most). */
    public static void settle(BooleanSupplier done) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.nanoTime() > end) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reports onPageFinished for each tab and the info page whose shown page is new. */
    public static void finishPages(WebApp app) {
        CachedWebView[] views = app.tabs == null ? new CachedWebView[0] : app.tabs;
        if (app.currentTab != null) {
            views = java.util.Arrays.copyOf(views, views.length + 1);
            views[views.length - 1] = app.currentTab;
        }
        for (CachedWebView view : views) {
            String url = view.getUrl();
            // Reports only a URL that is new for that view, and only when called; a real WebView
            // engine reports every load, reloads included.
            if (url != null && !url.equals(finished.get(view))) {
                finished.put(view, url);
                shadowOf(view).getWebViewClient().onPageFinished(view, url);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
