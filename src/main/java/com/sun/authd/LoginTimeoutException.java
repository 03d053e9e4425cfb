/*
 * Checked exception for a login timeout, with an optional message.
 */
package com.sun.authd;

public class LoginTimeoutException extends Exception {
    
    private static final String
	sccsID = "@(#)LoginTimeoutException.java\t1.2 99/03/24 Example Corp.";

    public LoginTimeoutException() {
	super();
    }

    public LoginTimeoutException(String message) {
	super(message);
    }
}
