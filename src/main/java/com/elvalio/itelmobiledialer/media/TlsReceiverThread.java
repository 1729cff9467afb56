/*
 * Reads RTP packets from a TLS socket, one packet per read, and passes each to the RtpReceiver
 * callback, but plays ringback frames instead while the provider's ringback flag is set. The
 * thread starts paused and waits until resumeReceiving supplies a socket, and every socket it is
 * given gets a 5 s read timeout. Any error other than a timeout, while running, triggers recovery:
 * the thread stops the receiver and pauses the sender, reconnects the provider's main and, if
 * active, secondary TLS media sockets to the media server, and resumes media only if it has
 * started. close ends the loop.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

import secure.net.tls.client.TlsSocket;

public class TlsReceiverThread extends Thread {
    public TlsSocket tlsSocket = null;
    private RtpReceiver receiverCallback;
    private RtpAudioPlayer audioPlayer;
    private int packetCount = 0;
    private SIPProvider sipProvider;
    private volatile boolean running;
    public volatile boolean paused;

    public TlsReceiverThread(SIPProvider sipProvider, RtpAudioPlayer audioPlayer, RtpReceiver rtpReceiver,
            TlsSocket tlsSocket) {
        super("ReceiverThreadTLS"); //$NON-NLS-1$
        this.tlsSocket = tlsSocket;
        try {
            if(this.tlsSocket != null) {
                // The 5 s timeout lets a blocked read return now and then, so the loop can see
                // that running was cleared.
                this.tlsSocket.setSoTimeout(5000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.sipProvider = sipProvider;
        this.audioPlayer = audioPlayer;
        this.receiverCallback = rtpReceiver;
        running = true;
        paused = true;
    }

    public void resumeReceiving(TlsSocket tlsSocket) {
        // paused is cleared and the socket replaced before notify, so the woken loop reads from
        // the new socket.
        paused = false;
        this.tlsSocket = tlsSocket;
        try {
            if(this.tlsSocket != null) {
                this.tlsSocket.setSoTimeout(5000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (this) {
            notify();
        }
        packetCount = 0;
        paused = false;
    }

    @Override
    public void run() {
        running = true;

        // create a byte array; maximum byte count may vary depending on you audio
        // quality
        byte[] receivedData = new byte[1600];

        // create a DatagramPacket
        DatagramPacket receivePacket = new DatagramPacket(receivedData, receivedData.length);
        // start a loop for the receiving audio data
        while (running) {
            // Ringback is checked before the paused state, so ringback plays even while the thread
            // is paused, and no socket is read during it.
            if (sipProvider.ringbackPlaying) {
                audioPlayer.playRingbackFrame();
                continue;
            } else if (paused) {
                synchronized (this) {
                    try {
                        // Rechecked under the lock, so a resume that ran just before does not
                        // leave the thread waiting.
                        if (paused) wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (sipProvider.ringbackPlaying) {
                    continue;
                }
            }

            // use the try/catch block to catch the IO exception
            try {
                if(tlsSocket == null) {
                    // A missing socket is turned into an IOException on purpose, so it takes the
                    // same reconnect path as a read error.
                    throw new IOException("TLS Socket is null please reconnect..");
                }else {
                    int length = tlsSocket.read(receivedData);
                    // A read reporting more than the 1600-byte buffer is skipped rather than
                    // delivered.
                    if(length > 1600) {
                        continue;
                    }
                    packetCount++;
                    // use a set method to write the received data to the receive packet
                    receivePacket.setData(receivedData);
                    // A negative length makes DatagramPacket.setLength throw
                    // IllegalArgumentException, which lands in the reconnect branch below.
                    receivePacket.setLength(length);
                    receiverCallback.onPacketReceived(receivePacket);
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                // A timeout only means no media arrived within 5 s. The loop keeps reading unless
                // close cleared running.
                if (running == true) {
                } else {
                    break;
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (running == true) {
                    // pause the media, reconnect the TLS media sockets and resume the media
                    Log.d("SIPProvider", "pausing media for socket reconnecting");
                    // The receiver is shut down and the sender paused before the sockets are
                    // replaced, and both are restarted only after reconnecting.
                    sipProvider.rtpReceiver.shutdown();
                    sipProvider.rtpSender.pause();
                    // The sockets are rebuilt only when RTP runs over TLS, and only when a media
                    // server address is known.
                    if (SIPProvider.getSettings().useTLSforRTP) {
                        Log.d("SIPProvider", "socket reconnecting");
                        if (sipProvider.mediaServerAddress != null) {
                            try {
                                if (sipProvider.rtpTlsSocket != null && !sipProvider.rtpTlsSocket.isClosed()) {
                                    sipProvider.rtpTlsSocket.close();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            try {
                                sipProvider.rtpTlsSocket = new TlsSocket();
                                // The connect timeout is 10 s. A failure is only printed, and
                                // media is still resumed below.
                                sipProvider.rtpTlsSocket.connect(sipProvider.mediaServerAddress, 10000);
                                sipProvider.rtpTlsSocket.setSoTimeout(5000);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // The secondary socket is reconnected only while the secondary stream is
                        // active (state 1) and present, and it uses the same media server address.
                        if (sipProvider.secondaryStreamState == 1 && SIPProvider.secondaryStream != null) {
                            try {
                                if (SIPProvider.secondaryTlsSocket != null && !SIPProvider.secondaryTlsSocket.isClosed()) {
                                    SIPProvider.secondaryTlsSocket.close();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            try {
                                SIPProvider.secondaryTlsSocket = new TlsSocket();
                                SIPProvider.secondaryTlsSocket.connect(sipProvider.mediaServerAddress, 10000);
                                SIPProvider.secondaryTlsSocket.setSoTimeout(5000);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // If media has not started, the sender stays paused and the receiver stays
                    // shut down after reconnecting.
                    if (SIPProvider.mediaStarted) {
                        Log.d("SIPProvider", "resuming media after socket reconnecting");
                        sipProvider.rtpSender.resume();
                        sipProvider.rtpReceiver.restartReceiving();
                    }
                } else {
                    break;
                }
            }
        }
    }

    public void close() {
        // Clearing running first makes the exception from the closed socket end the loop instead
        // of starting a reconnect, and the interrupt breaks a pending wait.
        running = false;
        interrupt();
        if (tlsSocket != null) {
            try {
                tlsSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
