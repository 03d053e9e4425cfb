/*
 * Runs the login web app with the installed settings and checks each path through it by request
 * and reply. The paths are the module menu and its cookie, a Unix login and its redirects, the 404
 * for a proxy image path and for a module whose init fails, the failure pages, admin logins chosen
 * by a console goto, the logout pages, the redirect of a short host name, the DEBUG switch and the
 * audit log lines. Tests that rewrite platform.conf put the saved bytes back in a finally block.
 */
package com.sun.authd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The login service with the installed settings: menu, Unix login, admin, logout, host check,
 * debug switch and audit log.
 */
public class LoginTest {

    /**
     * The user.url of the default profile, where a session that is already active is sent;
     * LdapTest and SessionManagerTest compare against it too.
     */
    static final String USER_URL = "http://authd.example.com:8080/welcome.html";

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    @Test
    public void menuListsTheModulesAndSetsTheCookie() throws Exception {
        WebApp b = new WebApp();
        WebApp.Reply r = b.get("/login");
        assertEquals(200, r.status);
        // Each module must appear as a link to /login/<module>.
        for (String m : new String[] {"Unix", "Ldap", "Radius", "SafeWord", "Securid", "SKey"})
            assertTrue(m, r.body.contains("HREF=\"/login/" + m + "\""));
        // The first Set-Cookie must carry the cookie domain, so the session cookie reaches every
        // host under it.
        assertTrue(r.setCookies.get(0).contains("Domain=.example.com"));
        assertTrue(b.cookie != null);
    }

    @Test
    public void unixLoginRedirectsToGotoThenToTheProfileUrl() throws Exception {
        WebApp b = new WebApp();
        WebApp.Reply screen = b.get("/login/Unix?goto=http://app.example.com/start");
        assertTrue(screen.body.contains("NAME=TOKEN0") && screen.body.contains("TYPE=\"PASSWORD\" NAME=TOKEN1"));
        // Template markers that were never defined must not appear on the page.
        assertFalse(screen.body.contains("XimageX") || screen.body.contains("XXspecialXX"));
        WebApp.Reply r = b.post("/login/Unix", "TOKEN0=authdtest&TOKEN1=unix-secret");
        assertEquals(302, r.status);
        assertEquals("http://app.example.com/start", r.location);
        // the session is active now: the next visit goes to the profile's user.url
        r = b.get("/login");
        assertEquals(302, r.status);
        assertEquals(USER_URL, r.location);
        // a goto to a host outside the cookie domains is not followed
        assertEquals(USER_URL, new WebApp().unixLogin("?goto=http://www.example.org/", "authdtest", "unix-secret").location);
    }

    @Test
    public void proxyImagePathSetsNoCookieWithoutAProxy() throws Exception {
        // This path must get a 404, and no Set-Cookie may carry the digits that end it.
        WebApp.Reply r = new WebApp().get("/login/defaultXXX0123");
        assertEquals(404, r.status);
        assertFalse(r.setCookies.toString().contains("=0123"));
    }

    @Test
    public void moduleThatCannotStartIsNotFound() throws Exception {
        // no Radius helper on port 1: Radius.init() fails
        Path conf = Paths.get("/etc/opt/SUNWstnr/platform.conf");
        // The saved bytes let the finally block restore the file even when the assertion fails,
        // since other tests read the same file.
        byte[] saved = Files.readAllBytes(conf);
        try {
            Files.write(conf, (new String(saved) + "\nradiusHelper.port=1\n").getBytes());
            // A module whose init fails is answered with 404, like a path that names no module.
            assertEquals(404, new WebApp().get("/login/Radius").status);
        } finally {
            Files.write(conf, saved);
        }
    }

    @Test
    public void wrongPasswordAndEmptyUserIdShowTheFailurePage() throws Exception {
        // A wrong password and an empty user id each give the failure page.
        WebApp.Reply r = new WebApp().unixLogin("", "authdtest", "wrong");
        assertTrue(r.body.contains("Login Failed"));
        r = new WebApp().unixLogin("", "", "unix-secret");
        assertTrue(r.body.contains("Login Failed"));
    }

