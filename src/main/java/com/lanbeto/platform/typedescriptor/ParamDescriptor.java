/*
 * Describes one parameter slot of a method; m_slotStatus holds a bit set built from the three
 * single-bit Status constants, which can be combined with OR.
 */
package com.lanbeto.platform.typedescriptor;

public class ParamDescriptor extends BaseDescriptor
{
    public ParamDescriptor(String name, String signature,int statusBits) {
        super(name,signature);
        m_slotStatus = statusBits;
    }

    public static final int StatusReturnValue = 0x02;
    public static final int StatusInParam = 0x04;
    public static final int StatusException = 0x40;

    public int m_slotStatus;

}
