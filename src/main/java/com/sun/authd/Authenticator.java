package com.sun.authd;

import java.io.PrintStream;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**This is the base class for all auth modules. It provides flow control
 * to manage all the steps involved in an auth module interaction.
 * This class relies on the LoginWorker class to do all the servlet info
 * processing.(At that level we don't need to exposed to all the base 
 * servlet constructs like response and request) This is split off for
 * the posability of different UI input(non-browser).
 * @see HTMLLoginWorker
 *
 */
public abstract class Authenticator {

    protected LoginWorker  _worker;
    protected ModuleProperties _modProps;
    protected LoginState  _state;
    private boolean isAdminLogin = false;
    protected HttpServletResponse servletResponse;
    protected HttpServletRequest servletRequest;
    private static final PrintStream out = System.out;
    private static final String sccsID = "@(#)Authenticator.java\t1.16 99/05/04 Example Corp.";

    /**
     * Module properties are looked up by getName(), which uses the runtime class, so each
     * subclass's short name selects its config.
     */
    public Authenticator() throws LoginException {

	_worker = new HTMLLoginWorker();
	loadModuleProperties();
    }

    //
    // To be implemented by your module, this method will check
    // the users responses and determine whether to move onto the 
    // next screen, back down, or finish.
    // The module properties are loaded into the _modProps variable
    // before this call is made.
    // the steps are as follows:
    // 1. get the current screen properties and users responses
    // 2. Perform any validation needed ie call a back end verifyer or compare to 
    //    the stored token values.
    // 3. Choose the next screen with setNextScreen, -1 when finished.
    // 4. Throw a LoginException to denote that the user has failed the validation
    //     ***This will clean up the session and log them all the way back out***
    public abstract void validate() throws LoginException;


    // Returns the user id that is logged for a successful login.
    public abstract String getUserTokenId();
  
    /**
     * This method should be overriden by implementations to perform initialization steps.
     * Called once after the module is loaded.
     */
    public abstract void init() throws LoginException;
	
    // This is called by the contructor to load up all the dat from the module config file
    public void loadModuleProperties() throws LoginException {
	_modProps = new ModuleProperties(this.getName());
    }

    //	
    // This is here to allow the use of other worker classes.
    public void setWorkerClass(String name) throws LoginException {
	try {
	    _worker = (LoginWorker)Class.forName(name).newInstance();
	} catch (Exception e) {
	    throw new LoginException("Cannot instantiate "+name);
	}
    }

