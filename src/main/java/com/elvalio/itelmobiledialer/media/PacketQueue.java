/*
 * Ring of preallocated packets with blocking reads. A writer calls enqueue to claim the next slot
 * and fills the packet it returns. dequeue waits while the ring is empty, and the writer wakes it
 * once the buffered count reaches the jitter value. A full ring overwrites its oldest slot.
 * Indices, slots and the waiting flag change only under the object monitor, but isEmpty, isFull,
 * shouldNotify and isUniqueSequence are not synchronized.
 */
package com.elvalio.itelmobiledialer.media;

import java.io.Serializable;

public class PacketQueue implements Serializable {

    private static final long serialVersionUID = -7652859439130948553L;

    private int[] seqList;

    /**
     * firstIndex is the next slot to read and lastIndex the slot last claimed by enqueue. Equal
     * indices mean empty, so one slot always stays unused and the ring holds at most size - 1
     * packets.
     */
    private int firstIndex;
    private int lastIndex;

    private int size;

    private MediaPacket[] queue;

    private int jitter;
    private boolean waiting;

    public PacketQueue(int theSize, int packetSize) {
        size = theSize;
        seqList = new int[size];
        queue = new MediaPacket[size];
        for (int i = 0; i < size; i++) {
            queue[i] = new MediaPacket(packetSize);
        }
        lastIndex = 0;
        firstIndex = 0;
        this.jitter = 1;
        this.waiting = false;
    }


    public PacketQueue(int theSize, int packetSize, int theJitter) {
        size = theSize;
        seqList = new int[size];
        queue = new MediaPacket[size];
        for (int i = 0; i < size; i++) {
            queue[i] = new MediaPacket(packetSize);
        }
        lastIndex = 0;
        firstIndex = 0;
        this.jitter = theJitter;
        this.waiting = false;

    }

    public synchronized void addToTail(MediaPacket newPacket) {

        // Steps the read index back one slot and stores the packet there, so the next dequeue
        // returns it before anything already queued.
        firstIndex = (firstIndex - 1 + this.size) % this.size;

        if ((waiting) && !isEmpty()) {
            waiting = false;

            this.notify();
        }

        queue[firstIndex] = newPacket;
    }


    public synchronized void deleteLast() {
        lastIndex = (lastIndex - 1 + this.size) % this.size;
    }

    public synchronized MediaPacket dequeue() {
        if (isEmpty()) {
            waiting = true;

            try {
                wait();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                Thread.currentThread().interrupt();
                return null;
            }

        }

        MediaPacket returnPacket = queue[firstIndex];

        firstIndex = (firstIndex + 1) % this.size;

        return returnPacket;
    }


    // notify a waiting reader only once enough packets are buffered to cover the jitter
    public synchronized MediaPacket enqueue() {
        lastIndex = (lastIndex + 1) % this.size;

        if ((waiting) && !isEmpty()) {
            if (shouldNotify(jitter)) {
                waiting = false;

                this.notify();
            }
        }


        // After the advance, a full ring moves the read index past the oldest packet, dropping it.
        // With size 4 and first at 1, last moving from 3 to 0 gives distance -1, so first becomes
        // 2.
        if (isFull()) {

            firstIndex = (firstIndex + 1) % this.size;

        }

        return queue[lastIndex];
    }

    public boolean isEmpty() {
        return (lastIndex == firstIndex);
    }


    /**
     * Full when lastIndex sits one slot behind firstIndex, either directly (distance -1) or across
     * the wrap (last = size - 1, first = 0).
     */
    public boolean isFull() {

        int distance = lastIndex - firstIndex;

        return ((distance == -1) || (distance == (size - 1)));
    }

    /**
     * Returns false when slot seqNo % size already holds seqNo, otherwise records it. With size
     * 20, sequences 25 and 45 share slot 5, so after 45 arrives a repeated 25 counts as new again.
     */
    public boolean isUniqueSequence(int seqNo) {
        if (seqList[seqNo % size] == seqNo) {
            return false;
        } else {
            seqList[seqNo % size] = seqNo;
            return true;
        }
    }

    /**
     * Makes one pass of adjacent swaps from firstIndex to the slot before lastIndex, taking
     * indices mod size so a wrapped ring is walked too. One pass moves the highest sequence toward
     * the tail but does not fully sort: 3, 2, 1 becomes 2, 1, 3.
     */
    public synchronized void reorder() {
        int left = firstIndex;
        int right;

        while (((lastIndex > firstIndex) && (left < (lastIndex - 1))) ||
                ((lastIndex < firstIndex) && (left < (lastIndex + size - 1)))) {
            int current = left % size;
            left++;
            right = left % size;

            if (queue[current].getSequence() > queue[right].getSequence()) {
                MediaPacket temp = queue[current];
                queue[current] = queue[right];
                queue[right] = temp;
            }
        }
    }

    /**
     * Clears only the sequence history; the indices and slots are untouched.
     */
    public void reset() {
        for (int i = 0; i < seqList.length; i++) {
            seqList[i] = 0;
        }
    }

    public boolean shouldNotify(int theJitter) {
        // Count of buffered slots, wrapped into range. With size 10, first 8 and last 2: (2 - 8 +
        // 10) % 10 = 4.
        int numberOfElements = lastIndex - firstIndex;
        numberOfElements = (numberOfElements + size) % size;
        if (numberOfElements >= theJitter) {
            return true;
        } else {
            return false;
        }
    }
}
