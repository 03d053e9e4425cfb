// Stand-in for the audit log server that authd's com.sun.stnr.log.Log writes to: it takes one
// record a line over TCP and appends each to a file.
// Run: java stubs/LogServer.java <port> <file>
import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class LogServer {
    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        while (true) {
            try (Socket s = server.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                 PrintWriter out = new PrintWriter(new FileWriter(args[1], true))) {
                String line;
                while ((line = in.readLine()) != null) {
                    out.println(line);
                    System.out.println(line);
                }
            } catch (Exception e) {
                System.out.println("log server: " + e);
            }
        }
    }
}
