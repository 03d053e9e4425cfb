/*
 * Checks PolicyExecutor with a small rules file: a uid's own entry, the '*' form, the policy-class
 * entry for uids that are not listed, and refusal for inactive sessions. It also checks that a
 * missing rules URL raises FileNotFoundException. The executor is a shared instance, so each
 * loadPolicy replaces the rules for every later caller in the JVM.
 */
package com.sun.authd;

import static org.junit.Assert.fail;

import com.sun.acm.AuthorizationException;
import com.sun.acm.PolicyExecutor;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
 * The rules of PolicyExecutor.
 */
public class PolicyTest {

    /**
     * Builds a session with the package-private constructor and empty properties, and activates it
     * only when asked.
     */
    static Session session(String uid, boolean active) {
        Session s = new Session("id", new Properties());
        s.setUid(uid);
        if (active)
            s.activate();
        return s;
    }

    static void denied(PolicyExecutor pe, Session s, String permission) {
        try {
            pe.verifyAccess(s, permission);
            fail(permission + " granted");
        } catch (AuthorizationException expected) {
        }
    }

    @Test
    public void rulesGrantListedStarAndPolicyClassPermissionsToActiveSessionsOnly() throws Exception {
        File rules = File.createTempFile("policy", ".properties");
        Files.write(rules.toPath(), "jdoe=read:JDOE write:*\nfallback=read:PUBLIC\n".getBytes());
        PolicyExecutor pe = PolicyExecutor.getPolicyExecutor();
        pe.loadPolicy("fallback", rules.toURI().toString());
        // Deleting the file is harmless here, because loadPolicy has already loaded all of it into
        // its Properties.
        rules.delete();

        Session jdoe = session("jdoe", true);
        pe.verifyAccess(jdoe, "read:JDOE");
        // "write:*" grants write for any id: for "write:ANYONE" the code builds the form
        // "write:*", which matches the token.
        pe.verifyAccess(jdoe, "write:ANYONE");
        denied(pe, jdoe, "read:ANYONE");
        // A listed uid never falls back to the policy-class entry, so its rules lack read:PUBLIC.
        denied(pe, jdoe, "read:PUBLIC");
        pe.verifyAccess(session("else", true), "read:PUBLIC");
        denied(pe, session("else", true), "read:ELSE");
        // An inactive session is refused before the rules are consulted.
        denied(pe, session("jdoe", false), "read:JDOE");
    }

    @Test(expected = FileNotFoundException.class)
    public void missingRulesAreFileNotFound() throws Exception {
        // loadPolicy rethrows the FileNotFoundException from opening the URL unchanged.
        PolicyExecutor.getPolicyExecutor().loadPolicy("default", "file:/nonexistent/policy.properties");
    }
}
