/*
 * Tests how SignUpActivity handles SMS Retriever broadcasts under Robolectric. Each test starts a
 * fresh activity and sends an SMS_RETRIEVED_ACTION intent through deliver. It then checks the
 * toast that was shown, the signup_code field, the stored password preference and the registration
 * intents gathered by PasswordChangeDialogueTest.
 */
package com.elvalio.itelmobiledialer.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.dialogues.PasswordChangeDialogueTest;
import com.elvalio.mobiledialer.pk_telecom_1551006707890_46598.R;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignUpSmsTest {
    Context context = RuntimeEnvironment.getApplication();
    SignUpActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(SignUpActivity.class);
    }

    /**
     * A null status or message leaves that extra out of the intent, so missing-extra cases can be
     * sent. Returns the text of the latest toast once the main looper has run, or null when no
     * toast was shown.
     */
    String deliver(Integer status, String message) {
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        if (status != null) {
            intent.putExtra(SmsRetriever.EXTRA_STATUS, new Status(status));
        }
        if (message != null) {
            intent.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        }
        // Resetting first means a null result comes from this delivery alone, not from an earlier
        // toast.
        ShadowToast.reset();
        context.sendBroadcast(intent);
        // Idling the main looper lets the broadcast be handled before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theCodeFromTheSmsBecomesThePassword() {
        // The list is taken before delivery and checked afterwards, where it must hold exactly one
        // intent.
        List<Intent> sent = PasswordChangeDialogueTest.registrationIntents(context);
        // With SUCCESS, the 482913 in the message must reach the toast, the field and the prefs,
        // and the trailing token must not.
        assertEquals("Your OTP is : 482913",
                deliver(CommonStatusCodes.SUCCESS, "Your sign-up code is 482913 FA+9qCX9VSu"));
        assertEquals("482913", ((EditText) activity.findViewById(R.id.signup_code)).getText().toString());
        assertEquals("482913", activity.prefs.getString("password", null));
        assertEquals(1, sent.size());
    }

    @Test
    public void unreadableMessagesAndTimeoutFailButOtherStatusesDoNothing() {
        // A missing status, an empty message, a message without the sign-up wording and TIMEOUT
        // each show the failure toast. API_NOT_CONNECTED shows none, and no case stores a
        // password.
        String failure = context.getString(R.string.signup_code_not_read);
        assertEquals(failure, deliver(null, null));
        assertEquals(failure, deliver(null, "Your code is 1234 hash"));
        assertEquals(failure, deliver(CommonStatusCodes.SUCCESS, ""));
        assertEquals(failure, deliver(CommonStatusCodes.SUCCESS, "Hello 1234 hash"));
        assertEquals(failure, deliver(CommonStatusCodes.TIMEOUT, null));
        assertNull(deliver(CommonStatusCodes.API_NOT_CONNECTED, "Your code is 1234 hash"));
        assertNull(activity.prefs.getString("password", null));
    }
}
