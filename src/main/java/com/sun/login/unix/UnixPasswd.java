package com.sun.login.unix;

/**
 * Checks Unix passwords through the native "unixyp" library.
 */
public class UnixPasswd {

    static { System.loadLibrary("unixyp"); }

    /**
     * @param userId User Name
     * @param password Password
     * @return true if the password is valid for the user
     */
    public native boolean check(String userId, String password);

    private static final String sccsID = "@(#)UnixPasswd.java\t1.1 99/08/13 Example Vendor Corp.";

}
