package com.sun.acm;

import com.sun.authd.Session;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The access policy. Its rules are a properties file that maps a uid to the permissions it has,
 * such as "read:JDOE write:JDOE"; '*' in place of the id grants every id. The entry named by the
 * policy class applies to uids that are not listed.
 */
public class PolicyExecutor {

    private static PolicyExecutor _pe = new PolicyExecutor();
    private Properties _rules = new Properties();
    private String _policyClass;

    public static PolicyExecutor getPolicyExecutor() {
	return _pe;
    }

    public synchronized void loadPolicy(String policyClass, String policyUrl)
	throws FileNotFoundException {
	Properties rules = new Properties();
	try {
	    InputStream in = new URL(policyUrl).openStream();
	    try {
		rules.load(in);
	    } finally {
		in.close();
	    }
	} catch (FileNotFoundException e) {
	    throw e;
	} catch (IOException e) {
	    throw new FileNotFoundException(policyUrl + ": " + e);
	}
	_rules = rules;
	_policyClass = policyClass;
    }

    /**
     * Throws unless the rules grant the permission ("read:X" or "write:X") to the uid of the
     * session. A session that is not active, or has no uid, gets nothing.
     */
    public synchronized void verifyAccess(Session session, String permission)
	throws AuthorizationException {
	String uid = session.getUid();
	if (!session.isActive() || uid == null)
	    throw new AuthorizationException("No active login for " + permission);

	String granted = _rules.getProperty(uid);
	if (granted == null && _policyClass != null)
	    granted = _rules.getProperty(_policyClass);
	if (granted != null) {
	    int colon = permission.indexOf(':');
	    String anyId = permission.substring(0, colon + 1) + "*";
	    StringTokenizer st = new StringTokenizer(granted);
	    while (st.hasMoreTokens()) {
		String p = st.nextToken();
		if (p.equalsIgnoreCase(permission) || p.equals(anyId))
		    return;
	    }
	}
	throw new AuthorizationException(uid + " may not " + permission);
    }
}
