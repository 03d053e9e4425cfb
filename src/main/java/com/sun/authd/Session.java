package com.sun.authd;

import java.util.Date;
import java.util.Properties;

/**
 * A login session: its id, its properties (started from the default profile), whether it is
 * active, and the authenticator that is walking it through a login.
 */
public class Session {

    private String _id;
    private Properties _props;
    private boolean _active = false;
    private Authenticator _authenticator;

    // When the session was created or last (re)activated, and when it was last looked up
    long created;
    long lastAccess;

    Session(String id, Properties props) {
	_id = id;
	_props = props;
	created = lastAccess = (new Date()).getTime();
    }

    public String getId() {
	return _id;
    }

    public String getProperty(String name) {
	return _props.getProperty(name);
    }

    public void putProperty(String name, String value) {
	_props.put(name, value);
    }

    public void removeProperty(String name) {
	_props.remove(name);
    }

    public String getUid() {
	return getProperty("session.uid");
    }

    public void setUid(String uid) {
	putProperty("session.uid", uid);
    }

    public synchronized void activate() {
	_active = true;
	created = lastAccess = (new Date()).getTime();
    }

    // The uid stays, so the user may reactivate the session later
    public synchronized void deactivate() {
	_active = false;
    }

    public void reactivate() {
	activate();
    }

    public boolean isActive() {
	return _active;
    }

    public Authenticator getAuthenticator() {
	return _authenticator;
    }

    public void setAuthenticator(Authenticator authenticator) {
	_authenticator = authenticator;
    }

    public void deleteAuthenticator() {
	_authenticator = null;
    }

    // Seconds left before limCreate runs out
    public int getSessionTimeout() {
	return (int) ((created + AuthD.getAuth().getLimCreate() - (new Date()).getTime()) / 1000);
    }

    // Seconds left before limAccess runs out
    public int getAccessTimeout() {
	return (int) ((lastAccess + AuthD.getAuth().getLimAccess() - (new Date()).getTime()) / 1000);
    }

    public String toString() {
	return "Session " + _id + (_active ? " active" : " inactive") + " uid=" + getUid();
    }
}
