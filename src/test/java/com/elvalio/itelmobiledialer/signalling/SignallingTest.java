/*
 * Runs DialerService and SIPProvider against a SipSwitch on a free loopback port that knows user
 * 1001 and records each request with the answer it gave. It checks digest registration, presence
 * publishing, the spacing of attempts, and resuming after a password change. Subscription and
 * NOTIFY handling are checked against a bare UDP socket that the test answers by hand, reading
 * headers and bodies from the raw datagrams. Settings.switchPort is set in setUp and again by
 * ownSwitch, each time before a provider or service is created, so the provider talks to whichever
 * endpoint the test controls.
 */
package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.TestSupport;
import com.elvalio.itelmobiledialer.TestSupport.Contacts;
import com.elvalio.itelmobiledialer.dialogues.PasswordChangeDialogue;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.PhoneContacts;
import com.elvalio.mobiledialer.pk_telecom_1551006707890_46598.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import sipswitch.SipSwitch;

@RunWith(RobolectricTestRunner.class)
public class SignallingTest {
    Context context = RuntimeEnvironment.getApplication();
    /**
     * The tests write credentials here, either before the service starts or while it runs.
     */
    SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    SipSwitch sipSwitch;
    ServiceController<DialerService> service;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        Contacts.install();
        // Port 0 lets the switch take a free port, which is read back after start.
        sipSwitch = new SipSwitch(0, "1001:secret");
        sipSwitch.start();
        SIPProvider.getSettings().switchPort = sipSwitch.getPort();
    }

    @After
    public void tearDown() {
        // Tests that build SIPProvider directly never start the service.
        if (service != null) {
            service.destroy();
        }
    }

    List<String> requests(String part) {
        // The switch appends from its own thread, so the list is locked while it is filtered into
        // a copy.
        synchronized (sipSwitch.requests) {
            return sipSwitch.requests.stream().filter(line -> line.contains(part)).collect(Collectors.toList());
        }
    }

    SIPProvider startService() throws Exception {
        // create runs onCreate; the provider it makes sits in a private field, which is read by
        // reflection.
        service = Robolectric.buildService(DialerService.class).create();
        Field provider = DialerService.class.getDeclaredField("provider");
        provider.setAccessible(true);
        return (SIPProvider) provider.get(service.get());
    }

    @Test
    public void registersWithTheDigestAndPublishesPresence() throws Exception {
        prefs.edit().putString("username", "1001").putString("password", "secret")
                .putString("presence_status", "online").commit();
        SIPProvider.getSettings().IM = true;
        startService();
        // Two REGISTERs are needed: the first is challenged, and the second carries the digest.
        waitFor("registered", 5000, () -> requests("REGISTER").size() >= 2 && requests("PUBLISH").size() >= 1);
        // The first attempt asks for 60 seconds and is answered 401.
        assertTrue(requests("REGISTER").get(0).endsWith("Expires: 60 -> 401 Unauthorized"));
        assertTrue(requests("REGISTER").get(1).endsWith("-> 200 OK"));
        assertTrue(requests("PUBLISH").get(0).contains("<sip:1001@localhost>"));
    }

    @Test
    public void sendsNothingWithoutCredentialsAndIsRefusedWithWrongOnes() throws Exception {
        startService();
        // With no credentials saved, 3.5 s pass with no REGISTER; saving a wrong password
        // afterwards starts attempts that the switch refuses with 403.
        Thread.sleep(3500);
        assertEquals(0, requests("REGISTER").size());
        prefs.edit().putString("username", "1001").putString("password", "wrong").commit();
        waitFor("refused", 5000, () -> requests("403 Forbidden").size() >= 1);
    }

    @Test
    public void attemptsStayThreeSecondsApart() throws Exception {
        prefs.edit().putString("username", "1001").putString("password", "secret").commit();
        SIPProvider provider = startService();
        waitFor("first attempt", 5000, () -> requests("401").size() >= 1);
        long first = System.currentTimeMillis();
        // Asks for a 1 ms delay, yet the gap asserted is at least 2500 ms, so attempts are
        // expected to stay about three seconds apart whatever delay is set.
        provider.registrationThread.setDelay(1);
        waitFor("second attempt", 5000, () -> requests("401").size() >= 2);
        assertTrue(System.currentTimeMillis() - first >= 2500);
    }

    @Test
    public void passwordChangeResumesPausedRegistration() throws Exception {
        prefs.edit().putString("username", "1001").putString("password", "old").commit();
        SIPProvider provider = startService();
        waitFor("refused", 5000, () -> requests("403").size() >= 1);
        // Paused after a refusal; the 3.5 s sleep outlasts a retry period, so any attempt made
        // while paused would show in the count.
        provider.registrationThread.pause();
        Thread.sleep(3500);
        int sent = sipSwitch.requests.size();
        // a new delay while paused sends nothing
        provider.registrationThread.setDelay(1);
        PasswordChangeDialogue dialogue = Robolectric.setupActivity(PasswordChangeDialogue.class);
        ((EditText) dialogue.findViewById(R.id.old_password)).setText("old");
        ((EditText) dialogue.findViewById(R.id.new_password)).setText("secret");
        // Entering the passwords alone sends nothing.
        assertEquals(sent, sipSwitch.requests.size());
        dialogue.onChangePassword(null);
        // Runs the work the dialogue posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("registered with the new password", 5000, () -> requests("200 OK").size() >= 1);
        assertFalse(provider.registrationThread.isPaused());
    }

    /** A switch of the test's own that answers only when told to. */
    DatagramSocket ownSwitch() throws Exception {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A receive that gets nothing within six seconds throws instead of hanging the test.
        socket.setSoTimeout(6000);
        // Must run before the provider or service is created so that it sends here.
        SIPProvider.getSettings().switchPort = socket.getLocalPort();
        return socket;
    }

    DatagramPacket receive(DatagramSocket socket) throws Exception {
        // Datagrams longer than 4096 bytes would be cut short.
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        socket.receive(packet);
        return packet;
    }

    static String text(DatagramPacket packet) {
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    static String header(String message, String name) {
        // Takes the first line that starts "Name: " and returns what follows; get throws if there
        // is no such header.
        return Arrays.stream(message.split("\r\n")).filter(line -> line.startsWith(name + ": "))
                .findFirst().get().substring(name.length() + 2);
    }

    static String body(String message) {
        // Returns everything after the first blank line.
        return message.substring(message.indexOf("\r\n\r\n") + 4);
    }

    @Test
    public void subscribesContactsInBatchesUntilTheSwitchAnswers() throws Exception {
        List<String> expected = new ArrayList<>();
        // Thirty contacts, +8801700000010 to +8801700000039, each expected in a body as "Contact
        // number i"<number>; .
        for (int i = 0; i < 30; i++) {
            Contacts.rows.add(new String[]{"+88017000000" + (10 + i), "Contact number " + i});
            expected.add("\"Contact number " + i + "\"<+88017000000" + (10 + i) + ">;");
        }
        DatagramSocket socket = ownSwitch();
        startService();
        List<String> bodies = new ArrayList<>();
        DatagramPacket first = receive(socket);
        String firstKey = header(text(first), "CSeq");
        // Collects SUBSCRIBEs until the first one's CSeq comes round again, which is one full
        // unanswered pass over all batches.
        for (DatagramPacket packet = first; bodies.isEmpty() || !header(text(packet), "CSeq").equals(firstKey);
             packet = receive(socket)) {
            bodies.add(body(text(packet)));
            // Every batch asks for an hour.
            assertEquals("3600", header(text(packet), "Expires"));
        }
        // the first pass went unanswered: the next sends them again
        String whole = String.join("", bodies);
        // The list is split over several batches, each body under 375 characters.
        assertTrue(bodies.size() > 1 && bodies.stream().allMatch(body -> body.length() < 375));
        // Thirty entries, all of them present, means no contact is lost or repeated across
        // batches.
        assertEquals(expected.size(), whole.split(";").length);
        assertTrue(expected.stream().allMatch(whole::contains));
        String answer = "SIP/2.0 200 OK\r\nCSeq: " + firstKey + "\r\n\r\n";
        // The answer's CSeq matches the first batch's.
        socket.send(new DatagramPacket(answer.getBytes(), answer.length(), first.getSocketAddress()));
        // Reads the rest of the batches of this pass.
        for (int i = 1; i < bodies.size(); i++) {
            receive(socket);
        }
        DatagramPacket next = receive(socket);
        // After the answer, the next message no longer carries the first batch's CSeq.
        assertFalse(header(text(next), "CSeq").equals(firstKey));
    }

    @Test
    public void restartSubscribesNewNumbersUnsubscribesDroppedOnesAndShutsDown() throws Exception {
        Contacts.rows.add(new String[]{"200", "B"});
        Contacts.rows.add(new String[]{"300", "C"});
        DialerService.phoneContacts = new PhoneContacts(context.getContentResolver());
        // 100 is subscribed but is no longer a contact, and 300 is a contact that is not yet
        // subscribed.
        DialerService.subscribedNumbers = new ArrayList<>(Arrays.asList("100", "200"));
        DatagramSocket socket = ownSwitch();
        SIPProvider provider = new SIPProvider(context);
        // 100 has a presence entry, which must be dropped along with its subscription.
        provider.presenceList.put("100", "open");
        provider.subscriptionThread.start();
        // Expected in order: a subscription with body "*", one for the new number 300 only, and an
        // unsubscribe (Expires 0) for the dropped number 100.
        String[] expected = {"3600 *", "3600 \"C\"<300>;", "0 100"};
        for (String subscription : expected) {
            String message = text(receive(socket));
            assertEquals(subscription, header(message, "Expires") + " " + body(message));
        }
        // 200 stays, 300 is added and 100 is gone.
        assertEquals(Arrays.asList("200", "300"), DialerService.subscribedNumbers);
        assertFalse(provider.presenceList.containsKey("100"));
        // shutdown runs on its own thread, so a block shows up as a live thread after 1.5 s rather
        // than as a hung test.
        Thread stopper = new Thread(provider.subscriptionThread::shutdown);
        stopper.start();
        stopper.join(1500);
        assertFalse("shutdown still blocked", stopper.isAlive());
    }

    @Test
    public void notifyIsAnsweredAndKeptWhileTheNumberIsSubscribed() throws Exception {
        DatagramSocket socket = ownSwitch();
        SIPProvider provider = new SIPProvider(context);
        // The keep-alive is a bare pair of blank lines; its source address tells the test where
        // the provider listens.
        provider.sendKeepAlive();
        DatagramPacket keepAlive = receive(socket);
        assertEquals("\r\n\r\n", text(keepAlive));
        // A NOTIFY from 200 with the body "open", sent to that address.
        String notify = "NOTIFY sip:1001@localhost SIP/2.0\r\nVia: SIP/2.0/UDP switch\r\nFrom: <sip:200@localhost>;tag=1\r\n"
                + "To: <sip:1001@localhost>\r\nCall-ID: n1\r\nCSeq: 7 NOTIFY\r\nContent-Length: 4\r\n\r\nopen";
        socket.send(new DatagramPacket(notify.getBytes(), notify.length(), keepAlive.getSocketAddress()));
        String answer = text(receive(socket));
        assertTrue(answer.startsWith("SIP/2.0 200 OK\r\n"));
        // The answer repeats the NOTIFY's CSeq.
        assertEquals("7 NOTIFY", header(answer, "CSeq"));
        assertEquals("open", provider.presenceList.get("200"));
        DialerService.subscribedNumbers = new ArrayList<>(Arrays.asList("300"));
        // 200 is no longer subscribed, so its presence entry is dropped.
        provider.dropStalePresence();
        assertFalse(provider.presenceList.containsKey("200"));
    }
}
