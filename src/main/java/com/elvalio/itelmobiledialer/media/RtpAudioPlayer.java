/*
 * Single playback thread for incoming call audio. enqueuePacket puts packets into a
 * sequence-ordered jitter buffer, and run pulls them one at a time and cuts each into 10-byte
 * frames, then 2-byte leftovers. Each frame is decoded into 80 PCM samples, written to a mono 8000
 * Hz voice-call AudioTrack and fed to the echo canceller. The same track loops a ringback tone
 * loaded from an asset, one frame per playRingbackFrame call. startRingback saves the audio mode,
 * which pausePlayback and stopPlayback restore; stopPlayback releases the track and startRingback
 * recreates it.
 */
package com.elvalio.itelmobiledialer.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.io.InputStream;

@SuppressLint("NewApi")
public class RtpAudioPlayer extends Thread {

    /**
     * Counts samples clipped by applyGain, summed over every call.
     */
    public static int clipCount = 0;
    byte[] ringbackTone;

    private static RtpAudioPlayer instance;
    private float maxVolume = AudioTrack.getMaxVolume();
    private volatile boolean running = false;
    private SIPProvider provider;
    private AudioTrack audioTrack;
    private PriorityPacketQueue packetQueue;
    private int jitterBufferLength;
    private int savedAudioMode;
    private AudioManager audioManager;
    private AudioInterface codec;
    byte[] packetBuffer = new byte[800];
    private int readOffset = 0;
    private int ringbackLength = 0;
    private int decodedFrames;
    private int frameIndex = 0;
    /**
     * 80 samples is 10 ms at 8000 Hz; every decoded frame writes all 80, whatever its byte length.
     */
    private short[] pcmBuffer = new short[80];
    private WebRTCEchoCanceller echoCanceller;
    /**
     * Static; the constructor sets it to 10 for RTP over TCP and 20 otherwise, then builds the
     * queue with it.
     */
    private static int queueCapacity = 100;

    /**
     * Lazily creates the single player, whose constructor also starts the thread. Later calls
     * ignore the provider argument.
     */
    public static synchronized RtpAudioPlayer getInstance(SIPProvider theProvider) {
        if (instance == null) {
            instance = new RtpAudioPlayer(theProvider);
        }

        return instance;

    }

    public static volatile int lastSequence = -1;

    private RtpAudioPlayer(SIPProvider theProvider) {
        super("MediaDataPlayer");

        this.provider = theProvider;

        audioManager = (AudioManager) provider.getContext().getSystemService(Context.AUDIO_SERVICE);

        echoCanceller = WebRTCEchoCanceller.getInstance(audioManager);
        codec = AudioInterface.getInstance();

        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(8000,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT) * 2,
                AudioTrack.MODE_STREAM);
        audioTrack.setStereoVolume(maxVolume, maxVolume);

        jitterBufferLength = SIPProvider.getSettings().jitterBufferLength;

        if (SIPProvider.getSettings().useTCPforRTP) {
            queueCapacity = 10;
        } else {
            queueCapacity = 20;
        }

        packetQueue = new PriorityPacketQueue(queueCapacity, 800, jitterBufferLength);

        isProblemDevice = isBlacklistedDevice();

