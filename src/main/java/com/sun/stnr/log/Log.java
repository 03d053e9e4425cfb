package com.sun.stnr.log;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * A named log kept by the log server at host:port. Each record is sent as one line,
 * "name: text", over its own connection.
 */
public class Log {

    private String _host;
    private int _port;
    private String _name;

    public Log(String host, int port, String name) {
	_host = host;
	_port = port;
	_name = name;
    }

    public void put(LogRecord record) throws IOException {
	Socket sock = new Socket(_host, _port);
	try {
	    PrintWriter out = new PrintWriter(sock.getOutputStream());
	    out.println(_name + ": " + record.text);
	    out.flush();
	} finally {
	    sock.close();
	}
    }
}
