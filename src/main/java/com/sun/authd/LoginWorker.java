package com.sun.authd;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Defines what a servlet based LoginWorker should look like for 
 * collecting login credentials for authenticator modules.
 *
 */

public interface LoginWorker {

    // the html for collecting credentials

    public void sendLoginScreen(
				HttpServletRequest    req,
				HttpServletResponse   res,
				Properties            moduleProp,
				LoginState            state,
				Session               session
				)
	throws LoginException;
    
    // get the tokens supplied from a http POST
    
    public String[] getLoginTokens(
				   HttpServletRequest req,
				   Properties         moduleProp
				   )
	throws LoginException;
    
    
    public void sendLoginTimeout(
				 HttpServletRequest req, 
				 HttpServletResponse res, 
				 Properties props,
				 boolean retry
				 );
    
    public void sendLoginFailed(
				HttpServletRequest req, 
				HttpServletResponse res, 
				Properties props,
				boolean retry
				);
}
