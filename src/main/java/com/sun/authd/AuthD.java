package com.sun.authd;

import com.sun.stnr.log.Log;
import com.sun.stnr.log.LogRecord;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

//
// authd configuration, sessions and authenticators.
// Note this is a singleton class
//
public class AuthD {

    static Debug debug; 

    // Our single instance
    private static AuthD _auth = new AuthD(); 
    private SessionManager _sm;
    private AuthenticatorManager _am;
    private String _logout;
    private String _login;
    /**
     * Stays false unless the config file loads and the time limits and authenticator list parse;
     * getAuth() and the checked accessors then throw IllegalStateException.
     */
    private boolean _valid = false;
    private Properties _config;
    private String _sessionInfoDir;
    private String _defaultFile;
    private long _limCreate;
    private long _limAccess;
    private long _limLogout;
    private int _cacheSeconds;

    // Public so you can get them for other purposes if you wish

    public String cookieName;

    // authModule name for administrator
    public String adminAuthClass;
    public String adminAuthName;

    // Set from conf files
    public String logHost;
    public String loginWorkerClass;

    // Set from conf files
    public String logPort;

    // Set from conf files
    public String authIpName;

    // Resolved address of the authd host
    public String authIpAddr;

    // Set from conf files; string holds "gw1 gw2 ..." is a list
    public String fqdnGateways;

    // Set from conf files
    public String gatewayPort;

    // Best guess at the gateway URL
    public String gatewayURL;

    // Best guess at the authd URL
    public String authURL;

    // IP address of the gateway host
    public String gatewayIpAddress;

    // Domains of the authd host and the gateways
    public String[] domains;

    // Set in platform.conf
    public String trustedProxyHack;

    private static final String sccsID=
	"@(#)AuthD.java\t1.38 99/04/05 Example Corp.";

    //
    // Private for singleton
    //
    private AuthD() {

        // _am must exist before the admin authenticator is registered below.
        _sm = new SessionManager();
	_am = new AuthenticatorManager();
 	_config = new Properties();
	
	// Read in configuration
	try {
	    // If this file is missing or unreadable, or a setting used below is missing, the catch at
	    // the end leaves _valid false.
	    File file = new File("/etc/opt/SUNWstnr/platform.conf"); 		
	    FileInputStream in = new FileInputStream(file);
	    try {
		_config.load(in);
	    } finally {
		in.close();
	    }
	    loginWorkerClass=_config.getProperty("loginWorkerClass");
	    adminAuthClass =_config.getProperty("adminAuthenticator");
	    _am.registerAdminAuthenticator(adminAuthClass);
	    
	    // Short class name after the last dot, e.g. "a.b.AdminAuth" gives "AdminAuth". This
	    // matches Authenticator.getName(), so getAuthenticatorForAdmin can recognise an admin
	    // module already on the session.
	    int k = adminAuthClass.lastIndexOf(".");
	    if(k > 0)
		adminAuthName = adminAuthClass.substring(k+1);
	    else
		adminAuthName = adminAuthClass;
	    
	    authIpName = _config.getProperty("authd.host");
	    fqdnGateways = _config.getProperty("gateway.host");
	    gatewayPort = _config.getProperty("gateway.port");
	    domains = getDomains(authIpName, fqdnGateways);
	    // The first gateway of the list stands for them all. An unresolvable one lands in the
	    // outer catch and leaves _valid false. The authd host lookup below only warns.
	    String firstGateway = fqdnGateways.trim().split("\\s+")[0];
	    gatewayIpAddress = 
		InetAddress.getByName(firstGateway).getHostAddress();
	    
	    // Get parameters
	    cookieName = _config.getProperty("cookieName");
	    _logout = _config.getProperty("logout");
	    _login = _config.getProperty("login");
	    _sessionInfoDir = _config.getProperty("sessionInfoDir");
	    _defaultFile = _config.getProperty("defaultFile");
	    final String limCreateStr = _config.getProperty("limCreate");
	    final String limAccessStr = _config.getProperty("limAccess");
	    final String limLogoutStr = _config.getProperty("limLogout");
	    final String cacheSecondsStr = 
		_config.getProperty("cacheSeconds");
	    logHost = _config.getProperty("log.host");
	    logPort = _config.getProperty("log.port");
	    trustedProxyHack = _config.getProperty("trustedProxyFullURL");
	    // An empty trustedProxyFullURL is treated as unset, so callers only need to test for null.
	    if(trustedProxyHack != null && trustedProxyHack.equals(""))
		trustedProxyHack = null;
	    
	    // On failure authIpAddr stays null and initialisation carries on.
	    try {
		authIpAddr = 
		    InetAddress.getByName(authIpName).getHostAddress();
	    } catch(UnknownHostException uex) {
		System.out.println("WARNING cannot resolve authd host " + 
				   authIpName);
	    }
	    
	    // Check for missing data
	    if(cookieName != null && _logout != null &&
	       _login != null &&
	       _sessionInfoDir != null && _defaultFile != null &&
	       limCreateStr != null && limAccessStr != null &&
	       limLogoutStr != null && cacheSecondsStr != null) {
		_valid = true;
	    }
	    
	    /*
	     * Build the gateway url; the port is only added when it
	     * is not the default https port.
	     */
	    gatewayURL = 
		"https://" + firstGateway;
	    
	    if(!gatewayPort.equals("443"))  // Flesh out url for now
		gatewayURL += 
		    ":" + gatewayPort;
	    
	    // Build the authd URL with an escaped colon
	    String protocol = _config.getProperty("platform.protocol");
	    // %3A is the percent-encoded colon. Protocol "http", host "auth.x.y" and authd.port 8080
	    // give "http%3A//auth.x.y%3A8080". Https on 443 gives "https%3A//auth.x.y".
	    authURL =
		protocol + "%3A//" + authIpName;
	    if(protocol.equals("https")) {
		String sslPort = _config.getProperty("platform.ssl.port");
		if(!sslPort.equals("443"))
		    authURL += "%3A" + sslPort;
	    } 
	    else {
		String authdPort = _config.getProperty("authd.port");
		authURL += "%3A" + authdPort;
	    }
	    
	    // Final validation then set time parameters
	    if(_valid) {
		
		try {
		    // Config values are minutes, stored as milliseconds: "30" gives 30*1000*60 = 1800000.
		    _limCreate = Long.parseLong(limCreateStr)*1000*60;
		    _limAccess = Long.parseLong(limAccessStr)*1000*60;
		    _limLogout = Long.parseLong(limLogoutStr)*1000*60;
		    
		    //
		    // Cache time for clients in seconds, at least 1.
		    //
		    _cacheSeconds = Integer.parseInt(cacheSecondsStr);
		    
		    if(_cacheSeconds < 1)
			_cacheSeconds = 1;
		} catch(NumberFormatException nfe) {
		    // A single non-numeric limit makes the whole instance unusable.
		    _valid = false;
		}
	    }
	    
	    try {
		// Final wave, register authenticators
		if(_valid) {
		    String authList = _config.getProperty("authenticators");
		    // Names are whitespace-separated. A missing "authenticators" property makes the
		    // tokenizer throw NullPointerException, which the catch below turns into _valid false.
		    StringTokenizer st = new StringTokenizer(authList);
		    while(st.hasMoreTokens()) {
			String authName = st.nextToken();
			_am.registerAuthenticator(authName);
		    }
		}
	    } catch (Exception ex) {
		System.out.println("IllegalAccessException: " + ex);
		_valid = false;
	    }
	} catch (Exception ex) { _valid = false; }	
    }

