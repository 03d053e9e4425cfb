package com.sun.authd;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;

/**
 *  A secure random-number generator seeded from /dev/random.
 */
public class CryptoRand extends SecureRandom {
    private static final String sccsID=
	"@(#)CryptoRand.java\t1.3 99/03/24 Example Corp.";

    public CryptoRand() {
	// Seeds with 20 bytes from /dev/random. If they can't be read, an Error is thrown and
	// construction fails.
	super(getSeed(20)); // seed from /dev/random
    }

    /**
     *  Read primary random bits from "/dev/random"
     *  Theoretically produces higher-entropy bits.
     *
     *  @param nbytes	the number of bytes to read
     *  @return		a new byte array with the requested bytes
     *  @exception	IOException means cannot read /dev/random
     */
    public static byte[] getPrimaryBytes(int nbytes) throws IOException {
 	try {				// fails without /dev/random
	    byte[] buf = new byte[nbytes];
	    FileInputStream is = new FileInputStream("/dev/random");
	    // Reads byte by byte. /dev/random can block here until enough entropy is available.
	    for (int i=0; i<nbytes; i++) {
		int c = is.read();
		if (c < 0) {
		    // A short read is a failure, never a partially filled buffer. All errors reach the
		    // caller as an IOException prefixed "/dev/random: ".
		    throw new IOException("Unexpected end-of-file");
		}
		buf[i] = (byte) c;
	    }
	    is.close();
	    return buf;
        }
        catch (Exception e) { throw new IOException("/dev/random: "+e); }
    }

    /**
     * Get a specified number of bytes from the primary random device.
     *
     * @param nbytes	the number of bytes to read
     * @return		a new byte array with the requested bytes
     * @exception	Error if this machine has no readable /dev/random
     */
    public static byte[] getSeed(int nbytes) {
        try { 
	    return getPrimaryBytes(nbytes);
	} catch (Exception e) {
	    throw new Error("Failure reading random device: "+e);
	}
    }

}
