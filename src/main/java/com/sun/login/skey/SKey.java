package com.sun.login.skey;

import com.sun.authd.Login;
import com.sun.authd.LoginException;
import com.sun.authd.jwrap.CFunc;

import java.util.StringTokenizer;

/**
 * SKey Login module.
 *
 * LOGIN TOKENS
 *
 *     Token 1:  UserId (state 1), SKey password words (state 2)
 *     Token 2:  PIN (state 1)
 *
 *
 */
public class SKey extends Login {

    private String userTokenId; //  Unix user Id
    private String unixUserId;  //  Unix user Id
    private CFunc skeyPin;
    private CFunc skeyValidate;
    private CFunc skeyGetUnixUserId;
    private static final String sccsID = "@(#)SKey.java\t1.7 99/03/24 Example Vendor Corp.";

    public SKey() throws LoginException {
        super();
    }

    /**
     * Binds the three native entry points once. Any failure to bind becomes a LoginException, and
     * the cause is not kept.
     */
    public void init() throws LoginException {

        // do any initillization to work with underlying login layer
        try {
         skeyPin = new CFunc("libskey.so", "rpcheck_uuid_PIN");
         skeyValidate = new CFunc("libskey.so", "sk");
         skeyGetUnixUserId = new CFunc("libskey.so", "skey_get_username_str" );
        } catch (Exception e) {
            throw new LoginException("SKey.init() failed");
        }

    }

    public void validate() throws LoginException {

        // State 1 checks user Id and PIN, and state 2 checks the password words. State 2 uses the
        // unixUserId stored by state 1 on this same object.
        int currentState = this.getCurrentState();
        if (currentState ==  1) {

          // Authenticate user Id and SKey Pin at the same time
          int result = -2;
          String uid = getToken(1);
          String userPin = getToken(2);
          // If the call throws, result stays at -2. No branch below matches -2, so the
          // unknown-error message is used.
          try {
              result = skeyPin.callInt(new Object[]{uid, userPin});
          } catch (Exception e) {
          }

          // A non-negative result is the password number, which replaces the text of token 1 for
          // the next state.
          if (result < 0) {
            String msg = "Skey login unknown error for User Id:";
            if (result == -1)
              msg = "Skey login: no more passwords for User Id:";
            else if (result == -3)
              msg = "Skey login: invalid User Id:";
            else if (result == -4)
              msg = "Skey login: invalid Pin for User Id:";
            throw new LoginException(msg + uid);
          }

          // Set up the next token with the password number
          String passwordNumber = String.valueOf(result);

          //  Make sure you can get a Unix User Id for this uid.
          unixUserId = skeyGetUnixUserId.callCPtr(new Object[]{uid}).getString(0);
          // The native lookup can report failure with the literal string "error", so both checks
          // are needed.
          if (unixUserId == null || unixUserId.equals("error")) {
            throw new LoginException("SKey Login can't get Unix user Id for uid: " + uid); 
          }

          // set up replace token for password number
          setReplaceText(1, passwordNumber);

        } else if (currentState ==  2) {

          // validate the SKey password words against the unix uid
	  String pass = this.getToken(1);
          if (pass == null || pass.equals("")) {
              throw new LoginException("SKey Login Password is null Unix Id: " + unixUserId);
          }

          // Words may be separated by spaces or tabs. Exactly six are required, so i never goes
          // past 5.
          StringTokenizer st = new StringTokenizer(pass, " \t");
          String[] s = new String[6];
          if (st == null || st.countTokens() != 6) {
             throw new LoginException("SKey Login invalid number of tokens Unix Id: " + unixUserId);
          }
          int i = 0;
          while (st.hasMoreTokens()) {
              s[i++] = st.nextToken();
          }

	  this.userTokenId = unixUserId;
          // Zero means the six words matched for the Unix user Id found in state 1. Any other
          // value fails the login.
          int status = skeyValidate.callInt(new Object[]{userTokenId, s[0], s[1], s[2], s[3], s[4], s[5]}); 

	  // check return status and throw exception if not zero
          if (status != 0) {
              throw new LoginException("SKey login failed for Unix Id: " + userTokenId);
          }

        }
   }

    /**
     *  Returns the Unix user ID that was validated with SKey.
     */
    public String getUserTokenId() {
        return userTokenId;
    }


}
