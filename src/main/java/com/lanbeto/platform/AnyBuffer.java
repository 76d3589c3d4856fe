package com.lanbeto.platform;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * The {@code AnyBuffer} class is meant to be used internally by the
 * library only.
 */
public class AnyBuffer {
    /**
     * Starting capacity in bytes. grow() doubles it when a put would overflow.
     */
    private static final int DefaultBufferSize = 16;
    private static final Charset RuntimeCharset = Charset.forName("UTF-8");

    /**
     * m_size mirrors m_buf's capacity. grow() compares the write position against it.
     */
    private ByteBuffer m_buf;
    private int m_size;

    /**
     * Constructs a new AnyBuffer with an initial size of 16 bytes
     * and the ByteOrder set to the nativeOrder. {@code put} operations
     * will automatically double the buffer size as needed.
     */
    public AnyBuffer() {
        m_size = DefaultBufferSize;
        m_buf = ByteBuffer.allocate(m_size);
        // Multi-byte values are written in host byte order. Any reader of these bytes must use the
        // same order, as CDRInputStream does.
        m_buf.order(ByteOrder.nativeOrder());
    }

    /**
     * For reading. ByteBuffer.wrap shares the caller's array rather than copying it.
     */
    AnyBuffer(byte[] buf) {
        m_size = buf.length;
        m_buf = ByteBuffer.wrap(buf).asReadOnlyBuffer();
        m_buf.order(ByteOrder.nativeOrder());
    }

    void putShort(short value) {
        grow(2);
        m_buf.putShort(value);
    }

    void putInt(int value) {
        grow(4);
        m_buf.putInt(value);
    }

    void putLong(long value) {
        grow(8);
        m_buf.putLong(value);
    }

    void putFloat(float value) {
        grow(4);
        m_buf.putFloat(value);
    }

    void putDouble(double value) {
        grow(8);
        m_buf.putDouble(value);
    }

    void put(byte value) {
        grow(1);
        m_buf.put(value);
    }

    void put(byte[] value) {
        grow(value.length);
        m_buf.put(value);
    }

    void putByteArray(byte[] value) {
        grow(value.length);
        m_buf.put(value);
    }

    boolean putObject(Object obj) {
        if (obj instanceof Integer) {
            putInt((Integer) obj);
        } else if (obj instanceof Long) {
            putLong((Long) obj);
        } else if (obj instanceof String) {
            String s = (String) obj;
            // The length prefix counts UTF-8 bytes, not characters. For example, "é" is written as
            // the long 2 followed by two bytes.
            byte[] bytes = s.getBytes(RuntimeCharset);
            putLong(bytes.length);
            put(bytes);
        } else if (obj instanceof Short) {
            putShort((Short) obj);
        } else if (obj instanceof Character) {
            // A char is widened to a 4-byte int, matching writeChar and CDRInputStream.getChar.
            putInt(((Character) obj).charValue());
        } else if (obj instanceof Float) {
            putFloat((Float) obj);
        } else if (obj instanceof Double) {
            putDouble((Double) obj);
        } else if (obj instanceof Date) {
            // We encode a Date object as a long of the # of msec
            // since the epoch.
            putLong(((Date) obj).getTime());
        } else if (obj instanceof Boolean) {
            boolean b = (Boolean) obj;
            if (b) {
                put((byte) 1);
            } else {
                put((byte) 0);
            }
        } else if (obj instanceof Byte) {
            put(((Byte) obj).byteValue());
        } else if (com.lanbeto.platform.ManagedObject.isManaged(obj)) {
            // A managed object is written as its object reference bytes, never as its field
            // contents.
            put(com.lanbeto.platform.ManagedObject.getObjectReference(obj));
        } else if (obj instanceof Enum) {
            // The buffer value is the enum's value as mapped from its ordinal.
            int ordinal = ((Enum) obj).ordinal();
            putInt(TypeDescriptor.ordinal_to_value(obj, ordinal));
        } else if (obj instanceof byte[]) {
            final byte[] bytes = (byte[]) obj;
            putLong(bytes.length);
            putByteArray(bytes);
        } else {
            // False means this method has no encoding for the type. writeObject then falls back to
            // serialization, and KeyBuffer asserts.
            return false;
        }
        return true;
    }

    public void writeBoolean(boolean value) {
        if (value) {
            put((byte) 1);
        } else {
            put((byte) 0);
        }
    }

    public void writeByte(int value) {
        put((byte) value);
    }

    public void writeChar(int value) {
        putInt(value);
    }

    public void writeShort(int value) {
        putShort((short) value);
    }

    public void writeInt(int value) {
        putInt(value);
    }

    public void writeLong(long value) {
        putLong(value);
    }

    public void writeFloat(float value) {
        putFloat(value);
    }

    public void writeDouble(double value) {
        putDouble(value);
    }

    /**
     * Write an enumerated value.
     *
     * @param value the value to write.
     */
    public void writeEnum(Object value) {

        checkNullObject(value);

        // We perform a conversion b/t an enum to its index for appl. enums.
        assert value instanceof Enum : "Passed a non-enum value to writeEnum.";

        int ordinal = ((Enum) value).ordinal();
        putInt(TypeDescriptor.ordinal_to_value(value, ordinal));
    }

