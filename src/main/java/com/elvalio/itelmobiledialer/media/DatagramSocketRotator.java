/*
 * Sends outgoing UDP packets through a fixed ring of sockets, and after each batch of
 * socialPacketSendingLimit packets replaces the socket in the next slot with one bound to a random
 * local port. Each slot has its own UdpReceiverThread, and a new socket is handed to that slot's
 * receiver as it is installed, so replies to that port are read there. When social bypass is on
 * and proxy addresses exist, each packet is readdressed to a proxy that advances round-robin with
 * every rotation. stopAll ends the receiver threads.
 */
package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class DatagramSocketRotator {
    private DatagramSocket currentSocket;
    private DatagramSocket[] sockets=null;
    private UdpReceiverThread[] receivers = null;
    private SIPProvider sipProvider = null;
    private boolean[] socketReady = null;
    private int proxyIndex=0;
    private int socketCount;
    private int currentIndex;
    private int packetsSent;

    private RtpAudioPlayer audioPlayer;

    public DatagramSocketRotator( SIPProvider sipProvider){
        this.sipProvider = sipProvider;

        // The configured count is clamped to 2..25, so 1 becomes 2 and 40 becomes 25.
        socketCount = SIPProvider.getSettings().socialMediaSocketCount;
        if(socketCount < 2) {
            socketCount = 2;
        }
        if(socketCount > 25) {
            socketCount = 25;
        }

        sockets = new DatagramSocket[socketCount];
        receivers = new UdpReceiverThread[socketCount];
        socketReady = new boolean[socketCount];

        audioPlayer = RtpAudioPlayer.getInstance(sipProvider);
        for(int i=0; i<socketCount; i++) {
            socketReady[i] = false;
            // The socket slots are still empty here, so every receiver starts without a socket
            // and, being paused, waits until rotation supplies one.
            receivers[i] = new UdpReceiverThread(this.sipProvider, audioPlayer,
                    this.sipProvider.rtpReceiver, sockets[currentIndex]);
            receivers[i].start();
        }
        currentIndex = 0;
        packetsSent = 0;
    }

    public void send(DatagramPacket packet) {
        try {
            if(SIPProvider.getSettings().enableSocialBypass==1 && !SIPProvider.socialProxyAddresses.isEmpty())
                packet.setSocketAddress(SIPProvider.socialProxyAddresses.get(proxyIndex));
            if (sockets[currentIndex] != null) {
                sockets[currentIndex].send(packet);
                packetsSent++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only successful sends raise packetsSent. While the current slot has no socket, the count
        // stays 0, this test passes, and each send rotates. With a limit of 50, rotation follows
        // every 50th packet.
        if (packetsSent % SIPProvider.getSettings().socialPacketSendingLimit == 0) {
            if(SIPProvider.getSettings().enableSocialBypass==1 && !SIPProvider.socialProxyAddresses.isEmpty())
                proxyIndex = (proxyIndex + 1) % SIPProvider.socialProxyAddresses.size();
            packetsSent = 0;
            // Rotation moves to the next slot before building its replacement socket, so sends go
            // out through the newest socket.
            currentIndex = (currentIndex + 1) % socketCount;

            DatagramSocket socket = null;
            int port = 0;
            while (socket == null) {
                // The port lands in 4000..49999. For example, 52345 becomes 2345 after the modulo
                // and then 6345. A port already in use throws, and the loop tries another.
                port = ((int) ((Math.random() * 50000) + 4000) & 65535) % 50000;
                if (port < 4000) {
                    port += 4000;
                }
                try {
                    socket = new DatagramSocket(port);
                } catch (SocketException ignored) {
                }
            }
            currentSocket = socket;

            socketReady[currentIndex] = true;

            if (socketReady[currentIndex]) {
                try {
                    // A paused receiver is woken with the new socket, and a running one just
                    // switches the socket it reads from.
                    if (receivers[currentIndex].paused) {
                        receivers[currentIndex].resumeReceiving(currentSocket);
                    } else {
                        receivers[currentIndex].socket = currentSocket;
                    }

                    if (sockets[currentIndex] != null) {
                        // The socket that held this slot before is closed before the slot takes
                        // the new one.
                        sockets[currentIndex].close();
                    }
                    sockets[currentIndex] = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                socketReady[currentIndex] = false;
            }

            sockets[currentIndex] = currentSocket;
        }
    }

    public void stopAll() {
        // Only the receiver threads are closed and cleared. A second call skips the cleared slots.
        for (int i=0; i<socketCount; i++) {
            if(receivers[i] != null) {
                receivers[i].close();
                receivers[i] = null;
            }
        }
    }
}
