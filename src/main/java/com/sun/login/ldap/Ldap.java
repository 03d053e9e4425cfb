/*
 * Authenticates a user against an LDAP directory with two binds. A static block reads the
 * connection settings from platform.conf once per class load into static fields that every
 * instance shares. init checks those fields. validate then binds with the configured account,
 * searches for the entry whose configured attribute equals the entered user id, and binds again as
 * that entry with the entered password. Each naming failure becomes a LoginException, and only a
 * completed second bind records the id that getUserTokenId returns.
 */
package com.sun.login.ldap;

import com.sun.authd.Login;
import com.sun.authd.LoginException;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class Ldap extends Login {
	/**
	 * Stays null until validate completes both binds for this instance.
	 */
	private String userTokenId;
	/**
	 * Assigned once by the static block and shared by every instance.
	 */
	private static String server, baseDN, bindDN, bindPassword, searchFilter, ssl;
	private static int searchScope;


	
	static {
	// Any failure here, including a missing file, is only printed. server is assigned after the
	// load, so an unreadable file leaves it null and init rejects the configuration.
	try {
		File ldapConfig = new File("/etc/opt/SUNWstnr/platform.conf");
		Properties cfgProps = new Properties();

		FileInputStream in = new FileInputStream(ldapConfig);
		try {
			cfgProps.load(in);
		} finally {
			// Closing in finally releases the file even when load throws.
			in.close();
		}
		server = cfgProps.getProperty("ldap.server", "").trim();
		server = "ldap://"+server;
		System.out.println("server" + server);
		baseDN = cfgProps.getProperty("ldap.baseDN", "").trim();
		System.out.println("basedn" + baseDN);
		bindDN = cfgProps.getProperty("ldap.bindDN", "").trim();
		bindPassword = cfgProps.getProperty("ldap.bindPassword", "").trim();
		String searchScopeS = cfgProps.getProperty("ldap.searchScope", "").trim();
		// Only the exact strings OBJECT and ONE_LEVEL select narrower scopes; any other value,
		// including a blank or lowercase one, gives a subtree search.
		if (searchScopeS.equals("OBJECT")){
			searchScope = SearchControls.OBJECT_SCOPE;
		} else if (searchScopeS.equals("ONE_LEVEL")) {
			searchScope = SearchControls.ONELEVEL_SCOPE;
		} else {
			searchScope = SearchControls.SUBTREE_SCOPE;
		}
		searchFilter = cfgProps.getProperty("ldap.searchFilter", "").trim();
		// The setting names only the attribute to match, not a whole filter; validate wraps it as
		// (attribute=id), so the default turns user id user1 into (uid=user1).
		if (searchFilter.equals("")) searchFilter = "uid";
		// Only the exact value "on" makes validate request SSL.
		ssl = cfgProps.getProperty("ldap.ssl", "").trim();
		
		} catch (Exception e) {
			System.out.println("Ldap init failed " +e);
		}

	}
	
	 
	/**
	 * Constructor
	 */
	public Ldap() throws LoginException {
         }

   /**
    * Checks the LDAP settings read from platform.conf.
    */
         public void init() throws LoginException {

		// Catches both a failed config load (null server) and an empty ldap.server, which the
		// static block turned into the bare scheme.
		if (server == null || server.equals("ldap://") || baseDN.equals("")) 
			throw new LoginException("Ldap server and baseDN must be in platform.conf");

		// Rejects the case where exactly one of the two is set, such as a bindDN with a blank
		// password.
		if ((bindDN.equals("") && !bindPassword.equals("")) || (bindPassword.equals("") && !bindDN.equals("")))
			throw new LoginException("bindDN and bindPassword must either both be blank or both have values");
		System.out.println("BindDN: "+ bindDN);
		System.out.println("BindPW: "+ (bindPassword.equals("") ? "" : "********"));		
		System.out.println("searchScope: "+ searchScope);
		System.out.println("searchFilter: "+ searchFilter);
		System.out.println("SSL : "+ ssl);
		System.out.println("Ldap server: "+ server);
		System.out.println("BaseDN: "+ baseDN);
        }

/**
    * Looks up the user with the configured bind account, then binds as that user to check the password.
    */
        public void validate() throws LoginException {

		// Token 1 holds the entered user id and token 2 the password.
		String uid = getToken(1);
		String password = getToken(2);


		// Checked before any connection is made, so a blank password never reaches the second
		// bind.
		if (password.equals("") || uid.equals("")) throw new LoginException("Must enter both userId and Password");
		
                String factory = "com.sun.jndi.ldap.LdapCtxFactory";
                Hashtable env = new Hashtable(6, 0.75f);
                env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
                // The base DN is part of the URL, so the searches below pass "" as the name,
                // meaning the base entry itself.
                env.put(Context.PROVIDER_URL, server+"/"+baseDN);
                env.put(Context.SECURITY_PRINCIPAL, bindDN);
                env.put(Context.SECURITY_CREDENTIALS, bindPassword);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		if (ssl.equals("on")) env.put(Context.SECURITY_PROTOCOL, "ssl");
                	

		try {

                	// Creating the context performs the first bind with the configured account.
                	// Rejected bind credentials also surface as AuthenticationException, with the
                	// same message as a wrong user password.
                	DirContext directoryContext = new InitialDirContext(env);
			System.out.println("Bind success");
	                SearchControls searchControls = new SearchControls();
	                searchControls.setSearchScope(searchScope);
                	// An empty attribute list requests no attributes; only the entry name is
                	// needed.
                	String[] attributeIDs = { };
                        searchControls.setReturningAttributes(attributeIDs);
        		// Escaping keeps characters in the id from changing the filter; for example, id
        		// a*b becomes (uid=a\2ab) rather than a wildcard.
        		String userAttributeFilter = "("+searchFilter+"="+escapeFilterValue(uid)+")";
			System.out.println("SearchFilter: "+userAttributeFilter);
			NamingEnumeration searchResults = directoryContext.search("", userAttributeFilter, searchControls);
			directoryContext.close();
			// An empty search reaches the NoSuchElementException branch below
			if (!searchResults.hasMore()) throw new NoSuchElementException();
			// Only the first match is used; any further matches are ignored.
			SearchResult result = (SearchResult)searchResults.next();
                	/* Bind as the user to check the password */
                	Hashtable userEnv = new Hashtable(6, 0.75f);
                	userEnv.put(Context.INITIAL_CONTEXT_FACTORY, factory);
        	        userEnv.put(Context.PROVIDER_URL, server+"/"+baseDN);
			// The search result name is relative to the search base, so the base DN is appended to
			// form the full DN used as the bind principal.
			userEnv.put(Context.SECURITY_PRINCIPAL, result.getName()+", "+baseDN);
			userEnv.put(Context.SECURITY_CREDENTIALS, password);
		        if (ssl.equals("on")) userEnv.put(Context.SECURITY_PROTOCOL, "ssl");
			userEnv.put(Context.SECURITY_AUTHENTICATION, "simple");

			// The second bind checks the user's password; a wrong one throws
			// AuthenticationException, which is caught below.
			DirContext user_ctxt = new InitialDirContext(userEnv);
			// The result is discarded; only whether the search throws matters.
			user_ctxt.search("", userAttributeFilter, searchControls);
			user_ctxt.close();

		} catch (NoInitialContextException e) {
			// Raised when the provider class named in factory cannot be loaded.
			System.err.println("ERROR:  Check classpath");
			throw new LoginException("Check classpath");
		} catch (AuthenticationException e) {
			System.err.println("LDAP: id and password don't match: bad Credentials:"+ e);
			throw new LoginException("id and password don't match: bad credentials");
		} catch (NoSuchElementException e) {
			System.err.println("ERROR: userid does not exist:  check baseDN, searchScope and search filter");
			throw new LoginException(" element doesn't exist:  check baseDN, searchScope and search filter");
		} catch (NameNotFoundException e) {
                        System.err.println("ERROR:  name not found, check baseDN, searchScope and search filter");
                        throw new LoginException("name not found: check baseDN, searchScope and searchFilter");
                } catch (CommunicationException e) {
                        System.err.println("Error: communication error, check to see if the server is running, check the port # and ssl status");
                        throw new LoginException("communication error, check to see if the server is running, check the port # and ssl status");
		} catch (NamingException e) {
			// Handles the remaining naming errors. The catches above must stay before this one,
			// because their exceptions are NamingException subclasses.
			System.err.println("Problem getting attribute:" + e);
			throw new LoginException("namingException: " + e);
		}
		System.out.println("success");
                // Reached only after both binds and the user's search succeeded.
                userTokenId = uid;
        }

	/* Escapes the characters that have a special meaning in an LDAP search filter. */
	private static String escapeFilterValue(String value) {
		// Each filter special character becomes a backslash followed by its two hex digits, as
		// LDAP search filter syntax requires; other characters pass through unchanged.
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\': escaped.append("\\5c"); break;
			case '*': escaped.append("\\2a"); break;
			case '(': escaped.append("\\28"); break;
			case ')': escaped.append("\\29"); break;
			case '\0': escaped.append("\\00"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

/* Returns the user id accepted by the last successful validate. 
     */
        public String getUserTokenId() {
                return userTokenId;
        }

}
