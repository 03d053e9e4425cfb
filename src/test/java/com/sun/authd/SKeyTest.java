/*
 * Logs into the SKey module in two posts on one session. The first post sends a uid and PIN and
 * either shows the password number with a prompt for its six words or fails. The second sends the
 * six words. The right words redirect to the goto URL, and a wrong PIN, an unknown uid, five words
 * or one wrong word each give the failure page.
 */
package com.sun.authd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SKey module through CFunc and the libskey stand-in (keys in stubs/skeykeys.txt).
 */
public class SKeyTest {

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    static WebApp.Reply first(WebApp b, String uid, String pin) throws Exception {
        b.get("/login/SKey?goto=http://app.example.com/");
        return b.post("/login/SKey", "TOKEN0=" + uid + "&TOKEN1=" + pin);
    }

    static boolean failed(WebApp.Reply r) {
        return r.body.contains("Login Failed");
    }

    @Test
    public void pinShowsThePasswordNumberAndTheSixWordsLogIn() throws Exception {
        WebApp b = new WebApp();
        // The prompt names the password number, here 97, that the six words must match.
        assertTrue(first(b, "skuser", "2468").body.contains("The six words of password 97:"));
        // '+' in a form body decodes to a space, so TOKEN0 carries the six words separated by
        // spaces.
        WebApp.Reply r = b.post("/login/SKey", "TOKEN0=ROY+HURT+SKI+FAIL+GRIM+KNEE");
        assertEquals("http://app.example.com/", r.location);
    }

    @Test
    public void wrongPinUnknownUidFiveWordsAndWrongWordsFail() throws Exception {
        assertTrue(failed(first(new WebApp(), "skuser", "1111")));
        assertTrue(failed(first(new WebApp(), "nobody", "2468")));
        // Each of these uid and PIN pairs must already fail on the first screen.
        assertTrue(failed(first(new WebApp(), "skdone", "1357")));
        assertTrue(failed(first(new WebApp(), "sknobody", "1111")));
        WebApp b = new WebApp();
        first(b, "skuser", "2468");
        // Five words fail, and six words with the last one changed fail as well.
        assertTrue(failed(b.post("/login/SKey", "TOKEN0=ROY+HURT+SKI+FAIL+GRIM")));
        b = new WebApp();
        first(b, "skuser", "2468");
        assertTrue(failed(b.post("/login/SKey", "TOKEN0=ROY+HURT+SKI+FAIL+GRIM+KNEW")));
    }
}
