package com.sun.stnr.log;

/**
 * One line of text for the log server.
 */
public class LogRecord {

    String text;

    public LogRecord(String text) {
	this.text = text;
    }
}
