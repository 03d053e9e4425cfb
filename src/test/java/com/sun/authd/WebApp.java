/*
 * Starts the helper daemons and the web app in an embedded Jetty server inside this JVM, then
 * plays a browser against it. start must run before any instance is made, because the constructor
 * and send read the static port it sets. send is the one request path, and get, post and unixLogin
 * build on it.
 */
package com.sun.authd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: starts the stand-ins and the web app in Jetty as web.xml wires it, and plays a
 * browser against it that keeps the session cookie and names the authd host.
 */
public class WebApp {

    static final String COOKIE = "authdSession";
    static int port;
    private static Server server;

    /**
     * Sent as the Host header, so the app sees authd.example.com with the server's port although
     * the connection goes to 127.0.0.1.
     */
    String host;
    /**
     * Null until a reply sets it; send adds it to each request and updates it from the replies.
     */
    String cookie;

    WebApp() {
        host = "authd.example.com:" + port;
    }

    /**
     * Starts once a JVM. Each "key=value" setting overrides platform.conf while AuthD reads it.
     */
    static synchronized void start(String... settings) throws Exception {
        if (server != null)
            return;
        // Any exit status other than 0 from stubs/start.sh stops the start before platform.conf is
        // touched.
        if (new ProcessBuilder("bash", "stubs/start.sh").inheritIO().start().waitFor() != 0)
            throw new IllegalStateException("the stand-ins did not start");
        Path conf = Paths.get("/etc/opt/SUNWstnr/platform.conf");
        byte[] saved = Files.readAllBytes(conf);
        try {
            // The settings go one per line after the saved contents. The finally block restores
            // the file once server.start returns, so the app must read it during start.
            Files.write(conf, (new String(saved) + "\n" + String.join("\n", settings) + "\n").getBytes());
            // Port 0 lets the connector pick a free port, which is read back below.
            server = new Server(0);
            WebAppContext context = new WebAppContext("src/main/webapp", "/");
            context.setParentLoaderPriority(true);
            server.setHandler(context);
            server.start();
        } finally {
            Files.write(conf, saved);
        }
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    static class Reply {
        int status;
        String body;
        String location;
        List<String> setCookies;
        HttpURLConnection connection;

        String header(String name) {
            return connection.getHeaderField(name);
        }
    }

    Reply get(String path) throws IOException {
        return send("GET", path, null, null);
    }

    Reply post(String path, String form) throws IOException {
        return send("POST", path, form, null);
    }

    Reply send(String method, String path, String body, String etag) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Redirects are not followed, so tests check the 302 status and Location themselves.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        c.setRequestProperty("Host", host);
        if (cookie != null)
            c.setRequestProperty("Cookie", COOKIE + "=" + cookie);
        if (etag != null)
            c.setRequestProperty("Etag", etag);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes());
            }
        }
        Reply r = new Reply();
        r.connection = c;
        r.status = c.getResponseCode();
        r.location = c.getHeaderField("Location");
        // For a status of 400 and above, the body comes from the error stream; a null stream gives
        // an empty body.
        InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
        r.body = in == null ? "" : new String(in.readAllBytes());
        r.setCookies = c.getHeaderFields().getOrDefault("Set-Cookie", List.of());
        // Only an authdSession Set-Cookie without Max-Age=0 replaces the cookie, using the value
        // up to the first ';'.
        for (String sc : r.setCookies)
            if (sc.startsWith(COOKIE + "=") && !sc.contains("Max-Age=0"))
                cookie = sc.substring(COOKIE.length() + 1, sc.indexOf(';'));
        return r;
    }

    /** Logs in through the Unix module's screen and returns the reply to the answer. */
    Reply unixLogin(String query, String uid, String password) throws IOException {
        get("/login/Unix" + query);
        // The GET before this POST gives the browser its session cookie; the query goes on the GET
        // only.
        return post("/login/Unix", "TOKEN0=" + uid + "&TOKEN1=" + password);
    }
}
