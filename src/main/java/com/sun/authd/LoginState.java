/*
 * Holds an authenticator module's login progress: a screen cursor, a state string, a session id, a
 * module name, a timestamp and one Properties table per screen. The constructor sizes these tables
 * from ModuleProperties. For each screen it records under #TOKENS the sum of tokens and passwords,
 * and seeds each TOKENn from the screen's TOKENn or else its PASSWORDn property. Setters then
 * overwrite TOKENn with entered values, and getAllTokenValues reads them back in index order.
 * getReplaceText reads the current screen, while the token accessors take an explicit screen
 * index.
 */
package com.sun.authd;

import java.util.Date;
import java.util.Properties;

/**
 * This stores info that authenticator modules use for collecting login
 * credentials.
 *
 */

public class LoginState {

    private String state = null;

    private String sessionId;

    private String authModule;

    private int screen = 0;

    private long stateTime;

    private int numberScreens;

    private Properties[] screens;

    private static final String
	sccsID = "@(#)LoginState.java\t1.6 99/03/24 Example Corp.";
    
    public LoginState(ModuleProperties moduleProp) throws Exception {

	// build up index of token# and say what is there
	
	try {
	
	    numberScreens = moduleProp.getNumberOfScreens();
	    
	    screens = new Properties[numberScreens];
	
	    for (int s = 0; s < numberScreens; s++) {
		
		screens[s] = new Properties();
		
		Properties screenProp;
		
		screenProp = moduleProp.getScreenProperties(s);
		
		int tokens = moduleProp.getNumberOfTokens(s);
		int passwords = moduleProp.getNumberOfPasswords(s);
		
		screens[s].put("#TOKENS", 
			       String.valueOf(tokens + passwords));
		
		// Tokens and passwords share one index range, so with 2 tokens and 1 password the keys are
		// TOKEN0 to TOKEN2.
		for (int t = 0; t < (tokens + passwords); t++) {
		    String key = screenProp.getProperty("TOKEN" + t);
		    if (key == null)
			key = screenProp.getProperty("PASSWORD" + t);
		    
		    screens[s].put("TOKEN" + t, key);
		}
	    }
	} catch (Exception e) {
	    // Any failure here is rethrown as a plain Exception that keeps only the message.
	    throw new Exception(e.getMessage());
	}
    }
    
    public void setSessionId(String id) {
	sessionId = id;
    }
    
    public String getSessionId() {
	return sessionId;
    }

    public void setAuthModule(String name) {
	authModule = name;
    }

    public String getAuthModule() {
	// Null becomes "" and is stored, so later calls also return "".
	if (authModule == null) {
	    authModule = "";
	}

	return authModule;
    }

    public void setTime() {
	stateTime = (new Date()).getTime();
    }

    public long getTime() {
	return stateTime;
    }

    public int getNumberOfScreens() {
	return numberScreens;
    }

    public void setState(String value) {
	state = value;
    }

    public void setScreen(int value) {
	screen = value;
    }

    public int getScreen() {
	return screen;
    }

    public int getNextScreen() {
	// With 3 screens, screen 1 advances to 2, and 3 <= 3 returns 2. Screen 2 advances to 3, and 4
	// > 3 wraps it to 0.
	screen++;
	if ((screen + 1) <= numberScreens) {
	    return screen;
	} else {
	    // past the last screen: back to the first
	    screen = 0;
	    return 0;
	}
    }

    public String getState() {
	return state;
    }

    public void setReplaceText(int screen, int id, String replaceText) {

	screens[screen].put("REPLACE" + id, replaceText);
    }

    public String getReplaceText(int id) {
	return screens[screen].getProperty("REPLACE" + id);
    }

    // Save a token value for a "screen"

    public void setTokenValue(int screen, int token, String value) {
	// A null value is stored as "" so that reads return an empty string rather than null.
	if (value == null) {
	    screens[screen].put("TOKEN" + token, "");
	} else
	    screens[screen].put("TOKEN" + token, value);
    }

    public void setTokenValue(int screen, String token, String value) {
	if (value == null) {
	    screens[screen].put(token, "");
	} else
	    screens[screen].put(token, value);
    }

    public void setAllTokenValues(int screen, String tVal[]) {

	for (int t = 0; t < tVal.length; t++) {
	    if (tVal[t] == null) {
		screens[screen].put("TOKEN" + t, "");
	    } else
		screens[screen].put("TOKEN" + t, tVal[t]);
	}
    }
    
    public String getTokenValue(int screen, String token) {
	return screens[screen].getProperty(token);
    }
    
    public String getTokenValue(int screen, int token) {
	return screens[screen].getProperty("TOKEN" + token);
    }
    
    // Returns a String array containing token "results"
    // array begins with a 0 index!!!!!!

    public String[] getAllTokenValues(int screen) {

	String tVal[] = null;
	
	// How many tokens ?

	int tokens 
	    = Integer.parseInt(screens[screen].getProperty("#TOKENS"));
	
	// Zero tokens yields null rather than an empty array, so callers must check for null.
	if (tokens == 0) {	
	    return tVal;
	}
	
	tVal = new String[tokens];
	
	for (int t = 0; t < tokens; t++) {
	    
            if (screens[screen].getProperty("TOKEN" + t) != null) {
		tVal[t] = screens[screen].getProperty("TOKEN" + t);
	    }
	    else {
		// Absent entries are returned as "" so each array slot is non-null.
		tVal[t] = "";
	    }
	}
		
	return tVal;
    }
}
