/*
 * Authenticates a user through a RADIUS helper service on the local machine, driven by the login
 * framework's current state. A static block loads the server names, the shared secret and the
 * helper port from platform.conf into fields shared by all instances, and marks the class invalid
 * if loading fails. init opens one RadiusHelper connection per instance. In state 1, validate
 * gathers the user id, password, servers and secret from the tokens, falling back to
 * platform.conf, and sends them; in state 2 it sends a challenge response over the same
 * connection. A helper result of 0 ends the login, -1 fails it, and a higher value selects the
 * next challenge screen.
 */
package com.sun.login.radius;

import com.sun.authd.Login;
import com.sun.authd.LoginException;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Radius 
 */
public class Radius extends Login  
{
    /**
     * The static block overwrites this from radiusHelper.port; the default applies when that key
     * is absent.
     */
    public static int RADIUS_HELPER_PORT = 7944;
    public static final String DEFAULT_RADIUS_HELPER_PORT = "7944";
    private String userTokenId;

    private static String server1, server2;
    private static String sharedSecret;

    private RadiusHelper radiusClient;
    /**
     * Cleared when platform.conf cannot be read or the port is not a number; init then refuses to
     * connect.
     */
    private static boolean _valid = true;

    private static final String sccsID = "@(#)Radius.java\t1.12 99/07/26 Example Vendor";
    
    static {
	try {
	    File radiusConfig = new File("/etc/opt/SUNWstnr/platform.conf");
	    Properties props = new Properties();
            FileInputStream in = new FileInputStream(radiusConfig);
            try {
                props.load(in);
            } finally {
                in.close();
            }
            // A missing setting stays null rather than empty, and validate tests for null.
            server1 = props.getProperty("radius.server1", null);
	    server2 = props.getProperty("radius.server2", null);
            // An empty second server falls back to the first. A missing one stays null, and
            // validate then reuses whichever primary it chose.
            if (server2 != null && server2.equals(""))
                server2 = server1;
            sharedSecret = props.getProperty("radius.secret", null);
	    // A non-numeric port throws NumberFormatException, which is caught below and clears
	    // _valid.
	    RADIUS_HELPER_PORT = 
                (Integer.parseInt(props.getProperty("radiusHelper.port",
                                                 DEFAULT_RADIUS_HELPER_PORT)));
        }
	catch (NumberFormatException nfe) {
	    _valid = false;
	}
	catch (Exception e) {
	    _valid = false;
	}
    }

    /**
     * Constructor
     */
    public Radius() throws LoginException 
    {
    }
    
    /**
     * Connects to the local Radius helper service.
     */
    public void init() throws LoginException 
    {
	if (_valid != true)
            throw new LoginException("Radius init failed");

        // The connection opened here stays open across validate calls, which the state 2 challenge
        // exchange depends on.
        try {
            // Start the Radius client
            // and open a stream
            radiusClient = new RadiusHelper(RADIUS_HELPER_PORT);
        } catch(LoginException le) {
	    throw new LoginException("Radius.init() failed");
        } catch(Exception e) {
	    throw new LoginException("Radius.init() failed");
        }
    }

