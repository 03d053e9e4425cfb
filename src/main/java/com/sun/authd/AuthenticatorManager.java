package com.sun.authd;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class registers which module will be used for each authentication
 * and the admin user. This appears to the session to be a factory.
 */
public class AuthenticatorManager {

    /**
     * Maps short class name to full class name.
     */
    Hashtable _authMethods;
    private String adminAuthModule;
    private static final String sccsID = "@(#)AuthenticatorManager.java\t1.11 99/03/24 Example Corp.";

    public AuthenticatorManager() {
        _authMethods = new Hashtable();
    }
 
    // return the names of all the registered authenticators.
    public Enumeration getAuthenticators() {
	Hashtable copyHash;
	
	// The clone is taken under the table's lock, so the returned enumeration is not affected by
	// later register or unregister calls.
	synchronized (_authMethods) {
	    copyHash = (Hashtable)_authMethods.clone();
	}

	return copyHash.keys();
    }

    public int getAuthenticatorCount() {
	return _authMethods.size();
    }
    
    //return a new authenticator instance for the given short name
    public Authenticator getAuthenticatorForName(String name) {

	String classname;

	classname = (String)_authMethods.get(name);

	if (classname == null) return null;
	// Every call builds and init()s a new instance; nothing is cached here.
	return createAuthenticator(classname);
    }

    //return a new admin authenticator instance 
    public Authenticator getAuthenticatorForAdmin() {
        return createAuthenticator(adminAuthModule);
    }

    /**
     * Load, instantiation and init failures are printed, and null is returned for them.
     */
    private Authenticator createAuthenticator(String classname) {
        Authenticator authMod = null;
        try {
            authMod = (Authenticator)(Class.forName(classname).newInstance());
            authMod.init();
        } catch (LoginException ile) {
            System.out.println("LoginException: " + ile);
            authMod = null;
        } catch (ClassNotFoundException cnf) {
            System.out.println("ClassNotFoundException: "+cnf);
        } catch (InstantiationException ie) {
            System.out.println("InstantiationException: "+ie);
        } catch (IllegalAccessException ilae) {
            System.out.println("IllegalAccessException: "+ilae);
        }
        return (authMod);
    }

    public void registerAdminAuthenticator(String modName) {
        adminAuthModule = modName;
    }
		
    /**
     * Keyed by short name: "a.b.Pw" is stored under "Pw". Registering another class with the same
     * short name replaces the earlier one.
     */
    public void registerAuthenticator(String name) {
	
	// Key by the short class name
	int ix = name.lastIndexOf('.');
	if(ix > -1) {			
	    String shortName = name.substring(ix+1, name.length());
		_authMethods.put(shortName, name);
	} else {
	    _authMethods.put(name, name);
	}
    }
    
    /**
     * Takes the short name, since that is the key.
     */
    public void unregisterAuthenticator(String name) {
	_authMethods.remove(name);
    }
    
}
