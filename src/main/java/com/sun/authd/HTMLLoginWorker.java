/*
 * Renders the HTML pages of a login exchange and reads back what the user submitted.
 * sendLoginScreen either fills login_template.html with form markup built by
 * buildScreenFromProperties, or streams the template named by the HTML property through an empty
 * StreamSubstituter. The form fields are named TOKEN0, TOKEN1 and so on, which are the request
 * parameters getLoginTokens later collects. The timeout and failure pages are fixed templates
 * chosen by the admin flag. All templates are read from template_dir.
 */
package com.sun.authd;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HTMLLoginWorker implements LoginWorker {

    /**
     * Base directory for every template file; all File objects below are built relative to it.
     */
    String template_dir = "/etc/opt/SUNWstnr/html_templates";

    /**
     * Reads TOKEN0 up to TOKEN(n-1) from the request, where n is #TOKENS plus #PASSWORDS from the
     * module properties, so both kinds of field share one numbering.
     */
    public String[] getLoginTokens(HttpServletRequest req, Properties props)
	throws LoginException {
	int numtokens = 0;
	int numpasswords = 0;

	String numTstr = props.getProperty("#TOKENS");
	if (numTstr != null) {
	    // A non-numeric count makes Integer.parseInt throw NumberFormatException, not
	    // LoginException.
	    numtokens = Integer.parseInt(numTstr);
	}
	String numPstr = props.getProperty("#PASSWORDS");
	if (numPstr != null) {
	    numpasswords = Integer.parseInt(numPstr);
	}

	String tokens[] = new String[numtokens + numpasswords];
	for (int i = 0; i < (numtokens + numpasswords); i++) {
	    String token = req.getParameter("TOKEN" + i);
	    // A missing parameter becomes an empty string, so the array never holds null; with both
	    // counts absent the array is empty.
	    if (token == null) tokens[i] = "";
	    else tokens[i] = token;
	}
	return tokens;
    }
    
    public void sendLoginScreen(HttpServletRequest req, HttpServletResponse resp,
				Properties props, LoginState state,
				Session session) throws LoginException {

	try {
	    File file;
	    StreamSubstituter substituter;
	    String htmlfile = props.getProperty("HTML");
	    
	    // With no HTML property the page is generated from the properties into the standard
	    // template; otherwise the named file is sent with no substitutions defined.
	    if (htmlfile == null) {
		substituter = buildScreenFromProperties(props, state, req, session);
		file = new File(template_dir, "login_template.html");
		if (!file.canRead()) {
		    throw new LoginException("Cannot Open File: " + htmlfile);
		}
	    } else {
		substituter = new StreamSubstituter();
		file = new File(template_dir, htmlfile);
		if (!file.canRead()) {
		    throw new LoginException("Cannot Open File: " + htmlfile);
		}
	    }

	    String timeout = props.getProperty("TIMEOUT"); // timeout
	    if (timeout == null) {
		// Sent as the Refresh header value, so the browser reloads the page after this many
		// seconds.
		timeout = "60";  // 60 seconds
	    }
	    resp.setHeader("Refresh", timeout);
	    resp.setContentType("text/html");
	    PrintWriter out = resp.getWriter();
	    substituter.filter(file, out);
	    out.close();
	} catch (IOException e) {
	    // Any read or write failure is reported as a LoginException with no message.
	    throw new LoginException();
	}
    }

    /**
     * Unlike sendLoginScreen, any failure here, including an unreadable template, is swallowed and
     * the method returns having written nothing.
     */
    public void sendLoginTimeout(HttpServletRequest req, HttpServletResponse resp,
				 Properties props, boolean admin) {
	File file;

	try {
	    if (admin) {
		file = new File(template_dir, "login_timeout_admin.html");
	    } else {
		file = new File(template_dir, "login_timeout_template.html");
	    }
	    
	    if (!file.canRead()) {
		throw new Exception("Cannot open file login_timeout_template");
	    }
	    
	    resp.setContentType("text/html");
	    PrintWriter out = resp.getWriter();
	    StreamSubstituter substituter = new StreamSubstituter();
	    
	    substituter.filter(file, out);
	    out.close();
	} catch (Exception e) {
	    return;
	}
    }
    
    public void sendLoginFailed(HttpServletRequest req, HttpServletResponse resp,
				Properties props, boolean admin) {
	File file;

	try {
	    if (admin) {
		file = new File(template_dir, "login_fail_admin.html");
	    } else {
		file = new File(template_dir, "login_fail_template.html");
	    }
	    
	    if (!file.canRead()) {
		throw new Exception("Cannot open file login_timeout");
	    }
	    
	    resp.setContentType("text/html");
	    PrintWriter out = resp.getWriter();
	    StreamSubstituter substituter = new StreamSubstituter();
	    
	    substituter.filter(file, out);
	    out.close();
	} catch (Exception e) {
	    return;
	}
    }
    
    /**
     * Shared by all instances; incremented under the class lock so concurrent requests each get a
     * distinct XnocacheX value.
     */
    private static long cacheHack = 0;
    /**
     * Defines the placeholders XmoduleX, XimageX, XnocacheX, XtokensX and, in some cases,
     * XXspecialXX that the login template is filtered against.
     */
    StreamSubstituter buildScreenFromProperties(Properties props, LoginState state,
						HttpServletRequest req, Session session) throws IOException {
	StreamSubstituter substituter = new StreamSubstituter();

	/* build the text for this state */
	StringWriter sw = new StringWriter();
	PrintWriter out = new PrintWriter(sw);

	int numtokens = 0;
	int numpasswords = 0;

	String numTstr = props.getProperty("#TOKENS");
	if (numTstr != null) {
	    numtokens = Integer.parseInt(numTstr);
	}
	String numPstr = props.getProperty("#PASSWORDS");
	if (numPstr != null) {
	    numpasswords = Integer.parseInt(numPstr);
	}

	String s = props.getProperty("MODULE"); // module
	if (s != null) {
	    substituter.define("XmoduleX", "/login/" + s);
	}
	s = props.getProperty("IMAGE"); // image
	if (s != null) {
	    substituter.define("XimageX", s);
	}
	/* counter that changes on every page, so the page is not served from cache */
	synchronized (HTMLLoginWorker.class) {
	    cacheHack++;
	    substituter.define("XnocacheX", Long.toString(cacheHack));
	}

	s = props.getProperty("TEXT"); // text
	if (s == null) {
	    s = "i-Planet Login Page";
	}
	out.println("<P><CODE>" + s + "</CODE></P><BR>");
	for (int i = 0; i < (numtokens + numpasswords); i++) {
	    boolean password = false;
	    // Each index needs a TOKENi or PASSWORDi property; for example #TOKENS=1, #PASSWORDS=1,
	    // TOKEN0=User, PASSWORD1=Password gives a text field TOKEN0 and a password field TOKEN1.
	    String prompt = props.getProperty("TOKEN" + i);
	    if (prompt == null) {
		prompt = props.getProperty("PASSWORD" + i);
		password = true;
	    }
	    // Only the first <REPLACE> is substituted: the prompt "Code <REPLACE>:" with replace text
	    // "42" becomes "Code 42:".
	    int replace = prompt.indexOf("<REPLACE>");
	    if (replace > -1) {
		String replace_text = state.getReplaceText(i);
		prompt = prompt.substring(0, replace) + replace_text +
			prompt.substring(replace + "<REPLACE>".length(), 
					 prompt.length());
	    }
	    out.println("<P><STRONG>" + prompt + "</STRONG><BR>");
	    if (password) {
		out.println("<INPUT TYPE=\"PASSWORD\" NAME=TOKEN" + i +
		    " SIZE=\"22\"></P>");
	    } else {
		out.println("<INPUT TYPE=\"TEXT\" NAME=TOKEN" + i +
		    " SIZE=\"22\"></P>");
	    }
	    
	}
	out.println("</CENTER>");
	out.println("<P><INPUT TYPE=\"SUBMIT\" NAME=\"Submit\" VALUE=\"Submit\">");
	// Closing the PrintWriter flushes it, so sw holds the complete markup before it is read below.
	out.close();

	/* now "commit" these changes to the substituter */
	
	substituter.define("XtokensX", sw.toString());

	// The proxy image is added only on the START screen, and only for sessions without
	// session.admin whose User-Agent lacks "MSIE"; its URL is the configured prefix,
	// "/login/defaultXXX" and the session id.
	if (AuthD.getAuth().trustedProxyHack != null) {
	    if (state.getState().equals("START")) {
		String browser = req.getHeader("User-Agent");
		if (browser == null) browser = "";
		if ((session.getProperty("session.admin") != null) || 
		    (browser.indexOf("MSIE") != -1)) {
		    // skipped for admin sessions and Internet Explorer
		} else {
		    StringWriter proxysw = new StringWriter();
		    PrintWriter proxyout = new PrintWriter(proxysw);
		    proxyout.println("<IMG ALIGN=bottom SRC=\"" +
			    AuthD.getAuth().trustedProxyHack +
			 "/login/defaultXXX" +
			    session.getId() + "\">");
		    substituter.define("XXspecialXX", proxysw.toString());
		}
	    }
	}
	return(substituter);
    }
    private final static PrintStream out = System.out;

    private final static String sccsID =  "@(#)HTMLLoginWorker.java\t1.14 99/04/02 Example Corp.";
}
