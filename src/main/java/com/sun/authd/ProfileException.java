package com.sun.authd;

/**
 * Thrown when a session's profile cannot be read.
 */
public class ProfileException extends Exception {

    public ProfileException(String s) {
	super(s);
    }
}
