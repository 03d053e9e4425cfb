/*
 * Checked exception adding only a private identification string to Exception.
 */
package com.sun.authd;

public class InvalidSessionException extends Exception {

    private final static String sccsID =
"@(#)InvalidSessionException.java\t1.2 99/03/24 Example Corp.";

}
