package com.lanbeto.platform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Read data out of an AnyBuffer based upon a specific TypeDescriptor.
 * This class is meant to be used internally by the library only.
 */
public class CDRInputStream {
    /**
     * Reads share the AnyBuffer layout: host byte order, 8-byte lengths, and 4-byte chars and
     * enums.
     */
    private ByteBuffer m_buf;
    private TypeDescriptor m_td;
    /**
     * Index of the next field descriptor. checkField advances it, and readNullIndicators moves it
     * past the end.
     */
    private int m_currentField;
    private List<TypeDescriptor.FieldDescriptor> m_fields;
    private static final Charset RuntimeCharset = Charset.forName("UTF-8");

    /**
     * Construct a stream to read the fields of the named type.
     *
     * @param typeName The name of the type.
     * @param cdrData The data to read
     */
    public CDRInputStream(String typeName, byte[] cdrData) {

        m_td = TypeDescriptor.getDescriptor(typeName);
        m_fields = m_td.getFields();
        m_currentField = 0;
        // The caller's array is shared, and native order matches how AnyBuffer wrote the bytes.
        m_buf = ByteBuffer.wrap(cdrData).asReadOnlyBuffer();
        m_buf.order(ByteOrder.nativeOrder());
    }

    /**
     * Read an int value.
     */
    public int getInt() throws com.lanbeto.platform.DataError {
        // Every getter must be called in field order. checkField only validates the type; it does
        // not move the buffer position.
        checkField(int.class);
        return m_buf.getInt();
    }

    /**
     * Read a short value.
     */
    public short getShort() throws com.lanbeto.platform.DataError {
        checkField(short.class);
        return m_buf.getShort();
    }

    /**
     * Read a long value.
     */
    public long getLong() throws com.lanbeto.platform.DataError {
        checkField(long.class);
        return m_buf.getLong();
    }

    /**
     * Read a float value.
     */
    public float getFloat() throws com.lanbeto.platform.DataError {
        checkField(float.class);
        return m_buf.getFloat();
    }

    /**
     * Read a double value.
     */
    public double getDouble() throws com.lanbeto.platform.DataError {
        checkField(double.class);
        return m_buf.getDouble();
    }

    /**
     * Read a char value.
     */
    public char getChar() throws com.lanbeto.platform.DataError {
        checkField(char.class);
        // A char occupies 4 bytes. The cast keeps the low 16 bits.
        return (char) m_buf.getInt();
    }

    /**
     * Read a boolean value.
     */
    public boolean getBoolean() throws com.lanbeto.platform.DataError {
        checkField(boolean.class);

        byte b = m_buf.get();
        return b != 0;
    }

    /**
     * Read a byte value.
     */
    public byte getByte() throws com.lanbeto.platform.DataError {
        checkField(byte.class);
        return m_buf.get();
    }

    /**
     * Read a date value.
     */
    public java.util.Date getDate() throws com.lanbeto.platform.DataError {
        checkField(java.util.Date.class);
        long value = m_buf.getLong();
        return new java.util.Date(value);
    }

    /**
     * Read an array of dates.
     */
    public java.util.Date[] getDateArray() throws com.lanbeto.platform.DataError {
        checkField(java.util.Date[].class);
        // Array and string lengths are stored as longs and narrowed to int.
        int len = (int) m_buf.getLong();
        java.util.Date[] da = new java.util.Date[len];
        for (int i = 0; i < len; i++) {
            da[i] = new java.util.Date(m_buf.getLong());
        }
        return da;
    }

    /**
     * Read a string value.
     */
    public String getString() throws com.lanbeto.platform.DataError {
        checkField(String.class);
        // The length counts UTF-8 bytes, not characters.
        int len = (int) m_buf.getLong();

        byte[] ba = new byte[len];
        m_buf.get(ba);
        return new String(ba, RuntimeCharset);
    }

    /**
     * Read an array of strings.
     */
    public String[] getStringArray() throws com.lanbeto.platform.DataError {
        checkField(String[].class);
        int len = (int) m_buf.getLong();
        String[] sa = new String[len];
        for (int i = 0; i < len; i++) {
            int sl = (int) m_buf.getLong();
            byte[] ba = new byte[sl];
            m_buf.get(ba);
            sa[i] = new String(ba, RuntimeCharset);
        }
        return sa;
    }

