/*
 * Stand-in for the operator's SIP switch, which is not rebuilt: SIP over UDP on this machine.
 * REGISTER without credentials gets a 401 digest challenge (RFC 2617, MD5), with a matching
 * digest 200, else 403; PUBLISH and SUBSCRIBE get 200 with their CSeq; other requests 501.
 * It prints each request's first line with its From, CSeq, Expires and the answer's status, and
 * keeps those lines in requests.
 * Run alone: java sipswitch.SipSwitch PORT USER:PASSWORD...
 */
package sipswitch;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles each datagram on one daemon thread: run receives into a single 8192-byte buffer, skips
 * blank packets and incoming responses, and sends back what answer builds, printing any exception
 * and carrying on. Every answer echoes only Via, From, To, Call-ID and CSeq. RFC 3261 requires a
 * registrar's 200 to REGISTER to list the current Contact bindings, but this stub sends no Contact
 * or Expires. The digest is checked without qop, with the fixed realm and the method REGISTER.
 */
public class SipSwitch extends Thread {

    private static final String REALM = "switch";
    private final DatagramSocket socket;
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Random random = new Random();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** Listens on the loopback address; port 0 takes a free one. */
    public SipSwitch(int port, String... users) throws IOException {
        super("SipSwitch");
        setDaemon(true);
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        for (String user : users) {
            passwords.put(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
        }
    }

    public static void main(String[] args) throws Exception {
        String[] users = new String[args.length - 1];
        System.arraycopy(args, 1, users, 0, users.length);
        SipSwitch sipSwitch = new SipSwitch(Integer.parseInt(args[0]), users);
        System.out.println("SIP switch on port " + sipSwitch.getPort());
        sipSwitch.run();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[8192];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                String request = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                if (request.trim().isEmpty() || request.startsWith("SIP/2.0")) {
                    continue;
                }
                byte[] answer = answer(request).getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (Exception e) {
                System.out.println("SIP switch: " + e);
            }
        }
    }

    private String answer(String request) {
        String method = request.substring(0, request.indexOf(' '));
        String status = "200 OK";
        String extra = "";
        if (method.equals("REGISTER")) {
            String authorization = header(request, "Authorization");
            if (authorization == null) {
                String nonce = Long.toHexString(random.nextLong());
                nonces.add(nonce);
                status = "401 Unauthorized";
                extra = "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", algorithm=MD5\r\n";
            } else if (!matches(authorization)) {
                status = "403 Forbidden";
            }
        } else if (!method.equals("PUBLISH") && !method.equals("SUBSCRIBE")) {
            status = "501 Not Implemented";
        }
        String line = request.substring(0, request.indexOf("\r\n")) + " | From: " + header(request, "From")
                + " | CSeq: " + header(request, "CSeq") + " | Expires: " + header(request, "Expires") + " -> " + status;
        System.out.println(line);
        requests.add(line);
        StringBuilder answer = new StringBuilder("SIP/2.0 " + status + "\r\n");
        for (String name : new String[]{"Via", "From", "To", "Call-ID", "CSeq"}) {
            answer.append(name).append(": ").append(header(request, name)).append("\r\n");
        }
        return answer.append(extra).append("Content-Length: 0\r\n\r\n").toString();
    }

    private boolean matches(String authorization) {
        String password = passwords.get(value(authorization, "username"));
        String nonce = value(authorization, "nonce");
        if (password == null || !nonces.contains(nonce)) {
            return false;
        }
        String a1 = md5(value(authorization, "username") + ":" + REALM + ":" + password);
        String a2 = md5("REGISTER:" + value(authorization, "uri"));
        return md5(a1 + ":" + nonce + ":" + a2).equals(value(authorization, "response"));
    }

    private static String header(String message, String name) {
        Matcher matcher = Pattern.compile("(?im)^" + name + ":\\s*(.*?)\\s*$").matcher(message);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String value(String header, String name) {
        Matcher matcher = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return String.format("%032x", new BigInteger(1, digest.digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
