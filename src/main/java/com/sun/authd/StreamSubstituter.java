package com.sun.authd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Copies an HTML template, replacing each defined name with its value. Markers of the form
 * XnameX (or XXnameXX) that were not defined are dropped, so they never show on the page.
 */
public class StreamSubstituter {

    private static final Pattern MARKER = Pattern.compile("X+[a-z]+X+");
    private Hashtable _values = new Hashtable();

    public void define(String name, String value) {
	_values.put(name, value);
    }

    public void filter(File file, PrintWriter out) throws IOException {
	BufferedReader in = new BufferedReader(new FileReader(file));
	try {
	    String line;
	    while ((line = in.readLine()) != null) {
		Matcher m = MARKER.matcher(line);
		StringBuffer buf = new StringBuffer();
		while (m.find()) {
		    String value = (String) _values.get(m.group());
		    m.appendReplacement(buf, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(buf);
		line = buf.toString();
		for (Enumeration e = _values.keys(); e.hasMoreElements(); ) {
		    String name = (String) e.nextElement();
		    if (!MARKER.matcher(name).matches())
			line = line.replace(name, (String) _values.get(name));
		}
		out.println(line);
	    }
	} finally {
	    in.close();
	}
    }
}
