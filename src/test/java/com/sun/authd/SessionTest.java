/*
 * Starts the web app with overridden settings and checks their effects. With one authenticator,
 * /login serves that module's screen; with no cookie domain, the cookie is the host's alone. The
 * admin module is reached by its path while others give 404, a late reply gets the timeout page,
 * and an inactive session is reused or replaced at the next login.
 */
package com.sun.authd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One module registered, an administrator module that is not (Ldap), no idle time allowed
 * (limAccess=0) and an authd host with no cookie domain: the menu is skipped, the cookie is the
 * host's alone, and an active session turns inactive at its next request.
 */
public class SessionTest {

    @BeforeClass
    public static void start() throws Exception {
        // Each argument is one key=value setting given to the app at start.
        WebApp.start("authenticators=com.sun.login.unix.Unix", "adminAuthenticator=com.sun.login.ldap.Ldap",
                     "limAccess=0", "authd.host=localhost");
    }

    @Test
    public void oneModuleGoesStraightToItsScreen() throws Exception {
        WebApp.Reply r = new WebApp().get("/login");
        assertTrue(r.body.contains("Unix Login") && r.body.contains("NAME=TOKEN1"));
        assertTrue(r.setCookies.get(0).startsWith("authdSession=") && !r.setCookies.get(0).contains("Domain"));
    }

    @Test
    public void adminModuleIsReachedByItsPath() throws Exception {
        WebApp b = new WebApp();
        assertTrue(b.get("/login/Ldap?goto=http://authd.example.com/console").body.contains("LDAP Login"));
        assertTrue(b.post("/login/Ldap", "TOKEN0=alice&TOKEN1=wrong").body.contains("Administrator Login Failed"));
        // Radius is not in the authenticators list, so its path is not found.
        assertEquals(404, new WebApp().get("/login/Radius").status);
    }

    @Test
    public void lateReplyShowsTheTimeoutPage() throws Exception {
        Path screens = Paths.get("/etc/opt/SUNWstnr/Unix.properties");
        byte[] saved = Files.readAllBytes(screens);
        WebApp b = new WebApp();
        try {
            // a TIMEOUT of 4 leaves one second once the 3 for the browser are taken off
            Files.write(screens, (new String(saved) + "1.TIMEOUT=4\n").getBytes());
            // The Refresh header carries the TIMEOUT of 4; the file is put back right after this
            // GET, once the screen has been read.
            assertEquals("4", b.get("/login/Unix").header("Refresh"));
        } finally {
            Files.write(screens, saved);
        }
        // Waiting 1.2 seconds passes the one second that is left, so the POST arrives late.
        Thread.sleep(1200);
        WebApp.Reply r = b.post("/login/Unix", "TOKEN0=authdtest&TOKEN1=unix-secret");
        assertTrue(r.body.contains("Login Timed Out"));
    }

    @Test
    public void inactiveSessionIsReactivatedBySameUidAndReplacedForAnother() throws Exception {
        WebApp b = new WebApp();
        assertEquals(302, b.unixLogin("", "authdtest", "unix-secret").status);
        String sid = b.cookie;
        // With limAccess 0, the next request finds the session idle, and it shows as inactive.
        assertTrue(b.get("/login").body.contains("Session Inactive"));
        WebApp.Reply r = b.unixLogin("", "authdtest", "unix-secret");
        assertEquals(302, r.status);
        // The same uid reactivates the same session, so the cookie keeps its id.
        assertEquals(sid, b.cookie);

        assertTrue(b.get("/login").body.contains("Session Inactive"));
        r = b.unixLogin("", "authdother", "other-secret");
        assertEquals(302, r.status);
        // A different uid gets a new session with a new id.
        assertNotEquals(sid, b.cookie);

        WebApp admin = new WebApp();
        admin.unixLogin("?goto=http://authd.example.com/console", "authdtest", "unix-secret");
        // A session from an admin login shows the administrator version of the inactive page.
        assertTrue(admin.get("/login").body.contains("Administrator Session Inactive"));
    }
}
