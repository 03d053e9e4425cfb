package com.sun.acm;

/**
 * Thrown when the access policy does not grant a permission.
 */
public class AuthorizationException extends Exception {

    public AuthorizationException(String s) {
	super(s);
    }
}
