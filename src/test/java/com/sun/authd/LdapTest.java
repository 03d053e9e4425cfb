/*
 * Logs into the Ldap module over HTTP and checks that a known user id with its own password
 * redirects to the goto URL and leaves the session active. A wrong password, an unknown id or an
 * empty password field each give the failure page.
 */
package com.sun.authd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Ldap module against the LDAP stand-in.
 */
public class LdapTest {

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    /**
     * Every login first GETs the module screen with a goto and asserts that it is the LDAP screen,
     * then posts the id and password as TOKEN0 and TOKEN1.
     */
    static WebApp.Reply login(WebApp b, String uid, String password) throws Exception {
        assertTrue(b.get("/login/Ldap?goto=http://app.example.com/").body.contains("LDAP Login"));
        return b.post("/login/Ldap", "TOKEN0=" + uid + "&TOKEN1=" + password);
    }

    @Test
    public void listedUserWithRightPasswordLogsIn() throws Exception {
        WebApp b = new WebApp();
        WebApp.Reply r = login(b, "alice", "alice-secret");
        assertEquals(302, r.status);
        assertEquals("http://app.example.com/", r.location);
        // Once the login succeeds, /login redirects to the profile's user URL instead of showing
        // the menu.
        assertEquals(LoginTest.USER_URL, b.get("/login").location);
    }

    @Test
    public void wrongPasswordUnknownUserAndEmptyFieldFail() throws Exception {
        assertTrue(login(new WebApp(), "alice", "bob-secret").body.contains("Login Failed"));
        assertTrue(login(new WebApp(), "carol", "alice-secret").body.contains("Login Failed"));
        assertTrue(login(new WebApp(), "bob", "").body.contains("Login Failed"));
    }
}
