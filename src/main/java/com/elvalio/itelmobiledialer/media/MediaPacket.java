/*
 * Carries one packet's bytes in a buffer whose size is fixed at construction, plus the window a
 * reader uses. base is the start index in data, offset counts bytes from base, length bounds
 * offset, and sequence orders packets and stays -1 until set.
 */
package com.elvalio.itelmobiledialer.media;

public class MediaPacket {
    private byte[] data;
    private int length = 0;
    private int offset = 0;
    private int base = 0;
    private int sequence = -1;

    public MediaPacket(int size) {
        data = new byte[size];
    }

    public int getBase() {
        return base;
    }

    public byte[] getData() {
        return data;
    }

    public void setLength(int theLength) {
        length = theLength;
    }

    public int getLength() {
        return length;
    }

    public void setOffset(int theOffset) {
        offset = theOffset;
    }

    public void setSequence(int num) {
        sequence = num;
    }

    public int getSequence() {
        return sequence;
    }

    public int getOffset() {
        return offset;
    }

    public void setBase(int theBase) {
        base = theBase;
    }
}
