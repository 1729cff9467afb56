/*
 * Plays the default ringtone for an incoming call: it solos the ring stream, switches audio to
 * ringtone mode, vibrates when the ringer settings ask for it and turns on the speaker, and
 * stopRinging undoes these steps. The static ringing flag makes a second startRinging a no-op
 * until stopRinging clears it, so the mode saved by the first call is not overwritten.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

public class Ringer {

    private Context context;
    private AudioManager audioManager;
    private Vibrator vibrator;
    private Ringtone ringtone;
    private int previousAudioMode;
    public static boolean ringing = false;
    /**
     * Durations in milliseconds alternate off and on, starting with off: no delay, 200 on, 500
     * off, 500 on, 200 off. Repeat index 0 loops the pattern until cancel.
     */
    private static final long[] vibratePattern = {0, 200, 500, 500, 200};

    public Ringer(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void startRinging() {
        if (ringing == true) {
            return;
        }

        ringing = true;

        audioManager.setStreamSolo(AudioManager.STREAM_RING, true);

        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
        // Saved so that stopRinging can put it back when it is not switching to communication
        // mode.
        previousAudioMode = audioManager.getMode();
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        if (ringtone != null) {
            ringtone.play();
        }

        // Vibration follows the system ringer setting, so silent or no-vibrate profiles skip it.
        if (audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER)) {
            vibrator.vibrate(vibratePattern, 0);
        }

        // turn on the speaker while ringing
        audioManager.setSpeakerphoneOn(true);
    }

    public void stopRinging(boolean setCommunicationMode) {

        audioManager.setStreamSolo(AudioManager.STREAM_RING,false);
        // Only the else branch restores the mode saved in startRinging.
        if (setCommunicationMode) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        else
        {
            audioManager.setMode(previousAudioMode);

        }


        ringing = false;

        // The speaker stays on when the call screen has it switched on, so the user's choice
        // survives the end of ringing.
        if (CallFrameGUIActivity.speakerOn == false) {
            audioManager.setSpeakerphoneOn(false);
        }


        vibrator.cancel();

        // The ringtone may be null if no default ringtone resolved, and clearing it lets a later
        // startRinging look it up again.
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }
}
