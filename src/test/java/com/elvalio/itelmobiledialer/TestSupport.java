/*
 * Helpers shared by the Robolectric tests. reset puts static state back to what a new process has.
 * waitFor polls a condition until it holds or time runs out. Contacts answers contact queries from
 * a list the test fills. CapturingAudioTrack records the samples written to an AudioTrack, so a
 * test can check what was played.
 */
package com.elvalio.itelmobiledialer;

import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioTrack;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.elvalio.itelmobiledialer.media.RtpAudioPlayer;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.Settings;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

public class TestSupport {

    /** The state a new app process starts with: default settings, no player yet. */
    public static void reset() throws Exception {
        // The private static settings field gets a fresh default Settings, and the player's
        // instance field is set to null.
        for (Object[] field : new Object[][]{{SIPProvider.class, "settings", new Settings()},
                {RtpAudioPlayer.class, "instance", null}}) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            // setAccessible lets reflection write the private settings field.
            f.setAccessible(true);
            f.set(null, field[2]);
        }
        SIPProvider.mediaStarted = false;
        DialerService.subscribedNumbers = null;
        CapturingAudioTrack.samples.clear();
        // Captured samples and contact rows are static, so without clearing they would carry over
        // from one test to the next.
        Contacts.rows.clear();
    }

    public static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms, so a 1000 ms wait checks about 50 times before giving up.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The condition is checked once more after the wait, so one that turns true at the
        // deadline still passes; otherwise the assertion fails with the message what.
        assertTrue(what, condition.getAsBoolean());
    }

    /** The phone's contacts, as rows of number and name. */
    public static class Contacts extends ContentProvider {
        public static final List<String[]> rows = new ArrayList<>();

        public static void install() {
            // Registering under the contacts authority routes queries on Phone.CONTENT_URI to this
            // provider.
            Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The projection, selection and order are ignored: every query returns all rows, each
            // with the number first and the name second.
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.NUMBER, Phone.DISPLAY_NAME});
            rows.forEach(cursor::addRow);
            return cursor;
        }

        public boolean onCreate() {
            return true;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** AudioTrack.write(short[]) writes nothing under Robolectric: this keeps what is written. */
    @Implements(AudioTrack.class)
    public static class CapturingAudioTrack extends ShadowAudioTrack {
        /**
         * A synchronized list, because writes may come from a thread other than the test's.
         */
        public static final List<Short> samples = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            for (int i = 0; i < size; i++) {
                samples.add(data[offset + i]);
            }
            // Returning size reports every sample as written.
            return size;
        }
    }
}
