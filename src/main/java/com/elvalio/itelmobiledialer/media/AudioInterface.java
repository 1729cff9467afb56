/*
 * Wraps the native G.729 decoder in one shared instance. getInstance creates it on first use,
 * which loads the library and opens a single decoder channel. decode copies each frame into a
 * fixed buffer, runs the decoder on that channel and copies the 80 samples out, so every call
 * decodes on the same channel.
 */
package com.elvalio.itelmobiledialer.media;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * The G.729 decoder: Debian's bcg729 (libbcg729-0) through JNA.
 */
public class AudioInterface {

    /**
     * JNA maps each of these methods by name onto the function of the same name exported by the
     * loaded library.
     */
    interface Bcg729 extends Library {
        Pointer initBcg729DecoderChannel();

        void bcg729Decoder(Pointer context, byte[] bitStream, byte bitStreamLength, byte frameErasureFlag,
                           byte sidFrameFlag, byte rfc3389PayloadFlag, short[] signal);
    }

    private static AudioInterface instance;
    private final Bcg729 bcg729 = Native.load("bcg729", Bcg729.class);
    private final Pointer decoder = bcg729.initBcg729DecoderChannel();
    /**
     * The frame buffer holds at most 10 bytes, so decode needs a length of 10 or less, or
     * arraycopy throws.
     */
    private final byte[] frame = new byte[10];
    private final short[] samples = new short[80];

    public static synchronized AudioInterface getInstance() {
        if (instance == null) {
            instance = new AudioInterface();
        }
        return instance;
    }

    /**
     * Decodes a 10-byte voice frame, or a 2-byte SID frame, into 80 samples at pcm[frameIndex * 80].
     */
    public synchronized void decode(byte[] data, int offset, int length, short[] pcm, int frameIndex) {
        System.arraycopy(data, offset, frame, 0, length);
        // A length of 2 sets the SID flag, and any other length decodes as a voice frame. The
        // erasure and RFC 3389 flags are always 0.
        bcg729.bcg729Decoder(decoder, frame, (byte) length, (byte) 0, (byte) (length == 2 ? 1 : 0), (byte) 0, samples);
        // Frame 3 lands at pcm[240..319], so pcm needs at least (frameIndex + 1) * 80 shorts.
        System.arraycopy(samples, 0, pcm, frameIndex * 80, 80);
    }
}
