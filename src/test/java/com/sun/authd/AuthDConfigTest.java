package com.sun.authd;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * AuthD refuses to work when a required setting is missing.
 */
public class AuthDConfigTest {

    @Test(expected = IllegalStateException.class)
    public void missingCookieNameLeavesAuthDUnusable() throws Exception {
        getAuthWithout("cookieName");
    }

    /** AuthD reads platform.conf, here without the setting key, once a JVM. */
    static AuthD getAuthWithout(String key) throws Exception {
        Path conf = Paths.get("/etc/opt/SUNWstnr/platform.conf");
        byte[] saved = Files.readAllBytes(conf);
        try {
            Files.write(conf, new String(saved).replaceAll("(?m)^" + key + "=.*$", "").getBytes());
            return AuthD.getAuth();
        } finally {
            Files.write(conf, saved);
        }
    }
}
