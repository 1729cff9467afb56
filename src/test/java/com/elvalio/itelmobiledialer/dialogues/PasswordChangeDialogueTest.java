/*
 * Checks PasswordChangeDialogue under Robolectric. Its title and the app icon must show in a title
 * bar, with no action bar showing. A wrong old password is refused with a toast and clears both
 * fields; a right old password with an empty new one stores nothing. A right old password with a
 * new one stores it, sends one start_registration and closes the screen, and Cancel closes it too.
 * The helpers collect start_registration broadcasts and walk the view tree to click buttons by
 * their text.
 */
package com.elvalio.itelmobiledialer.dialogues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.pk_telecom_1551006707890_46598.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PasswordChangeDialogueTest {
    /**
     * JUnit makes a new instance for each test, so these fields are set up again per test.
     */
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

    /** The start_registration broadcasts that go out. */
    public static List<Intent> registrationIntents(Context context) {
        // The list fills only as broadcasts are delivered. LocalBroadcastManager delivers through
        // the main looper, so the looper must run before the list is read.
        List<Intent> intents = new ArrayList<>();
        // The receiver stays registered for the rest of the process, and each call adds another
        // one with its own list.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("start_registration")) {
                    intents.add(intent);
                }
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        return intents;
    }

    /** The view and all views below it. */
    static List<View> views(View view) {
        // Depth first: a view comes before its children, and each child's whole subtree comes
        // before the next child.
        List<View> views = new ArrayList<>(List.of(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    static void click(View view, String text) {
        // Every button whose text equals text exactly is clicked, so two such buttons are both
        // pressed, and no match clicks nothing.
        views(view).stream().filter(button -> button instanceof Button && ((Button) button).getText().toString().equals(text))
                .forEach(View::performClick);
    }

    @Test
    public void changesThePasswordOnlyWhenTheOldOneMatches() {
        // Stored first, so the dialogue has an old password to check against.
        prefs.edit().putString("password", "old").commit();
        // Listening starts before the dialogue opens, so any broadcast it sends is caught.
        List<Intent> sent = registrationIntents(context);
        PasswordChangeDialogue dialogue = Robolectric.setupActivity(PasswordChangeDialogue.class);
        assertEquals(context.getString(R.string.change_password_title), dialogue.getTitle().toString());
        // Passes when there is no action bar or it is hidden, so the title must come from the
        // window's own title bar.
        assertFalse(dialogue.getActionBar() != null && dialogue.getActionBar().isShowing());
        // the title bar shows the title with the app's icon at its left
        List<View> shown = views(dialogue.getWindow().getDecorView());
        // Views that are hidden, or laid out with zero width, are dropped, leaving only what the
        // user sees.
        shown.removeIf(view -> !view.isShown() || view.getWidth() == 0);
        assertTrue("title shown", shown.stream().anyMatch(view -> view instanceof TextView
                && ((TextView) view).getText().toString().equals(context.getString(R.string.change_password_title))));
        assertTrue("icon shown", shown.stream().anyMatch(view -> view instanceof ImageView && ((ImageView) view).getDrawable() != null));
        EditText oldPassword = dialogue.findViewById(R.id.old_password);
        EditText newPassword = dialogue.findViewById(R.id.new_password);
        View content = dialogue.findViewById(android.R.id.content);

        oldPassword.setText("wrong");
        newPassword.setText("new");
        click(content, "Change");
        // The wrong old password gives the invalid-password toast, clears both fields and leaves
        // the stored password as it was.
        assertEquals(context.getString(R.string.invalid_password_alert), ShadowToast.getTextOfLatestToast());
        assertEquals("", oldPassword.getText().toString());
        assertEquals("", newPassword.getText().toString());
        assertEquals("old", prefs.getString("password", null));

        // The new field is still empty from the refusal, so this try has the right old password
        // and no new one, and must not change the password.
        oldPassword.setText("old");
        click(content, "Change");
        assertEquals("old", prefs.getString("password", null));

        oldPassword.setText("old");
        newPassword.setText("new");
        click(content, "Change");
        // Running the main looper delivers the queued local broadcast and any posted work before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("new", prefs.getString("password", null));
        // Exactly one start_registration: only the successful change sends one.
        assertEquals(1, sent.size());
        assertTrue(dialogue.isFinishing());
    }

    @Test
    public void cancelCloses() {
        PasswordChangeDialogue dialogue = Robolectric.setupActivity(PasswordChangeDialogue.class);
        // Cancel needs no input and must finish the screen.
        click(dialogue.findViewById(android.R.id.content), "Cancel");
        assertTrue(dialogue.isFinishing());
    }
}