    //
    // The constructor is private (singleton); this is how you
    // get the instance, not new.
    //
    public static AuthD getAuth() {
        if(_auth._valid)
	    return _auth;
	else {
	    throw new IllegalStateException("AuthD was unable to " +
	    "initialize itself, probably due to a " +
	    "misconfiguration in the config files.");
	}
    }

    /**
     * Limits are in milliseconds.
     */
    public long getLimCreate() {
        return _limCreate;
    }

    public long getLimAccess() {
        return _limAccess;
    }

    public long getLimLogout() {
        return _limLogout;
    }

    //
    // Seconds clients may cache; never below 1.
    //
    public int getCacheSeconds() {
	return _cacheSeconds;
    }

    public String getSessionInfoDir() {
        return _sessionInfoDir;
    }
            
    public String getDefaultFile() {
	return _defaultFile;
    }
	    
    public Session newSession() throws ProfileException {
        return _sm.newSession();
    }
 
    public Session getSession(String sessionId) {
	if(!_valid) {
	    throw new IllegalStateException("AuthD was unable to " +
	    "initialize itself, probably due to a " +
	    "misconfiguration in the config files.");
	}
	return _sm.getSession(sessionId);
    }
 
    //
    // Look up the session named by the session cookie of the request
    //
    public Session getSession(HttpServletRequest req) {
	if(!_valid) {
	    throw new IllegalStateException("AuthD was unable to " +
	    "initialize itself, probably due to a " +
	    "misconfiguration in the config files.");
	}
	// The servlet API returns null, not an empty array, when the request carries no cookies.
	Cookie[] cookies = req.getCookies();
	if(cookies == null)
	    return null;  // No session id
	
	Cookie cookie = null;
	
	// Don't assume they are sorted; search
	// through them for our magic cookie.
	for(int i=0; i<cookies.length && cookie == null; i++) {
	    
	    // The first cookie with the configured name wins; any later cookies with the same name are
	    // ignored.
	    if(cookies[i].getName().equals(cookieName)) {
		cookie = cookies[i];
	    }
	}
	
	if(cookie == null)
	    return null;  // No session id
	
	final String sessionId = cookie.getValue();
	if(sessionId == null)
	    return null;  // No value
	
	return getSession(sessionId);
    }

