/*
 * Drives the Radius, SafeWord and Securid login modules through the web app with form posts, and
 * calls SafeWordUtil directly. Each login starts with first(), a GET that carries the goto URL
 * followed by a POST of the first screen. A success is a redirect whose Location is GOTO, and a
 * failure is a page containing "Login Failed". Logins of more than one step reuse the same WebApp,
 * which keeps the session cookie, so the next POST reaches the following screen of that session.
 */
package com.sun.authd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.login.safeword.SafeWordUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Radius, SafeWord and Securid modules, and SafeWordUtil, against the helper daemon
 * stand-ins (rules in stubs/HelperDaemon.java).
 */
public class HelperModulesTest {

    static final String GOTO = "http://app.example.com/";

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    static WebApp.Reply first(WebApp b, String module, String form) throws Exception {
        b.get("/login/" + module + "?goto=" + GOTO);
        return b.post("/login/" + module, form);
    }

    /**
     * Takes the four digits after "Challenge " from the page; when there are none, the assertion
     * fails with the page body as its message.
     */
    static String challenge(WebApp.Reply r) {
        Matcher m = Pattern.compile("Challenge (\\d{4})").matcher(r.body);
        assertTrue(r.body, m.find());
        return m.group(1);
    }

    static boolean failed(WebApp.Reply r) {
        return r.body.contains("Login Failed");
    }

    @Test
    public void radiusLogsInAndAnswersAChallenge() throws Exception {
        assertEquals(GOTO, first(new WebApp(), "Radius", "TOKEN0=ron&TOKEN1=ron-secret").location);
        WebApp b = new WebApp();
        String challenge = challenge(first(b, "Radius", "TOKEN0=carl&TOKEN1=carl-secret"));
        // The answer posted is "2468" followed by the challenge digits, so a challenge of 1234
        // gives TOKEN0=24681234; the next test shows that a "1111" lead is refused.
        assertEquals(GOTO, b.post("/login/Radius", "TOKEN0=2468" + challenge).location);
    }

    @Test
    public void radiusRefusesWrongPasswordAndWrongChallengeResponse() throws Exception {
        // The right user id with another user's password fails on the first screen.
        assertTrue(failed(first(new WebApp(), "Radius", "TOKEN0=ron&TOKEN1=carl-secret")));
        WebApp b = new WebApp();
        String challenge = challenge(first(b, "Radius", "TOKEN0=carl&TOKEN1=carl-secret"));
        assertTrue(failed(b.post("/login/Radius", "TOKEN0=1111" + challenge)));
    }

    @Test
    public void safeWordLogsInWithTheChallengeResponse() throws Exception {
        WebApp b = new WebApp();
        String challenge = challenge(first(b, "SafeWord", "TOKEN0=will"));
        // The SafeWord answer is "7" followed by the challenge digits; the next test shows that
        // "8" in its place is refused.
        assertEquals(GOTO, b.post("/login/SafeWord", "TOKEN0=7" + challenge).location);
    }

    @Test
    public void safeWordPassesWithoutChallengeAndRefusesWrongAnswers() throws Exception {
        // One user is let in by the first screen with no challenge, and an unknown id fails there.
        assertEquals(GOTO, first(new WebApp(), "SafeWord", "TOKEN0=walt").location);
        assertTrue(failed(first(new WebApp(), "SafeWord", "TOKEN0=nobody")));
        WebApp b = new WebApp();
        String challenge = challenge(first(b, "SafeWord", "TOKEN0=will"));
        assertTrue(failed(b.post("/login/SafeWord", "TOKEN0=8" + challenge)));
    }

    @Test
    public void securidLogsInWithPasscode() throws Exception {
        assertEquals(GOTO, first(new WebApp(), "Securid", "TOKEN0=sam&TOKEN1=1234135790").location);
    }

    @Test
    public void securidNextTokencodeAndNewPin() throws Exception {
        // A passcode ending in other digits than the accepted one fails at once.
        assertTrue(failed(first(new WebApp(), "Securid", "TOKEN0=sam&TOKEN1=1234000000")));

        WebApp b = new WebApp();
        // This passcode gets a "Next tokencode" screen, where 246802 is accepted and the same
        // 246801 sent a second time is refused.
        assertTrue(first(b, "Securid", "TOKEN0=nina&TOKEN1=4321246801").body.contains("Next tokencode"));
        assertEquals(GOTO, b.post("/login/Securid", "TOKEN0=246802").location);
        b = new WebApp();
        first(b, "Securid", "TOKEN0=nina&TOKEN1=4321246801");
        assertTrue(failed(b.post("/login/Securid", "TOKEN0=246801")));

        b = new WebApp();
        assertTrue(first(b, "Securid", "TOKEN0=pat&TOKEN1=112233").body.contains("New PIN"));
        // After the new PIN 5555 is accepted, the passcode is 5555 followed by the same 112233
        // that was sent first.
        assertTrue(b.post("/login/Securid", "TOKEN0=5555").body.contains("New PIN accepted"));
        assertEquals(GOTO, b.post("/login/Securid", "TOKEN0=5555112233").location);
        b = new WebApp();
        first(b, "Securid", "TOKEN0=pat&TOKEN1=112233");
        // A two-digit PIN is refused on the new PIN screen.
        assertTrue(failed(b.post("/login/Securid", "TOKEN0=12")));
    }

    @Test
    public void safeWordUtilChecksResponsesWithTheDaemon() throws Exception {
        SafeWordUtil util = new SafeWordUtil();
        String challenge = util.getChallenge("will");
        // The challenge is "9", a space and four digits, and the response below drops the space:
        // "9 1234" gives "791234".
        assertTrue(challenge, challenge.matches("9 \\d{4}"));
        // the daemon restarts between two calls: the next call connects again
        new ProcessBuilder("bash", "-c", "kill $(cat /tmp/authd-stubs/SafeWordUtil.pid); "
            + "while (exec 3<>/dev/tcp/127.0.0.1/7942) 2>/dev/null; do sleep 0.1; done; bash stubs/start.sh")
            .inheritIO().start().waitFor();
        // The shell command waits until a connection to port 7942 fails before it runs start.sh,
        // so the old daemon is gone by the time these checks run.
        assertTrue(util.isAuthentic("will", challenge, "7" + challenge.replace(" ", "")));
        assertFalse(util.isAuthentic("will", challenge, "8" + challenge.replace(" ", "")));
        try {
            // A user id that contains ':' must throw IllegalArgumentException; if the call
            // returns, assertTrue(false) fails the test.
            util.isAuthentic("will:x", challenge, "7");
            assertTrue("a ':' in the user id must be refused", false);
        } catch (IllegalArgumentException expected) {
        }
    }
}
