package com.sun.authd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet manages HTTP login requests. It:
 * 1) Creates a session
 * 2) if user not authenticated displays auth selection menu
 * 3) if an auth method selected invokes that AuthModule's
 *    executeLogin() method.
 * 4) After login redirects to a) a trusted proxy b) the goto url
 *    c) the user's profile url
 * 
 */
public class LoginServlet extends HttpServlet {
    
    private AuthD ad;

    private String  [] cookieDomains;

    String templateDir = "/etc/opt/SUNWstnr/html_templates";
    private String profiledir;
    
    private static final String
	sccsID = "@(#)LoginServlet.java\t1.48 99/12/01 Example Corp.";
    

    public void init(ServletConfig config) throws ServletException
    {
        profiledir = config.getInitParameter("PROFILES");
	ad = AuthD.getAuth();
        
	super.init(config);

        AuthD.debug = new Debug("logs/javawebserver/sunnet/authd.log");
        AuthD.debug.setDebug(false,false);
	cookieDomains = ad.domains;
	AuthD.debug.message("FQDN: " + ad.authIpName);
        if (cookieDomains != null) {
	    for(int i = 0; i < cookieDomains.length; i++)
		AuthD.debug.message("Cookie Domains: " + cookieDomains[i]);
	}
        else { 
	    AuthD.debug.message("No Cookie Domains !");
	    // one cookie for the authd host alone
	    cookieDomains = new String[] { null };
	}

        AuthD.debug.message("AuthD initialized()");
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) 
	    throws ServletException, IOException
    {
	doGetPost(req, res);
    }
    
    public void doPost(HttpServletRequest req, HttpServletResponse res) 
	    throws ServletException, IOException
    {
	doGetPost(req, res);
    }