    /**
     * An array is written as an 8-byte element count followed by each element. A null element is
     * padded with zeros of that element type's size, so later elements keep their offsets.
     */
    void writeObject(Object value) {
        assert (value != null) : "Code-generation error. Can't write a null Object directly";
        Class<?> cls = value.getClass();
        if (cls.isArray()) {
            int len = Array.getLength(value);
            putLong(len);
            for (int i = 0; i < len; i++) {
                Object obj = Array.get(value, i);
                if (obj == null) {
                    // We need to fill out the space for the null elements.
                    Class<?> at = cls.getComponentType();
                    // Pad with zero bytes for the size of the element type.
                    int size = 0;
                    // isAssignableFrom is used, so a broad component type such as Object or Number
                    // matches this first branch and pads 8 bytes.
                    if (at.isAssignableFrom(Long.class) || at.isAssignableFrom(Double.class) ||
                        at.isAssignableFrom(String.class) || at.isAssignableFrom(Date.class)) {
                        size = 8;
                    } else if (at.isAssignableFrom(Integer.class) || at.isAssignableFrom(Character.class) ||
                               at.isAssignableFrom(Float.class)) {
                        size = 4;
                    } else if (at.isAssignableFrom(Short.class)) {
                        size = 2;
                    } else if (at.isAssignableFrom(Boolean.class) || at.isAssignableFrom(Byte.class)) {
                        size = 1;
                    } else if (at.isEnum()) {
                        size = 4;
                    } else if (com.lanbeto.platform.ManagedObject.isManagedClass(at)) {
                        // 24 bytes is three longs, the same zero fill writeManagedObject uses for
                        // a null reference.
                        size = TypeDescriptor.ReferenceSize;
                    } else {
                        size = 16;
                    }
                    for (; size > 0; size--) {
                        put((byte) 0);
                    }
                } else {
                    // Recursion gives each nested array its own length prefix.
                    writeObject(Array.get(value, i));
                }
            }
        } else {
            // Java serialization is used only for values putObject cannot encode.
            if (!putObject(value)) {
                if (value instanceof Serializable) {
                    writeSerializableStream(value);
                } else {
                    throw new IllegalArgumentException("illegal parameter type " + cls.getName());
                }
            }
        }
    }

    /**
     * Write a key field to the AnyBuffer.
     */
    public void writeJavaObject(Object value) {
        checkNullObject(value);

        writeObject(value);
    }

    /**
     * @param value -- an Object instance
     * @throws IllegalArgumentException if the argument is not a managed object.
     */
    public void writeManagedObject(Object value) {
        // NB: null managed objects are valid and must be encoded as an ObjectReference
        if (value == null) {
            // An ObjectRef is made up of 3 longs
            for (int size = 3*8; size > 0; size--) {
                // Any change to this 24-byte zero fill must also be made in the null padding in
                // writeObject.
                put((byte) 0);
            }
        } else if (com.lanbeto.platform.ManagedObject.isManaged(value)) {
            put(com.lanbeto.platform.ManagedObject.getObjectReference(value));
        } else {
            throw new IllegalArgumentException("A non-managed, non-serializable, object of type " +
                                               value.getClass().getName() +
                                               " was passed as a parameter to a remote method call.");
        }
    }

    /**
     * The serialized bytes are framed by an Any header carrying the byte count and the type ids.
     */
    public void writeSerializableStream(Object value) {
        checkNullObject(value);

        assert(!value.getClass().isArray());
        // An aggregate Java Serialized object is a "flat" object, therefore the any header
        // should indicate such.
        byte[] arr = com.lanbeto.platform.Any.serializeObject(value);
        // Domain id 1 and type id 34 mark the any as a Java serialized object.
        writeAnyHeader(arr.length, TypeDescriptor.DSE_DOMID_SYS, TypeDescriptor.DSE_TYPEID_BYTES);
        put(arr); // Place the serialized object contents in the buffer.
    }

    void writeAnyHeader(long length, int domainId, int typeId) {
        // Write out an Any header into the buffer for the serialized
        // function call parameter.
        putLong(length);
        putInt(typeId);
        putInt(domainId);
    }

    private void checkNullObject(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("null parameters are not supported");
        }
    }

    int getInt() {
        return m_buf.getInt();
    }

    short getShort() {
        return m_buf.getShort();
    }

    long getLong() {
        return m_buf.getLong();
    }

    float getFloat() {
        return m_buf.getFloat();
    }

    double getDouble() {
        return m_buf.getDouble();
    }

    byte get() {
        return m_buf.get();
    }

    void get(byte[] value) {
        m_buf.get(value);
    }

    /**
     * For a growable buffer this is the current capacity, not the number of bytes written.
     */
    int size()
    {
        return m_buf.limit();
    }

    int length() {
        return m_buf.position();
    }

    void rewind() {
        m_buf.rewind();
    }

    /**
     * Returns the whole backing array, including unused capacity past the write position.
     */
    byte[] rawarray() {
        return m_buf.array();
    }

    /**
     * Copies only the bytes written so far, 0 up to position.
     */
    byte[] array() {
        int len = m_buf.position();
        byte[] b = new byte[len];
        System.arraycopy(m_buf.array(), 0, b, 0, len);
        return b;
    }

    /**
     * Grows in a single step. newSize = 2*max(m_size,size) is at least m_size+size, which is at
     * least position+size. For example, capacity 16 at position 14 with putLong needs 22, so the
     * buffer grows to 32. A 100-byte put into a 16-byte buffer grows it to 200.
     */
    private void grow(int size) {
        if (m_buf.position() + size > m_size) {
            int newSize = Math.max(m_size, size) * 2;
            ByteBuffer tmpBuf = ByteBuffer.allocate(newSize);
            // A new ByteBuffer defaults to big-endian, so native order has to be set again.
            tmpBuf.order(ByteOrder.nativeOrder());
            // Only the written bytes are carried over, and the position ends where it was.
            tmpBuf.put(m_buf.array(), 0, m_buf.position());
            assert (tmpBuf.position() == m_buf.position());
            m_buf = tmpBuf;
            m_size = newSize;
        }
    }
}