    /**
     * Read an enumeration value
     */
    public Object getEnum() throws com.lanbeto.platform.DataError {
        // The descriptor is read before checkField, because checkField advances m_currentField to
        // the next field.
        TypeDescriptor.FieldDescriptor fd = m_fields.get(m_currentField);
        Class<?> cls;
        try {
            cls = TypeDescriptor.forName(fd);
        } catch (ClassNotFoundException ex) {
            throw new com.lanbeto.platform.DataError("Unknown class: field " + fd.m_name, ex);
        }
        // Enum.class accepts any enum field class.
        checkField(Enum.class);
        // Map the buffer value back to the enum's ordinal.
        int ordinal = TypeDescriptor.value_to_ordinal(fd.m_domainId, fd.m_typeId,
                                                      m_buf.getInt());
        Object[] e = cls.getEnumConstants();
        return e[ordinal];
    }

    /**
     * Read a byte array value.
     */
    public byte[] getByteArray() throws com.lanbeto.platform.DataError {
        checkField(byte[].class);
        int len = (int) m_buf.getLong();
        byte[] ba = new byte[len];
        m_buf.get(ba);
        return ba;
    }

    /**
     * Read a boolean array value.
     */
    public boolean[] getBooleanArray() throws com.lanbeto.platform.DataError {
        checkField(boolean[].class);
        final int len = (int) m_buf.getLong();
        final boolean[] ba = new boolean[len];
        for (int i = 0; i < len; i++) {
            byte b = m_buf.get();
            ba[i] = b != 0;
        }
        return ba;
    }

    /**
     * Read a double array value.
     */
    public double[] getDoubleArray() throws com.lanbeto.platform.DataError {
        checkField(double[].class);
        final int len = (int) m_buf.getLong();
        final double[] da = new double[len];
        for (int i = 0; i < len; i++) {
            da[i] = m_buf.getDouble();
        }
        return da;
    }

    /**
     * Read a long array value.
     */
    public long[] getLongArray() throws com.lanbeto.platform.DataError {
        checkField(long[].class);
        final int len = (int) m_buf.getLong();
        final long[] la = new long[len];
        for (int i = 0; i < len; i++) {
            la[i] = m_buf.getLong();
        }
        return la;
    }

    /**
     * Read an int array value.
     */
    public int[] getIntArray() throws com.lanbeto.platform.DataError {
        checkField(int[].class);
        final int len = (int) m_buf.getLong();
        final int[] ia = new int[len];
        for (int i = 0; i < len; i++) {
            ia[i] = m_buf.getInt();
        }
        return ia;
    }

    /**
     * Read null indicators from the buffer.  This should be
     * called after reading in all the data.  The result is
     * an array of null values, parallel to the field descriptors
     * for the data that was read.
     */
    public boolean[] readNullIndicators() throws com.lanbeto.platform.DataError {
        // Valid only once every field has been read. The increment makes a second call fail.
        if (m_currentField != m_fields.size()) {
            throw new com.lanbeto.platform.DataError(
                "Illegal read: current field = " + m_currentField + ", num fields = " + m_fields.size());
        }
        m_currentField++;
        final boolean[] nulls = new boolean[m_fields.size()];
        for (int i = 0; i < nulls.length; i++) {
            // There is one byte per field, in field order. A nonzero byte means null.
            nulls[i] = m_buf.get() != 0;
        }
        return nulls;
    }

    /**
     * Consumes the next field descriptor after checking that its declared class can be read as
     * cls. Reading past the last field throws DataError.
     */
    private void checkField(Class<?> cls) throws com.lanbeto.platform.DataError {
        if (m_currentField >= m_fields.size()) {
            throw new com.lanbeto.platform.DataError("Field underflow: num fields = " + m_fields.size());
        }
        TypeDescriptor.FieldDescriptor fd = m_fields.get(m_currentField);
        Class<?> fieldCls;
        try {
            fieldCls = TypeDescriptor.forName(fd);
        } catch (ClassNotFoundException ex) {
            throw new com.lanbeto.platform.DataError("Unknown class: field " + fd.m_name, ex);
        }
        // A primitive class such as int.class is assignable only from itself, so the requested
        // type must match exactly.
        if (!cls.isAssignableFrom(fieldCls)) {
            throw new com.lanbeto.platform.DataError(
                "Invalid type '" + cls + "' when accessing '" + fieldCls + " " + fd.m_name + "' from buffer");
        }
        m_currentField++;
    }
}