    private void doGetPost(HttpServletRequest req, HttpServletResponse res)
	    throws ServletException, IOException
    {
	AuthD.debug.message("\n**Received Requst**");
	
	
	// This is used to turn on/off debugging, from this host only
	String on = req.getParameter("DEBUG");
	
	if(on != null && (InetAddress.getByName(req.getRemoteAddr()).isLoopbackAddress()
			  || req.getRemoteAddr().equals(ad.authIpAddr))) {
	    if(on.equals("log")) {
		AuthD.debug.setDebug(true,true);
		System.out.println("Turning logging on");
	    }
	    else if(on.equals("on")) {
		System.out.println("Turning debug on");
		AuthD.debug.setDebug(true,false);
	    }
	    else {
		System.out.println("Turning debug off");
		AuthD.debug.setDebug(false,false);
	    }
	    return;
	}

	res.setHeader("Pragma", "no-cache");

	printCookies(req);
	
	// is usr going through a fw
	if (!validateServerName(req,res)) {
	    return;
	}

	// is usr going through a fw reload
	if (checkForSpecial(req,res)) {
	    return;
	}
	
	Session session = ad.getSession(req);

	if (!validateSpecial(req,res,session)) {
	    return;
	}
	
	// is the user coming back from conforting message of trusted proxy login
	// do they want to route back into the gateway as the same uid or another ?
	if (reactivateSession(session,req,res)) {
	    return;
	}

	// is the user trying to logout
	if (logoutSession(session,req,res)) {
	    return;
	}

	// Whew, ok, now for session lookup
	if (session == null) {
	    session = createSession(res);
	    if (session == null) {
		res.sendError(HttpServletResponse.
			      SC_INTERNAL_SERVER_ERROR,
			      "Cannot create session");
		return;
	    }
	}
    
	// ok, we have a session now. It's active or not.
	// let's see if we need to collect credentials for this session,
	// i.e. pick the auth method and do login for it.

	String auth;
	Authenticator authme = null;
	
	// get uri
	String uri = req.getPathInfo();
	
	AuthD.debug.message("URL: " + uri);
	
	// which path appen ?
	if(uri == null || uri.equals("/")) {
	    uri = "/default";
	    AuthD.debug.message("Setting URL to : " + uri);
	}
	
	// uri starts with a /
	auth = uri.substring(1);

	AuthD.debug.message("AuthMethod: " + auth);
	
	if (auth != null && !auth.equals("default") ) {
	    authme = ad.getAuthenticatorForName(auth,session);
	    if (auth.equals(ad.adminAuthName)
		    && authme == null){
	        AuthD.debug.message("AdminLogin src: " +
                    req.getRemoteAddr() + " auth: " + ad.authIpAddr);
		authme = ad.getAuthenticatorForAdmin(session);
	    } 
	}

	if (authme == null && !auth.equals("default") ) {
	    res.sendError(HttpServletResponse.SC_NOT_FOUND,
			  "The authentication method was not specified " );
	    return;
	}
        else {
	    AuthD.debug.message("Auth method:");
	}

	String getGoto = req.getParameter("goto");
	if (getGoto != null && !getGoto.equals("")) {
            // we want to go to this url, don't remember admin logins
            if (getGoto.indexOf("/login/" + ad.adminAuthName) == -1) {
	    	session.putProperty("session.goto", getGoto);
            }
	    // remember admin logins 
	    if (getGoto.indexOf("/console") > -1) { 
	 	session.putProperty("session.admin", "true");
	    }
	}
	else {
	    getGoto = session.getProperty("session.goto");	
	    AuthD.debug.message("no goto param get it form session->"+getGoto);	
	    if (getGoto != null && !getGoto.equals("")) {
                if (getGoto.indexOf("/login/" + ad.adminAuthName) > -1) {
                    getGoto=null;
                }
	    }
	}
	
	AuthD.debug.message("Redirect (goto) after login to: " + getGoto);
	
	// if not defined auth method and if no auth in progress 
	// display a menu to the user.

	if (!session.isActive() && auth.equals("default")) { 
	    // inactive session & default page 
            // test to see if only one auth method
	    
	    int count = ad.getAuthenticatorCount();
            if (count == 1) {
                // only one auth method, skip the screen and go to it.
                
                Enumeration authNames = ad.getAuthenticators();
                String authName = (String) authNames.nextElement();
                
                authme = ad.getAuthenticatorForName(authName,session);
                if (authme == null) {
                    res.sendError(HttpServletResponse.SC_NOT_FOUND,
                                  "The authentication method could not be started");
                    return;
                }
            }
	    else if(count > 1) {

		// More than one auth method the user gets the menu.
		
		displayAuthMenu(req, res, session);
		return;
	    }
            else {
                // no auth method.
                res.sendError(HttpServletResponse.SC_NOT_FOUND,
                              "The server can not find any authentication methods " +
                              "to use to authenticate you.");
                return;
            }

	}

	if(!session.isActive()) {
	    AuthD.debug.message("Session Inactive login calling Auth: " +
                                authme.getName() + ".executeLogin");
            try {
                // invoke the selected auth methods executeLogin() method.
                String uid = authme.executeLogin(session,req,res);

                if(uid == null) {
                    // responded to user....done
                    AuthD.debug.message("Auth method returned in progress");
                    return;
                }
                // we got a uid back, so auth succeeded
		if( session.getProperty("session.reactivate") != null) {
		    if ( !session.getUid().equals(uid)) {
                        // Uh oh, they want to login with another uid
                        // get rid of this session and create a new one
                        session.deactivate();
			session = createSession(res);
			if(session == null) {
			    // ok this is bad, we should never have null
			    // fail with exception
			    throw(new Exception("Cannot create session"));
			}
			session.setUid(uid);
			session.activate();
			AuthD.debug.message("New session: "+ session.toString());
		    }
		    else {
			session.removeProperty("session.reactivate");
			session.reactivate();
			AuthD.debug.message("Reactivate session: " +
			    		session.toString());
		    }
		}
		else {
		    session.setUid(uid);
		    // activate the new valid session
		    session.activate();
		}
		AuthD.debug.message("Login success activate session: " +
		    		session.toString());
		// we always clear goto
		session.putProperty("session.goto","");
                session.putProperty("session.status","trusted");
            }
            catch (Exception e) {
                e.printStackTrace(System.out);
                res.sendError(HttpServletResponse.
                              SC_INTERNAL_SERVER_ERROR, e.toString());
                return;
            }
        }

        // a valid session exists so now determine an appropriate redirect
        // mechanism.

        if (session.isActive()) {
            authRedirect(req,res, session, getGoto);
        }
        else {
            res.sendError(HttpServletResponse.
                          SC_INTERNAL_SERVER_ERROR,
                          "Session never activated");
        }
    }