    // The tricky part, this does all the walking around through screens
    // First a validity check to see if we are still in bounds(with time).
    public String executeLogin(Session session, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
	// Returns the user id only on a successful login, otherwise null. Progress between requests is
	// kept in _state, because the instance stays on the session.
	String[] loginTokens=null;
	String userTokenId = null;
	this.servletRequest = servletRequest;	
	this.servletResponse = servletResponse;

	try {
	    // A fresh flow starts at screen 0 in state START.
	    if ( _state == null ){
               // see if we are doing an admin login
               if(session.getProperty("session.admin") != null) 
		   isAdminLogin = true;
	
 		_state = new LoginState(_modProps);
		_state.setSessionId(session.getId());
		
		_state.setScreen(0);
		_state.setState("START");
	    }

	    // Modules without screens are validated at once
	    if (_modProps.getNumberOfScreens() == 0 ){
 		out.println("one time screen");
		validate();

		// pick up request and response objects set by validate
		servletRequest  = this.servletRequest;
		servletResponse = this.servletResponse;
	
		// Set appropriated uid if you want.
		userTokenId = getUserTokenId();

	AuthD.getAuth().logIt("LOGIN SUCCESS AuthModule: " +
							  getName() + " UserId:  " + userTokenId);
		_state = null;
		out.println("valid");
	    } else if (_state.getState().equals("START")) {// first init screen
		
		Properties untokenedScreenProps =  _modProps.getScreenProperties(_state.getScreen());

		_worker.sendLoginScreen(servletRequest,  servletResponse, untokenedScreenProps, _state, session);

		_state.setTime();

		_state.setState("REPLY");
	    } else if (_state.getState().equals("REPLY")) {// repspond to users reply

		// check for timeout
		checkLoginTimeout(_state.getTime(),  _modProps.getTimeout(_state.getScreen()) );

		Properties untokenedScreenProps =  _modProps.getScreenProperties(_state.getScreen());

		loginTokens = _worker.getLoginTokens(servletRequest, untokenedScreenProps);

		// send the screen again if they don't fill in all the required fields
		if ( loginTokens == null){
		    // Null tokens mean required fields were left empty. The same screen is resent and its
		    // timer restarted.
		    _worker.sendLoginScreen(servletRequest, servletResponse, untokenedScreenProps, _state, session);
		    _state.setTime();
		    _state.setState("REPLY");
		} else {

		    // Set Tokens and values
		    _state.setAllTokenValues(_state.getScreen(), loginTokens);
		    // Do validation checks etc
		    validate();

		    // pick up request and response objects set by validate
		    servletRequest  = this.servletRequest;
		    servletResponse = this.servletResponse;

		    // First check to see if we are done (0: no next screen)
		    if (_state.getNextScreen() == 0) {

			// Set appropriated uid
			userTokenId = getUserTokenId();

	AuthD.getAuth().logIt("LOGIN SUCCESS AuthModule: " +
								  getName() + " UserId:  " + userTokenId);
			// After success the authenticator is dropped from the session, so the next login
			// builds a new one.
			session.deleteAuthenticator();
			_state = null;

		    } else {
			
			// The screen index here is whatever validate() left via setNextScreen.
			Properties nextScreenProps =  _modProps.getScreenProperties(_state.getScreen());
			_worker.sendLoginScreen(servletRequest, servletResponse, nextScreenProps, _state, session);
			_state.setTime();
			_state.setState("REPLY");		    
		    }
		}
	    }
	} catch (LoginTimeoutException lte) {	    
		// when we get one of these we should blow them away and make them try again.
		Properties untokenedScreenProps =  _modProps.getScreenProperties(_state.getScreen());
		// On timeout only the state is cleared. The authenticator stays on the session and the
		// next request restarts at screen 0.
		_worker.sendLoginTimeout(servletRequest, servletResponse, untokenedScreenProps,isAdminLogin);
		_state =null;
	} catch (LoginException le) {	    
		// when we get one of these we should blow everything away and make them try again.
		Properties untokenedScreenProps =  _modProps.getScreenProperties(_state.getScreen());
		AuthD.getAuth().logIt("LOGIN FAILED: " + le.getMessage());
		_worker.sendLoginFailed(servletRequest, servletResponse, untokenedScreenProps,isAdminLogin);
		_state =null;
		session.deleteAuthenticator();
	} catch (Exception e){
	    session.deleteAuthenticator();
	    _state = null;
	}
	
	return(userTokenId);
    }
    
    /**
     * timeout is in seconds, startTime in milliseconds. With timeout 60 and start 10000, the login
     * expires after 10000 + 57000 = 67000 ms.
     */
    void checkLoginTimeout(long startTime, long timeout) throws LoginTimeoutException {
	Date now = new Date();
	// Allow 3 seconds for the UI
	if( ((timeout-3)*1000) + startTime < now.getTime() )
	    throw new LoginTimeoutException();
    }
    
    public String getName() {
 	// getClass().toString() is "class a.b.Name", giving "Name". For a class with no package, no
 	// dot is found and "class Name" is returned.
 	String name = getClass().toString();
	int k = name.lastIndexOf('.');
	name = name.substring(k + 1);
       	return name;
    }

    //This gives you ability to jump in your authentication at specific points.
    // -1 means finished.
    public void setNextScreen(int nextScreen) {
	
	// -1 jumps to the number of screens. Any other value is stored minus 2: 3 becomes 1.
	if(nextScreen == -1 ) {
	    _state.setScreen(_state.getNumberOfScreens());
	} else {
	    _state.setScreen(nextScreen - 2);
	}
    }
}
