package com.elvalio.itelmobiledialer.signup;

import android.widget.Toast;

import com.elvalio.mobiledialer.pk_telecom_1551006707890_46598.R;

/**
 * Hands the code read from the SMS to the sign-up screen.
 */
public class SignupOtpHandler implements OtpCallback {

    final SignUpActivity activity;

    public SignupOtpHandler(SignUpActivity activity) {
        this.activity = activity;
    }

    public void onFailure() {
        Toast.makeText(activity, R.string.signup_code_not_read, Toast.LENGTH_LONG).show();
    }
}
