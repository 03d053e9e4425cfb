/*
 * Reads one login module's screen file into a list of per-screen property sets, with each key
 * stripped of its "n." prefix and with the counts of its TOKENn and PASSWORDn keys added as
 * "#TOKENS" and "#PASSWORDS". The constructor does all the reading, and the getters only index the
 * finished list. Getters take screen indexes from 0, while the file numbers its screens from 1.
 */
package com.sun.authd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The screens of a login module, read from its screen file beside platform.conf
 * (/etc/opt/SUNWstnr/<module>.properties). Each key there starts with its screen number,
 * counted from 1: "1.TEXT", "1.TOKEN0", "1.PASSWORD1", "2.TIMEOUT", ...
 */
public class ModuleProperties {

    /**
     * Element i holds the keys of file screen i+1, so file screen 1 is getScreenProperties(0).
     */
    private Vector _screens = new Vector();

    public ModuleProperties(String name) throws LoginException {
	File file = new File("/etc/opt/SUNWstnr", name + ".properties");
	Properties all = new Properties();
	try {
	    FileInputStream in = new FileInputStream(file);
	    try {
		all.load(in);
	    } finally {
		in.close();
	    }
	} catch (IOException e) {
	    throw new LoginException("Cannot read " + file);
	}

	// Screens are taken from 1 upward, and the first number with no keys ends the list: with
	// screens 1, 2 and 4 in the file, screen 4 is never read. Each pass enumerates every key of
	// the file.
	for (int s = 1; ; s++) {
	    String prefix = s + ".";
	    Properties screen = new Properties();
	    int tokens = 0, passwords = 0;
	    for (Enumeration e = all.propertyNames(); e.hasMoreElements(); ) {
		String key = (String) e.nextElement();
		// The dot in the prefix keeps screen 1 from taking screen 10's keys, since "10.TEXT" does
		// not start with "1.".
		if (key.startsWith(prefix)) {
		    String k = key.substring(prefix.length());
		    screen.put(k, all.getProperty(key));
		    // matches() must cover the whole name, so "TOKEN0" counts but "TOKEN" and "TOKEN0X" do
		    // not; the result is how many such keys exist, not the highest index.
		    if (k.matches("TOKEN[0-9]+")) tokens++;
		    if (k.matches("PASSWORD[0-9]+")) passwords++;
		}
	    }
	    if (screen.isEmpty())
		break;
	    // The counts are stored after the scan, so a "#TOKENS" key in the file is replaced.
	    screen.put("#TOKENS", String.valueOf(tokens));
	    screen.put("#PASSWORDS", String.valueOf(passwords));
	    _screens.addElement(screen);
	}
    }

    public int getNumberOfScreens() {
	return _screens.size();
    }

    public Properties getScreenProperties(int screen) {
	return (Properties) _screens.elementAt(screen);
    }

    public int getNumberOfTokens(int screen) {
	// Reads back the count stored by the constructor, so it never parses a value taken from the
	// file.
	return Integer.parseInt(getScreenProperties(screen).getProperty("#TOKENS"));
    }

    public int getNumberOfPasswords(int screen) {
	return Integer.parseInt(getScreenProperties(screen).getProperty("#PASSWORDS"));
    }

    // Seconds a screen waits for its reply, 60 when TIMEOUT is unset
    public int getTimeout(int screen) {
	String timeout = getScreenProperties(screen).getProperty("TIMEOUT");
	// A TIMEOUT that is not a whole number after trimming throws NumberFormatException.
	return timeout == null ? 60 : Integer.parseInt(timeout.trim());
    }
}
