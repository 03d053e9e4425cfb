package com.sun.authd;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Public state and token numbers start at 1, while the screen and token indexes in _state start at
 * 0.
 */
public abstract class Login extends Authenticator {

    //
    // Login modules implement these methods:
    //
    public abstract void init() throws LoginException;
    // initialize the module
    // throw a LoginException if anything is wrong

    public abstract void validate() throws LoginException;
    // validate the tokens of the current screen
    // throw a LoginException if they are not accepted

    public abstract String getUserTokenId();

    public Login() throws LoginException {
	super();
    }

    public HttpServletRequest getHttpServletRequest() {
	return servletRequest;
    }

    public HttpServletResponse getHttpServletResponse() {
	return servletResponse;
    }

    public String getSessionId() {
	return _state.getSessionId();
    }
    // return the current authentication state

    public int getCurrentState() {
	// Converts the 0-based screen to a 1-based state.
	return (_state.getScreen() + 1);
    }
    // return the number of tokens needed for this state

    public int getNumberOfTokens() {
	return (_modProps.getNumberOfTokens(_state.getScreen()) + _modProps.getNumberOfPasswords(_state.getScreen()));
    }
    // return the number of tokens required for a state

    public int getNumberOfTokensForState(int state) {
	// State n reads screen n-1. For example, states 1 to 3 read screens 0 to 2.
	int trueState = state - 1;
	if (trueState> _state.getNumberOfScreens()) return 0;
	return (_modProps.getNumberOfTokens(trueState) + _modProps.getNumberOfPasswords(trueState));
    }
    // return this token
    // started at 1 not 0

    public String getToken(int token_no) {
	// Token 1 reads index 0 of the current screen.
	int trueToken = token_no - 1;
	if (trueToken >=getNumberOfTokens()) return null;
	return _state.getTokenValue(_state.getScreen(), trueToken);
    }
    // return the first token of the current state

    public String getToken() {
	return _state.getTokenValue(_state.getScreen(), 0);
    }
    // return all the tokens of the current state

    public String[] getAllTokens() {
	return _state.getAllTokenValues(_state.getScreen());
    }

    public String[] getAllTokensForState(int state) {
	int trueState = state - 1;
	if (trueState> _state.getNumberOfScreens()) return null;
	return _state.getAllTokenValues(trueState);
    }
    // return the number of states

    public int getNumberOfStates() {
	return _state.getNumberOfScreens() + 1;
    }
    // add the text to a token field if it needs amplification
    // the replace text is added wherever the string "<REPLACE>" is found
    // started at 1 not 0

    public void setReplaceText(int token_no, String text) {
	// Passes the 1-based current state, while the token number becomes a 0-based index.
	_state.setReplaceText(_state.getScreen()+1, token_no -1, text);
    }

    public void setReplaceText(int state, int token_no, String text) {
	_state.setReplaceText(state, token_no-1, text);
    }

    public void setReplaceText(int token_no, String text[]) {
	// Only text[0] is used, and an empty array throws ArrayIndexOutOfBoundsException.
	_state.setReplaceText(_state.getScreen()+1, token_no -1, text[0]);
    }

    public void logout () {
    }

    private final static String sccsID =  "@(#)Login.java\t1.12 99/09/02 Example Corp.";

}
