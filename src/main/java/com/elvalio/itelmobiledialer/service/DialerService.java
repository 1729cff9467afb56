/*
 * Runs the dialer in the background. onCreate loads the phone's contacts, publishes them and wakes
 * any thread waiting on contactsLock. It then builds the SIP provider, starts its registration and
 * subscription threads, and listens for local broadcasts from the screens. A start_registration
 * extra from a screen resumes registration, and onDestroy unregisters the receiver and shuts both
 * threads down.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.ArrayList;

/**
 * The app's service: it creates the SIP provider and runs registration and presence.
 */
public class DialerService extends Service {
    /** The numbers subscribed to. */
    public static ArrayList<String> subscribedNumbers;
    /** The phone's contacts. */
    public static PhoneContacts phoneContacts;
    /** Notified once phoneContacts is set. */
    public static final Object contactsLock = new Object();

    private SIPProvider provider;

    /**
     * Only intents with a start_registration extra act; others on the same action are ignored.
     */
    private final BroadcastReceiver guiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("start_registration")) {
                provider.registrationThread.resumeRegistration();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The contacts are set and notifyAll is called under the lock, so a thread that checks
        // phoneContacts and then waits on contactsLock cannot miss the wake-up.
        synchronized (contactsLock) {
            phoneContacts = new PhoneContacts(getContentResolver());
            contactsLock.notifyAll();
        }
        provider = new SIPProvider(this);
        provider.registrationThread.start();
        provider.subscriptionThread.start();
        // The receiver is registered last, so a broadcast can only reach it once the provider and
        // its threads exist.
        LocalBroadcastManager.getInstance(this).registerReceiver(guiReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps a late start_registration broadcast from reaching a
        // registration thread that is being shut down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(guiReceiver);
        provider.registrationThread.shutdown();
        provider.subscriptionThread.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service gives no binder, so clients can start it but not bind to it.
        return null;
    }
}
