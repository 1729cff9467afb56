/*
 * Sends RTP packets over a rotating pool of TCP sockets to the social proxy addresses. A
 * background connector thread opens each new socket, gives it to the receiver thread for its slot,
 * and parks the replaced socket in pendingSockets. send writes each packet as header, two length
 * bytes and payload. A failed write queues the packet in failedPackets and wakes the connector,
 * and the next send retries it first. After sendingLimit successful writes, send wakes the
 * connector again, so rotation is driven by traffic. The constructor leaves the connector paused:
 * resume starts connecting, closeSockets pauses it, and shutdown ends everything.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;

public class TcpSocketManager {
    private SIPProvider sipProvider = null;
    /**
     * Written by the connector thread and read by send, and indexed through currentIndex, which
     * the connector advances.
     */
    private volatile Socket[] sockets= null;
    /**
     * Set when a slot is filled, and copied into a PendingSocket as the start of its 40 s grace
     * period.
     */
    private long[] lastUsedTimes = null;
    private SocketConnectorThread connector;

    private TcpReceiverThread[] receivers = null;
    private int socketCount;
    private int sendingLimit;
    private RtpAudioPlayer audioPlayer;
    private volatile int packetCount;
    private volatile int currentIndex;
    private int step;

    private ArrayList<PendingSocket> pendingSockets = new ArrayList<>();

    /**
     * One shared 2000-byte staging buffer, so a packet plus its two length bytes must fit in 2000
     * bytes.
     */
    byte[] buffer = new byte[2000];
    /**
     * DatagramPacket does not override equals, so entries are kept by identity, and queuing the
     * same object twice keeps one entry.
     */
    private HashSet<DatagramPacket> failedPackets = new HashSet<>(100);

    public TcpSocketManager(SIPProvider sipProvider){
        this.sipProvider = sipProvider;
        socketCount = SIPProvider.getSettings().socialMediaSocketCount;
        // The count is clamped to 4..10, so 2 becomes 4 and 12 becomes 10.
        if(socketCount < 4) {
            socketCount = 4;
        }
        if(socketCount > 10) {
            socketCount = 10;
        }
        sendingLimit = SIPProvider.getSettings().socialPacketSendingLimit;
        step = 1;
        sockets = new Socket[socketCount];
        lastUsedTimes = new long[socketCount];
        receivers = new TcpReceiverThread[socketCount];
        audioPlayer = RtpAudioPlayer.getInstance(sipProvider);
        for(int i=0; i<socketCount; i++) {
            // currentIndex is still 0 and every slot is empty here, so each receiver starts
            // without a socket and waits paused for the connector.
            receivers[i] = new TcpReceiverThread(this.sipProvider, audioPlayer,
                    this.sipProvider.rtpReceiver, sockets[currentIndex], this);
            receivers[i].start();
        }
        currentIndex = 0;
        packetCount = 0;
        connector = new SocketConnectorThread();
        pendingSockets.clear();
    }

    public void closeSockets() {
        // Pausing the connector first stops it from installing a new socket while the current ones
        // are being closed. The receiver threads stay alive for a later resume.
        connector.pause();
        for (int i = 0; i < socketCount; i++) {
            if(receivers[i] != null) {
                receivers[i].paused = true;
                try {
                    if ( sockets[i] != null && !sockets[i].isClosed()) {
                        sockets[i].close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        synchronized (pendingSockets) {
            for(PendingSocket p : pendingSockets) {
                if(p.socket != null && !p.socket.isClosed()) {
                    try {
                        p.socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            pendingSockets.clear();
        }
    }

    public void resume() {
        failedPackets.clear();
        // Re-reading the limit lets a settings change take effect on the next call.
        sendingLimit = SIPProvider.getSettings().socialPacketSendingLimit;
        // This only acts after pause(), when the connector is idle, so calling it twice in a row
        // does not reset the indices a second time.
        connector.resumeConnecting();

        Log.i("timetesting", "SocketManager resume time: " +System.currentTimeMillis());
    }

    public void send(DatagramPacket packet) {
        if(SIPProvider.socialProxyAddresses.size() == 0)
            return;

        int failedCount = failedPackets.size();
        boolean socketClosed = false;

        // The set is copied and cleared before retrying, so packets that fail again go into a
        // fresh set and wait for the next send. They are retried in HashSet order, not in their
        // original order.
        if (failedCount > 0) {
            DatagramPacket[] packets = failedPackets.toArray(new DatagramPacket[0]);
            failedPackets.clear();
            for (DatagramPacket p : packets) {

                // Writes go to the slot one behind currentIndex. For example, with 4 slots and
                // currentIndex 5, (5 - 1) % 4 = 0, while currentIndex 0 uses slot 0 itself. A null
                // slot makes writeToSocket throw, which queues the packet again.
                if(currentIndex == 0) {
                    writeToSocket(sockets[currentIndex], p);
                } else if( sockets[(currentIndex-step)%socketCount] != null) {
                    writeToSocket(sockets[(currentIndex-step)%socketCount], p);
                } else {
                    // socketClosed limits the connector wake-ups from the retry loop and the
                    // empty-slot branch to one per call.
                    if(!socketClosed) {
                        connector.wakeUp();
                        socketClosed = true;
                    }
                    writeToSocket(sockets[(currentIndex-step)%socketCount], p);
                }

                // packetCount counts successful writes only. At 50 with a limit of 50, the count
                // resets and a new socket is requested.
                if (packetCount > 0 && packetCount % sendingLimit == 0) {
                    packetCount = 0;
                    if(!socketClosed) {
                        connector.wakeUp();
                        socketClosed = true;
                    }
                }
            }
        }

        if(currentIndex == 0) {
            writeToSocket(sockets[currentIndex], packet);
        } else if( sockets[(currentIndex-step)%socketCount] != null) {
            writeToSocket(sockets[(currentIndex-step)%socketCount], packet);
        } else {
            Log.w("MD added this", "createNewSocket() called before writing data");
            if(!socketClosed) {
                connector.wakeUp();
            }
            writeToSocket(sockets[(currentIndex-step)%socketCount], packet);
        }

        if (packetCount > 0 && packetCount % sendingLimit == 0) {
            packetCount = 0;
            connector.wakeUp();
        }

        // Expiry is measured from when the parked socket's slot was filled. A socket connected at
        // t = 0 and replaced at t = 10 s is closed by the first send at or after t = 40 s.
        synchronized (pendingSockets) {
            ArrayList<Integer> pendingToBeRemoved = new ArrayList<>();
            for(int i=0; i<pendingSockets.size(); i++) {
                PendingSocket p = pendingSockets.get(i);
                if(p != null && System.currentTimeMillis()-p.timestamp >=40_000) {
                    pendingToBeRemoved.add(i);
                    try {
                        p.socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if(p == null) {
                    pendingToBeRemoved.add(i);
                }
            }

            // remove from the end so the remaining indices stay valid
            for(int i = pendingToBeRemoved.size() - 1; i >= 0; i--) {
                // The int cast selects remove(int index); remove(Integer) would search for an
                // equal element instead.
                pendingSockets.remove((int) pendingToBeRemoved.get(i));
            }
        }
    }

    private void writeToSocket(Socket toWrite, DatagramPacket packet) {
        try {
            byte[] rtpheader =null;
            // Headers of 183 bytes or more take the global header, and shorter ones take the
            // per-call header. Either one is truncated to the configured length.
            if (SIPProvider.getSettings().getRtpHeaderLength()>=183) {
                rtpheader =  SIPProvider.getGlobalRtpHeader();
            }
            else
            {
                rtpheader =  SIPProvider.getRtpHeader();
            }
            if (SIPProvider.getSettings().getRtpHeaderLength()>0) {
                System.arraycopy(rtpheader, 0, buffer, 0, rtpheader.length>SIPProvider.getSettings().getRtpHeaderLength() ?  SIPProvider.getSettings().getRtpHeaderLength() :rtpheader.length);

                // pad a short header with random bytes
                for(int i=rtpheader.length;i<SIPProvider.getSettings().getRtpHeaderLength();i++)
                {
                    buffer[i] = (byte) (RandomUtil.nextInt() & 0xff);
                }
            }

            // Example: header length 12 and packet length 172 give 160, stored as 0x00 0xA0 at
            // bytes 12 and 13. The payload goes to bytes 14 to 173, and 174 bytes are written.
            int dataToSendLength = packet.getLength() - SIPProvider.getSettings().getRtpHeaderLength();
            buffer[SIPProvider.getSettings().getRtpHeaderLength()]=(byte)((dataToSendLength>>8)&0xff) ;
            buffer[SIPProvider.getSettings().getRtpHeaderLength()+1]=(byte)((dataToSendLength)&0xff) ;
            System.arraycopy(packet.getData(),SIPProvider.getSettings().getRtpHeaderLength(), buffer,SIPProvider.getSettings().getRtpHeaderLength()+2,dataToSendLength);

            toWrite.getOutputStream().write(buffer,0,packet.getLength()+2);
            toWrite.getOutputStream().flush();
            packetCount++;
        } catch (Exception e) {
            // Any failure, such as a null or closed socket or a short array, queues the packet and
            // asks for a new connection.
            connector.wakeUp();
            failedPackets.add(packet);
        }
    }

    public void shutdown() {
        for (int i = 0; i < socketCount; i++) {
            if(receivers[i] != null) {
                // Each receiver closes its own socket as well; the sockets array is closed next in
                // case a slot holds a different one.
                receivers[i].close();
                receivers[i] = null;
            }

            try {
                if ( sockets[i] != null && !sockets[i].isClosed()) {
                    sockets[i].close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        connector.terminate();

        synchronized (pendingSockets) {
            for(PendingSocket p : pendingSockets) {
                if(p.socket != null && !p.socket.isClosed()) {
                    try {
                        p.socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            pendingSockets.clear();
        }
    }

    /**
     * Opens one TCP connection to a proxy per wake-up while it is neither paused nor ready, and
     * installs it in the slot after currentIndex. paused means do nothing until resumeConnecting,
     * and ready means the last requested socket is in place.
     */
    private class SocketConnectorThread extends Thread {
        private boolean running = false;
        private boolean paused = true;
        private boolean ready = true;
        int connectedCount = 0;
        private int connectIndex = 0;

        public SocketConnectorThread() {
            super("SocketProvider");
            running = true;
            paused = true;
            this.start();
        }

        public void terminate() {
            running = false;

            this.interrupt();
        }

        /**
         * ready is cleared before notify, so the loop connects even if it was not waiting at that
         * moment. While paused it stays set: nothing connects, and resumeConnecting finds it idle.
         */
        public void wakeUp() {
            // ready is cleared before notify, so the loop connects even if it was not waiting at
            // that moment. While the thread is paused, ready stays set: nothing connects, and
            // resumeConnecting finds the thread idle.
            if (!paused) ready = false;
            synchronized (this) {
                this.notify();
            }
        }

        public void pause() {
            // Setting ready as well makes resumeConnecting's paused-and-ready test pass later.
            paused = true;
            ready = true;
        }

        public void resumeConnecting() {
            if(paused && ready) {
                paused = false;
                ready = false;
                connectIndex = 0;
                // Resetting currentIndex makes send use slot 0 until the first new connection.
                currentIndex = 0;
                synchronized (this) {
                    this.notify();
                }
            }
        }

        @Override
        public void run() {

            running = true;
            currentIndex = 0;
            while (running) {
                if (paused || ready || SIPProvider.socialProxyAddresses.size() == 0) {
                    synchronized(this) {
                        try {
                            if (paused || ready || SIPProvider.socialProxyAddresses.size() == 0) this.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // back to the top: a wake-up while paused waits again, and terminate() ends the loop
                    continue;
                }
                try {
                    if(SIPProvider.socialProxyAddresses.size() > 0) {

                        if(SIPProvider.getSettings().enableSocialBypass==1) {
                            Socket socket = new Socket();
                            // The proxy is chosen round-robin by connectIndex. With 3 addresses,
                            // connectIndex 4 picks address 1. The connect timeout is 5 s.
                            socket.connect(SIPProvider.socialProxyAddresses.get(connectIndex % SIPProvider.socialProxyAddresses.size()), 5000);
                            // The 3 s read timeout lets the receiver's blocked read return so it
                            // can check running.
                            socket.setSoTimeout(3000);
                            socket.setTcpNoDelay(true);
                            // currentIndex is advanced before the slot is filled. send then still
                            // writes to the slot one behind it, which is the previously installed
                            // socket.
                            currentIndex++;
                            int index = currentIndex % socketCount;

                            if (receivers[index] != null) {
                                try {

                                    // Forcing paused routes the hand-over through resumeReceiving,
                                    // which sets the receiver's socket and wakes it if it is
                                    // waiting.
                                    receivers[index].paused = true;

                                    if (receivers[index].paused) {
                                        receivers[index].resumeReceiving(socket);
                                    } else {
                                        receivers[index].socket = socket;
                                    }

                                    // keep the replaced socket open for a while so late packets can still arrive
                                    if (sockets[index] != null) {
                                        PendingSocket pendingSocket = new PendingSocket();
                                        pendingSocket.socket = sockets[index];
                                        pendingSocket.timestamp = lastUsedTimes[index];
                                        synchronized (pendingSockets) {
                                            pendingSockets.add(pendingSocket);
                                        }
                                    }
                                    sockets[index] = null;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            sockets[index] = socket;
                            lastUsedTimes[index] = System.currentTimeMillis();
                            connectIndex++;
                            // While connectedCount is 0, this test passes after every connect, so
                            // each wake-up yields exactly one new socket.
                            if (connectIndex >= connectedCount) {
                                ready = true;
                            }
                        }
                        else {
                            // While bypass is off, ready stays false, so the loop polls every 100
                            // ms until bypass is enabled or the thread is paused.
                            Thread.sleep(100);
                        }
                    } else {
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    // After a failed connect, ready stays false and the loop immediately tries the
                    // next proxy address.
                    connectIndex++;
                }
            }

        }
    }

    private class PendingSocket {
        Socket socket;
        /**
         * The time the socket's slot was filled, used for the 40 s expiry in send.
         */
        long timestamp;
    }
}
