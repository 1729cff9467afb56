package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Receives UDP RTP packets on a socket that can be swapped while running and passes each one to
 * the receiver callback. It starts paused and waits until resumeReceiving supplies a socket.
 */
public class UdpReceiverThread extends Thread {
    private RtpReceiver receiverCallback;
    private RtpAudioPlayer audioPlayer;
    public DatagramSocket socket = null;
    private int packetCount = 0;

    private SIPProvider sipProvider;
    private volatile boolean running;
    public volatile boolean paused;

    public UdpReceiverThread(SIPProvider sipProvider, RtpAudioPlayer audioPlayer, RtpReceiver rtpReceiver, DatagramSocket socket) {
        super("ReceiverThread");

        this.socket = socket;
        this.sipProvider = sipProvider;
        this.audioPlayer = audioPlayer;
        this.receiverCallback = rtpReceiver;
        running = true;
        paused = true;

        Log.d("ReceiverThread","Receiver created");
    }

    /**
     * Swaps in the new socket and wakes run() if it is blocked in wait(). notify() must be called
     * inside synchronized(this), or it throws IllegalMonitorStateException.
     */
    public void resumeReceiving( DatagramSocket socket) {
        Log.i("ReceiverThread","resumeReceiving");
        paused = false;
        this.socket = socket;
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
        Log.i("ReceiverThread","Receiver started : " + getName());

        //start a loop for the receiving audio data
        while (running) {
            // While ringback plays, nothing is read from the socket, and each pass plays one
            // ringback frame.
            if (sipProvider.ringbackPlaying ) {
                Log.i("ReceiverThread","Play RBT");
                audioPlayer.playRingbackFrame();
                continue;
            } else if(paused){
                synchronized (this) {
                    try {
                        Log.i("ReceiverThread","Going to wait");
                        if (paused) wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("ReceiverThread","Receiver crashed while resuming: " +e.getMessage());
                    }
                    Log.i("ReceiverThread","Receiver resumed");

                    // Ringback may have started during the wait, so check again before reading.
                    if(sipProvider.ringbackPlaying) {
                        continue;
                    }
                }
            }
            //use the try/catch block to catch the IO exception
            try {
                //use a set method to write the received data to the receive packet
                receivePacket.setData(receivedData);
                if (socket != null) {
                    // A 3 s read timeout makes a blocked receive return now and then, so the loop
                    // can check running.
                    socket.setSoTimeout(3000);
                    //receive data via the DatagramSocket
                    socket.receive(receivePacket);
                    Log.i("ReceiverThread", "receiving data Length: "+receivePacket.getLength() +" to local port: "+socket.getLocalPort()
                            +" from: "+receivePacket.getSocketAddress());
                    packetCount++;
                    receiverCallback.onPacketReceived(receivePacket);
                }
            }
            //if there is an error while still running, log it
            catch (Exception e) {
                // After close(), running is false and the failed receive ends the loop. Otherwise
                // the error is logged and reading continues.
                if (running == true) {
                    Log.e("ReceiverThread", "ReceivedPacket: " + packetCount + " Exception reading data: " + e.getMessage() + " Port was: " + socket.getLocalPort());
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Clear running first, so the exception that ends a blocked receive, at the latest its read
     * timeout, ends the loop instead of being logged.
     */
    public void close() {
        Log.d("ReceiverThread", "Requested for closing..");
        running = false;
        interrupt();
        if (socket != null) {
            socket.disconnect();
        }
    }
}
