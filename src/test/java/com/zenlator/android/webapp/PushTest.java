/*
 * Drives push registration and push delivery end to end. Host.launch starts WebApp, StubServer
 * records requests, and shared preferences hold the registration ID and the app version it was
 * made under. A push is simulated by broadcasting the receive intent, running the GcmIntentService
 * that the receiver started, and reading notification 1 back from NotificationManager. Wake lock
 * checks before and after the service run prove the lock is held only while a message is handled.
 */
package com.zenlator.android.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs 14 and 15: push registration, and push messages shown as notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public TestRule server = StubServer.running();

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void registersOncePerAppVersionAndSendsTheTokenWithRequests() {
        // The first launch has no stored ID, so it registers, stores the ID with version 1 and
        // posts the token to the register endpoint.
        WebApp app = Host.launch().get();
        SharedPreferences prefs = app.getPrefs();
        String id = prefs.getString("registration_id", "");
        assertFalse(id.isEmpty());
        assertEquals(1, prefs.getInt("appVersion", 0));
        assertTrue(StubServer.requests.contains("POST m.notify-host.example/notifications/register.jsp action=add app-name=Android-shopapp device-token=" + id));
        // configRequest takes the first config request since the last clear, so each check looks
        // at the launch just made.
        assertTrue(configRequest().endsWith("ops-deviceToken=" + id));

        // The same version: the stored ID is sent, and nothing is registered again.
        StubServer.requests.clear();
        Host.launch();
        assertFalse(StubServer.requests.stream().anyMatch(r -> r.contains("register.jsp")));
        assertTrue(configRequest().endsWith("ops-deviceToken=" + id));

        // Stored under another version: the device registers anew.
        prefs.edit().putInt("appVersion", 0).commit();
        // Version 0 now differs from the app's version 1, so this launch must register again.
        // Clearing first keeps earlier register requests out of the check.
        StubServer.requests.clear();
        Host.launch();
        String newId = prefs.getString("registration_id", "");
        // A fresh registration yields a different ID, so inequality proves registration really ran
        // again.
        assertNotEquals(id, newId);
        assertEquals(1, prefs.getInt("appVersion", 0));
        assertTrue(StubServer.requests.stream().anyMatch(r -> r.endsWith("device-token=" + newId)));
    }

    @Test
    public void pushedMessageShowsNotificationThatOpensTabOne() {
        ActivityController<WebApp> controller = Host.launch();
        WebApp app = controller.get();
        // Pages must report finished before the main screen exists and a tap can switch tabs.
        Host.finishPages(app);

        // Both %20 and + are decoded to spaces, so "Hello%20world+again" shows as "Hello world
        // again".
        Notification notification = push(app, new Intent().putExtra("message", "Hello%20world+again"));
        assertNotNull(notification);
        assertEquals("Shop App", shadowOf(notification).getContentTitle());
        assertEquals("Hello world again", shadowOf(notification).getContentText());
        assertEquals("Hello world again", shadowOf(notification).getBigText());
        // The receiver's wake lock must be released once the service has handled the message.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebApp.class.getName(), tap.getComponent().getClassName());
        // Delivering the tap's intent to the running activity shows tab 1: its view gets a parent,
        // and tab 0's view is detached.
        controller.newIntent(tap);
        assertNotNull(app.tabs[1].getParent());
        assertNull(app.tabs[0].getParent());
    }

    @Test
    public void notificationTapInAOneTabShopKeepsItsTab() throws Exception {
        // The stand-in's site, served from a copy whose config keeps only the first tab.
        Path www = StubServer.WWW.toPath();
        // Files.walk lists each directory before its contents, so folder copies exist before the
        // files inside them are copied.
        try (Stream<Path> files = Files.walk(www)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The root relativizes to an empty path and resolves to the temporary root, which
                // already exists; the exists check skips it and any path already present.
                Path copy = temp.getRoot().toPath().resolve(www.relativize(file).toString());
                if (!Files.exists(copy)) {
                    Files.copy(file, copy);
                }
            }
        }
        Path config = temp.getRoot().toPath().resolve("apps.vendor.example/webinapp-shopapp2013/config.jsp");
        // DOTALL lets each non-greedy match span line breaks up to the first "/>", removing the
        // tab elements with index 1 and 2 and leaving tab 0.
        Files.writeString(config, Files.readString(config).replaceAll("(?s)<tab index=\"[12]\".*?/>", ""));
        // Pointing StubServer at the copy makes the launch fetch the one-tab config.
        StubServer.root = temp.getRoot();
        ActivityController<WebApp> controller = Host.launch();
        WebApp app = controller.get();
        Host.finishPages(app);
        assertEquals(1, app.tabs.length);

        // With only one tab there is no tab 1 to show, yet the tap must still leave tab 0
        // attached.
        controller.newIntent(shadowOf(push(app, new Intent().putExtra("message", "Hello")).contentIntent).getSavedIntent());
        assertNotNull(app.tabs[0].getParent());
    }

    @Test
    public void sendErrorAndDeletedMessagesPostNothing() {
        WebApp app = Host.launch().get();
        // A null result means neither message type posted a notification with id 1.
        assertNull(push(app, new Intent().putExtra("message_type", "send_error").putExtra("message", "x")));
        assertNull(push(app, new Intent().putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3")));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** Google's service delivers the broadcast; the system then runs the service it starts. */
    private static Notification push(WebApp app, Intent message) {
        // With this action and the package as category, the broadcast reaches
        // GcmBroadcastReceiver, as the started-service check below proves.
        app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
        Host.settle(() -> true);
        Intent started = shadowOf(app.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // Robolectric does not run started services by itself, so the service is built from the
        // started intent and given one start command.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        // Release of the wake lock marks the message as handled.
        Host.settle(() -> !wakeLock.isHeld());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing was posted under id 1.
        return shadowOf(manager).getNotification(1);
    }

    private static String configRequest() {
        // get() throws when no config request was recorded, which fails the test.
        return StubServer.requests.stream().filter(r -> r.contains("/config.jsp")).findFirst().get();
    }
}
