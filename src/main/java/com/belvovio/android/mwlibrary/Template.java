package com.belvovio.android.mwlibrary;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * A CK_ATTRIBUTE array in native memory. Values set here are written for the native side; after a
 * C_GetAttributeValue, {@link #update()} reads back what it wrote (the lengths, and the values once
 * {@link #allocate()} has made room for them).
 */
public class Template extends PointerType {

    private static final int WORD = NativeLong.SIZE;
    private final Memory memory;
    private final byte[][] values;
    private final long[] lengths;

    public Template() {
        this(new long[0]);
    }

    public Template(long... types) {
        values = new byte[types.length][];
        lengths = new long[types.length];
        // Each CK_ATTRIBUTE takes three words (type, pValue, ulValueLen); with 8-byte words, two
        // attributes take 48 bytes.
        memory = new Memory(3L * WORD * Math.max(1, types.length));
        // Zeroed, so entries without a value have a null pointer and a zero length, which asks the
        // library for the length only.
        memory.clear();
        for (int i = 0; i < types.length; i++) memory.setNativeLong(offset(i), new NativeLong(types[i]));
        setPointer(memory);
    }

    private static long offset(int i) {
        return 3L * WORD * i;
    }

    public int size() {
        return values.length;
    }

    public Template set(int i, byte[] value) {
        // At least one byte, so an empty value still gets a non-null buffer.
        Memory buffer = new Memory(Math.max(1, value.length));
        buffer.write(0, value, 0, value.length);
        memory.setPointer(offset(i) + WORD, buffer);
        memory.setNativeLong(offset(i) + 2 * WORD, new NativeLong(value.length));
        values[i] = value;
        return this;
    }

    /** A CK_ULONG value (CK_OBJECT_CLASS, CK_KEY_TYPE, ...). */
    public Template setLong(int i, long value) {
        // Written through native memory, so the bytes follow the platform's word size and byte
        // order.
        Memory buffer = new Memory(WORD);
        buffer.setNativeLong(0, new NativeLong(value));
        return set(i, buffer.getByteArray(0, WORD));
    }

    /** Makes room for the values whose lengths the last C_GetAttributeValue reported. */
    public void allocate() {
        for (int i = 0; i < values.length; i++) {
            // A negative length, which is the unavailable-information marker read as a signed
            // value, becomes zero.
            long length = lengths[i] < 0 ? 0 : lengths[i];
            memory.setPointer(offset(i) + WORD, new Memory(Math.max(1, length)));
            memory.setNativeLong(offset(i) + 2 * WORD, new NativeLong(length));
        }
    }

    public void update() {
        for (int i = 0; i < values.length; i++) {
            lengths[i] = memory.getNativeLong(offset(i) + 2 * WORD).longValue();
            Pointer value = memory.getPointer(offset(i) + WORD);
            // Entries with no buffer or an unavailable length read back as null.
            values[i] = value == null || lengths[i] < 0 ? null : value.getByteArray(0, (int) lengths[i]);
        }
    }

    public byte[] getValue(int i) {
        return values[i];
    }
}