    @Test
    public void consoleGotoMakesAnAdminLogin() throws Exception {
        WebApp b = new WebApp();
        // A goto to the console turns the login into an admin login, so the failure page is the
        // administrator one; the same WebApp then succeeds and is sent to the console.
        WebApp.Reply r = b.unixLogin("?goto=http://authd.example.com/console", "authdtest", "wrong");
        assertTrue(r.body.contains("Administrator Login Failed"));
        r = b.unixLogin("?goto=http://authd.example.com/console", "authdtest", "unix-secret");
        assertEquals("http://authd.example.com/console", r.location);
    }

    @Test
    public void logoutPagesExpireTheCookie() throws Exception {
        WebApp b = new WebApp();
        b.unixLogin("", "authdtest", "unix-secret");
        WebApp.Reply r = b.get("/logout");
        assertTrue(r.body.contains("You are logged out"));
        // Max-Age=0 makes the browser drop the session cookie.
        assertTrue(r.setCookies.get(0).contains("Max-Age=0"));
        // the session is no longer active
        assertEquals(200, b.get("/login").status);
        // Each logout path shows its own page, and any other path under /logout gets the ordinary
        // logout page.
        assertTrue(b.get("/logout/admin").body.contains("Administrator Logged Out"));
        assertTrue(b.get("/logout/adminfail").body.contains("Administrator Access Failed"));
        assertTrue(b.get("/logout/other").body.contains("You are logged out"));
    }

    @Test
    public void shortHostNameIsSentToTheAuthdHost() throws Exception {
        WebApp b = new WebApp();
        // A Host header without the domain is redirected to the full authd host name, keeping the
        // port, path and query.
        b.host = "localhost:" + WebApp.port;
        WebApp.Reply r = b.get("/login/Unix?x=1");
        assertEquals(302, r.status);
        assertEquals("http://authd.example.com:" + WebApp.port + "/login/Unix?x=1", r.location);
    }

    @Test
    public void debugParameterSwitchesDebugOutput() throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped for an autoflushing stream over a buffer, so the debug output can
        // be read; the finally block restores the original stream.
        System.setOut(new PrintStream(out, true));
        try {
            WebApp b = new WebApp();
            // DEBUG=on sends debug output to standard output, so the next request must print the
            // request line.
            b.get("/login?DEBUG=on");
            b.get("/login");
            assertTrue(out.toString().contains("Received Requst"));
            Path log = Paths.get("logs/javawebserver/sunnet/authd.log");
            // The size before is the offset where new text starts, or 0 when the log does not
            // exist yet.
            long before = Files.exists(log) ? Files.size(log) : 0;
            b.get("/login?DEBUG=log");
            b.get("/login");
            assertTrue(new String(Files.readAllBytes(log)).substring((int) before).contains("Received Requst"));
            // After DEBUG=off, the next request adds nothing to standard output or to the log
            // file.
            b.get("/login?DEBUG=off");
            long logged = Files.size(log);
            out.reset();
            b.get("/login");
            assertFalse(out.toString().contains("Received Requst"));
            assertEquals(logged, Files.size(log));
        } finally {
            System.setOut(saved);
        }
    }

    @Test
    public void loginsAndLogoutsReachTheLogServer() throws Exception {
        Path audit = Paths.get("/tmp/authd-stubs/audit.log");
        // Only the text written after this offset is checked, so earlier runs cannot satisfy the
        // assertions.
        long before = Files.exists(audit) ? Files.size(audit) : 0;
        WebApp b = new WebApp();
        b.unixLogin("", "authdtest", "unix-secret");
        b.get("/logout");
        new WebApp().unixLogin("", "nosuchuser", "x");
        // The records are sent to the log server over sockets, so the test waits before reading
        // the file it writes.
        Thread.sleep(200);
        String log = new String(Files.readAllBytes(audit)).substring((int) before);
        assertTrue(log, log.contains("LOGIN SUCCESS AuthModule: Unix UserId:  authdtest"));
        assertTrue(log, log.contains("Session Logout UserId: authdtest"));
        // The success, logout and failure lines are matched as exact text, including the double
        // space after "UserId:".
        assertTrue(log, log.contains("LOGIN FAILED: Unix Login Authentication Failed, User: nosuchuser"));
    }
}
