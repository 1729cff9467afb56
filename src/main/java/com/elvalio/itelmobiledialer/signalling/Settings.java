package com.elvalio.itelmobiledialer.signalling;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The operator's settings for signalling and media.
 */
public class Settings {
    /** The SIP switch. */
    public String switchHost = "localhost";
    public int switchPort = 5060;

    /** Presence: publish the user's status and subscribe to the contacts'. */
    public boolean IM = false;

    /** 1: media goes through the social proxies, over rotating UDP sockets or a TCP pool. */
    public int enableSocialBypass = 0;
    public List<InetSocketAddress> socialProxies = new ArrayList<>();
    public int socialMediaSocketCount = 4;
    /** Packets sent through one socket before the next one is taken; never 0. */
    public int socialPacketSendingLimit = 50;

    /** The media server for RTP over TLS. */
    public InetSocketAddress mediaServer;
    public boolean useTCPforRTP = false;
    public boolean useTLSforRTP = false;

    public int jitterBufferLength = 1;
    public double orgVoiceGain = 1;

    /** Byte-saver mode and its packet forms. */
    public int byteSaver = 0;
    public int useXorRTP = 0;
    public int duplicateOutgoingPacket = 0;
    public int useOneByteSequence = 0;
    public boolean randomOutgoingPacket = false;
    /** The extra header that byte-saver mode and the social transports put before the payload. */
    public int rtpHeaderLength = 0;

    public int getRtpHeaderLength() {
        return rtpHeaderLength;
    }
}
