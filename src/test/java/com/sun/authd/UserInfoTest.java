/*
 * Logs in through the Unix screen and exercises /userinfo: reading one's own profile with cache
 * headers, replacing it by PUT or POST guarded by the Etag, and the status codes for other users,
 * bad uid parameters and missing sessions. The profile file is read before the server starts and
 * written back after all tests, because the replacing test overwrites it.
 */
package com.sun.authd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * UserInfoServlet after a login, with a one-minute session (limCreate=1), so that Expires
 * follows the session rather than cacheSeconds.
 */
public class UserInfoTest {

    static final Path PROFILE = Paths.get("/etc/opt/SUNWstnr/profiles/AUTHDTEST");
    static byte[] saved;

    @BeforeClass
    public static void start() throws Exception {
        saved = Files.readAllBytes(PROFILE);
        WebApp.start("limCreate=1");
    }

    @AfterClass
    public static void restore() throws Exception {
        Files.write(PROFILE, saved);
    }

    /**
     * Returns a browser that holds the session cookie; any status other than the 302 redirect
     * means the login failed.
     */
    static WebApp loggedIn(String uid, String password) throws Exception {
        WebApp b = new WebApp();
        assertEquals(302, b.unixLogin("", uid, password).status);
        return b;
    }

    @Test
    public void ownProfileIsServedWithCacheHeaders() throws Exception {
        WebApp.Reply r = loggedIn("authdtest", "unix-secret").get("/userinfo?uid=authdtest");
        assertEquals(200, r.status);
        assertEquals(new String(Files.readAllBytes(PROFILE)), r.body);
        assertTrue(r.header("Etag").length() > 0);
        assertEquals("max-age=300", r.header("Cache-control"));
        // limCreate=1 ends the session a minute after login, so Expires minus Date stays between
        // 58 and 60 seconds. For example, it is 59 when one second has passed since login.
        SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        long seconds = (df.parse(r.header("Expires")).getTime() - df.parse(r.header("Date")).getTime()) / 1000;
        assertTrue("Expires after " + seconds + "s", seconds >= 58 && seconds <= 60);
        // the profile file is closed once served
        for (File fd : new File("/proc/self/fd").listFiles())
            assertNotEquals(PROFILE.toString(), fd.getCanonicalPath());
    }

    @Test
    public void putAndPostWithTheEtagReplaceTheProfile() throws Exception {
        WebApp b = loggedIn("authdtest", "unix-secret");
        String etag = b.get("/userinfo?uid=authdtest").header("Etag");
        // The Etag request header carries the value last read; a match lets the body replace the
        // profile.
        assertEquals(200, b.send("PUT", "/userinfo?uid=authdtest", "user.url=http://put.example.com/\n", etag).status);
        WebApp.Reply r = b.get("/userinfo?uid=authdtest");
        assertEquals("user.url=http://put.example.com/\n", r.body);
        // The PUT changed the profile, so the old Etag no longer matches and the server answers
        // 412.
        assertEquals(412, b.send("PUT", "/userinfo?uid=authdtest", "stale\n", etag).status);
        assertEquals(200, b.send("POST", "/userinfo?uid=authdtest", "user.url=http://post.example.com/\n", r.header("Etag")).status);
        assertEquals("user.url=http://post.example.com/\n", b.get("/userinfo?uid=authdtest").body);
    }

    @Test
    public void refusedMissingAndMalformedRequests() throws Exception {
        WebApp b = loggedIn("authdtest", "unix-secret");
        // Reading or replacing another user's profile gives 403. A repeated uid or a uid holding a
        // path gives 500, and a browser with no session gets 410.
        assertEquals(403, b.get("/userinfo?uid=authdother").status);
        assertEquals(403, b.send("PUT", "/userinfo?uid=authdother", "x", "x").status);
        assertEquals(500, b.get("/userinfo?uid=authdtest&uid=authdtest").status);
        assertEquals(500, b.get("/userinfo?uid=../AUTHDTEST").status);
        assertEquals(410, new WebApp().get("/userinfo?uid=authdtest").status);

        // authdother may read authdtest's profile but not replace it, and its own profile gives
        // 404.
        WebApp other = loggedIn("authdother", "other-secret");
        assertEquals(200, other.get("/userinfo?uid=authdtest").status);
        assertEquals(403, other.send("PUT", "/userinfo?uid=authdtest", "x", "x").status);
        assertEquals(404, other.get("/userinfo?uid=authdother").status);
    }
}
