package com.elvalio.itelmobiledialer.signup;

/**
 * What SignUpSMSBroadcastReceiver reports the sign-up code to.
 */
public interface OtpCallback {
}
