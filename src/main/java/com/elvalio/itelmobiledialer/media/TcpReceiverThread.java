/*
 * Reads framed RTP packets from a TCP socket and passes each one to the RtpReceiver callback, but
 * plays ringback frames instead whenever the provider's ringback flag is set. A frame is the
 * fixed-length RTP header, then a two-byte big-endian payload length, then the payload. The header
 * and payload are rebuilt into one packet without the length bytes, which mirrors what
 * TcpSocketManager writes. The thread starts paused and waits until resumeReceiving supplies a
 * socket, and close ends it.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TcpReceiverThread extends Thread {
    /**
     * Numbers the thread names so that the receivers of one pool can be told apart.
     */
    private static int threadCount=0;
    private RtpReceiver receiverCallback;
    private RtpAudioPlayer audioPlayer;
    public Socket socket = null;
    private int packetCount = 0;

    private SIPProvider sipProvider;
    private volatile boolean running;
    public volatile boolean paused;

    public TcpReceiverThread(SIPProvider sipProvider, RtpAudioPlayer audioPlayer, RtpReceiver rtpReceiver, Socket socket, TcpSocketManager socketManager) {
        super("ReceiverThreadTCP " + (++threadCount));

        this.socket = socket;
        this.sipProvider = sipProvider;
        this.audioPlayer = audioPlayer;
        this.receiverCallback = rtpReceiver;
        running = true;
        paused = true;
    }

    public void resumeReceiving(Socket socket) {
        paused = false;
        this.socket = socket;
        // paused and socket are set before notify, so the woken loop sees both.
        synchronized (this) {
            notify();
        }
        packetCount = 0;
    }

    @Override
    public void run() {
        running = true;

        //create a byte array; maximum byte count may vary depending on you audio quality
        byte[] receivedData = new byte[1600];

        //create a DatagramPacket
        DatagramPacket receivePacket = new DatagramPacket(receivedData, receivedData.length);

        //start a loop for the receiving audio data
        while (running) {
            // While ringback plays, the loop never reads the socket, and it checks ringback before
            // the paused state.
            if (sipProvider.ringbackPlaying) {
                audioPlayer.playRingbackFrame();
                continue;
            } else if(paused){
                synchronized (this) {
                    try {
                        // Rechecked under the lock, so a resumeReceiving that ran just before does
                        // not leave the thread waiting with no notify to come.
                        if (paused) wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(sipProvider.ringbackPlaying) {
                        continue;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            //use the try/catch block to catch the IO exception
            try {
                // A null socket is normal before the first resume and after an error closed it.
                // The loop polls every 5 ms until TcpSocketManager installs a new one.
                if (socket == null || socket.isClosed()) {
                    Log.e(getName(), "Socket is null or closed waiting 5 ms");
                    Thread.sleep(5);
                    continue;
                }

                //read the RTP header, then the 2-byte payload length and the payload
                InputStream in = socket.getInputStream();
                // The header is read straight into the start of the buffer, so the payload follows
                // it at the same offset the sender used.
                int offset = SIPProvider.getSettings().getRtpHeaderLength();
                readFully(in, receivedData, 0, offset);

                byte[] lengthByte=new byte[2];
                readFully(in, lengthByte, 0, 2);
                // Big-endian: the bytes 0x01 0x40 give 320.
                int length=((lengthByte[0] & 0xff)<<8) | (lengthByte[1] & 0xff);

                // A payload that would not fit behind the header in the 1600-byte buffer is not
                // delivered.
                if(length <= receivedData.length - offset) {
                    readFully(in, receivedData, offset, length);
                    offset += length;
                    packetCount++;
                    receivePacket.setData(receivedData);
                    // The delivered length is header plus payload, for example 12 + 320 = 332.
                    receivePacket.setLength(offset);
                    receiverCallback.onPacketReceived(receivePacket);
                }
            } catch (SocketTimeoutException e)
            {
                // Read timeouts come from the 3 s timeout that TcpSocketManager sets on connect,
                // and they only end the loop once running is cleared.
                if (running == true) {
                }
                else {
                    break;
                }
            }
            catch (IOException e)
            {
                // EOF or a reset means the peer closed the stream. Closing the socket here sends the
                // next pass into the null-or-closed poll until a new socket arrives.
                try {
                    socket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                if (!running) {
                    break;
                }
            }
            catch(ArrayIndexOutOfBoundsException e)
            {
                if (running == true) {
                    // Sets paused so that the next pass waits for resumeReceiving to supply a
                    // socket.
                    paused = true;
                } else {
                    break;
                }
            }
            catch (Exception e) {
                 e.printStackTrace();
                if (running == true) {
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Loops because a stream read may return fewer bytes than asked for. End of stream throws
     * EOFException, which run handles in its IOException branch.
     */
    private static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        int read = 0;
        while (read < len) {
            int count = in.read(buf, off + read, len - read);
            if (count < 0) {
                throw new EOFException();
            }
            read += count;
        }
    }

    /**
     * Clearing running and interrupting breaks a wait or sleep, and closing the socket makes a
     * blocked read throw, so the loop exits.
     */
    public void close() {
        running = false;
        interrupt();
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
