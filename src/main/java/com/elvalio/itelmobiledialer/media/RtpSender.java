package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * The outgoing direction of a call. In social-bypass mode it holds the transport that the
 * settings choose: the TCP pool, or else the rotating UDP sockets.
 */
public class RtpSender {
    public TcpSocketManager socketManager;
    public DatagramSocketRotator socketRotator;

    public RtpSender(SIPProvider provider) {
        if (SIPProvider.getSettings().enableSocialBypass == 1) {
            if (SIPProvider.getSettings().useTCPforRTP) {
                socketManager = new TcpSocketManager(provider);
            } else {
                socketRotator = new DatagramSocketRotator(provider);
            }
        }
    }

    public void pause() {
        if (socketManager != null) {
            socketManager.closeSockets();
        }
    }

    public void resume() {
        if (socketManager != null) {
            socketManager.resume();
        }
    }
}
