/*
 * Drives the media path under Robolectric and judges it by what reaches the speaker. RTP arrives
 * four ways: over plain UDP, over rotating UDP sockets to echoing social proxies, over
 * length-framed TCP to a proxy, and over a TLS stream from a media server. Each case is checked
 * through the samples the CapturingAudioTrack shadow collects and through RtpReceiver's static
 * packet count. The ringback case counts zero crossings of the generated tone, and the ringer case
 * checks audio mode, speakerphone and vibration. Each test edits settings first and only then
 * builds a SIPProvider and starts receiving, and setUp resets the shared static state so no count
 * leaks from one test into the next.
 */
package com.elvalio.itelmobiledialer.media;

import static com.elvalio.itelmobiledialer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.elvalio.itelmobiledialer.TestSupport;
import com.elvalio.itelmobiledialer.TestSupport.CapturingAudioTrack;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Samples written for playback are collected in the static CapturingAudioTrack.samples list, which
 * every playback assertion below reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingAudioTrack.class)
public class MediaJobsTest {
    /**
     * Every peer, proxy and server binds to loopback, so the traffic never leaves the host.
     */
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    Context context = RuntimeEnvironment.getApplication();
    Settings settings;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Fetched after the reset so that each test edits the settings object the SIPProvider it
        // builds afterwards will see.
        settings = SIPProvider.getSettings();
        // The count is static and would otherwise grow across tests, letting the at-least checks
        // below pass on an earlier test's packets.
        RtpReceiver.resetPacketCount();
    }

    /** An RTP packet: 12-byte header, version 2, payload type 18, then frames of the ringback tone. */
    byte[] rtp(int sequence, int frames) throws Exception {
        // Ten bytes per frame; every packet takes its frames from the start of the asset, and
        // readFully throws if the asset is shorter than frames times ten.
        byte[] tone = new byte[frames * 10];
        try (InputStream in = context.getAssets().open("rbt.g729")) {
            new DataInputStream(in).readFully(tone);
        }
        byte[] packet = new byte[12 + tone.length];
        // 0x80 sets the version bits to 2 with padding, extension and CSRC count all clear; bytes
        // 4 to 11, the timestamp and SSRC, stay zero.
        packet[0] = (byte) 0x80;
        packet[1] = 18;
        // The sequence goes big-endian into bytes 2 and 3: sequence 300 becomes 0x01 then 0x2C.
        packet[2] = (byte) (sequence >> 8);
        packet[3] = (byte) sequence;
        System.arraycopy(tone, 0, packet, 12, tone.length);
        return packet;
    }

    @Test
    public void playsRtpReceivedOverUdp() throws Exception {
        SIPProvider provider = new SIPProvider(context);
        // Starts the UDP receiver thread that the end of this test reads by reflection and joins.
        provider.rtpReceiver.restartReceiving();
        try (DatagramSocket peer = new DatagramSocket()) {
            // each packet plays without waiting for the next one, the first and the last included
            for (int sequence = 1; sequence <= 5; sequence++) {
                byte[] packet = rtp(sequence, 2);
                // Sent to the port of the provider's rtpEndpoint, the socket the receiver listens
                // on.
                peer.send(new DatagramPacket(packet, packet.length, LOOPBACK, provider.rtpEndpoint.getLocalPort()));
                // Each ten-byte frame is expected to give 80 samples, so two frames add 160. After
                // packet 3 at least 480 samples must have played, which proves packet 3 played
                // before packet 4 was sent.
                int played = sequence * 160;
                waitFor("packet " + sequence + " of two frames played", 5000, () -> CapturingAudioTrack.samples.size() >= played);
            }
        }
        // Playback comes only in whole 80-sample frames.
        assertEquals(0, CapturingAudioTrack.samples.size() % 80);
        // Five packets of two frames make ten, so the count is expected to grow once per frame,
        // not once per datagram.
        assertTrue(RtpReceiver.getPacketCount() >= 10);
        // A sample above 1000 in magnitude shows decoded tone rather than silence.
        assertTrue(CapturingAudioTrack.samples.stream().anyMatch(sample -> Math.abs(sample) > 1000));
        // udpReceiver is private; the thread is fetched to prove that stopping really ends it.
        Field field = RtpReceiver.class.getDeclaredField("udpReceiver");
        field.setAccessible(true);
        Thread receiver = (Thread) field.get(provider.rtpReceiver);
        // stopReceiving runs on its own thread so that a stop which blocks cannot hang the test;
        // the join is bounded to five seconds instead.
        new Thread(provider.rtpReceiver::stopReceiving).start();
        receiver.join(5000);
        assertFalse("the receiver ends with the call", receiver.isAlive());
    }

    @Test
    public void playsTheRingbackToneWhileRingbackIsOn() throws Exception {
        SIPProvider provider = new SIPProvider(context);
        // Set before receiving starts, so the tone is expected to play without any RTP arriving.
        provider.ringbackPlaying = true;
        provider.rtpReceiver.restartReceiving();
        // 8000 samples is one second of audio at 8000 samples per second.
        waitFor("a second of ringback", 10000, () -> CapturingAudioTrack.samples.size() >= 8000);
        provider.ringbackPlaying = false;
        int crossings = 0;
        // The first 800 samples (0.1 s) are skipped, and 6399 neighbouring pairs, about 0.8 s, are
        // compared for a change of sign.
        for (int i = 801; i < 7200; i++) {
            if ((CapturingAudioTrack.samples.get(i - 1) < 0) != (CapturingAudioTrack.samples.get(i) < 0)) {
                crossings++;
            }
        }
        // 0.8 s of a 425 Hz tone crosses zero 680 times
        assertTrue("crossings " + crossings, crossings > 640 && crossings < 720);
    }

    /** UDP sockets that answer each packet to its sender and note who sent it. */
    List<String> echoProxies(int count, List<InetSocketAddress> addresses) throws Exception {
        // Synchronized because the echo threads append while the test thread waits on and reads
        // the list.
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        for (int i = 0; i < count; i++) {
            // Port 0 picks a free port; each address is appended to the caller's list, here
            // settings.socialProxies, before the provider is built.
            DatagramSocket proxy = new DatagramSocket(0, LOOPBACK);
            addresses.add(new InetSocketAddress(LOOPBACK, proxy.getLocalPort()));
            String name = "proxy" + i;
            Thread echo = new Thread(() -> {
                byte[] buffer = new byte[1600];
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        proxy.receive(packet);
                        // Entries read "<low sequence byte> <proxy name> from <sender port>", so
                        // sorting by the leading digit orders them by sequence for sequences 1 to
                        // 9.
                        seen.add(buffer[3] + " " + name + " from " + packet.getPort());
                        // The same datagram goes back to its sender, so echoes reach the
                        // provider's receiver.
                        proxy.send(packet);
                    } catch (Exception e) {
                        // Any receive or send failure ends the thread; the sockets are never
                        // closed, which is why the threads are daemons.
                        return;
                    }
                }
            });
            echo.setDaemon(true);
            echo.start();
        }
        return seen;
    }

    @Test
    public void socialBypassOverUdpRotatesSocketsAndProxies() throws Exception {
        settings.enableSocialBypass = 1;
        settings.socialPacketSendingLimit = 2;
        settings.socialMediaSocketCount = 2;
        List<String> seen = echoProxies(2, settings.socialProxies);
        SIPProvider provider = new SIPProvider(context);
        provider.rtpReceiver.restartReceiving();
        for (int sequence = 1; sequence <= 9; sequence++) {
            byte[] packet = rtp(sequence, 1);
            // Sends straight through the rotator rather than through the sender's own loop.
            provider.rtpSender.socketRotator.send(new DatagramPacket(packet, packet.length));
            Thread.sleep(20);
        }
        // Nine sends but eight arrivals, since the first send only opens a socket.
        waitFor("eight packets at the proxies", 3000, () -> seen.size() == 8);
        Collections.sort(seen);
        // the first send only makes a socket; then two packets a socket, the proxies in turn
        for (int i = 0; i < 8; i += 2) {
            // Traced: i = 0 is sequence 2 at proxy1, i = 2 is sequence 4 at proxy0, i = 4 is
            // sequence 6 at proxy1, and i = 6 is sequence 8 at proxy0.
            assertTrue(seen.toString(), seen.get(i).startsWith((i + 2) + (i % 4 == 0 ? " proxy1" : " proxy0")));
            // Dropping the sequence digit and its space leaves proxy and sender port, so both
            // packets of a pair left the same socket for the same proxy.
            assertEquals(seen.get(i).substring(2), seen.get(i + 1).substring(2));
        }
        // Four distinct proxy and port pairs mean each pair of packets went out on a new socket.
        assertEquals(4, seen.stream().map(line -> line.substring(2)).distinct().count());
        waitFor("echoes played", 3000, () -> RtpReceiver.getPacketCount() >= 3);
    }

    @Test
    public void socialBypassOverTcpFramesPacketsToTheProxies() throws Exception {
        settings.enableSocialBypass = 1;
        settings.useTCPforRTP = true;
        settings.socialPacketSendingLimit = 5;
        // A backlog of 10 leaves room for the reconnections this test expects.
        ServerSocket proxy = new ServerSocket(0, 10, LOOPBACK);
        settings.socialProxies.add(new InetSocketAddress(LOOPBACK, proxy.getLocalPort()));
        List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
        List<Socket> connections = Collections.synchronizedList(new ArrayList<>());
        Thread server = new Thread(() -> {
            while (true) {
                try {
                    Socket connection = proxy.accept();
                    connections.add(connection);
                    new Thread(() -> {
                        try {
                            DataInputStream in = new DataInputStream(connection.getInputStream());
                            OutputStream out = connection.getOutputStream();
                            while (true) {
                                // Each frame is a two-byte big-endian length followed by that many
                                // bytes; readUnsignedShort throws at end of stream, which ends the
                                // handler.
                                byte[] frame = new byte[in.readUnsignedShort()];
                                in.readFully(frame);
                                frames.add(frame);
                                // Echoed with the same framing: a frame of 32 bytes goes back as
                                // 0x00 0x20 and then the bytes.
                                out.write(new byte[]{(byte) (frame.length >> 8), (byte) frame.length});
                                out.write(frame);
                            }
                        } catch (Exception ignored) {
                        }
                    }).start();
                } catch (Exception e) {
                    // accept fails once proxy.close runs at the end, which ends this thread.
                    return;
                }
            }
        });
        server.setDaemon(true);
        server.start();
        SIPProvider provider = new SIPProvider(context);
        provider.rtpReceiver.restartReceiving();
        // The sender is resumed before sending, because the pause and resume checks below start
        // from a running sender.
        provider.rtpSender.resume();
        // Byte for byte the same as the loop's first packet, so a received frame equal to it shows
        // that the length prefix was the only thing added.
        byte[] first = rtp(1, 2);
        for (int sequence = 1; sequence <= 30; sequence++) {
            byte[] packet = rtp(sequence, 2);
            provider.rtpSender.socketManager.send(new DatagramPacket(packet, packet.length));
            Thread.sleep(30);
        }
        // Echoes came back through the TCP receivers and were counted.
        assertTrue(RtpReceiver.getPacketCount() >= 6);
        assertTrue(frames.stream().anyMatch(frame -> Arrays.equals(frame, first)));
        // a new connection after every five packets written
        assertTrue(connections.size() >= 4);
        TcpSocketManager manager = provider.rtpSender.socketManager;
        // receivers is private; its client sockets are matched against the proxy side by port
        // below.
        Field field = TcpSocketManager.class.getDeclaredField("receivers");
        field.setAccessible(true);
        TcpReceiverThread[] receivers = (TcpReceiverThread[]) field.get(manager);
        Socket reset = connections.get(connections.size() - 1);
        // Linger on with a zero timeout makes close send a reset instead of an orderly end of
        // stream.
        reset.setSoLinger(true, 0);
        reset.close();
        // The client socket's local port equals the proxy side's remote port, which picks out the
        // receiver of the reset connection.
        waitFor("a reset connection closed", 5000, () -> Arrays.stream(receivers)
                .anyMatch(receiver -> receiver.socket.getLocalPort() == reset.getPort() && receiver.socket.isClosed()));
        // paused, a failed send opens nothing; resumed, it connects; shut down, nothing again
        provider.rtpSender.pause();
        int opened = connections.size();
        // Sent while paused on a manager whose last connection was reset; the count check then
        // shows no new connection was opened.
        manager.send(new DatagramPacket(first, first.length));
        // 300 ms gives any reconnection time to show up before the count is compared.
        Thread.sleep(300);
        assertEquals(opened, connections.size());
        provider.rtpSender.resume();
        waitFor("connected on resume", 2000, () -> connections.size() > opened);
        manager.shutdown();
        int last = connections.size();
        Thread.sleep(300);
        assertEquals(last, connections.size());
        // Closing the server socket ends the accept thread.
        proxy.close();
    }

    @Test
    public void rtpOverTlsReconnectsWhenTheStreamEnds() throws Exception {
        char[] password = "changeit".toCharArray();
        // The server key and certificate come from a PKCS12 test resource.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/media-server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        // The trust store is built from the same key store, so the client trusts the server's
        // certificate.
        trust.init(keys);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);
        SSLContext previous = SSLContext.getDefault();
        // The default context is swapped for the test and restored in finally, so other tests keep
        // the platform default.
        SSLContext.setDefault(clientContext);
        SSLServerSocket mediaServer = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0, 10, LOOPBACK);
        List<Socket> connections = Collections.synchronizedList(new ArrayList<>());
        Thread server = new Thread(() -> {
            try {
                // Two connections are served: the first sends 3 packets and closes, and the second
                // sends 10 and stays open.
                for (int connection = 0; connection < 2; connection++) {
                    Socket socket = mediaServer.accept();
                    connections.add(socket);
                    // 3 + connection * 7 gives 3 packets, then 10; the second connection's
                    // sequences run from 101 to 110.
                    for (int sequence = 1; sequence <= 3 + connection * 7; sequence++) {
                        // RTP goes onto the TLS stream with no length prefix.
                        socket.getOutputStream().write(rtp(sequence + connection * 100, 1));
                        Thread.sleep(20);
                    }
                    if (connection == 0) {
                        socket.close();
                    }
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
        try {
            settings.useTLSforRTP = true;
            settings.mediaServer = new InetSocketAddress(LOOPBACK, mediaServer.getLocalPort());
            // mediaStarted is static and is set before the provider is built.
            SIPProvider.mediaStarted = true;
            SIPProvider provider = new SIPProvider(context);
            provider.rtpReceiver.restartReceiving();
            waitFor("a second connection", 10000, () -> connections.size() == 2);
            // the first stream has three packets of one frame: the rest came after reconnecting
            waitFor("packets after reconnecting", 5000, () -> RtpReceiver.getPacketCount() >= 6);
            provider.rtpReceiver.stopReceiving();
        } finally {
            // Runs even when a wait fails, so later tests never inherit the test trust store.
            SSLContext.setDefault(previous);
            mediaServer.close();
        }
    }

    @Test
    public void ringerRingsVibratesAndTurnsTheSpeakerOn() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        Ringer ringer = new Ringer(context);
        // a device without a ringtone still rings
        ringer.startRinging();
        ringer.stopRinging(false);
        // Registers the default ringtone with the shadow player as 1000 ms long with no
        // preparation delay, so the second start finds a playable ringtone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, ringtone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ringer.startRinging();
        assertTrue(Ringer.ringing);
        assertEquals(AudioManager.MODE_RINGTONE, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());
        // The vibrator runs exactly when the audio manager says the ringer should vibrate.
        assertEquals(audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER), shadowOf(vibrator).isVibrating());
        ringer.stopRinging(false);
        assertFalse(Ringer.ringing);
        // After stopping, the audio manager is back in normal mode with the speaker off and the
        // vibrator stopped.
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
