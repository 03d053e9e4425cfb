/*
 * Authenticates a login from two tokens, a user Id and a password, by passing both to a UnixPasswd
 * native check. init must run before validate, because validate uses the UnixPasswd object that
 * init creates. A successful validate stores the user Id, which getUserTokenId then returns.
 */
package com.sun.login.unix;

import com.sun.authd.Login;
import com.sun.authd.LoginException;
import com.sun.authd.jwrap.CFunc;
import com.sun.stnr.common.Debug;

/**
 * Unix password login module.
 *
 * LOGIN TOKENS:
 *
 *     Token 1: UserId.
 *     Token 2: Password.
 * 
 */

public class Unix extends Login {
    private Debug _d = new Debug(System.out, "Unix", false); 
    private String userTokenId;
    private CFunc checkUnixPasswd;
    private UnixPasswd up;
    private static final String sccsID = "@(#)Unix.java\t1.7 99/08/13 Example Vendor Corp.";

    public Unix() throws LoginException {
        super();
    }

    public void init() throws LoginException {

	// do any initialization here
        up = new UnixPasswd();
	_d.println("init(): constructed new UnixPasswd object");
    }

    public void validate() throws LoginException {

        // check the user Id and password through the native password check
        String uid = getToken(1);
        String pw =  getToken(2);

        if (uid == null || uid.equals("")) {
           throw new LoginException("Unix Login userId is null");
        }
	// A missing password is sent to the native check as an empty string rather than null.
	if (pw == null)
	   pw = "";
	if (!(up.check(uid, pw))) {
	    _d.println ("validate(): check() returned false");
            throw new LoginException("Unix Login Authentication Failed, User: " + uid);
        }

        // This is set only after the check passes, so a failed validate leaves the previous value
        // in place.
        this.userTokenId = uid;
    }

    public String getUserTokenId() {
	return userTokenId;
    }

}
