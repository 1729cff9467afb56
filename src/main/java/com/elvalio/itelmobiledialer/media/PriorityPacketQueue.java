/*
 * Bounded jitter buffer ordered by sequence number. enqueue inserts into a min-heap and drops the
 * lowest sequence when capacity is reached. dequeue blocks while the heap is empty and returns the
 * lowest sequence. A blocked reader is woken only once the heap holds at least jitter packets, so
 * after running empty, playback resumes with that much buffered. A reader that is not waiting
 * takes packets as soon as any are present.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import java.io.Serializable;
import java.util.Comparator;
import java.util.PriorityQueue;

public class PriorityPacketQueue implements Serializable {

    private static final long serialVersionUID = -7652859439130948553L;
    private int[] seqList;
    private PriorityQueue<MediaPacket> queue;
    private int size;
    private int jitter;
    private boolean waiting;

    public PriorityPacketQueue(int theSize, int packetSize) {
        size = theSize;
        seqList = new int[size];
        // Ascending sequence order, so the heap head is the packet with the lowest number.
        queue = new PriorityQueue<MediaPacket>(size, new Comparator<MediaPacket>() {
            @Override
            public int compare(MediaPacket packet1, MediaPacket packet2) {
                return packet1.getSequence() - packet2.getSequence();
            }
        });

        jitter = 1;
        waiting = false;
    }


    public PriorityPacketQueue(int size, int packetSize, int theJitter) {
        this.size = size;
        seqList = new int[size];
        queue = new PriorityQueue<MediaPacket>(this.size, new Comparator<MediaPacket>() {
            @Override
            public int compare(MediaPacket packet1, MediaPacket packet2) {
                return packet1.getSequence() - packet2.getSequence();
            }
        });

        jitter = theJitter;
        waiting = false;
        Log.d("PriorityPacketQueue", "initializing queue with size: " + this.size + " and jitter: " + this.jitter);
    }

    public synchronized void addToTail(MediaPacket newPacket) {

        enqueue(newPacket);

    }

    public synchronized MediaPacket dequeue() {
        // Rechecks after every wakeup, so the reader never polls an empty heap.
        while (isEmpty()) {
            waiting = true;

            try {
                wait();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                // An interrupt restores the thread's interrupt flag and returns null, which the
                // player's run loop treats as the signal to end.
                Thread.currentThread().interrupt();
                return null;
            }

        }

        return queue.poll();
    }

    // notify a waiting reader only once enough packets are buffered to cover the jitter
    public synchronized void enqueue(MediaPacket newPacket) {

        // At capacity the head, the lowest sequence, is removed first. With size 20 holding 100 to
        // 119, adding 120 drops 100.
        if (isFull()) {
            queue.remove();
        }

        queue.add(newPacket);


        if ((waiting) && !isEmpty()) {
            if (shouldNotify(jitter)) {
                waiting = false;
                this.notify();
            }
        }
    }

    /**
     * Current number of packets, unlike the size field, which is the capacity.
     */
    public int getSize() {
        return queue.size();
    }

    public boolean isEmpty() {
        return (queue.size() == 0);
    }


    public boolean isFull() {
        return (queue.size() >= size);
    }


    public boolean isUniqueSequence(int seqNo) {
        if (seqList[seqNo % size] == seqNo) {
            return false;
        } else {
            seqList[seqNo % size] = seqNo;
            return true;
        }
    }


    /**
     * Clears the duplicate history and every buffered packet.
     */
    public void reset() {
        for (int i = 0; i < seqList.length; i++) {
            seqList[i] = 0;
        }
        queue.clear();
    }

    public boolean shouldNotify(int theJitter) {
        if (queue.size() >= theJitter) {
            return true;
        } else {
            return false;
        }

    }

}