    void authRedirect(HttpServletRequest req,HttpServletResponse res,
                      Session session, String getGoto) throws IOException {
        if(ad.trustedProxyHack != null) {
            // we are using a trusted server to route back in

            String userAgent =  req.getHeader("User-Agent");

            // admins and MSIE browsers don't use the trusted proxy
	    if(session.getProperty("session.admin") == null
               && (userAgent == null || userAgent.indexOf("MSIE") == -1)
	       && session.getProperty("session.status").equals("trusted") ) {

                // ok it's a normal user, so send em to the trusted proxy.

		String redirectUrl= AuthD.getAuth().trustedProxyHack +
					       "/login/defaultYYY" + session.getId();
		AuthD.debug.message("Sending special redirect to :" + redirectUrl);
                res.sendRedirect(redirectUrl);
		session.putProperty("session.status","");	
		return;
	    }
        }

 	// we're going to goto carried from end users req, if it stays with us
        if(getGoto != null && !getGoto.equals("") && isOwnUrl(getGoto)) {
            session.putProperty("session.goto", "");
            // need to redirect to the new url
            AuthD.debug.message("Active session redirect from goto param: " +
	        getGoto);
            res.sendRedirect(getGoto);
            return;
        }	
		
	String defUrl = session.getProperty("user.url");
	
	if(ad.trustedProxyHack != null && defUrl != null) {
	    // using a trusted server so dummy up new url with tp string
	    // prepended and /servlet
            // otherwise just use the defUrl as is ie other direction out of fw	
	    int index = defUrl.indexOf("/servlet/SNDesktop");
	    if(index != -1) {
		defUrl = ad.gatewayURL + "/"+
	                            ad.authURL + defUrl.substring(index);
	    }
	    else {
	        defUrl =  ad.gatewayURL + "/"+ defUrl;
	    }	
	}
	if(defUrl != null) {
	    // need to redirect to the new url
	    AuthD.debug.message("Active session redirect from profile: " +
	        defUrl);
	    res.sendRedirect(defUrl);
	    return;
	}
	
	res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
		      "No default redirect page");
    }

    boolean validateSpecial( HttpServletRequest req, HttpServletResponse res,Session session)
       throws IOException {
        // get uri
        String uri = req.getPathInfo();
        // ok there is a trusted proxy running in front of this authd
        // session cookie we're trying to set has NOT been set
        // so prompt user with warning and a way to complete the setting
        // and also retain the trusted proxy.

        if(uri != null && uri.startsWith("/defaultYYY")) {
            AuthD.debug.message("validateSpecial URL: " + uri);
            String sid = uri.substring(uri.indexOf("YYY") +3, uri.length());
            AuthD.debug.message("validateSpecial sid: " + sid);

            // if sid equals cookie
            Cookie cookies[] = req.getCookies();
            String name;
            String value;
            if (cookies != null) {
                for (int i = 0; i < cookies.length; i++) {
                       name = cookies[i].getName();
                       value= cookies[i].getValue();
                       AuthD.debug.message("check:"+name+"="+value);
		       if(name.equals(ad.cookieName) && value.equals(sid)) {
                           AuthD.debug.message("validateSpecial VALIDATED");
			   authRedirect(req,res,session, null);
	 		   return false;
		       }
                }
            }

            File file = new File(templateDir,"login_trustProxy_warning.html");

            if(!file.canRead()) {

                res.sendError(HttpServletResponse.SC_NOT_FOUND,
                              file + ": not found");
                return false;
            }

            res.setContentType("text/html");
            PrintWriter out = res.getWriter();

            StreamSubstituter ts = new StreamSubstituter();
            ts.define("XXspecialXX",
                      ad.gatewayURL+ "/" + ad.authURL);
            ts.filter(file,out);

            out.close();
            return false;
        }
	return true;
    }

    boolean checkForSpecial( HttpServletRequest req, HttpServletResponse res)
       throws IOException {
	// get uri
        String uri = req.getPathInfo();
	// only a trusted proxy's image sets the cookie this way
	if(uri != null && uri.startsWith("/defaultXXX") && ad.trustedProxyHack != null) {
	    AuthD.debug.message("Special URL: " + uri);
            String sid = uri.substring(uri.indexOf("XXX") +3, uri.length());
	    AuthD.debug.message("Special sid: " + sid);

	    // ok resend cookie then send em a gif
	    Cookie c = new Cookie(ad.cookieName, sid);
	    c.setPath("/");
	    res.addCookie(c);

	    ServletOutputStream out = res.getOutputStream();
	    try {
           	returnFile("/etc/opt/SUNWstnr/html_templates/special.gif", out);
	    }
	    catch (Exception e) {
		   AuthD.debug.message("Exception "+e);
	    }
	    return true;
	}
	return false;
    }

    Session createSession(HttpServletResponse res) {
	Session session = null;
	try  {
	    session = ad.newSession();
	    AuthD.debug.message("AuthD() creating new session: " +
		    session.getId());
	}
	catch (ProfileException pe) {
	     pe.printStackTrace(System.out);
	     return null;
	}
	
	for(int i = 0; i < cookieDomains.length; i++){
	   Cookie c = new Cookie(ad.cookieName, session.getId());
	   if(cookieDomains[i] != null) c.setDomain(cookieDomains[i]);
	   c.setPath("/");
	   res.addCookie(c);		    
        }
	return session;
    }

    // Is url relative, or on the authd host or a host in the cookie domains ?
    boolean isOwnUrl(String url) {
	String host;
	try {
	    host = new URI(url).getHost();
	}
	catch (URISyntaxException e) {
	    return false;
	}
	if(host == null)
	    return url.startsWith("/") && !url.startsWith("//");
	if(host.equalsIgnoreCase(ad.authIpName))
	    return true;
	for(int i = 0; i < cookieDomains.length; i++) {
	    if(cookieDomains[i] != null
	       && host.toLowerCase().endsWith(cookieDomains[i].toLowerCase()))
		return true;
	}
	return false;
    }

    public boolean
    validateServerName(HttpServletRequest req, HttpServletResponse res) throws IOException {
	
	String host = req.getHeader("Host");

	// Requests addressed to the gateway's IP address are accepted as is.

	if(host != null && host.startsWith(ad.gatewayIpAddress)) {
	    AuthD.debug.message("Ip addr is gateway");
	    return true;
	}

	if(host == null || host.length() < 1) {
	    return true;
	}

	int numPeriods = 0;
	int numLetters = 0;
	for (int i=0; i < host.length(); i++ ) {
	    char c = host.charAt(i);
	    if (c == '.') {
		numPeriods++;
	    }
	    if (java.lang.Character.isLetter(c)) {
		numLetters++;
	    }
	} 
	
	// not a fully qualified host name, redirect to the fqdn
	if((numLetters == 0) || (numPeriods < 2)) {
	 
	    StringBuffer buf = new StringBuffer();
	    String scheme = req.getScheme();
	    int port = req.getServerPort();
	    
	    buf.append(scheme);
	    buf.append("://");
	    buf.append(ad.authIpName); // use this fqdn from ad
	    
	    if ((scheme.equals("http") && (port != 80)) ||
		(scheme.equals("https") && (port != 443)) ) {
		
		buf.append(":");
		buf.append(port);
	    }
	    
	    // add path to URL
	    String s;
	    if ((s = req.getServletPath()) != null) buf.append(s);
	    if ((s = req.getPathInfo()) != null) buf.append(s);
	    if ((s = req.getQueryString()) != null) {
		buf.append("?");
		buf.append(s);
	    }
	    
	    res.sendRedirect(buf.toString());	
	    return false;
	} 
	else return true;
    }

    void printCookies(HttpServletRequest req) {
	
	Cookie cookies[] = req.getCookies();

	if(cookies == null) {
	    AuthD.debug.message("No Cookie in header");
	    return;
	}

	for(int i = 0; i < cookies.length; i++) {
	    AuthD.debug.message("Cookie:" + 
	                   cookies[i].getName() + cookies[i].getValue());
	}
    }
    // Is the session invalid but have an authd session cookie
    boolean reactivateSession(Session session, 
	    HttpServletRequest req, HttpServletResponse res) throws IOException {
	if(session != null 
	    && session.isActive() == false
	    && session.getProperty("session.uid") != null
	    && session.getProperty("session.reactivate") == null) {	
	    
	    // it contains an old but valid uid, ask them if go to gw
	    
	    session.putProperty("session.reactivate", "true");
	    
	    AuthD.debug.message("Send reauth menu for inactive valid session: " +
		    session.getId());
	    
	    File file;
	    
	    // See if a "normal" or "admin" reauth menu is wanted
	    if(session.getProperty("session.admin") != null)
		file = new File(templateDir,"login_reauth_admin.html");
	    else
		file = new File(templateDir,"login_reauth_menu.html");

	    if(!file.canRead()) {
		res.sendError(HttpServletResponse.SC_NOT_FOUND,
			file + ": not found");
		return true;
	    }
	    
	    res.setContentType("text/html");
	    PrintWriter out = res.getWriter();
	    
	    StreamSubstituter ts = new StreamSubstituter();
	    ts.filter(file,out);
	    
	    out.close();
	    return true;
	}
	return false;
    }

    // has the session been logged out ?
    boolean logoutSession( Session session, HttpServletRequest req, HttpServletResponse res)
       throws IOException {

        // if the users wants to logout and not login or admin
	// see if the request matches the servlet name, this assures no
	// mismatching

	if(!(req.getServletPath().toLowerCase().indexOf("/login") >= 0)) {
	    // were asking for logout servlet

	    AuthD.debug.message("/logout deactivate session null out cookies" );
	    if(session != null) session.deactivate();

	    for(int i = 0; i < cookieDomains.length; i++) {

                Cookie c = new Cookie(ad.cookieName, "*LOGOUT*");
                
                if(cookieDomains[i] != null) c.setDomain(cookieDomains[i]);
                c.setPath("/");
		// Setting a maxAge of 0 will cause the
		// cookie to be deleted.
		c.setMaxAge(0);
		
                res.addCookie(c);
            }
	

	    // Logout from admin or user 
	
	    String uid = (session != null) ? session.getUid() : null;

	    // get uri
	    String uri = req.getPathInfo();

	    File file = null;

	    if(uri != null && uri.toLowerCase().indexOf("/admin") > -1) {
		if(uri.toLowerCase().indexOf("/adminfail") > -1){
		    file = new File(templateDir,"access_fail_admin.html");
		    ad.logIt("Admin Authorization Failed UserId: "
		        + uid);
		}
		else {
		    file = new File(templateDir,"logout_admin.html");
		    ad.logIt("Admin Session Logout UserId: "
		        + uid);
		}
	    }
	    else  {
		file = new File(templateDir,"logout.html");
		ad.logIt("Session Logout UserId: " + uid);
	    }
	    if(!file.canRead()) {
		res.sendError(HttpServletResponse.SC_NOT_FOUND,file + 
			       ": not found");
		return true;
	    }    
	    
	    res.setContentType("text/html");
	    PrintWriter out = res.getWriter();
	    
	    StreamSubstituter ts = new StreamSubstituter();
	    ts.filter(file,out);
	    
	    out.close();
	    return true;
	}
	return false;
    }

    void displayAuthMenu(
	HttpServletRequest req,
	HttpServletResponse res,
	Session session
	)
	    throws IOException
    {
	File file = new File(templateDir,"login_menu.html");
	
	if(!file.canRead()) {
	    res.sendError(HttpServletResponse.SC_NOT_FOUND,
			  file + ": not found");
	    return;
	}
	
	String servletPath = req.getServletPath();
	
	StringWriter rows = new StringWriter();
	PrintWriter pw = new PrintWriter(rows);
	
	// offer authenticators defined in server config
	// for each module a row must be built to include in the
	// menu. The row in HTML will point to a specific "auth method"
	// uri that will invoke a specific module. Builds all the rows
	// and passes them via the StreamSubstituter as the "rows"
	// parameter of login_menu.html.

	Enumeration authNames = ad.getAuthenticators();
	while(authNames.hasMoreElements()) {
	    
	    String name = (String) authNames.nextElement();
	    
	    pw.println("    <TR>");
	    pw.println("     <TD ALIGN=\"CENTER\">");
	    pw.println("      <A HREF=\"" + servletPath + "/" + name + "\" TARGET=\"_top\">" + name + "</A>");
	    pw.println("     </TD>");
	    pw.println("     <TD>");
	    pw.println("      " + name + " Authentication");
	    pw.println("     </TD>");
	    pw.println("    </TR>");
	}
	pw.close();
	
	res.setContentType("text/html");
	PrintWriter out = res.getWriter();

	StreamSubstituter ts = new StreamSubstituter();
	ts.define("rows",rows.toString());
	ts.filter(file,out);
	
	out.close();
    }


    public void returnFile(String filename, OutputStream out) 
	    throws FileNotFoundException, IOException 
    {
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(filename);

            // creating byte buffer
            byte[] readBytes = new byte[4096];

            int read = -1;
            // read bytes till the end and write them to the output stream
            while((read = fis.read(readBytes)) != -1)
                out.write(readBytes,0,read);
	
        } finally {
            if(fis != null)
                fis.close();
        }
    }

    
    public String getServletInfo()
    {
        return "Manages HTTP login processing for authd";
    }
}
