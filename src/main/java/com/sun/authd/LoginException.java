/*
 * Checked exception raised by the login worker, with or without a detail message.
 */
package com.sun.authd;

public class LoginException extends Exception {

    public LoginException(String s) {
	super(s);
    }

    public LoginException() {
	super();
    }

    private final static String sccsID =  "@(#)LoginException.java\t1.4 99/03/24 Example Corp.";

}
