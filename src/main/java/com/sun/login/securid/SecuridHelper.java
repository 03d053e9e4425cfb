package com.sun.login.securid;

import com.sun.authd.LoginException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

/**
* SecuridHelper is used to do the following –
* 1) Open a socket connection and hook to the Server socket created by the SecuridDaemon.<p>
* 2) To pass a request to and read back the return value from Securid via Securid Daemon.<p>
* 3) To close connection.<p>
*/

public class SecuridHelper
{

    /**
     * MAXLOOP caps reads per call. The value 1000 used below is only the "keep reading" marker.
     */
    private final int MAXLOOP = 200;
    private Socket sock;
    private BufferedReader reader;
    private PrintWriter writer;

	// timeout to use for the SecurID daemon connection
     protected static final int DAEMON_TIMEOUT_mS = 7500;
    private String replaceText;
    // what the last read brought after its first line
    private String pending = "";
  

    /** 
     * Construct a new connection to the specified daemon port
     */
    public SecuridHelper(int port) throws LoginException
    {
        try {
            // The daemon is reached over loopback only. A read that waits past DAEMON_TIMEOUT_mS
            // throws an IOException, which the callers turn into -1.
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
    * Pass a request to Securid to via SecuridDaemon.
    */
    protected synchronized int do_write(String msg)
    {
        writer.println(msg);
        writer.flush();
        return msg.length();
    }

	/**
    * gets back the request from Securid via Securiddaemon.
    */
    public String do_read(int size) throws IOException
    {
        // One line a call: when a read brings several, the rest waits in pending for the next
        // call. The end of the stream gives "", and a size above 254 makes read throw.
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
        return ( line ); 
    }


	/**
	* This does all the work performed as separate function with
	* the basic Functionality built in.
	*/
	public int authenticate(String userId,String passcode)
	{

	    String readString = "";
	    int loopCounter=MAXLOOP;
            int screenNumber=1000;

	    // Answers the daemon's prompts and stops at the first result: 0 for passed, -1 for
	    // failure, 2 for the new PIN screen, 3 for the next passcode, 4 for waiting on the token.
	    // It answers "y" to the PIN-change question.
	    do {
     	    	try {
                     readString=do_read(254);
            	} catch (IOException e) {
                     return -1;
            	}

	    	if (( readString == null )||( readString.equals("") ) ) {
		     return -1;
	    	} else  if(readString.startsWith("Enter Securid login:")){ 
		     do_write(userId);
		     screenNumber  =  1000;
	    	} else  if(readString.startsWith("Enter passcode:")){ 
		     do_write(passcode);
		     screenNumber  =  1000;
	    	} else  if(readString.startsWith("Authentication passed")){ 
		      screenNumber  =  0;
	    	} else  if(readString.startsWith("Access denied")){ 
	
		      return -1;
	    	} else  if(readString.startsWith("New PIN required; continue? (y/n): ")){ 
		     do_write("y");
		     screenNumber  =  1000;
	    	}else  if(readString.startsWith("New system PIN:")){ 
		     // The system PIN line becomes the text shown on screen 4.
		     replaceText = readString;
		     screenNumber  =  4;
	    	}else  if(readString.startsWith("System generated PIN? (y/n):")){ 
	    		// Declining a system-generated PIN leads to the "Enter new PIN" prompt, which
	    		// sends the user to screen 2.
	    		do_write("n");
	   		screenNumber  =  1000;
        	} else  if(readString.startsWith("Enter new PIN, containing")){ 
		     screenNumber  =  2; //it goes then to the newPINMode
	    	} else  if(readString.startsWith("Enter next PASSCODE:")){ 
		      screenNumber  = 3; //SHOULD GO TO next PASSCODE PAGE.
        	} else  if(readString.startsWith("authentication failed")){ 
		      screenNumber  = -1;
	    	} else  if(readString.startsWith("unknown return code ")){ 
		      screenNumber = -1;
	    	} else  if(readString.startsWith("Processing timed-")) {
		      return -1;
	    	} else  if(readString.startsWith("Processing erro")) {
		      screenNumber  =  -1;
	    	} else if (readString.startsWith("Wait for the code on your token to change, then connect again with the new PIN")) {
		      screenNumber  = 4;
	    	} 

	        // After 200 reads with no result, the call ends with -1.
	        if(--loopCounter == 0) {
		     screenNumber = -1;
	    	}
	    } while (screenNumber  ==  1000);
	    return screenNumber;
	}

        
	/**
	* Gets the nexttkencode from the Screen number 3 from authenticate and do the processing.
	**/
	public int nextTokenMode(String nexttkencode)
	{
	    // One write and one read. Only "Authentication passed" gives 0, and every other reply,
	    // recognised or not, gives -1.
	    do_write(nexttkencode);
	    String readString  =  ""; 	
            int screenNumber = -1;
            try {
                  readString=do_read(254);
            } catch (IOException e) {
                System.err.println(e);
                return -1;
            }
            if (( readString.length()==0 )) {
  	        return -1;
  	    } else  	
	      if(readString.startsWith("Authentication passed")) {
                screenNumber = 0;
	    } else 
	      if(readString.startsWith("Access denied")) {
                screenNumber = -1;
	    } else 
	      if(readString.startsWith("unknown return code ")) {
                screenNumber = -1;
	    } else 
	      if(readString.startsWith("Processing timed-")) { 
                screenNumber = -1;
	    } else 
	      if(readString.startsWith("Processing erro")) {
                screenNumber = -1;
	    } else 
	      if(readString.startsWith("authentication failed")){
                screenNumber = -1;
	    } else 
	      if(readString.startsWith("Access challenge failed")){
                screenNumber = -1;
	    } else
		    screenNumber = -1;

	    return screenNumber;
        }

	/**
	*This is to carry out the task of entering the newPIN if authentication is successful.
	*/
	public int newPINMode(String newpin)
	{


	    String readString;

	    int loopCounter=MAXLOOP;
            int screenNumber = 1000;

	    // The PIN is sent once. 0 means passed, 3 asks for a challenge response, and 4 means the
	    // PIN was accepted and the user must wait for the token. Failures break out at once,
	    // before the loop-counter check.
	    do_write(newpin);
            do {
                try {
                      readString=do_read(254);
                } catch (IOException e) {
                    System.err.println(e);
                    return -1;
                }
	    
		if (( readString.length()==0 )) { 
  		    return -1;
  		} else 
		  if(readString.startsWith("Authentication passed")) {
                    screenNumber = 0;
		} else 
		  if(readString.startsWith("authentication failed")){
                    screenNumber = -1;
		    break;
		} else 
		  if(readString.startsWith("Access challenge failed")){
                    screenNumber = -1;
		    break;
		} else 
		  if( readString.indexOf("Access denied")!=-1) { 
                    screenNumber = -1;
		    break;
		} else 
	          if(readString.startsWith("Enter Challenge Response:")) {
		    screenNumber = 3;
		} else 
		  if(readString.startsWith("unknown return code ")){
                    screenNumber = -1;
		    break;
		} else 
		  if(readString.startsWith("Processing timed-")) { 
                    screenNumber = -1;
		    break;
		} else 
		  if(readString.startsWith("Processing erro")) { 
                    screenNumber = -1;
		    break;
		} else 
		  if(readString.startsWith("Access challenge failed")){
                    screenNumber = -1;
		    break;
		} else 
		  if(readString.startsWith("Wait for the code on your token to change, then connect again with the new PIN")) {
		    screenNumber=4;
		    // This text replaces whatever authenticate stored, so screen 4 shows it after a PIN
		    // change.
		    replaceText="New PIN accepted";
		} 
		  else  if(readString.startsWith("PIN must have between ")) {
                    screenNumber = -1;
		    break;
		}

		if(--loopCounter == 0) {
		     screenNumber = -1;
		}

	    } while (screenNumber == 1000);
	    return screenNumber;
    }

    /**
     * Just gets the replacetext - which finally becomes a text dialog
     */
 	public String getReplaceText()
	{
		return replaceText;
	}

	/**
	* Proper way to close up a connection using a socket object.
	*/
	public void destroy()
	{
		try {
		writer.flush();
    		writer.close();
    		reader.close();
		if(sock == null)
		  return;
    		sock.close();
    		sock = null;
		}catch(IOException e) {
		System.err.println("Error closing socket connetction");
		}
	}

	
}
