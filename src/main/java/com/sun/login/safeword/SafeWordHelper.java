package com.sun.login.safeword;

import com.sun.authd.LoginException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

/**
* SafeWord Helper is used to do the following –
* 1) Pass a request to and read back the return value from SafeWord via SafeWordDaemon (Port).<p>
*/

public class SafeWordHelper {

    /**
     * MAXLOOP caps how many reads one call makes before it gives up with -1. MAXSCREEN is only the
     * "keep reading" marker, never a real screen.
     */
    private final int MAXLOOP=100;
    private final int MAXSCREEN=1000;
    private Socket sock;
    private BufferedReader  reader ; 
    private PrintWriter writer;     

    // timeout to use for the SafewordDaemon connection
    protected static final int DAEMON_TIMEOUT_mS = 7500;
    private String replaceText;
    // what the last read brought after its first line
    private String pending = "";
	
    private static final String sccsID =
        "@(#)SafeWordHelper.java	1.4 99/05/18 Sun Microsystems, Inc.";

    /** 
     * Construct a new connection to the specified daemon port
     */
    public SafeWordHelper(int port) throws LoginException
    {
        try {
            // The daemon is reached over loopback only. A read that waits longer than
            // DAEMON_TIMEOUT_mS throws an IOException, which getChallenge and authenticate turn
            // into -1.
            sock   = new Socket("127.0.0.1", port);
                // set a timeout for reads on this socket to prevent daemon hangs
                sock.setSoTimeout(DAEMON_TIMEOUT_mS);
            reader = new BufferedReader(new InputStreamReader(sock.getInputStream()));
            writer = new PrintWriter(sock.getOutputStream(), true);
        } catch (UnknownHostException e) {
            throw new LoginException("Don't know about host: 127.0.0.1.");
        } catch (IOException e) {
            throw new LoginException("io exception trying to connect to Radius service");
        }
    }

	/**
	* Pass a request to SafeWord to via SafeWordDaemon.
	*/
	protected synchronized int do_write(String msg) 
	{
		writer.println(msg);
		writer.flush();
		// The count excludes the line terminator that println adds.
		return msg.length();
	}

	/**
	* gets back the request from SafeWord via SafeWorddaemon.
	*/
	public String do_read(int size) throws IOException
	{
		// One line a call: when a read brings several, the rest waits in pending for the next
		// call. The end of the stream gives "". A size above 254 makes read throw
		// IndexOutOfBoundsException.
		if (pending.length() == 0) {
			char[] str = new char[254];
			int n = reader.read(str, 0, size);
			if (n == -1)
				return "";
			pending = new String(str, 0, n);
		}
		int eol = pending.indexOf('\n') + 1;
		String line = (eol == 0) ? pending : pending.substring(0, eol);
		pending = pending.substring(line.length());
		return(line);
	}

		
	/**
	* This will lead the user as soon as the username is read and subsequent
	* challenge entered by user is served back by the SafeWordDaemon to the client.
	* @param userId This contains the userName
	* @return the next screen number: 0 on success, -1 on failure, 2 for the challenge response screen
	*/

	public int getChallenge(String userId) {

	    String readString="";

	    String challengeText = "";

	    int loopCounter=MAXLOOP;
	    int screenNumber = MAXSCREEN;

	    // Reads until a line gives a result: -1 for failure, 0 for passed, or 2 for the
	    // challenge-response screen. The user ID prompt is answered inline, and informational or
	    // unknown lines keep the loop going.
	    do {

		try {
		     readString=do_read(254);
		} catch(IOException e){
		    return -1;
		}

		if(readString.length() == 0) {
		     return -1;
		} else if(readString.startsWith("Enter m_UserID: ")) {
		     do_write(userId);
		     screenNumber = MAXSCREEN;
		} else if(readString.startsWith("ChallengeText = ")) {
	    	     // 16 is the length of "ChallengeText = ". For example, "ChallengeText = 12345"
	    	     // becomes "Challenge 12345".
	    	     challengeText = ("Challenge "+readString.substring(16).trim());
		     screenNumber = MAXSCREEN; 
		} else if(readString.startsWith("DialogMessage = ")) {
		     screenNumber = MAXSCREEN;
		} else if(readString.startsWith("InputPrompt = ")) {
		     //it makes sure that the screen is displayed for getting challengeResponse	
		     String inputPrompt =  readString.substring(14).trim();
		     // The challenge line must come before the prompt, or the saved challenge text is
		     // still empty here.
		     replaceText = challengeText+"<BR>"+inputPrompt;
		     screenNumber=2;
		} else if(readString.startsWith("Authentication complete, user failed ")) {
		     screenNumber = -1;
		} else if(readString.startsWith("Authentication complete, user passed ")) {
		     screenNumber = 0;
		} else screenNumber = MAXSCREEN;
			
		// After 100 reads with no result, the call ends with -1.
		if(--loopCounter == 0) {
		     screenNumber = -1;
		}

	    }while (screenNumber == MAXSCREEN);
	    return screenNumber;
	} //end of getChallenge

	/**
	* This is to carry out the authentication of the challengeResponse.
	*/

	public int authenticate(String challengeResponse) {

	    String readString="";
	    int loopCounter=MAXLOOP;
            int screenNumber = MAXSCREEN;

	    // The response is sent once, and every later line is only read.
	    do_write(challengeResponse);
	    do {

		try {
			 readString=do_read(254);
		} catch(IOException e) { 
			return -1;
		}

		if(readString.length() == 0) {
		    return -1;
		} else if(readString.startsWith("DialogMessage = ")){
		    screenNumber = MAXSCREEN;
		} else if(readString.startsWith("Authentication complete, user failed ")) {
		    screenNumber = -1;
		} else if(readString.startsWith("Authentication complete, user passed ")) {
		    screenNumber = 0;
		} else screenNumber  = MAXSCREEN;

		if(--loopCounter == 0) 
		     screenNumber = -1;

	   }while (screenNumber  == MAXSCREEN);

           return screenNumber;
    	  } //end of authenticate
 	

	/**
	*Just a simple get and gives the replace text:- a text dialog.
	*/

        public String getReplaceText() {
	     return replaceText;
	}

	/**
	* Proper way to close up a connection using a socket object.  
	*/
	protected synchronized void destroy()
	{
	    try { 
		writer.flush();
		writer.close();
    		reader.close();
		// After the first call, sock is null, so a repeat call closes the streams again and then
		// returns.
		if(sock == null)
		  return;
    		sock.close();
    		sock=null;
	    } catch (IOException e) {
		System.err.println("Error closing socket connetction");
	    }
	}

	
} // end of the class.
