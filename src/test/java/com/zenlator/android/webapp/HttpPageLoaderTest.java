/*
 * Checks HttpPageLoader against two servers. StubServer records each request as one line of
 * method, host and path, followed by name=value headers. A local HttpServer sets cookies and
 * redirects. The first test proves which headers every request carries. The second proves that
 * cookies set by a redirecting reply reach the redirect target.
 */
package com.zenlator.android.webapp;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.TreeSet;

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
        // Built without create(), the activity runs none of its startup, so the fields that feed
        // the headers are set by hand.
        WebApp app = Robolectric.buildActivity(WebApp.class).get();
        app.screenWidth = 720;
        app.screenHeight = 1280;
        app.uid = "uid-1";

        HttpPageLoader loader = new HttpPageLoader("https://apps.vendor.example/webinapp-shopapp2013/ping.jsp", app);
        loader.loadWithRedirects();
        // The loader's text keeps the body's line ending.
        assertEquals("pong\n", loader.getText());
        // The ID is set only after the first load, so only the second request may carry
        // ops-deviceToken, appended after ops-uid.
        app.registrationId = "token-1";
        new HttpPageLoader("https://apps.vendor.example/webinapp-shopapp2013/ping.jsp", app).loadWithRedirects();

        String request = "GET apps.vendor.example/webinapp-shopapp2013/ping.jsp ops.app.id=android.shopapp ops.screen.width=720 ops.screen.height=1280 ops-uid=uid-1";
        assertEquals(request, StubServer.requests.get(0));
        assertEquals(request + " ops-deviceToken=token-1", StubServer.requests.get(1));
    }

    @Test
    public void followsARedirectSendingEveryCookieItSet() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the account URL; a
        // backlog of 0 means the default.
        HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String account = "http://localhost:" + site.getAddress().getPort() + "/account";
        site.createContext("/", exchange -> {
            // String.valueOf turns a missing Cookie header into the text "null", so a lost cookie
            // fails the set comparison instead of throwing.
            byte[] body = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).getBytes();
            if (exchange.getRequestURI().getPath().equals("/login")) {
                exchange.getResponseHeaders().add("Set-Cookie", "a=1; expires=Wed, 09 Jun 2100 10:18:14 GMT");
                exchange.getResponseHeaders().add("Set-Cookie", "b=2; path=/");
                exchange.getResponseHeaders().add("Set-Cookie", "c=3; expires=Thu, 10 Jun 2100 10:18:14 GMT");
                exchange.getResponseHeaders().set("Location", account);
                // A length of -1 sends the 302 with no body.
                exchange.sendResponseHeaders(302, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        site.start();
        // HttpPageLoader turns the platform's own redirects off for each connection opened after its
        // first one; this holds it so when this test runs first.
        HttpURLConnection.setFollowRedirects(false);
        try {
            WebApp app = Robolectric.buildActivity(WebApp.class).get();
            app.uid = "uid-1";
            HttpPageLoader loader = new HttpPageLoader(account.replace("/account", "/login"), app);
            loader.loadWithRedirects();
            assertEquals(200, loader.statusCode);
            // The text is split on "; " and compared as a set, so the order the cookies are joined
            // in doesn't matter, but any expiry or path attribute would fail the check.
            assertEquals(new TreeSet<String>(Arrays.asList("a=1", "b=2", "c=3")),
                    new TreeSet<String>(Arrays.asList(loader.getText().split("; "))));
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            site.stop(0);
        }
    }
}
