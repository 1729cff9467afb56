package com.elvalio.itelmobiledialer.media;

import android.media.AudioManager;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Stand-in for the native echo canceller, which nothing served here gives: it keeps the far-end
 * frames it is fed (the last second), and a reset drops them. It cancels no echo.
 */
public class WebRTCEchoCanceller {

    private static final int KEPT_FRAMES = 100;
    private static WebRTCEchoCanceller instance;
    private final ArrayDeque<short[]> farEnd = new ArrayDeque<>();

    public static synchronized WebRTCEchoCanceller getInstance(AudioManager audioManager) {
        if (instance == null) {
            instance = new WebRTCEchoCanceller();
        }
        return instance;
    }

    public synchronized void feedPlayerDataPJ(short[] data, int frames) {
        if (farEnd.size() == KEPT_FRAMES) {
            farEnd.removeFirst();
        }
        farEnd.addLast(Arrays.copyOf(data, frames * 80));
    }

    public synchronized void resetEchoCancellerPJ() {
        farEnd.clear();
    }
}
