/*
 * Prints debug messages only once setDebug has turned debugging on. Each message goes either to
 * standard output or, with a timestamp, to the end of the named file. If writing the file fails,
 * the message goes to standard error instead.
 */
package com.sun.authd;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * Debugging conveniencies.
 */
public class Debug {

    private String fileName;
    private boolean debug = false;
    private boolean logDebug = false;
    private RandomAccessFile logFile;
    private static final String sccsID =
	"@(#)Debug.java\t1.2 99/03/24 Example Corp.";	

    public Debug(String fileName) {
	this.fileName = fileName;
    }

    public synchronized void message(String str) {

	if (!debug)
		return;

	if (logDebug) {
	    Date today = new Date();
	    try {
		// The file is reopened for each message, and the seek to its length makes every write
		// append rather than overwrite earlier lines.
		logFile = new RandomAccessFile(fileName, "rw");
		logFile.seek(logFile.length());

		logFile.writeBytes(today.toString() +": ");
		logFile.writeBytes(str + "\n");

		logFile.close();
	    } catch(IOException e) {
	      	System.err.print(today.toString() + ": ");
		System.err.print(str + "\n");
	    }
	} else {
	    System.out.println(str);
        }
    }

    /**
     * Both flags start false, and logDebug has no effect while debug is false.
     */
    public void setDebug(boolean debug, boolean logDebug) {
	this.debug = debug;
	this.logDebug = logDebug;
    }
}
