/*
 * Speaks SIP to the switch over one connected UDP socket and holds the media sockets and objects
 * of a call. The constructor opens the sockets and may connect a TLS socket to the media server.
 * It then builds the receiver, the sender and both worker threads, and starts a daemon listener.
 * Requests go out through send, which adds the dialog headers they share (one Call-ID and From tag
 * per provider, a rising CSeq). onMessage answers digest challenges to REGISTER, reports
 * successful SUBSCRIBEs to the subscription thread, and records and acknowledges each NOTIFY.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elvalio.itelmobiledialer.media.RtpReceiver;
import com.elvalio.itelmobiledialer.media.RtpSender;
import com.elvalio.itelmobiledialer.service.DialerService;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import secure.net.tls.client.TlsSocket;

/**
 * SIP over UDP to the switch (REGISTER, PUBLISH, SUBSCRIBE, and the switch's NOTIFY), and the
 * media objects of a call.
 */
public class SIPProvider {
    /**
     * Shared by every provider. The switch address, media server and proxies are read once in the
     * constructor, so changing them later does not affect a provider that already exists.
     */
    private static Settings settings = new Settings();
    private static final byte[] rtpHeader = {(byte) 0x80, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static boolean registered;
    public static boolean b2;
    public static boolean tlsRtpDisabled;
    public static boolean mediaStarted;
    public static long playedAudioBytes;
    /**
     * Static, so each new provider replaces the list with a copy of the settings' proxies.
     */
    public static List<InetSocketAddress> socialProxyAddresses = new ArrayList<>();
    public static Object secondaryStream;
    public static TlsSocket secondaryTlsSocket;

    public int q0;
    public final PresenceList presenceList = new PresenceList();
    public final RegistrationThread registrationThread;
    public final SubscriptionThread subscriptionThread;

    public RtpReceiver rtpReceiver;
    public RtpSender rtpSender;
    public DatagramSocket rtpEndpoint;
    public TlsSocket rtpTlsSocket;
    public InetSocketAddress mediaServerAddress;
    public volatile boolean ringbackPlaying;
    public volatile boolean pauseIncomingAudio;
    public int secondaryStreamState;
    private SocketAddress rtpAddress;

    private final Context context;
    private final SharedPreferences prefs;
    private final DatagramSocket sipSocket;
    private final Random random = new Random();
    /**
     * One Call-ID and one From tag serve every request this provider sends.
     */
    private final String callId = Long.toHexString(random.nextLong());
    private final String tag = Integer.toHexString(random.nextInt());
    /**
     * Incremented before each REGISTER and PUBLISH, inside synchronized methods.
     */
    private int cseq;
    /**
     * Kept so that the answer to a 401 challenge repeats the expiry of the REGISTER it answers.
     */
    private int registerExpires;

    public SIPProvider(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        try {
            sipSocket = new DatagramSocket();
            // Connecting makes the switch the only peer: transmit sends without an address, and
            // receive only takes datagrams from the switch.
            sipSocket.connect(new InetSocketAddress(settings.switchHost, settings.switchPort));
            rtpEndpoint = new DatagramSocket();
        } catch (IOException e) {
            // Without these sockets the provider cannot work, so construction fails outright.
            throw new IllegalStateException("no socket for the switch", e);
        }
        mediaServerAddress = settings.mediaServer;
        socialProxyAddresses = new ArrayList<>(settings.socialProxies);
        // A failed TLS connect is logged, and construction goes on.
        if (settings.useTLSforRTP && mediaServerAddress != null) {
            try {
                rtpTlsSocket = new TlsSocket();
                rtpTlsSocket.connect(mediaServerAddress, 10000);
            } catch (IOException e) {
                Log.e("SIPProvider", "TLS media socket: " + e.getMessage());
            }
        }
        rtpReceiver = new RtpReceiver(this);
        rtpSender = new RtpSender(this);
        registrationThread = new RegistrationThread(this);
        subscriptionThread = new SubscriptionThread(this);
        // The listener is a daemon, so it does not keep the process alive. It starts last, after
        // subscriptionThread exists, because onMessage uses that thread.
        Thread listener = new Thread(this::listen, "SIPListener");
        listener.setDaemon(true);
        listener.start();
    }

    public Context getContext() {
        return context;
    }

    public static Settings getSettings() {
        return settings;
    }

    public static byte[] getRtpHeader() {
        return rtpHeader;
    }

    public static byte[] getGlobalRtpHeader() {
        return rtpHeader;
    }

    public void updateRtpAddress(SocketAddress address) {
        rtpAddress = address;
    }

    /** REGISTER with the switch for the stored username. */
    public void register(int expires) {
        register(expires, null);
    }

    private synchronized void register(int expires, String authorization) {
        registerExpires = expires;
        // With authorization null the request has no Authorization header. The first REGISTER goes
        // out bare, and the switch's 401 brings the challenge.
        send("REGISTER", "sip:" + settings.switchHost, ++cseq, "Expires: " + expires + "\r\n"
                + (authorization == null ? "" : "Authorization: " + authorization + "\r\n"), "");
    }

    /** PUBLISH the user's presence. */
    public synchronized void publishPresence(String status, String note) {
        // The body is the status, a CRLF, then the note; status online with an empty note gives
        // online followed by CRLF.
        send("PUBLISH", "sip:" + user() + "@" + settings.switchHost, ++cseq,
                "Event: presence\r\nContent-Type: text/plain\r\n", status + "\r\n" + note);
    }

    /** SUBSCRIBE to the presence of target; type 1 unsubscribes. The key is the CSeq number. */
    public void subscribe(String target, int type, int key) {
        // The CSeq is the caller's key rather than the shared counter, so the number in a 2xx
        // answer can be handed back to the subscription thread. Expires 0 ends a subscription; any
        // other type asks for 3600 seconds.
        send("SUBSCRIBE", "sip:" + user() + "@" + settings.switchHost, key, "Event: presence\r\nExpires: "
                + (type == 1 ? 0 : 3600) + "\r\nContent-Type: text/plain\r\n", target);
    }

    /** Keep-alive. */
    public void sendKeepAlive() {
        // A bare double CRLF with no request line, the form SIP keep-alives take.
        transmit("\r\n\r\n");
    }

    /** Drops the presence of numbers that are no longer subscribed. */
    public void dropStalePresence() {
        // retainAll on the key set also removes the matching map entries. subscribedNumbers must
        // be set: a null collection makes retainAll throw.
        presenceList.keySet().retainAll(DialerService.subscribedNumbers);
    }

    private String user() {
        return prefs.getString("username", "");
    }

    private void send(String method, String uri, int number, String headers, String body) {
        // Via and Contact carry the local address and port that connect bound the socket to.
        String local = sipSocket.getLocalAddress().getHostAddress() + ":" + sipSocket.getLocalPort();
        String aor = "<sip:" + user() + "@" + settings.switchHost + ">";
        // Each request gets a fresh Via branch, starting with the z9hG4bK cookie that RFC 3261
        // branches begin with.
        transmit(method + " " + uri + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP " + local + ";branch=z9hG4bK" + Long.toHexString(random.nextLong()) + "\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: " + aor + ";tag=" + tag + "\r\n"
                + "To: " + aor + "\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + number + " " + method + "\r\n"
                + "Contact: <sip:" + user() + "@" + local + ">\r\n"
                + headers
                + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body);
    }

    private void transmit(String message) {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        try {
            // No address is given: the packet goes to the switch the socket is connected to.
            sipSocket.send(new DatagramPacket(data, data.length));
        } catch (IOException e) {
            // A failed send is only logged; nothing here retries it.
            Log.e("SIPProvider", "sending to the switch: " + e.getMessage());
        }
    }

    private void listen() {
        // One buffer serves every datagram. The String built from it is a copy, so the next
        // receive can overwrite the buffer. Datagrams longer than 8192 bytes are cut short.
        byte[] buffer = new byte[8192];
        // The loop ends only once sipSocket is closed. Until then any error, a malformed message
        // included, is logged and the next datagram is read.
        while (!sipSocket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                sipSocket.receive(packet);
                onMessage(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                Log.e("SIPProvider", "from the switch: " + e);
            }
        }
    }

    private void onMessage(String message) {
        // CSeq holds the number and the method, so "2 REGISTER" splits into 2 and REGISTER. A
        // message without CSeq throws here, and listen logs the error.
        String[] number = header(message, "CSeq").split(" ");
        if (message.startsWith("SIP/2.0 ")) {
            // The status code sits at characters 8 to 10 after the status-line prefix; "SIP/2.0
            // 401 Unauthorized" gives 401.
            int status = Integer.parseInt(message.substring(8, 11));
            if (status == 401 && number[1].equals("REGISTER")) {
                // The retry reuses the last expiry, takes the next CSeq and answers the challenge
                // from WWW-Authenticate.
                register(registerExpires, authorization(header(message, "WWW-Authenticate")));
            } else if (status / 100 == 2 && number[1].equals("SUBSCRIBE")) {
                // Any 2xx, such as 200 or 202, to a SUBSCRIBE frees the subscription keyed by its
                // CSeq number.
                subscriptionThread.removeSubscription(Integer.parseInt(number[0]));
            }
        } else if (message.startsWith("NOTIFY ")) {
            String from = header(message, "From");
            // The key is the user part of the From URI, between "sip:" and the first '@'; the
            // value is everything after the header block. From <sip:1002@host>;tag=x stores the
            // body under 1002.
            presenceList.put(from.substring(from.indexOf("sip:") + 4, from.indexOf('@')),
                    message.substring(message.indexOf("\r\n\r\n") + 4));
            StringBuilder answer = new StringBuilder("SIP/2.0 200 OK\r\n");
            // The 200 OK copies these five headers from the NOTIFY, which is how the switch
            // matches the answer to its request.
            for (String name : new String[]{"Via", "From", "To", "Call-ID", "CSeq"}) {
                answer.append(name).append(": ").append(header(message, name)).append("\r\n");
            }
            transmit(answer.append("Content-Length: 0\r\n\r\n").toString());
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            if (line.isEmpty()) {
                // An empty line ends the headers, so text in the body is never taken for a header.
                break;
            }
            // The name must start the line and be followed by a colon, matched without regard to
            // case; "cseq: 3 SUBSCRIBE" matches CSeq and yields "3 SUBSCRIBE".
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                return line.substring(name.length() + 1).trim();
            }
        }
        // Null when the header block has no such header.
        return null;
    }

    /** The answer to a digest challenge (RFC 2617, MD5) from the stored username and password. */
    private String authorization(String challenge) {
        String realm = parameter(challenge, "realm");
        String nonce = parameter(challenge, "nonce");
        String uri = "sip:" + settings.switchHost;
        // The response is MD5(HA1:nonce:HA2), where HA1 = MD5(user:realm:password) and HA2 =
        // MD5(REGISTER:uri). No qop is used, so there is no cnonce or nc.
        String response = md5(md5(user() + ":" + realm + ":" + prefs.getString("password", ""))
                + ":" + nonce + ":" + md5("REGISTER:" + uri));
        return "Digest username=\"" + user() + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                + "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=MD5";
    }

    private static String parameter(String header, String name) {
        Matcher matcher = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
        // A parameter missing from the challenge gives an empty string.
        return matcher.find() ? matcher.group(1) : "";
    }

    private static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the hash as unsigned, and %032x pads with leading zeros to the 32 hex
            // digits a digest answer needs.
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            // Every Java SE platform must provide MD5, so this is not expected to occur.
            throw new IllegalStateException(e);
        }
    }
}
