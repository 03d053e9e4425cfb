package com.sun.authd;

import org.junit.Test;

/**
 * AuthD refuses to work, rather than failing to load, when a setting that it uses without a check
 * is missing.
 */
public class AuthDMissingAdminTest {

    @Test(expected = IllegalStateException.class)
    public void missingAdminAuthenticatorLeavesAuthDUnusable() throws Exception {
        AuthDConfigTest.getAuthWithout("adminAuthenticator");
    }
}
