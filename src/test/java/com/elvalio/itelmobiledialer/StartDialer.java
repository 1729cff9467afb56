/*
 * Runs DialerService for a given number of seconds under Robolectric against a SIP switch on this
 * machine, then prints the requests the switch received. main puts the seconds in a system
 * property because JUnit creates the test class itself and passes it no arguments. It then runs
 * the test, prints each failure's trace, and exits with 0 on success or 1 otherwise.
 */
package com.elvalio.itelmobiledialer;

import android.content.Context;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import sipswitch.SipSwitch;

/**
 * The start: DialerService in its host, Robolectric, against the SIP switch stand-in on this
 * machine, for the seconds given; then what the switch received.
 */
public class StartDialer {

    public static void main(String[] args) {
        System.setProperty("dialer.seconds", args[0]);
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            // The credentials given to the switch, 1001 and secret, are the same ones written into
            // the preferences below.
            SipSwitch sipSwitch = new SipSwitch(0, "1001:secret");
            sipSwitch.start();
            // Settings are static and read in the SIPProvider constructor, so the port and IM must
            // be set before the service is created.
            SIPProvider.getSettings().switchPort = sipSwitch.getPort();
            SIPProvider.getSettings().IM = true;
            RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                    .putString("username", "1001").putString("password", "secret")
                    .putString("presence_status", "online").commit();
            // create runs onCreate, which builds the provider and starts its threads, so the
            // preferences are written first.
            ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create();
            // The dialer works on its own threads while the test thread sleeps.
            Thread.sleep(Long.parseLong(System.getProperty("dialer.seconds")) * 1000);
            // destroy unregisters the receiver and shuts the threads down before the requests are
            // printed.
            service.destroy();
            System.out.println("The SIP switch received:");
            sipSwitch.requests.forEach(System.out::println);
        }
    }
}
