package com.sun.authd;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Creates sessions and looks them up by id, applying the time limits of platform.conf.
 */
public class SessionManager {

    private Hashtable _sessions = new Hashtable();
    private CryptoRand _rand;

    public Session newSession() throws ProfileException {
	Properties props = new Properties();
	try {
	    FileInputStream in = new FileInputStream(AuthD.getAuth().getDefaultFile());
	    try {
		props.load(in);
	    } finally {
		in.close();
	    }
	} catch (IOException e) {
	    throw new ProfileException("Cannot read default profile: " + e);
	}

	String id;
	synchronized (_sessions) {
	    if (_rand == null)
		_rand = new CryptoRand();
	    do {
		byte[] bytes = new byte[16];
		_rand.nextBytes(bytes);
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
		    buf.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
		id = buf.toString();
	    } while (_sessions.get(id) != null);
	    Session session = new Session(id, props);
	    _sessions.put(id, session);
	    return session;
	}
    }

    /**
     * Null for an unknown id. An active session past limCreate, or idle past limAccess, turns
     * inactive and keeps its uid; an inactive one older than limLogout is dropped.
     */
    public Session getSession(String id) {
	Session session = (Session) _sessions.get(id);
	if (session == null)
	    return null;

	AuthD ad = AuthD.getAuth();
	long now = (new Date()).getTime();
	synchronized (session) {
	    if (session.isActive() && (now - session.created > ad.getLimCreate()
				       || now - session.lastAccess > ad.getLimAccess()))
		session.deactivate();
	    if (!session.isActive() && now - session.created > ad.getLimLogout()) {
		_sessions.remove(id);
		return null;
	    }
	    session.lastAccess = now;
	}
	return session;
    }
}
