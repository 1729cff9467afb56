/*
 * Keeps presence subscriptions for the phone contacts on a background thread. run waits until
 * DialerService.phoneContacts exists and queues entries by comparing the contacts' numbers with
 * DialerService.subscribedNumbers. It then hands off to a loop that sends every queued entry
 * through provider.subscribe about every three seconds. Entries live in a key-ordered map shared
 * with other threads: addSubscription adds one and interrupts the sleep, and removeSubscription
 * deletes one by the key passed to subscribe. Nothing else removes entries, so each is resent on
 * every pass until then.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SubscriptionThread extends Thread {
    /**
     * One queued request: in run, type 0 marks added numbers and the "*" target, and type 1 marks
     * numbers dropped from the contacts. Target is a single number, "*", or a batch built by
     * queueSubscriptions.
     */
    private class Subscription {
        int type;
        String target;
        public Subscription(int type, String target) {
            this.type = type;
            this.target = target;
        }
    }
    
    private SIPProvider provider;
    private final AtomicInteger subscriptionCounter = new AtomicInteger();
    /**
     * Keys come from subscriptionCounter.incrementAndGet(), so key order matches queueing order.
     */
    private SortedMap<Integer, Subscription> pendingSubscriptions =
        Collections.synchronizedSortedMap(new TreeMap<Integer, Subscription>());
    
    private volatile boolean running = false;

    public SubscriptionThread(SIPProvider provider) {
        this.provider = provider;
    }

    private void processSubscriptions() {
        while (running) {
            try {
                // While unregistered, each pass waits an extra second on top of the 3000 ms sleep
                // below.
                if (!SIPProvider.registered) Thread.sleep(1000);
                // Iterating a copy lets other threads add or remove entries mid-pass without
                // disturbing the loop; their changes show up on the next pass.
                TreeMap<Integer, Subscription> backCopy = new TreeMap<Integer, Subscription>(pendingSubscriptions);
                // On every pass with nothing queued, subscribedNumbers is reloaded from the contacts'
                // numbers and provider.dropStalePresence() is called.
                if (backCopy.size() == 0) {
                    DialerService.subscribedNumbers.clear();
                    DialerService.subscribedNumbers.addAll(DialerService.phoneContacts.getNumbers());
                    provider.dropStalePresence();
                }
                for (Map.Entry<Integer, Subscription> entry : backCopy.entrySet()) {
                    if (!running) break;
                    Integer key = entry.getKey();
                    Subscription subscription = entry.getValue();
                    // Empty targets are skipped but left in the map.
                    if (subscription.target.length() == 0) continue;
                    // The map key goes with the request so the entry can later be dropped with
                    // removeSubscription.
                    provider.subscribe(subscription.target, subscription.type, key.intValue());
                    Log.i("arefin", "arefin testing sending subscription" + subscription.target +" and type "+subscription.type);
                    Thread.sleep(30);
                    Log.i("arefin", "arefin: sending sub " + key);
                }
                // An interrupt from addSubscription or shutdown lands in one of these sleeps; the
                // catch below logs it and a new pass starts at once, and entries an aborted pass
                // did not reach are still in the map.
                Thread.sleep(3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void removeSubscription(int key) {
        pendingSubscriptions.remove(Integer.valueOf(key));

        Log.i("arefin", "arefin: removing sub " + key);
    }

    @Override
    public void run() {
        running = true;
        // Polls every 100 ms until phoneContacts is set, because every subscription list below is
        // built from its numbers.
        while (DialerService.phoneContacts == null) {
            try {
                synchronized(DialerService.contactsLock) {
                    DialerService.contactsLock.wait(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (DialerService.subscribedNumbers == null
                || DialerService.subscribedNumbers.size() == 0) {
            DialerService.subscribedNumbers = new ArrayList<String>(
                    DialerService.phoneContacts.getNumbers());
            queueSubscriptions(DialerService.phoneContacts.getNumbers());

            // No contacts produced a batch, so a single "*" entry is queued instead.
            if (pendingSubscriptions.size() == 0) {
                pendingSubscriptions.put(subscriptionCounter.incrementAndGet(), new Subscription(0, "*"));

            }

        } else {

            // subscribedNumbers already has entries, so only the difference is queued. Example: it
            // holds {A,B} and the contacts' numbers are {B,C}. C is queued as type 0, A as type 1,
            // and it ends as {B,C}.
            pendingSubscriptions.put(subscriptionCounter.incrementAndGet(), new Subscription(0, "*"));

            ArrayList<String> newNumbers = new ArrayList<String>(
                                                    DialerService.phoneContacts.getNumbers());
            // Copied before subscribedNumbers changes, so numbers that were dropped are found
            // against the old list.
            ArrayList<String> oldSubscriptions = new ArrayList<String>(DialerService.subscribedNumbers);
            newNumbers.removeAll(DialerService.subscribedNumbers);
            // The HashSet drops duplicate new numbers before batching.
            queueSubscriptions(new HashSet<String>(newNumbers));
            DialerService.subscribedNumbers.addAll(newNumbers);
            
            /* Remove if unsubscribed number*/
            oldSubscriptions.removeAll(DialerService.phoneContacts.getNumbers());
            DialerService.subscribedNumbers.removeAll(oldSubscriptions);
            for (int i = 0; i < oldSubscriptions.size(); i++) {
                pendingSubscriptions.put(subscriptionCounter.incrementAndGet(),  new Subscription(1, oldSubscriptions
                        .get(i)));
                // Dropped numbers also lose their cached presence entry.
                if (provider.presenceList.containsKey(oldSubscriptions.get(i))) {
                    provider.presenceList.remove(oldSubscriptions.get(i));
                }
                
            }
        }
        processSubscriptions();
    }    

    void addSubscription(int type, String target) {
        pendingSubscriptions.put(subscriptionCounter.incrementAndGet(), new Subscription(type, target));

        // Interrupting wakes the send loop from its sleep so the new entry goes out without
        // waiting for the rest of the 3000 ms.
        if (running) interrupt();
    }

    /**
     * Turns each number into its contact names in quotes, comma-separated, followed by the number
     * in angle brackets, and joins entries with ; into type 0 batches shorter than 375 characters.
     * Example: the batch holds 360 characters and the next entry is 20, and 380 is not below 375,
     * so the 360-character batch is queued and a new one starts with that entry. An entry of 375
     * or more still becomes a batch of its own.
     */
    private void queueSubscriptions(Set<String> set) {
        StringBuilder batch = new StringBuilder();
        
        for (String number : set) {
                
            List<String> names = DialerService.phoneContacts.getNames(number);
            StringBuilder contactsName = new StringBuilder();

            try {
                for (String name : names) {
                    if (contactsName.length() != 0) {
                        contactsName.append(",");
                    }
                    contactsName.append("\"").append(name).append("\"");
                }
                contactsName.append("<").append(number).append(">");
            } catch (Exception e) {
                e.printStackTrace();
            }
            int addedContactLength = contactsName.length();
            int subscribedContactLength = batch.length();
            // contacts are batched into subscriptions shorter than 375 characters
            if ((subscribedContactLength + addedContactLength) < 375) {
                batch.append(contactsName);
                batch.append(";");
            } else {

                if (batch.length() != 0)
                    pendingSubscriptions.put(subscriptionCounter.incrementAndGet(), new Subscription(0, batch.toString()));
                batch.setLength(0);
                batch.append(contactsName);
                batch.append(";");

            }
            
        }
        if (batch.length() != 0) {
            pendingSubscriptions.put(subscriptionCounter.incrementAndGet(), new Subscription(0, batch.toString()));
        }
    }

    public synchronized void shutdown() {
        if (this.running) {
            this.running = false;
            // The interrupt lets the loop see the cleared flag without waiting out its 3000 ms
            // sleep.
            interrupt();
            try {
                join();
                Log.d("MobileDialer", getName()
                        + " exited successully.");
            } catch (InterruptedException exc) {
                Log.e("arefin", exc.getMessage());
            }
        }
    }

}