        start();
    }

    boolean isProblemDevice;

    /**
     * True when the manufacturer or the model equals an entry of the fixed list, ignoring case.
     * Such devices get their output halved in decodeAndPlay instead of the configured gain.
     */
    public static boolean isBlacklistedDevice() {
        String[] blacklist = {"PHS-601", "Lenovo A319", "PGN-506", "Condor C7", "PGN506", "PGN409"};
        Log.d("Device Model", "Device Model: " + Build.MODEL);

        if (Build.MANUFACTURER.equalsIgnoreCase("Condor")) return true;
        for (int i = 0; i < blacklist.length; i++) {
            if (blacklist[i].equalsIgnoreCase(Build.MODEL)) return true;

        }
        return false;
    }

    /**
     * Only an initialized track is paused and gets the saved audio mode back; the queue and its
     * duplicate history are cleared either way.
     */
    public void pausePlayback() {
        if (audioTrack != null) {
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.pause();
                audioManager.setMode(savedAudioMode);
            }
        }
        packetQueue.reset();
    }


    public void playRingbackFrame() {
        //convert 10 bytes into short
        if (ringbackTone == null) return;
        codec.decode(ringbackTone, readOffset, 10, pcmBuffer, frameIndex);
        audioTrack.write(pcmBuffer, 0, pcmBuffer.length);
        echoCanceller.feedPlayerDataPJ(pcmBuffer, 1);

        //next frame to decode
        readOffset = (readOffset < (ringbackLength - 10)) ? (readOffset + 10) : (0);
        frameIndex = 0;
        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
            audioTrack.play();
    }


    /**
     * Clearing running ends run only after its current dequeue returns. The track is released and
     * nulled, so startRingback must build a new one before anything plays.
     */
    public void stopPlayback() {
        this.running = false;

        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
            audioManager.setMode(savedAudioMode);
            Log.i("MobileDialer", "alex testing here " + savedAudioMode);
        }
    }


    public void resetQueue() {
        packetQueue.reset();
    }

    public void flushAndResume() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.flush();
            audioTrack.play();
        }

        packetQueue.reset();
    }

    public void enableBluetoothSco() {
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    public void enableSpeaker() {
        audioManager.setSpeakerphoneOn(true);
        if (echoCanceller != null)
            echoCanceller.resetEchoCancellerPJ();
    }

    public void disableBluetoothSco() {
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }

    public void disableSpeaker() {
        audioManager.setSpeakerphoneOn(false);
        if (echoCanceller != null)
            echoCanceller.resetEchoCancellerPJ();
    }

    @Override
    public void run() {
        this.running = true;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        while (running) {
            MediaPacket packet = null;

            try {
                packet = packetQueue.dequeue();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // interrupted: the player ends
            if (packet == null) break;
            Log.d("PlayerThread", "SEQ no " + packet.getSequence() + " (DelayTest) popping time: " + System.currentTimeMillis());

            int base = packet.getBase();
            int offset = packet.getOffset();
            int packetLength = packet.getLength();
            // Frames are cut relative to base. With offset 0 and length 24, 10-byte frames start
            // at 0 and 10 (at 20 the test 29 < 24 fails), then 2-byte frames at 20 and 22: four
            // frames in all. A trailing single byte is skipped.
            decodedFrames = 0;

            // Counts the bytes from offset to length as played, before any frame is decoded.
            SIPProvider.playedAudioBytes = SIPProvider.playedAudioBytes + (packetLength - offset);

            //decode each 10-byte chunk from the packet
            while (offset + 9 < packetLength) {
                //decode and play
                decodeAndPlay(packet.getData(), base + offset, 10);
                offset += 10;
                decodedFrames++;
            }
            //check if there is any leftover block that is 2 byte long
            while (offset + 1 < packetLength) {
                decodeAndPlay(packet.getData(), base + offset, 2);
                offset += 2;
                decodedFrames++;
            }
        }
    }

    private void decodeAndPlay(byte[] data, int base, int length) {
        //copy the current frame
        if (length <= packetBuffer.length && (length + base) <= data.length) {
            // Copies the frame into packetBuffer only when it fits both arrays; the decode below
            // reads from data directly.
            System.arraycopy(data, base, packetBuffer, 0, length);
        }

        // While the ringer is active, incoming frames are dropped before decoding and are not
        // counted.
        if (Ringer.ringing) return;

        //increment packet count
        RtpReceiver.incrementPacketCount();

        //decode the current data
        codec.decode(data, base, length, pcmBuffer, frameIndex);
        frameIndex++;

        if (isProblemDevice) {
            // Gain 0.5 widens the clip limits beyond the short range, so no sample clips and each
            // one is halved.
            applyGain(pcmBuffer, 0, pcmBuffer.length, 0.5);
        } else {
            if (SIPProvider.getSettings().orgVoiceGain > 1)
                applyGain(pcmBuffer, 0, pcmBuffer.length, SIPProvider.getSettings().orgVoiceGain);
        }

        //write the decoded data to player
        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            // Frames are written only while the track plays. The frame that finds it paused is
            // lost, and the play call below lets the next one through.
            audioTrack.write(pcmBuffer, 0, pcmBuffer.length);
            echoCanceller.feedPlayerDataPJ(pcmBuffer, 1);
        }

        if (provider.pauseIncomingAudio) {
            audioTrack.pause();
        } else {
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) audioTrack.play();
        }

        // The codec always receives frame index 0, because this undoes the increment above for
        // every frame.
        frameIndex = 0;

    }

    public void startRingback() {
        frameIndex = 0;
        // Builds a new track when stopPlayback has released the old one or it failed to
        // initialize.
        if (audioTrack == null || audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(8000,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT) * 2,
                    AudioTrack.MODE_STREAM);
        }
        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.play();

            try (InputStream reader = provider.getContext().getAssets().open("rbt.g729")) {
                // Reads the whole asset in one call sized by available(). On failure ringbackTone
                // stays null and playRingbackFrame does nothing.
                ringbackLength = reader.available();
                ringbackTone = new byte[ringbackLength];
                reader.read(ringbackTone);
            } catch (IOException e) {
                e.printStackTrace();
                ringbackTone = null;
            }

            // The mode is saved even while the ringer is active, but it is switched to
            // in-communication only when the ringer is not.
            savedAudioMode = audioManager.getMode();
            if (!Ringer.ringing)
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

    }

    /**
     * Clip limits are the short range divided by gain, so clipping is decided before multiplying.
     * With gain 2 the limits are -16384 and 16383.5: 20000 becomes 32767, -20000 becomes -32768
     * and 1000 becomes 2000.
     */
    public static void applyGain(short[] inputBuf, int offset, int length, double gain) {
        final double ul = -32768 / gain;
        final double ll = 32767 / gain;
        for (int i = 0; i < length; i++) {
            double sample = inputBuf[offset + i];
            if (sample > ll) {
                clipCount++;
                inputBuf[offset + i] = 32767;
            } else if (sample < ul) {
                clipCount++;
                inputBuf[offset + i] = -32768;
            } else {
                inputBuf[offset + i] = (short) (sample * gain);
            }
        }
    }

    public boolean isNewSequence(int seq) {
        return packetQueue.isUniqueSequence(seq);
    }

    public void enqueuePacket(MediaPacket packet) {
        packetQueue.enqueue(packet);
    }
}
