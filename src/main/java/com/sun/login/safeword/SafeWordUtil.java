package com.sun.login.safeword;

import com.sun.authd.CryptoRand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.DecimalFormat;

/**
 * Utility class for looking up and validating SafeWord(r) tokens.
 */

public class SafeWordUtil
{
    private CryptoRand crng = new CryptoRand();

	/** The port number on which the safeword event-loop runs */
    public static final int HELPER_PORT=7942;	

    private Socket sock = null;
    private BufferedReader reader = null;
    private PrintWriter writer = null;

    // timeout to use for the SafewordDaemon connection
    protected static final int DAEMON_TIMEOUT_mS = 7500;

    /**
     * Safely call out to the SafeWord daemon, with fault tolerance
     * and auto-init/retry.  the protocol consists of just one line sent and
     * one line returned.
     */
    protected synchronized String call(String line) throws IOException
    {
	// Allows three attempts. Each IOException drops the socket so the next pass reconnects, and
	// the third failure is rethrown.
	for (int i=0;;) {

	    try {

		// auto-init
		if (sock == null) {
		    sock   = new Socket("127.0.0.1", HELPER_PORT);
		    // set a timeout for reads on this socket to prevent daemon hangs
		    sock.setSoTimeout(DAEMON_TIMEOUT_mS);
		    reader = new BufferedReader(new InputStreamReader(sock.getInputStream()));
		    writer = new PrintWriter(sock.getOutputStream());
		}

		// send it out & get reply
		writer.println(line);
		// The writer was created without auto-flush, so this flush is what actually sends the
		// line.
		writer.flush();
		// readLine returns null if the daemon closed the stream: reconnect and try again.
		String reply = reader.readLine();
		if (reply == null)
		    throw new IOException("SafeWord daemon closed the connection");
		return reply;


	    }

	    // on error, safley close current socket and re-open to try again
	    catch (IOException e) {
		if (sock != null) {
		    sock.close();
		    sock = null;
		}
		if (++i > 2)
		    throw e;
	    }
	}
    }

    /**
     * Throw an IllegalArgumentException if the string "tag" doesn't comply to syntax rules.
     * Letters and digits are allowed, along with '-', '.', and ' ' to make usernames
     * flexible but safe.  At most 30 characters are allowed.
     */
    private void checkSyntax(String tagName, String tag) throws IllegalArgumentException
    {
	if (tag == null)
	    throw new IllegalArgumentException(tagName + ": null");
	int n = tag.length();
	if (n < 1)
	    throw new IllegalArgumentException(tagName + ": Empty");
	if (n > 30)
	    throw new IllegalArgumentException(tagName + ": Too long");
	for (int i=0; i<n; i++) {
	    char c = tag.charAt(i);
	    // Character.isLetterOrDigit also accepts non-ASCII letters and digits. The set excludes
	    // ':', which keeps the fields in isAuthentic separable.
	    if (!Character.isLetterOrDigit(c) && c != '-' && c != '.' && c != ' ')
		throw new IllegalArgumentException(tagName + ": Illegal character '" + c + "'");
	}
    }

    /**
     * "9 " is a literal prefix and "0000" pads to four digits, so 42 formats as "9 0042".
     */
    private static DecimalFormat challengeForm = new DecimalFormat("9 0000");

    /**
     * Notify the server of the specified user ID and return a random
     * challenge string of the form "9 nnnn", which should be retained
     * for a subsequent call to isAuthentic()
     */
    public String getChallenge(String userId) throws IOException
    {
	checkSyntax("User ID", userId);

	// The daemon's reply is not used here. The challenge number is made locally.
	call(userId);
        int p;
        do{
            p = crng.nextInt();
            // Keeping 14 bits gives 0 to 16383. Values above 9999 are drawn again rather than
            // reduced, so no number in 0 to 9999 is favoured by wrap-around.
            p &= 0x3FFF;
        }while(p > 9999);

        return challengeForm.format(p);
    }

    /**
     * Verifies a token response for the specified user given the challenge previously
     * obtained via getChallenge().
     * @param userId userId to validate
     * @param challenge the string returned from a previous call to getChallenge()
     * @param response the response string manually entered by the user based on
     * challenge.
     */
    public boolean isAuthentic(String userId, String challenge, String response)
			throws IOException, IllegalArgumentException
    {
	checkSyntax("User ID", userId);
	checkSyntax("Challenge", challenge);
	checkSyntax("Response", response);

	// For example, user "jo", challenge "9 0042" and response "123" give "jo:9 0042:123".
	String line = userId + ":" + challenge + ":" + response;
	String reply = call(line);
	// Only a reply beginning with "PASS:" counts as authentic. Every other reply gives false.
	return reply.startsWith("PASS:");
    }


    private static final String sccsID = "@(#)SafeWordUtil.java	1.2 99/03/24 Sun Microsystems, Inc.";
    


} // end SafeWordUtil
