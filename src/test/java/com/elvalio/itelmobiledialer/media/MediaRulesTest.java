/*
 * Checks media rules that need no network. The jitter queue is checked for reading by sequence,
 * for holding a waiting reader until a second packet arrives, for what survives overfilling, and
 * for remembering seen sequences. The packet ring is checked for sorting slots and for dropping
 * its oldest slot when full. The second test feeds hand-built datagrams straight into
 * RtpReceiver.onPacketReceived under each packet-form setting, then reads the parsed packets out
 * of the player's private queue and checks each packet's sequence and payload bounds.
 */
package com.elvalio.itelmobiledialer.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.TestSupport;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

    static MediaPacket packet(int sequence) {
        // Only the sequence is set, the one field these queue checks read.
        MediaPacket packet = new MediaPacket(10);
        packet.setSequence(sequence);
        return packet;
    }

    @Test
    public void jitterBuffersOrderWakeDropAndRefuse() throws Exception {
        PriorityPacketQueue queue = new PriorityPacketQueue(3, 10, 2);
        List<Integer> read = Collections.synchronizedList(new ArrayList<>());
        Thread reader = new Thread(() -> {
            for (int i = 0; i < 2; i++) {
                read.add(queue.dequeue().getSequence());
            }
        });
        reader.start();
        // Waits until the reader is blocked in dequeue, so the first enqueue meets a reader that
        // is already waiting.
        TestSupport.waitFor("reader waiting", 2000, () -> reader.getState() == Thread.State.WAITING);
        queue.enqueue(packet(5));
        // Time enough for a wrong early wake to show up in read.
        Thread.sleep(200);
        assertTrue("woken before the jitter was covered", read.isEmpty());
        queue.enqueue(packet(4));
        reader.join(2000);
        // 4 arrived after 5 but is read first, so dequeue returns the lowest sequence.
        assertEquals("woken by the jitter-th packet, in order", Arrays.asList(4, 5), read);
        for (int sequence = 1; sequence <= 4; sequence++) {
            queue.enqueue(packet(sequence));
        }
        // After enqueuing 1 to 4, the lowest sequence read back is 2, so sequence 1 is not
        // returned.
        assertEquals(2, queue.dequeue().getSequence());
        // The first check of a number records it, so asking again gives false.
        assertTrue(queue.isUniqueSequence(7));
        assertFalse(queue.isUniqueSequence(7));

        // the ring: the slot last handed out is read after the next enqueue
        PacketQueue ring = new PacketQueue(6, 10);
        for (int sequence : new int[]{3, 1, 2, 9}) {
            ring.enqueue().setSequence(sequence);
        }
        ring.reorder();
        ring.addToTail(packet(0));
        List<Integer> order = new ArrayList<>();
        while (!ring.isEmpty()) {
            order.add(ring.dequeue().getSequence());
        }
        // The packet added with addToTail is read first, and 1, 2 and 3 follow in order; 9, in the
        // slot last handed out, is not read.
        assertEquals(Arrays.asList(0, -1, 1, 2, 3), order);
        // a full ring drops its oldest slot
        PacketQueue full = new PacketQueue(4, 10);
        for (int sequence = 1; sequence <= 5; sequence++) {
            full.enqueue().setSequence(sequence);
            assertFalse(full.isEmpty());
        }
        order.clear();
        while (!full.isEmpty()) {
            order.add(full.dequeue().getSequence());
        }
        // Only 3 and 4 come back: 1 and 2 are gone, and 5, in the slot last handed out, is not
        // read.
        assertEquals(Arrays.asList(3, 4), order);
    }

    /**
     * Each int is written as its low eight bits.
     */
    static byte[] bytes(int... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int value : values) {
            out.write(value);
        }
        return out.toByteArray();
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Arrays.stream(parts).forEach(out::writeBytes);
        return out.toByteArray();
    }

    @Test
    public void receiverParsesEveryPacketForm() throws Exception {
        TestSupport.reset();
        Settings settings = SIPProvider.getSettings();
        settings.jitterBufferLength = 10;
        SIPProvider provider = new SIPProvider(RuntimeEnvironment.getApplication());
        RtpReceiver receiver = provider.rtpReceiver;
        // The player's queue is private; packets parsed by the receiver are read back from it.
        Field field = RtpAudioPlayer.class.getDeclaredField("packetQueue");
        field.setAccessible(true);
        PriorityPacketQueue queue = (PriorityPacketQueue) field.get(RtpAudioPlayer.getInstance(provider));
        // The bytes 1 to 20 make any shift of the payload bounds fail the comparison.
        byte[] payload = new byte[20];
        for (int i = 0; i < 20; i++) {
            payload[i] = (byte) (i + 1);
        }
        List<byte[]> packets = new ArrayList<>();
        // plain RTP with 3 bytes of padding, twice: the repeat is refused
        packets.add(join(bytes(0xA0, 18, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0), payload, bytes(0, 0, 3)));
        packets.add(packets.get(0));
        // byte saver: the sequence last, low byte first; a duplicate trailer; xor with the first byte
        packets.add(join(payload, bytes(8, 0, 254, 255)));
        byte[] xored = join(payload, bytes(9, 0));
        for (int i = 1; i < xored.length; i++) {
            // Every byte after the first is XORed with the first, which is 1, so payload byte 2
            // becomes 3.
            xored[i] ^= xored[0];
        }
        packets.add(xored);
        // one-byte sequence: the high byte moves on after a low byte
        for (int low : new int[]{5, 30, 250, 5}) {
            packets.add(join(payload, bytes(low)));
        }
        // a random-outgoing bundle of two, with bytes 0 and 2 swapped
        byte[] bundle = join(bytes(22), payload, bytes(20, 0, 22), payload, bytes(21, 0));
        bundle[0] = bundle[2];
        bundle[2] = 22;
        packets.add(bundle);
        // The columns are byteSaver, duplicateOutgoingPacket, useXorRTP, useOneByteSequence and
        // randomOutgoingPacket.
        int[][] modes = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {1, 1, 0, 0, 0}, {1, 1, 1, 0, 0}, {1, 0, 0, 1, 0},
                {1, 0, 0, 1, 0}, {1, 0, 0, 1, 0}, {1, 0, 0, 1, 0}, {1, 0, 0, 0, 1}};
        List<Integer> sequences = new ArrayList<>();
        for (int i = 0; i < packets.size(); i++) {
            settings.byteSaver = modes[i][0];
            settings.duplicateOutgoingPacket = modes[i][1];
            settings.useXorRTP = modes[i][2];
            settings.useOneByteSequence = modes[i][3];
            settings.randomOutgoingPacket = modes[i][4] == 1;
            // The receiver restarts only when the mode changes. This lets the four one-byte
            // packets share state, which is what makes 261 follow 250, and it lets the repeated
            // plain packet meet the record of the first one.
            if (i == 0 || !Arrays.equals(modes[i], modes[i - 1])) {
                receiver.restartReceiving();
            }
            receiver.onPacketReceived(new DatagramPacket(packets.get(i), packets.get(i).length));
            while (!queue.isEmpty()) {
                MediaPacket packet = queue.dequeue();
                sequences.add(packet.getSequence());
                // The payload runs from base plus offset to base plus length within the packet's
                // data.
                int start = packet.getBase() + packet.getOffset();
                assertArrayEquals(payload, Arrays.copyOfRange(packet.getData(), start, packet.getBase() + packet.getLength()));
            }
        }
        // 7 appears once: the repeated plain packet added nothing.
        assertEquals(Arrays.asList(7, 8, 9, 5, 30, 250, 261, 20, 21), sequences);
    }
}