    /**
     * Authenticates the user, or answers an access challenge, depending on the current state.
     */
    public void validate() throws LoginException 
    {
	// State 1 handles the initial login and state 2 a challenge response; any other state is
	// rejected.
	int which_state = getCurrentState();
	String uid, password;
	// The slots hold user id, password, primary server, backup server and shared secret, passed to
	// authenticate in that order.
	String tbuf[] = new String[5];
	int ntok = getNumberOfTokens();

	if (which_state == 1) {
            if (ntok < 2) {
		throw new LoginException("Need at least 2 arguments");
            }
 
            // With exactly two tokens, servers and secret all come from platform.conf.
            if (ntok == 2) {
                if (server1 == null || sharedSecret == null) {
                    throw new LoginException(
                     "Radius server and shared secret must be in platform.conf");
                } else {
                   uid = getToken(1);
                   password = getToken(2);
                   tbuf[0] = uid;
                   tbuf[1] = password;
                   tbuf[2] = server1;
                   if (server2 == null) {
                       tbuf[3] = server1;
                   } else {
                       tbuf[3] = server2;
                   }
                   tbuf[4] = sharedSecret;
                }
            } else if (ntok == 3) {
                // No shared secret provided; use the one in platform.conf
                if (sharedSecret == null) {
                   throw new LoginException(
                    "Radius shared secret must be in platform.conf");
                } else {
                   // With three tokens, the third names the primary server, where blank means
                   // server1; the secret always comes from platform.conf.
                   uid = getToken(1);
                   password = getToken(2);
                   tbuf[0] = uid;
                   tbuf[1] = password;
                   tbuf[2] = getToken(3);
                   if (tbuf[2].equals("")) {
                       if (server1 == null) {
                           throw new LoginException(
                           "Radius server host must be in platform.conf");
                       } else {
                           tbuf[2] = server1;
                       }
                   } 
                   // With no server2 configured, the primary also fills the backup slot; for
                   // example, tokens u, p, hostA put hostA in both slots.
                   if (server2 == null) {
                       tbuf[3] = tbuf[2];
                   } else {
                       tbuf[3] = server2;
                   }
                   tbuf[4] = sharedSecret;
                }
            } else if (ntok >= 4) {
                 // With four or more tokens, the fourth supplies the secret, where blank means the
                 // configured one; tokens after the fourth are ignored.
                 uid = getToken(1);
                 password = getToken(2);
                 tbuf[0] = uid;
                 tbuf[1] = password;
                 tbuf[2] = getToken(3);
                 if (tbuf[2].equals("")) {
                     if (server1 == null) {
                        throw new LoginException(
                        "Radius server host must be in platform.conf");
                     } else {
                        tbuf[2] = server1;
                     }
                 } 
                 if (server2 == null) {
                     tbuf[3] = tbuf[2];
                 } else {
                     tbuf[3] = server2;
                 }
                 tbuf[4] = getToken(4);
                 if (tbuf[4].equals("")) {
                     if (sharedSecret == null) {
                         throw new LoginException(
                         "Radius shared secret must be in platform.conf");
                     } else {
                         tbuf[4] = sharedSecret;
                     }
                 }
            } 

            // Use the Radius Client to authenticate            
            int ret = radiusClient.authenticate(tbuf[0], tbuf[1], tbuf[2],
                                                tbuf[3],tbuf[4]);
            // Results -1 and 0 both end the exchange, so the helper connection is closed in each
            // case.
            if (ret == -1) {
                radiusClient.destroy();
                throw new LoginException("Radius Login failed for UserId: " +
		tbuf[0]);
            } else if (ret == 0) {
                radiusClient.destroy();
                setNextScreen(-1);
            } else {
                // Handle Access Challenge; return integers 2.3,etc 
                String challenge = radiusClient.getReplaceText();
                // A missing or empty challenge becomes a single space, so setReplaceText always
                // receives non-empty text.
                if ((challenge == null) || (challenge.equals("")))
                    challenge = " ";
                // Any other result is the next screen number. For example, a result of 2 calls
                // setReplaceText(1, 1, text) and moves to screen 2.
                setReplaceText(ret - 1, 1, challenge);
                setNextScreen(ret);
            }
            // Reached on success or challenge; failure has already thrown.
            userTokenId = tbuf[0];
	} else if (which_state == 2) {
            // This is an Access Challenge Response transaction             
            uid = getToken(1);

            // Use the Radius Client to send the response
            int ret = radiusClient.challengeResponse(uid);

            // Uses the same result codes as state 1, over the connection that state 1 left open.
            if (ret == 0) {
                radiusClient.destroy();
                setNextScreen(-1);
            } else if (ret == -1) {
                radiusClient.destroy();
                throw new LoginException(
                    "authentication failed, Invalid PIN was specified");
            } else {
                // Handle Access Challenge; return integers 2.3,etc 
                String challenge = radiusClient.getReplaceText();
                if ((challenge == null) || (challenge.equals("")))
                    challenge = " ";
                setReplaceText(ret - 1, 1, challenge);        
                setNextScreen(ret);
            }

	} else {
            // The helper connection is closed before the unknown state is rejected.
            radiusClient.destroy();
	    throw new LoginException("Unknown state"); 
	}
    }

    // Returns the user id of the last authentication attempt. 
    public String getUserTokenId() 
    {
	return userTokenId;
    }
}
