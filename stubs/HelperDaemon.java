// Stand-ins for the helper daemons that authd's login modules talk to over loopback, one per
// process: "radius" for the Radius helper (RadiusHelper, radiusHelper.port), "safeword" for the
// SafeWord helper (SafeWordHelper, safewordHelper.port), "securid" for the SecurID helper
// (SecuridHelper, securidHelper.port) and "safewordutil" for the daemon of SafeWordUtil (7942).
// Each speaks the line protocol its Java helper reads and decides from its data file.
//
// Rules:
// - radius (radius.txt: "secret <shared secret>", then "<user> <password> [<PIN>]"): a user with
//   a PIN gets a challenge, a random four-digit number; the right response is the PIN followed
//   by that number (PIN 2468, challenge 1357: "24681357").
// - safeword (safeword.txt: "<user> <key>"): the challenge is a random four-digit number and the
//   right response is the key followed by it; a user whose key is "-" passes with no challenge.
// - securid (securid.txt: "<user> <PIN> <tokencode> <plain|next|newpin>"): the passcode is the
//   PIN followed by the tokencode, and the next tokencode is the tokencode plus one. A "next"
//   user is then asked for the next tokencode. A "newpin" user (PIN "-") who gives the tokencode
//   alone is led through choosing a PIN of 4 to 8 digits, kept until the stand-in stops.
// - safewordutil (safeword.txt): "user:challenge:response" passes when the response is the key
//   followed by the challenge's digits ("9 0042", key 7: "790042"); a line without ':' is a
//   challenge request and gets "OK:user".
// Run: java stubs/HelperDaemon.java <radius|safeword|securid|safewordutil> <port> <data file>
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Random;

public class HelperDaemon {
    static Random random = new Random();
    static Hashtable<String, String> newPins = new Hashtable<>();
    static String kind, data;

    public static void main(String[] args) throws Exception {
        kind = args[0];
        data = args[2];
        ServerSocket server = new ServerSocket(Integer.parseInt(args[1]));
        while (true) {
            Socket s = server.accept();
            new Thread(() -> {
                try (s) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    PrintWriter out = new PrintWriter(s.getOutputStream());
                    if (kind.equals("radius")) radius(in, out);
                    else if (kind.equals("safeword")) safeword(in, out);
                    else if (kind.equals("securid")) securid(in, out);
                    else safewordutil(in, out);
                } catch (Exception e) {
                    System.out.println(kind + ": " + e);
                }
            }).start();
        }
    }

    static void radius(BufferedReader in, PrintWriter out) throws Exception {
        String uid = ask(in, out, "Enter Radius login:");
        String password = ask(in, out, "Enter password:");
        ask(in, out, "Enter server 1:");
        ask(in, out, "Enter server 2:");
        String secret = ask(in, out, "Enter shared secret:");
        String[] user = find(uid);
        if (user == null || !user[1].equals(password) || !find("secret")[1].equals(secret)) {
            say(out, "Access denied");
        } else if (user.length < 3) {
            say(out, "Authentication passed");
        } else {
            String challenge = challenge();
            // the challenge and the prompt go out together, as two lines of one message
            String response = ask(in, out, "CHALLENGE_MSG: Challenge " + challenge
                                  + ": enter your PIN followed by it\nEnter Challenge Response:");
            say(out, (user[2] + challenge).equals(response) ? "Access challenge passed" : "Access challenge failed");
        }
    }

    static void safeword(BufferedReader in, PrintWriter out) throws Exception {
        String[] user = find(ask(in, out, "Enter m_UserID: "));
        if (user == null) {
            say(out, "Authentication complete, user failed ");
        } else if (user[1].equals("-")) {
            say(out, "Authentication complete, user passed ");
        } else {
            String challenge = challenge();
            String response = ask(in, out, "ChallengeText = " + challenge
                                  + "\nInputPrompt = Enter your key followed by the challenge");
            say(out, "Authentication complete, user " + ((user[1] + challenge).equals(response) ? "passed " : "failed "));
        }
    }

    static void securid(BufferedReader in, PrintWriter out) throws Exception {
        String uid = ask(in, out, "Enter Securid login:");
        String passcode = ask(in, out, "Enter passcode:");
        String[] user = find(uid);
        if (user == null) {
            say(out, "Access denied");
            return;
        }
        String pin = newPins.getOrDefault(uid, user[1]);
        if (passcode.equals(pin + user[2])) {
            if (user[3].equals("next")) {
                String next = String.format("%06d", (Integer.parseInt(user[2]) + 1) % 1000000);
                say(out, next.equals(ask(in, out, "Enter next PASSCODE:")) ? "Authentication passed" : "Access denied");
            } else {
                say(out, "Authentication passed");
            }
        } else if (user[3].equals("newpin") && passcode.equals(user[2])
                   && "y".equals(ask(in, out, "New PIN required; continue? (y/n): "))
                   && "n".equals(ask(in, out, "System generated PIN? (y/n):"))) {
            String newPin = ask(in, out, "Enter new PIN, containing 4 to 8 digits:");
            if (newPin != null && newPin.matches("[0-9]{4,8}")) {
                newPins.put(uid, newPin);
                say(out, "Wait for the code on your token to change, then connect again with the new PIN");
            } else {
                say(out, "PIN must have between 4 and 8 digits");
            }
        } else {
            say(out, "Access denied");
        }
    }

    static void safewordutil(BufferedReader in, PrintWriter out) throws Exception {
        String line;
        while ((line = in.readLine()) != null) {
            String[] f = line.split(":");
            String[] user = find(f[0]);
            if (f.length == 1)
                out.println((user != null ? "OK:" : "FAIL:") + f[0]);
            else if (f.length == 3 && user != null && f[2].equals(user[1] + f[1].replace(" ", "")))
                out.println("PASS:" + f[0]);
            else
                out.println("FAIL:" + f[0]);
            out.flush();
        }
    }

    static String challenge() {
        return String.valueOf(1000 + random.nextInt(9000));
    }

    // The fields of the data file's line that starts with name, or null
    static String[] find(String name) throws Exception {
        for (String line : Files.readAllLines(Paths.get(data))) {
            String[] f = line.trim().split("\\s+");
            if (!line.startsWith("#") && f[0].equals(name))
                return f;
        }
        return null;
    }

    // Sends one message; the pause lets the helper read it apart from the next one
    static void say(PrintWriter out, String message) throws Exception {
        out.print(message);
        out.flush();
        Thread.sleep(150);
    }

    static String ask(BufferedReader in, PrintWriter out, String prompt) throws Exception {
        say(out, prompt);
        return in.readLine();
    }
}
