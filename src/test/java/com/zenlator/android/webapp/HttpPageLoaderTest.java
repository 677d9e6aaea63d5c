package com.zenlator.android.webapp;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpPageLoaderTest {

    @Rule
    public TestRule server = StubServer.running();

    @Test
    public void sendsTheAppsHeadersAndTheDeviceTokenOnlyOnceRegistered() throws Exception {
        WebApp app = Robolectric.buildActivity(WebApp.class).get();
        app.screenWidth = 720;
        app.screenHeight = 1280;
        app.uid = "uid-1";

        HttpPageLoader loader = new HttpPageLoader("https://apps.vendor.example/webinapp-shopapp2013/ping.jsp", app);
        loader.loadWithRedirects();
        assertEquals("pong\n", loader.getText());
        app.registrationId = "token-1";
        new HttpPageLoader("https://apps.vendor.example/webinapp-shopapp2013/ping.jsp", app).loadWithRedirects();

        String request = "GET apps.vendor.example/webinapp-shopapp2013/ping.jsp ops.app.id=android.shopapp ops.screen.width=720 ops.screen.height=1280 ops-uid=uid-1";
        assertEquals(request, StubServer.requests.get(0));
        assertEquals(request + " ops-deviceToken=token-1", StubServer.requests.get(1));
    }
}
