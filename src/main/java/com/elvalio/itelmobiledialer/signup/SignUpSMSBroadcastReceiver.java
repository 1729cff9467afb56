/*
 * Receives the SMS Retriever broadcast during sign-up, pulls a numeric one-time code out of the
 * message and passes it to the sign-up screen through the static callback set by setCallback. A
 * missing extras bundle or status, an empty message, a message without the word code, or a timeout
 * each end in onFailure; any other status code does nothing. The callback is always cast to
 * SignupOtpHandler, so whatever is set must be one, and with no callback set nothing happens.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class SignUpSMSBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static, so one callback is shared by every instance of this receiver.
     */
    private static OtpCallback callback;

    public SignUpSMSBroadcastReceiver() {
    }

    public static void setCallback(OtpCallback c) {
        callback = c;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                // failed
                if (callback != null) {
                    ((SignupOtpHandler)callback).onFailure();
                }
                return;
            }

            Object statusExtra = extras.get(SmsRetriever.EXTRA_STATUS);

            if (statusExtra==null) {
                if (callback != null) {
                    ((SignupOtpHandler)callback).onFailure();
                }
                return;
            }

            Status status = (Status) statusExtra;

            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    // Get SMS message contents
                    String message = (String)extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);

                    if (TextUtils.isEmpty(message)) {
                        if (callback != null) {
                            ((SignupOtpHandler)callback).onFailure();
                        }
                        return;
                    }

                    // Matched case-insensitively, so Code or CODE also counts.
                    if (message.toLowerCase().contains("code")) {
                        // the digits before the last word of the message form the code
                        String otp = message.substring(0, message.lastIndexOf(" ")).replaceAll("[^0-9]", "");

                        if (callback != null) {
                            SignupOtpHandler handler = (SignupOtpHandler)callback;

                            Toast.makeText(handler.activity, "Your OTP is : " + otp, Toast.LENGTH_LONG).show();

                            // commit writes synchronously, so TEMP_PIN is stored before the task
                            // below is posted or onPinReceived runs.
                            handler.activity.prefs.edit().putString("TEMP_PIN", otp).commit();

                            // post only queues the task on this thread's looper, so onPinReceived
                            // on the next line runs before OtpReceivedTask does.
                            new Handler().post(handler.activity.new OtpReceivedTask());
                            handler.activity.onPinReceived();
                        }
                    } else {
                        if (callback != null) {
                            ((SignupOtpHandler)callback).onFailure();
                        }
                    }

                    break;
                case CommonStatusCodes.TIMEOUT:
                    // Waiting for SMS timed out
                    if (callback != null) {
                        ((SignupOtpHandler)callback).onFailure();
                    }
                    break;
            }
        }

    }
}
