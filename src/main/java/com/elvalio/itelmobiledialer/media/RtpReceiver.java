/*
 * Turns each received datagram into MediaPackets for the shared audio player. It drops undersized
 * and oversized datagrams, strips a descending duplicate trailer, undoes a byte XOR, and rebuilds
 * a one-byte sequence into two bytes. It then reads the sequence number, drops repeats, and either
 * splits a bundle of length-prefixed sub-packets or sets a single payload window before
 * enqueueing. Framing options come from the settings, read in the constructor and again in
 * restartReceiving. A UDP or TLS receiver thread is given this object; shutdown pauses or closes
 * it, and restartReceiving resumes or recreates it.
 */
package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class RtpReceiver {

    private static volatile int sessionCounter = 0;
    /**
     * Raised by the player once per decoded frame, not once per datagram.
     */
    private static volatile int packetCounter = 0;
    private volatile boolean started = false;
    private int headerLength;
    private boolean prevLowMarker;
    SIPProvider provider;
    private RtpAudioPlayer audioPlayer;
    DatagramSocket socket;
    private UdpReceiverThread udpReceiver = null;
    private TlsReceiverThread tlsReceiver = null;

    private int xorMode;
    private int duplicateCount;
    private int oneByteSeqMode;
    private boolean byteSaverEnabled = false;
    private int sequenceCounter;

    private boolean reportAddress;

    public RtpReceiver(SIPProvider provider) {
        this.provider = provider;
        byteSaverEnabled = SIPProvider.getSettings().byteSaver > 0;
        xorMode = SIPProvider.getSettings().useXorRTP;
        duplicateCount = SIPProvider.getSettings().duplicateOutgoingPacket;
        oneByteSeqMode = SIPProvider.getSettings().useOneByteSequence;
        headerLength = SIPProvider.getSettings().getRtpHeaderLength();

        audioPlayer = RtpAudioPlayer.getInstance(provider);
        reportAddress = false;
        if (SIPProvider.getSettings().enableSocialBypass != 1 || SIPProvider.getSettings().useTLSforRTP) {
            if (SIPProvider.getSettings().useTLSforRTP && !SIPProvider.tlsRtpDisabled) {
                tlsReceiver = new TlsReceiverThread(provider, audioPlayer, this, null);
                tlsReceiver.start();
            } else {
                udpReceiver = new UdpReceiverThread(provider, audioPlayer, this, null);
                udpReceiver.start();
            }
        }

    }

    public static synchronized int getSessionCount() {
        return sessionCounter;
    }

    public static synchronized int getPacketCount() {
        return packetCounter;
    }

    public static synchronized void incrementPacketCount() {
        packetCounter++;
    }

    public static synchronized void resetSessionCount() {
        sessionCounter = 0;
    }

    public static synchronized void resetPacketCount() {
        packetCounter = 0;
    }

    public void onPacketReceived(DatagramPacket packet) {
        int base = 0;
        int offset = 0;
        int sequence = 0;
        int packetLength = packet.getLength();
        int length = packetLength;
        // Ten spare bytes leave room for the byte appended by the one-byte sequence mode.
        MediaPacket datagram = new MediaPacket(packetLength + 10);
        System.arraycopy(packet.getData(), 0, datagram.getData(), 0, packet.getLength());   //move to datagram

        // The sender address is reported before the size check, so even dropped datagrams update
        // it.
        if (reportAddress) {
            provider.updateRtpAddress(packet.getSocketAddress());
        }
        // oversized and truncated packets are dropped
        if (packetLength > 1500 || packetLength < 2) {
            return;
        }

        if (byteSaverEnabled) {
            int maxTrailLength = 255;
            // strip the descending duplicate-packet trailer (255, 254, 253, ...)
            if (duplicateCount != 0 && (datagram.getData()[length - 1] & 0xff) == maxTrailLength) {
                if ((datagram.getData()[length - 2] & 0xff) == (maxTrailLength - 1)) {
                    int i = 1;
                    while (length - 2 - i >= 0 && (datagram.getData()[length - 2 - i] & 0xff) == (maxTrailLength - 1 - i)) i++;
                    length = length - 1 - i;
                }
            }
            if (length < 2) {
                return;
            }
            // Each byte after the first is XORed with the first, which stays unchanged as the key.
            if (xorMode != 0) {
                for (int i = 1; i < length; i++) {
                    datagram.getData()[i] = (byte) (datagram.getData()[i] ^ datagram.getData()[0]);
                }
            }

            //handle 1 byte sequence logic here
            if (oneByteSeqMode != 0) {
                // The last byte is the low sequence byte, and a high byte is appended after it. A
                // low byte up to 20 marks a wrap without storing the counter; the next byte from
                // 21 to 50 commits it. With counter 3: low 240 gets high 2 and low 5 gets high 3.
                // Then low 30 raises the counter to 4 and gets high 3, and a later 240 also gets
                // high 3.
                int tempSeq = sequenceCounter;
                int lastByte = datagram.getData()[length - 1] & 0xff;
                if (lastByte <= 20) {
                    tempSeq++;
                    prevLowMarker = true;
                } else if (lastByte <= 50) {
                    if (prevLowMarker) {
                        tempSeq++;
                        sequenceCounter = tempSeq;
                        prevLowMarker = false;
                    }
                }
                tempSeq--;
                //add one byte at the end
                length = length + 1;
                datagram.getData()[length - 1] = (byte) (tempSeq & 0xff);

            }

            // Reads the sequence from the last two bytes, the last one high: ..., 0x34, 0x12 gives
            // 0x1234.
            sequence = ((datagram.getData()[length - 1] & 0xff) << 8) | (datagram.getData()[length - 2] & 0xff);
        } else {
            // Without byte saver, the sequence is the big-endian pair at bytes 2 and 3, where an
            // RTP header keeps it.
            sequence = ((datagram.getData()[2] & 0xff) << 8) | (datagram.getData()[3] & 0xff);
        }

        // Sequences already recorded in the player's queue history are dropped here.
        if (audioPlayer.isNewSequence(sequence)) {
            if (SIPProvider.getSettings().randomOutgoingPacket) {
                //swap routine
                datagram.getData()[0] ^= datagram.getData()[2];
                datagram.getData()[2] ^= datagram.getData()[0];
                datagram.getData()[0] ^= datagram.getData()[2];

                // The data is then read from byte 0 as sub-packets. Each is a length byte l
                // followed by l bytes whose last two hold its sequence, last byte high. Parsing
                // stops at a length of 0 or 1, or at one that runs past the data. Each
                // sub-packet's audio starts at headerLength and spans l - headerLength - 2 bytes.
                int i = 0;

                while (i < length) {
                    int l = datagram.getData()[i++] & 0xff;
                    if (l > 0) {
                        if (l < 2 || i + l > length) {
                            break;
                        }
                        MediaPacket newPacket = new MediaPacket(l);
                        System.arraycopy(datagram.getData(), i, newPacket.getData(), 0, l);
                        i += l;

                        sequence = ((newPacket.getData()[l - 1] & 0xff) << 8) | (newPacket.getData()[l - 2] & 0xff);

                        newPacket.setOffset(0);
                        newPacket.setLength(l - headerLength - 2);
                        newPacket.setBase(headerLength);
                        newPacket.setSequence(sequence);
                        try {
                            audioPlayer.enqueuePacket(newPacket);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        break;
                    }
                }

            } else {
                // The player reads from base plus offset. So the packet's base becomes
                // headerLength, and its offset becomes 0 with byte saver or 12 without. Length
                // loses the header and, with byte saver, the 2 sequence bytes.
                base = 0;
                offset = headerLength + base;
                length = length - headerLength;
                if (byteSaverEnabled) {
                    length = length - 2;          // the last 2 bytes carry the sequence number
                } else {
                    base = 12;
                    if (length < 0) {
                        return;
                    }
                    // When bit 0x20 of the byte at headerLength is set, the value of the
                    // datagram's last byte is subtracted from the length as a padding count.
                    if ((datagram.getData()[offset] & 0x20) > 0)
                        length = length - (datagram.getData()[offset + length - 1] & 0xff);
                }
                datagram.setOffset(base);
                datagram.setLength(length);
                datagram.setBase(offset);
                datagram.setSequence(sequence);
                try {
                    audioPlayer.enqueuePacket(datagram);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Only when started is set: interrupts the player so its blocked dequeue returns null and run
     * exits, waits for the thread, then releases the track. The receiver thread is closed under
     * the same condition that shutdown and restartReceiving use.
     */
    public void stopReceiving() {
        if (started) {
            started = false;

            try {
                audioPlayer.interrupt();
                audioPlayer.join();
            } catch (InterruptedException ie) {
            }

            audioPlayer.stopPlayback();

        }

        if (SIPProvider.getSettings().enableSocialBypass != 1 || reportAddress || SIPProvider.getSettings().useTLSforRTP) {
            if (udpReceiver != null) {
                udpReceiver.close();
                udpReceiver = null;
            } else if (tlsReceiver != null) {
                tlsReceiver.close();
                tlsReceiver = null;
            }
        }
    }

    public void flushPlayer() {
        audioPlayer.flushAndResume();
    }

    /**
     * Settings are read again so that framing options changed since construction apply. The queue
     * is cleared and the ringback track prepared before receiving resumes.
     */
    public void restartReceiving() {
        byteSaverEnabled = SIPProvider.getSettings().byteSaver > 0;
        xorMode = SIPProvider.getSettings().useXorRTP;
        duplicateCount = SIPProvider.getSettings().duplicateOutgoingPacket;
        oneByteSeqMode = SIPProvider.getSettings().useOneByteSequence;
        headerLength = SIPProvider.getSettings().getRtpHeaderLength();

        audioPlayer.resetQueue();
        audioPlayer.startRingback();

        if (SIPProvider.getSettings().enableSocialBypass != 1 || reportAddress || SIPProvider.getSettings().useTLSforRTP) {
            if (SIPProvider.getSettings().useTLSforRTP && !SIPProvider.tlsRtpDisabled) {
                if (tlsReceiver != null) {
                    // An existing TLS thread is resumed on the provider's current socket;
                    // otherwise a new one is started and then resumed the same way.
                    tlsReceiver.resumeReceiving(provider.rtpTlsSocket);
                } else {
                    tlsReceiver = new TlsReceiverThread(provider, audioPlayer, this, provider.rtpTlsSocket);
                    tlsReceiver.start();
                    tlsReceiver.resumeReceiving(provider.rtpTlsSocket);
                }
            } else if (udpReceiver != null) udpReceiver.resumeReceiving(provider.rtpEndpoint);
            else {
                udpReceiver = new UdpReceiverThread(provider, audioPlayer, this, provider.rtpEndpoint);
                udpReceiver.start();
                udpReceiver.resumeReceiving(provider.rtpEndpoint);
            }
        }

    }

    public void enableBluetooth() {
        audioPlayer.enableBluetoothSco();
    }

    public void enableSpeaker() {
        audioPlayer.enableSpeaker();
    }

    public void disableBluetooth() {
        audioPlayer.disableBluetoothSco();
    }

    public void disableSpeaker() {
        audioPlayer.disableSpeaker();
    }

    /**
     * Resets the shared last sequence and pauses playback, which also clears the queue history. A
     * TLS receiver is closed, but a UDP receiver is only marked paused, so restartReceiving can
     * resume the same thread.
     */
    public void shutdown() {
        RtpAudioPlayer.lastSequence = -1;
        audioPlayer.pausePlayback();

        if (SIPProvider.getSettings().enableSocialBypass != 1 || reportAddress || SIPProvider.getSettings().useTLSforRTP) {
            if (SIPProvider.getSettings().useTLSforRTP && tlsReceiver != null && !SIPProvider.tlsRtpDisabled) {
                tlsReceiver.close();
                tlsReceiver = null;
            } else if (udpReceiver != null) udpReceiver.paused = true;
        }
    }

    public void setSocket(DatagramSocket theSocket) {
        socket = theSocket;
    }

    public void setReportAddress(boolean reportAddress) {
        this.reportAddress = reportAddress;
    }
}
