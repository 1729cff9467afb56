/*
 * Replaces the password saved in the MobileDialer preferences. The old password typed must match
 * the saved one. On a match, the new password is saved, a local broadcast with a
 * start_registration extra goes out, and the screen closes. On a mismatch, an alert is shown and
 * both fields are cleared.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.ActivityIconLoader;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.pk_telecom_1551006707890_46598.R;

public class PasswordChangeDialogue extends BaseActivity {

    private EditText oldPasswordField;
    private EditText newPasswordField;

    /**
     * LocalBroadcastManager delivers only inside this app's process. The start_registration extra
     * is an empty string, so receivers can only test for its key.
     */
    private synchronized void sendRegistrationIntent() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void onCancel(View v) {
        finish();
    }

    public void onChangePassword(View v) {
        String oldPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        // True only when both fields are non-empty and the saved password equals the old one
        // typed. When nothing is saved, the default returned is the new password, so the check
        // then passes only if both fields hold the same text.
        boolean passwordChanged = oldPasswordField.getText().length() != 0
                && newPasswordField.getText().length() != 0
                && getSharedPreferences("MobileDialer", MODE_PRIVATE).
                getString("password", newPassword).equals(oldPassword);

        if (passwordChanged) {
            // commit writes synchronously, so the password is stored before the broadcast is sent.
            getSharedPreferences("MobileDialer", MODE_PRIVATE).edit()
                    .putString("password", newPassword).commit();
            sendRegistrationIntent();
            finish();
        } else {
            Toast.makeText(this, R.string.invalid_password_alert, Toast.LENGTH_SHORT).show();
            oldPasswordField.setText("");
            newPasswordField.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, and the icon drawable set below
        // needs this feature to be on.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.dialogue_password_change);
        setTitle(R.string.change_password_title);
        getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, ActivityIconLoader.getInstance(this).getIcon());
        oldPasswordField = findViewById(R.id.old_password);
        newPasswordField = findViewById(R.id.new_password);
    }
}