    //
    // We'll assume you want one for only this name; give us a
    // session we can tag it with.
    //
    public Authenticator getAuthenticatorForName(String name, Session session) {
	if(!_valid) {
	    throw new IllegalStateException("AuthD was unable to " +
	    "initialize itself, probably due to a " +
	    "misconfiguration in the config files.");
	}
	// The session's authenticator is reused only if its short class name matches. Otherwise a new
	// instance replaces it on the session.
	Authenticator authMod = session.getAuthenticator();

	if( authMod != null ) {
	    if(!authMod.getName().equals(name)) {
		authMod = null;
	    }
	}
	
	if(authMod == null) {
	    // Null when the name is not registered or the class cannot be created or initialised;
	    // that null is still stored on the session.
	    authMod = _am.getAuthenticatorForName(name);
	    session.setAuthenticator(authMod);
	}
	return authMod;
    }
    
    //
    // Authenticator for the administrator login; give us a
    // session we can tag it with.
    //
    public Authenticator getAuthenticatorForAdmin(Session session) {

	// Same reuse rule as getAuthenticatorForName, keyed on adminAuthName.
	Authenticator authMod = session.getAuthenticator();
	
	if( authMod != null ) {
	    if(!authMod.getName().equals(adminAuthName)) {
		authMod = null;
	    }
	}
	
	if(authMod == null) {
	    authMod = _am.getAuthenticatorForAdmin();
	    session.setAuthenticator(authMod);
	}
	return authMod;
    }
    
    public Enumeration getAuthenticators() {
	if(!_valid) {
	    throw new IllegalStateException("AuthD was unable to " +
	    "initialize itself, probably due to a " +
	    "misconfiguration in the config files.");
	}
	return _am.getAuthenticators();
    }
    
    public int getAuthenticatorCount() {
	return _am.getAuthenticatorCount();
    }

    /**
     * Splits on whitespace and returns the tokens as given, without resolving them. Null in gives
     * null out.
     */
    public String[] getGatewayIpAddrs(String gateways) {
	if(gateways == null) {
	    return(null);
	}
	StringTokenizer st = new StringTokenizer(gateways);
	String[] addrs = new String[st.countTokens()];
	int i = 0;
	while(st.hasMoreTokens()) {
	    addrs[i] = st.nextToken();
	    i += 1;
	}   
	return(addrs);
    }
	    
    //
    // Collect the last two name segments of the authd host and of
    // each gateway, without duplicates (using a hash).
    //
    public String[] getDomains(String authIp, String gateways) {
	
	// Null is returned when no name has at least two dots. An empty result array is never built.
	String[] ret = null;
	String firstAuthDPart = null;
	
	// Use this to filter domains we use
	Hashtable uniqueDomains = new Hashtable();
	
	// Cut off the last two segments of the name
	int lastDot = authIp.lastIndexOf('.');
	if(lastDot > -1) {
	    // Keeps the last two segments with a leading dot: "auth.x.y" gives ".x.y". "x.y" or "host"
	    // contribute nothing. When lastDot is 0, the search from -1 returns -1.
	    int firstDot = authIp.lastIndexOf('.', lastDot-1);
	    if(firstDot > -1) 
		firstAuthDPart = authIp.substring(firstDot);
	}
	
	if(firstAuthDPart != null) {
	    uniqueDomains.put(firstAuthDPart, firstAuthDPart);
	}
	
	// Same for each gateway name
	StringTokenizer st = new StringTokenizer(gateways);
	while(st.hasMoreTokens()) {
	    String fqdnGw = st.nextToken();
	    String firstGatewayPart = null;
	    
	    int lastDotGw = fqdnGw.lastIndexOf('.');
	    if(lastDotGw > -1) {
		int firstDotGw = fqdnGw.lastIndexOf('.', lastDotGw-1);
		if(firstDotGw > -1) 
		    firstGatewayPart = fqdnGw.substring(firstDotGw);
	    }
	    
	    // Store up and keep just unique domains
	    if(firstGatewayPart != null) {
		uniqueDomains.put(firstGatewayPart, firstGatewayPart);
	    }
	}
	
	// Take the unique names and allocate array to hand back
	
	if(uniqueDomains.size() != 0)
	    ret = new String[uniqueDomains.size()];
	
	// Hashtable order, not insertion order; callers must not rely on the authd domain coming
	// first.
	Enumeration e = uniqueDomains.elements();

	int cnt = 0;
	while(e.hasMoreElements()) {
	    ret[cnt] = (String) e.nextElement();
	    
	    cnt += 1;
	}
	
	return(ret);
    }

    public String getURLForLogout() {
        return _logout;
    }

    public String getURLForLogin() {
        return _login;
    }

    /**
     * Opens a new Log for every message. Failures inside the try are printed, not thrown.
     */
    public void logIt(String mesg) {
        if(mesg == null) { return; } // Nothing to do.

        if((logPort == null) || (logHost == null)) {
            System.out.println("log prot or log host is null don't log");
            return;
        } else {
            // A non-numeric log.port throws NumberFormatException to the caller, since this parse
            // sits outside the try.
            int portInt = Integer.parseInt(logPort);
            try {
                Log log = new Log(logHost, portInt, "AuthenticationLog");
                LogRecord lr = new LogRecord("AuthInfo=" + mesg);
                log.put(lr);
            } catch(Exception ex) {
                System.out.println("Logging exception:" + ex);
            }
        }
    }
}
