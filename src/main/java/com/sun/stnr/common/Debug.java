package com.sun.stnr.common;

import java.io.PrintStream;

/**
 * Debug output of one named part, printed only when switched on.
 */
public class Debug {

    private PrintStream _out;
    private String _name;
    private boolean _on;

    public Debug(PrintStream out, String name, boolean on) {
	_out = out;
	_name = name;
	_on = on;
    }

    public void println(String text) {
	if (_on)
	    _out.println(_name + ": " + text);
    }
}
