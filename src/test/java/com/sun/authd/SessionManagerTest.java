/*
 * Moves a session's created and lastAccess times back, then calls getSession to check when the
 * installed limits deactivate a session and when they drop it.
 */
package com.sun.authd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The session limits of the installed platform.conf (limCreate 120, limAccess 30, limLogout 240
 * minutes), with the session's clock set back.
 */
public class SessionManagerTest {

    static final long MINUTE = 60 * 1000;

    /**
     * The session starts from the default profile, whose user.url is checked first; it is then
     * given a uid and activated.
     */
    static Session loggedIn(SessionManager sm) throws Exception {
        Session s = sm.newSession();
        assertEquals(LoginTest.USER_URL, s.getProperty("user.url"));
        s.setUid("jdoe");
        s.activate();
        return s;
    }

    @Test
    public void limitsDeactivateThenDropSessions() throws Exception {
        SessionManager sm = new SessionManager();
        Session s = loggedIn(sm);
        // Idle for 29 minutes, under the 30 of limAccess, the session stays active; getSession
        // sets lastAccess to now, so about 1800 seconds are left, give or take one.
        s.lastAccess -= 29 * MINUTE;
        assertSame(s, sm.getSession(s.getId()));
        assertTrue(s.isActive());
        assertEquals(30 * 60, s.getAccessTimeout(), 1);

        // Now idle for 31 minutes, past limAccess, the session turns inactive but keeps its uid.
        s.lastAccess -= 31 * MINUTE;
        sm.getSession(s.getId());
        assertFalse(s.isActive());
        assertEquals("jdoe", s.getUid());

        s = loggedIn(sm);
        // Created 121 minutes ago, past the 120 of limCreate, the session turns inactive but is
        // kept, since 121 is under the 240 of limLogout.
        s.created -= 121 * MINUTE;
        sm.getSession(s.getId());
        assertFalse(s.isActive());
        // At 241 minutes an inactive session is past limLogout, so getSession removes it and
        // returns null.
        s.created -= 120 * MINUTE;
        assertNull(sm.getSession(s.getId()));
        assertNull(sm.getSession("unknown"));
    }
}
