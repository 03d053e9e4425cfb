/*
 * Runs a SecurID login as up to four screens over a SecuridHelper socket to a local daemon. The
 * static block marks the class unusable unless /etc/sdace.txt exists and platform.conf yields an
 * integer securidHelper.port, which defaults to 7943, and init then opens the connection that
 * validate uses. Screen 1 checks the user ID and passcode, and the helper's answer picks the next
 * screen: 2 for a new PIN, 3 for the next tokencode, 4 to log in again with a fresh code.
 * userTokenId, saved on screen 1, carries the user ID to screen 4.
 */
package com.sun.login.securid;

import com.sun.authd.Login;
import com.sun.authd.LoginException;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class Securid extends Login 
{

     // The port number on which the secuird event-loop runs
    public static int 		SECURID_HELPER_PORT = 7943;
    public static final String 	DEFAULT_SECURID_HELPER_PORT = "7943";

    private   static String 	Securid_conffile="/etc/sdace.txt";
    private   static File 	f;
    private   static boolean 	_valid=true;
    private   SecuridHelper 	securidClient;
    private   String 		userTokenId; 


    static {
	try {

	  f = new File(Securid_conffile);
          // The exception is caught below and only clears _valid, so a missing client file shows
          // up later as init failing.
          if(!f.exists())
	          throw new LoginException("Securid.init() failed, no SecurID client installed.");
	  File p = new File("/etc/opt/SUNWstnr/platform.conf");
	  Properties props = new Properties();
	  FileInputStream in = new FileInputStream(p);
	  try {
	      props.load(in);
	  } finally {
	      in.close();
	  }
	  SECURID_HELPER_PORT=
		    Integer.parseInt
		(props.getProperty("securidHelper.port",DEFAULT_SECURID_HELPER_PORT));
	}catch(Exception e) {
	    _valid=false;
	}
    }



    private static final String sccsID =
	"@(#)Securid.java	1.6 99/05/18 Sun Microsystems, Inc.";

    public Securid() throws LoginException 
    {
    }

    
    public void init() throws LoginException 
    {
        if (!_valid)
	    throw new LoginException("Secuird.init() failed");
	try {
		securidClient = new SecuridHelper(SECURID_HELPER_PORT);
        }
        catch (LoginException e) {
            throw new LoginException("Secuird.init() failed");
        }
        catch(Exception e) {
            throw new LoginException("Secuird.init() failed");
        }
    }

    
    public void validate() throws LoginException
    {
	
	int state = getCurrentState();

	int numberOfTokensRetrieved=getNumberOfTokens();
	switch (state)
	{
	case 1: 
	{
	    // Need to have 2 fields passed

	    if (numberOfTokensRetrieved!=2)
	    	throw new LoginException("Need at least 2 arguments");
	    
	    // Get UserId and passcode from the screen

	    String userId = getToken(1);
	    String passcode = getToken(2);
	    
	    // Should be in the screen before presenting a validate
	    
	    if ((userId == null) || (userId.equals(""))) 
	          throw new LoginException("SecurID Login userId is null");
	    
	    if ((passcode == null) || (passcode.equals("")))
	           throw new LoginException("SecurID passcode is null"); 
	    
	    int authenticateState;
	    
    	    // The helper answers the daemon's prompts itself by writing the user ID, the passcode
    	    // and the y/n replies, and it stops at -1, 0 or a screen number such as 2, 3 or 4.
    	    if ((authenticateState = securidClient.authenticate(userId, passcode)) == -1)
	    {
    	    	securidClient.destroy();
    	        throw new LoginException("Secuird Login failed for UserId: " + userId);
            } else if (authenticateState == 0) {
    	    	securidClient.destroy();
    	        setNextScreen(-1); //success
       	    } else { 
      	    	String replaceText = securidClient.getReplaceText(); 
    	    	if ((replaceText == null) || (replaceText.equals(""))){
    	    	    replaceText = " ";
    	    	}
    	    	// When the helper returned 4 after a "New system PIN:" line, that line is the text
    	    	// shown.
    	    	setReplaceText(3, 1, replaceText);
    	    	setNextScreen(authenticateState);
	    }
    	    
    	    // Reached both on success and when moving to another screen, so screen 4 can reuse the
    	    // ID; a LoginException above leaves the field unchanged.
    	    userTokenId = userId; //Needed to be saved for later reference
    	    break;
    	}/*End case(1) */ 

	case 2:
    	{
    	    
    	    String newpin = getToken(1);
    	    if ((newpin == null) || (newpin.equals(""))) {
    	    	securidClient.destroy();
    	    	throw new LoginException("Bad new PIN");
    	    }
    	    
    	    // Now go run newPINMode in securidHelper
    	    
    	    int PINState;
    	    // newPINMode writes the PIN and returns 0 on a pass and -1 on a rejected or failed
    	    // PIN. It returns 3 when a challenge response is asked for, or 4 with the text "New
    	    // PIN accepted" when the token code must change first.
    	    if ((PINState = securidClient.newPINMode(newpin)) == 0) {
    	    	securidClient.destroy();
    	    	setNextScreen(-1); //success
    	    } else if (PINState == -1) {
    	    	securidClient.destroy();
    	    	throw new LoginException("authentication failed, Invalid PIN was specified" );
    	    }
    	    else {
	    	    	String replaceText = securidClient.getReplaceText(); 
    	    	if ((replaceText == null) || (replaceText.equals(""))){
    	    	    replaceText = " ";
    	    	}
    	    	setReplaceText(3,1, replaceText);
    	    	setNextScreen(PINState);
    	    }
	    break;
    	}/*End case(2) */
	
	case 3:
        {
    	    
    	    // Need to get nexttkencode from UI
    	    String nexttkencode = getToken(1);
    	    if((nexttkencode == null ) || (nexttkencode.equals("")))
    	    {
    	    	securidClient.destroy();
    	    	throw new LoginException("ACCESS DENIED, Next Tokencode Bad");
    	    }
	    
    	    // Only 0 passes here: nextTokenMode reads a single reply and maps everything except an
    	    // "Authentication passed" line to -1.
    	    if(securidClient.nextTokenMode(nexttkencode)!=0)
    	    {
    	    	securidClient.destroy();
    	    	throw new LoginException("ACCESS DENIED, Next Tokencode Bad");
    	    }

	    securidClient.destroy();
            setNextScreen(-1); //success
            break;
    	    
        }/*End case(3)*/
	
        case 4:
        {
	    
	    // userTokenId is an instance field set on screen 1, so this screen needs the same Securid
	    // object that ran screen 1.
	    if (getUserTokenId()==null || getUserTokenId().equals(""))
	    {
	    	securidClient.destroy();
	    	throw new LoginException("Screen 4, Unable to get previous user login ID");
	    	
            }  
	    
	    String tc = getToken(1);
	    
	    if(tc==null || tc.equals(""))
	    {
	    	securidClient.destroy();
		throw new LoginException("ACCESS DENIED, Next Tokencode Bad");
	    }
	    
	    // The old socket is closed and a fresh connection repeats the full login dialog, with the
	    // saved user ID and the new tokencode as the passcode.
	    securidClient.destroy();
	    
	    try {
	    	securidClient = new SecuridHelper(SECURID_HELPER_PORT);
	    }catch (LoginException e) {
                throw new LoginException("Secuird.init() failed");
            } catch(Exception e) {
        	throw new LoginException("Secuird.init() failed");
            }
	    // Any answer other than 0, including another screen number, ends in the failure below.
	    if(securidClient.authenticate(getUserTokenId(),tc)==0)
	    {
	    	securidClient.destroy();
	    	setNextScreen(-1); //success
	    	break;
	    }
	    
		securidClient.destroy();
	    throw new LoginException("Secuird Login failed for UserId: " + getUserTokenId());
	    
        }/*End case(4)*/
	
        default:
        {
    	    securidClient.destroy();
    	    throw new LoginException("Unknown state");
	}
	}// end switch
	
    }// end of validate



    public String getUserTokenId()
    {
	return userTokenId;
    }


}
