package com.sun.login.radius;

import com.sun.authd.LoginException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * RadiusHelper
 */
public class RadiusHelper 
{
    /**
     * A read that waits longer than this throws SocketTimeoutException, an IOException, so a
     * silent daemon makes the exchange return -1.
     */
    protected static final int DAEMON_TIMEOUT_mS = 31000; // 31 second timeout
    /**
     * Caps the lines read in one exchange, so a daemon that sends only unrecognized lines still
     * ends with -1 after 200 reads.
     */
    private final int MAXLOOP = 200;

    private Socket sock;
    private BufferedReader reader;
    private PrintWriter writer;
    private String replaceText;
    // what the last read brought after its first line
    private String pending = "";

    public RadiusHelper(int port) throws LoginException
    {
        try {
            sock = new Socket("127.0.0.1", port);
            sock.setSoTimeout(DAEMON_TIMEOUT_mS);
            reader = new BufferedReader(new InputStreamReader(
                                            sock.getInputStream()));
            // Autoflush makes each println send its line at once.
            writer = new PrintWriter(sock.getOutputStream(), true);
        } 
        catch (UnknownHostException e) {
            throw new LoginException("Don't know about host: 127.0.0.1.");
        } 
        catch (IOException e) {
            throw new LoginException("io exception trying to connect to Radius service");
        }

        
    }
    protected synchronized int do_write(String message) 
    {
        writer.println(message);
        writer.flush();
        // The returned count excludes the newline that println adds.
        return(message.length());
    }

    public String do_read(int length) throws IOException {
	String got="";
	// One line a call: when a read brings several, the rest waits in pending for the next
	// call. The end of the stream gives "".
	if (pending.length() == 0) {
            char[] buffer = new char[254];
            // length must not exceed 254, the buffer size, and callers pass 254. A single read may
            // bring part of a line or several lines.
            int n = reader.read(buffer,0,length);
            if (n == -1)
                return (got);
            pending = new String(buffer, 0, n);
	}
	// eol is the index just past the first newline, or 0 when there is none, in which case the
	// whole partial chunk is returned. For example, "Enter password:\nEnter server 1:" yields
	// "Enter password:\n" and keeps the rest in pending.
	int eol = pending.indexOf('\n') + 1;
        got = (eol == 0) ? pending : pending.substring(0, eol);
	pending = pending.substring(got.length());
        return (got);
    }

    public int authenticate(String uid, String password, String server, 
                            String backupServer, String secret) 
    {
        String rs;
        // 1000 means no result yet and keeps the loop running; only a result line or the loop cap
        // changes it.
        int res = 1000, loopcnt = MAXLOOP;

        do {
            rs = "";
            try {
                rs = do_read(254);
            } 
            catch (IOException ce) {
                return(-1);
            }

            // An empty string means the daemon closed the stream.
            if (rs.length() == 0) {
		return(-1);
            }
	
	    // Answering a prompt leaves res at 1000, so the loop reads the next line.
	    if (rs.startsWith("Enter Radius login:")) {
                do_write(uid);
	    } else if (rs.startsWith("Enter password:")) {
                do_write(password);
            }	 
	    else if (rs.startsWith("Enter server 1:")) {
                do_write(server);
	    } 
	    else if (rs.startsWith("Enter server 2:")) {
                do_write(backupServer);
	    } 
	    else if (rs.startsWith("Enter shared secret:")) {
                do_write(secret);
	    }
            else if (rs.startsWith("CHALLENGE_MSG: ")) {
                // 15 is the length of the "CHALLENGE_MSG: " prefix; the trimmed remainder is kept
                // for getReplaceText.
                replaceText = rs.substring(15).trim();
            } 
            else if (rs.startsWith("Enter Challenge Response:")) {
                // A challenge prompt ends the exchange with 2 and leaves the socket open for
                // challengeResponse.
                res = 2;    
            } 
            else if (rs.startsWith("Access challenge passed")) {
                res = 0;
            } 
            else if (rs.startsWith("Authentication passed")) {
                res = 0;
            } 
            else if (rs.indexOf("Access denied") != -1) {
                // Unlike the other result lines, this text is matched anywhere in the line, not
                // only at its start.
                res = -1;
            }
            else if (rs.startsWith("Access challenge failed")) {
                res = -1;
            }
            else if (rs.startsWith("authentication failed")) {
                res = -1;
            }
            else if (rs.startsWith("unknown return code ")) {
                res = -1;
            }
            else if (rs.startsWith("Processing timed-")) {
                res = -1;
            }
            else if (rs.startsWith("Processing erro")) {
                res = -1;
            }
            loopcnt--;  
            // The cap takes effect only when no result arrived on the last allowed read.
            if (loopcnt == 0) 
		res = -1;
	} while (res == 1000);
	return(res);
    }
    
    public int challengeResponse(String uid) 
    {
	String rs;
        int res = 1000, loopcnt = MAXLOOP;
        // The response is sent first, and the daemon's reply lines are read afterwards.
        do_write(uid);
            
        do {
            rs = "";
            try {
                rs = do_read(254);
            } 
            catch (IOException ce) {
                return(-1);
            }
            
            if (rs.length() == 0) {
                return(-1);
            }
            
	    // Now check for each expected string 
	    // from the radius helper daemon
	    // they should be mutually exclusive

            if (rs.startsWith("CHALLENGE_MSG: ")) {
		// Stored the same way as in authenticate, so getReplaceText returns the newest challenge.
		replaceText = rs.substring(15).trim();
	    } 
            else if (rs.startsWith("Enter Challenge Response:")) {
                res = 2;    
	    } 
            else if (rs.startsWith("Access challenge passed")) {
                res = 0;
            } 
            else if (rs.startsWith("Authentication passed")) {
                res = 0;
            } 
            else if (rs.indexOf("Access denied") != -1) {
		res = -1;
	    }
            else if (rs.startsWith("Access challenge failed")) {
                res = -1;
            }
            else if (rs.startsWith("authentication failed")) {
                res = -1;
            }
            else if (rs.startsWith("unknown return code ")) {
                res = -1;
            }
            else if (rs.startsWith("Processing timed-")) {
                res = -1;
            }
            else if (rs.startsWith("Processing erro")) {
                res = -1;
            }
            loopcnt--;  
            if (loopcnt == 0)
                res = -1;
        } while (res == 1000);
	return(res);	    
    }

    public String getReplaceText()
    {
	return (replaceText);
    }

    /**
     * After the first call sock is null, so a repeated call returns before closing the socket
     * again.
     */
    protected synchronized void destroy()
    {
       	try {
            	writer.flush();	
            	writer.close();
            	reader.close();
            	if (sock == null) return;
            	sock.close();
	   	sock = null;
            }
	catch (IOException ce) {
            System.err.println("Error closing socket connetction"); 
	}
    }
}
