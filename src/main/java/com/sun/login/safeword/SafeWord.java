/*
 * Runs a SafeWord challenge-response login as two screens over a SafeWordHelper socket to a local
 * daemon. A static block reads the helper port from platform.conf once, when the class loads, and
 * init must run before validate so that safewordClient exists. Screen 1 sends the user ID and gets
 * back the challenge. Screen 2 sends the user's response, and each outcome either closes the
 * helper connection or moves on to the screen number the helper returned.
 */
package com.sun.login.safeword;

import com.sun.authd.Login;
import com.sun.authd.LoginException;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class SafeWord extends Login
{
    private SafeWordHelper	safewordClient;
    private String		userTokenId;
    private String		challenge;

    // The port number on which the safeword event-loop runs
    private static int SAFEWORD_HELPER_PORT=7945;	
    private static final String DEFAULT_SAFEWORD_HELPER_PORT="7945";	
    /**
     * Cleared when platform.conf can't be read or its safewordHelper.port isn't an integer, and
     * init then refuses to start.
     */
    private static boolean _valid=true;

    static {
	
	try {
	    File f = new File("/etc/opt/SUNWstnr/platform.conf");
	    Properties props = new Properties();
	    FileInputStream in = new FileInputStream(f);
	    try {
		props.load(in);
	    } finally {
		in.close();
	    }
	     SAFEWORD_HELPER_PORT=
	    Integer.parseInt
		(props.getProperty("safewordHelper.port",DEFAULT_SAFEWORD_HELPER_PORT));
	} catch(NumberFormatException e) {
	    _valid=false;
	} catch(Exception e) {
	    _valid=false;
	}
    }

    
    private static final String sccsID =
        "@(#)SafeWord.java	1.5 99/05/19 Sun Microsystems, Inc.";

    

   
    public SafeWord()throws LoginException 
    {
    }


    public void init() throws LoginException 
    {
        if(!_valid)
            throw new LoginException("SafeWord init failed");
        try {
             safewordClient  = new SafeWordHelper(SAFEWORD_HELPER_PORT); 
         }
         catch (LoginException e) {
                throw new LoginException("SafeWord.init() failed");
         }
        catch(Exception e) {
            throw new LoginException("SafeWord.init() failed");
        }
    }

   
    

    public void validate() throws LoginException
    {
	String replaceText = null;
	String challengeResponse = null;
	int newScreenNumber=0;

        int currentState = getCurrentState();
        int numberOfTokensRetrieved = getNumberOfTokens(); 

	// Checked outside the try, so this message reaches the caller unchanged.
	if (numberOfTokensRetrieved < 1)
		throw new LoginException("Need at least 1 arguments");
			
	// The catch below turns every exception from the switch, including the LoginExceptions thrown
	// inside it, into one failure message naming the user ID.
	try {
            switch(currentState) {
           case 1:
	   {
		userTokenId = getToken();
		if ((userTokenId == null) || (userTokenId.equals("")))
		{
                    throw new LoginException("No UserID entered.");
                }

		// The helper returns -1 on a failure or the end of the stream, 0 when the daemon passes
		// the user outright, and 2 after an input prompt, keeping "Challenge <text><BR><prompt>"
		// for getReplaceText.
		newScreenNumber = safewordClient.getChallenge(userTokenId);

		if(newScreenNumber == -1)
		{
		    safewordClient.destroy();
		    throw new LoginException("SafeWord Login failed for UserId: " +userTokenId );
		}
		else if(newScreenNumber == 0)
        	{
		    safewordClient.destroy();
		    setNextScreen(-1);
		}
		else
        	{
	            replaceText = safewordClient.getReplaceText();
		    // Null or empty text becomes a single space, so setReplaceText always receives
		    // something.
		    if ((replaceText == null) || (replaceText.equals(""))){
		        replaceText = " "; 
                    }
		    setReplaceText(1,1,replaceText);
		    setNextScreen(newScreenNumber);
		}
		break;
	    }

	   case 2:
	   {
		
		challengeResponse = getToken();
		if ((challengeResponse == null)||(challengeResponse.equals("")))	
                {
		    throw new LoginException("No challengeResponse entered.");
                }
		// authenticate writes the response and reads until the daemon reports a pass (0) or a fail
		// (-1), and its loop limit also ends in -1.
		if (safewordClient.authenticate(challengeResponse) == 0)
		{
		    safewordClient.destroy();
		    setNextScreen(-1); //success
		}
	    	else
		{
		    safewordClient.destroy();
		    throw new LoginException("SafeWord challenge failed" );
		}
		break;
   	   }
	   default:
	   {	 
	        safewordClient.destroy();
		throw new LoginException("Unknown SafeWord Login state");
	   }
	  } // end switch
	} catch(Exception e) {
	    // userTokenId is still null or empty when screen 1 found no ID, so the message says "Null
	    // UserId" instead.
	    if (userTokenId == null || userTokenId.equals(""))
		userTokenId = "Null UserId";
	    throw new LoginException("SafeWord Login Failed For UserId:" + userTokenId );
	}
				
    } // end of validate



    public String getUserTokenId()
    {
	return userTokenId;
    }


}
