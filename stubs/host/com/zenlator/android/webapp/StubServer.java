/*
 * Stand-in for the shop's web server (apps.vendor.example) and the notification backend
 * (m.notify-host.example), which can't be reached here. It serves the files under
 * stubs/server/www/<host>/<path> over HTTPS on 127.0.0.1:443; the JVM reaches it through
 * -Djdk.net.hosts.file and its certificate through -Djavax.net.ssl.trustStore. A .jsp file gets
 * "<%= System.currentTimeMillis() %>" replaced by the server's clock, as the JSP would. Each
 * request is printed on one line and kept in requests.
 */
package com.zenlator.android.webapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

public final class StubServer {

    private static final String[] LOGGED_HEADERS = {
        "ops.app.id", "ops.screen.width", "ops.screen.height", "ops-uid", "ops-deviceToken", "action", "app-name", "device-token"
    };

    /** The stand-in's own files. */
    public static final File WWW = new File("stubs/server/www");

    /** Where the hosts' files are; a test may point it elsewhere. */
    public static File root = WWW;

    /** One line per request, as printed. */
    public static final List<String> requests = new Vector<String>();

    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::serve);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Runs the server for each test, with its own file root and an empty request list. */
    public static TestRule running() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                root = WWW;
                requests.clear();
                start();
            }

            @Override
            protected void after() {
                stop();
            }
        };
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        StringBuilder line = new StringBuilder(exchange.getRequestMethod() + " " + host + exchange.getRequestURI());
        for (String name : LOGGED_HEADERS) {
            String value = exchange.getRequestHeaders().getFirst(name);
            if (value != null) {
                line.append(' ').append(name).append('=').append(value);
            }
        }
        requests.add(line.toString());
        System.out.println("[stub server] " + line);

        // The file is chosen from the Host header and the path alone, so the method, query string
        // and request body never change the reply: a POST and a GET of one path get the same
        // bytes.
        File file = new File(new File(root, host), path);
        byte[] body;
        int status = 200;
        if (file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            body = Files.readAllBytes(file.toPath());
            // Only this exact expression text is replaced; any other JSP code in the file is sent
            // as written, where a JSP engine would run it.
            if (path.endsWith(".jsp")) {
                body = new String(body, "UTF-8")
                        .replace("<%= System.currentTimeMillis() %>", "" + System.currentTimeMillis())
                        .getBytes("UTF-8");
            }
        } else {
            status = 404;
            body = ("not found: " + path).getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(path));
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (path.endsWith(".css")) {
            return "text/css";
        } else if (path.endsWith(".png")) {
            return "image/png";
        } else if (path.endsWith("config.jsp")) {
            return "text/xml; charset=utf-8";
        }
        return "text/plain; charset=utf-8";
    }
}
