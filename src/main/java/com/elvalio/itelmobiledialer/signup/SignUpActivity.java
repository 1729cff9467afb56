/*
 * Shows the sign-up screen and starts the Play services SMS retriever, after giving
 * SignUpSMSBroadcastReceiver a handler bound to this activity. The code read from an SMS is kept
 * under TEMP_PIN. onPinReceived shows it in the code field. OtpReceivedTask stores it as the SIP
 * password and broadcasts start_registration, which DialerService answers by resuming
 * registration.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.pk_telecom_1551006707890_46598.R;
import com.google.android.gms.auth.api.phone.SmsRetriever;

/**
 * The sign-up screen: the code that comes by SMS becomes the SIP password.
 */
public class SignUpActivity extends BaseActivity {

    SharedPreferences prefs;
    private EditText codeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        codeField = findViewById(R.id.signup_code);
        // The callback is set before the retriever starts, so a code read right away already has
        // somewhere to go.
        SignUpSMSBroadcastReceiver.setCallback(new SignupOtpHandler(this));
        SmsRetriever.getClient(this).startSmsRetriever();
    }

    void onPinReceived() {
        codeField.setText(prefs.getString("TEMP_PIN", ""));
    }

    class OtpReceivedTask implements Runnable {
        @Override
        public void run() {
            // commit writes synchronously, so the password is stored before the broadcast triggers
            // a registration that reads it.
            prefs.edit().putString("password", prefs.getString("TEMP_PIN", "")).commit();
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            intent.putExtra("start_registration", "");
            LocalBroadcastManager.getInstance(SignUpActivity.this).sendBroadcast(intent);
        }
    }
}
