/*
 * Runs SIP registration on its own thread: about every three seconds a pass checks the stored
 * username and password, then registers through SIPProvider, publishing presence when IM is on, or
 * sends a keep-alive. Other threads steer the loop through shared fields: setDelay queues a
 * one-off delay and interrupts, pause and resumeRegistration park and wake it on this object's
 * monitor, and shutdown clears running, interrupts and joins.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class RegistrationThread extends Thread {
    /**
     * run sets this to 60 on start, overwriting any earlier value.
     */
    public static int registerInterval;
    private boolean running = false;
    /**
     * Starts true, so isActive stays false until run clears it.
     */
    private volatile boolean paused = true;

    private SIPProvider provider;
    /**
     * Cleared only after its sleep completes, so an interrupted sleep restarts with the current
     * value.
     */
    private int pendingDelay = 0;
    private long lastRegisterTime = 0;
    private SharedPreferences prefs = null;
    private int attemptCount = 0;

    public RegistrationThread(SIPProvider provider) {
        super("SIPRegistration");
        this.provider = provider;
        prefs = provider.getContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    public synchronized void setDelay(int singleDelay) {
            this.pendingDelay = singleDelay;
        // The interrupt cuts short whichever sleep or wait the loop is in, so the new delay starts
        // at the top of the next pass.
        if (running) interrupt();
    }

    public boolean isActive() {
        return isAlive() && running && !paused;
    }

    public void pause() {
        Log.v("SipRegistration", "Pausing registration");
        paused = true;
    }

    public void resumeRegistration() {
        Log.v("SipRegistration", "Resuming registration");
        paused = false;
        synchronized (this) {
            notify();
        }
    }

    public synchronized void shutdown() {
        if (running == true) {
            running = false;
            interrupt();
            try {
                join();
                Log.d("SIPRegistration", getName() + " exited successully.");
            } catch (InterruptedException exc) {
                Log.e("arefin",  exc.getMessage());
            }
        }
    }

    /**
     * No notify here, so a loop already blocked in wait stays there until resumeRegistration or an
     * interrupt wakes it.
     */
    public void unpause() {
        Log.v("SipRegistration", "unPausing registration");
        paused = false;

    }

    @Override
    public void run() {
        running = true;
        paused=false;
        registerInterval=60;
        while (running) {
            int delay = pendingDelay;
            if (delay > 0) {
                try {
                    sleep(delay);
                    pendingDelay =0;
                } catch (InterruptedException ignored) {
                    // a new delay was set or the thread is stopping: start over
                    continue;
                }

            }
            if (paused) {
                Log.d("SIPRegistration", "pausing registration");
                synchronized (this) {
                    try {
                        if (paused) wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // back to the top: a new delay or shutdown interrupts the wait, and nothing is sent
                // until resumed
                continue;
            }
            try {

                    // Counts every pass, including passes without credentials, from 1 to 10 and
                    // round. When registered is set and no other condition holds, registration
                    // happens only when this reaches 10.
                    attemptCount = attemptCount % 10 + 1;
                    // Keeps passes at least 3000 ms apart when an interrupt cuts the final sleep
                    // short. Example: setDelay(0) interrupts 1000 ms into that sleep, so this
                    // sleeps the remaining 2000 ms.
                    while ( (System.currentTimeMillis() - lastRegisterTime) < 3000) {
                        sleep(3000 - (System.currentTimeMillis() - lastRegisterTime));
                    }

                if (prefs.getString("username", "").length() > 0 && prefs.getString("password", "").length() > 0) {

                    // Registers when not registered, when provider.q0 is positive, when IM is on
                    // and SIPProvider.b2 is false, or on the tenth pass; otherwise only the
                    // keep-alive branch can run.
                    if ((attemptCount == 10 && SIPProvider.registered) || (provider.q0 > 0)
                            || !SIPProvider.registered || (SIPProvider.getSettings().IM && !SIPProvider.b2)) {

                        provider.register(registerInterval);

                        if (SIPProvider.getSettings().IM) {
                            provider.publishPresence(prefs.getString("presence_status", ""),
                                    prefs.getString("presence_note", ""));
                        }
                        if (attemptCount == 10) {
                            attemptCount = 0;
                        }
                    } else if (SIPProvider.registered && SIPProvider.getSettings().enableSocialBypass == 1) {

                        provider.sendKeepAlive();
                    }
                }

                lastRegisterTime = System.currentTimeMillis();
                sleep(3000);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
    }

    public boolean isPaused() {
        return paused;
    }

}
