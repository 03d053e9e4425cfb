/*
 * Checks one login through a trusted proxy with two gateways listed. The screen's image points
 * through the proxy, and a second browser without a cookie that fetches it is handed the first
 * browser's session. After the answer, only that proxied browser is redirected on to the first
 * gateway, localhost.
 */
package com.sun.authd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logins routed back through a trusted proxy (trustedProxyFullURL set), with two gateways listed:
 * the first stands for them.
 */
public class TrustedProxyTest {

    static final String PROXY = "http://proxy.example.com:8080";

    @BeforeClass
    public static void start() throws Exception {
        // start returns at once if the server already runs in this JVM, so these settings hold
        // only when this class starts it.
        WebApp.start("trustedProxyFullURL=" + PROXY, "gateway.host=localhost gw2.example.com");
    }

    @Test
    public void loginGoesThroughTheProxyAndBack() throws Exception {
        WebApp b = new WebApp();
        WebApp.Reply screen = b.get("/login/Unix");
        String sid = b.cookie;
        assertTrue(screen.body.contains("<IMG ALIGN=bottom SRC=\"" + PROXY + "/login/defaultXXX" + sid + "\">"));

        WebApp proxied = new WebApp();
        WebApp.Reply gif = proxied.get("/login/defaultXXX" + sid);
        assertEquals(sid, proxied.cookie);
        assertTrue(gif.body.startsWith("GIF89a"));

        WebApp.Reply r = b.post("/login/Unix", "TOKEN0=authdtest&TOKEN1=unix-secret");
        assertEquals(PROXY + "/login/defaultYYY" + sid, r.location);

        // Without the session cookie, the page links to the first gateway with the encoded login
        // URL instead of redirecting.
        WebApp.Reply without = new WebApp().get("/login/defaultYYY" + sid);
        assertTrue(without.body.contains("https://localhost/http%3A//authd.example.com%3A8080/login"));
        r = proxied.get("/login/defaultYYY" + sid);
        assertEquals(302, r.status);
        assertEquals("https://localhost/" + LoginTest.USER_URL, r.location);
    }
}
