/*
 * Key buffer that also carries an operator code and a key depth, which both constructors set to 1.
 */
package com.lanbeto.platform;

public class KeyInfo
    extends KeyBuffer
{
    public int getROP() { return m_rop; }
    public int getKeyDepth() { return m_keyDepth; }
    public byte[] getKeyData() { return array(); }

    KeyInfo()
    {
        // Without an explicit operator, the key matches by equality.
        m_rop = KeyQuery.ObjSrv_EQ;
        m_keyDepth = 1;
    }

    KeyInfo(int rop)
    {
        m_rop = rop;
        m_keyDepth = 1;
    }

    void addKeyData(Object obj) { addData(obj); }

    int m_rop;
    int m_keyDepth;
}
