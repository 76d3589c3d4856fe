/*
 * Describes one field as BaseDescriptor data plus a slot number and flags for final, static,
 * synthetic, by-reference, by-value and generic storage. The constructor clears only three flags,
 * and callers set all of the public fields afterwards.
 */
package com.lanbeto.platform.typedescriptor;

public class FieldDescriptor extends BaseDescriptor
{
    public FieldDescriptor(String name, String type) {
        super(name,type);
        m_isFinal = false;
        m_isStatic = false;
        m_isSynthetic = false;
    }

    public String toString(){
        StringBuilder output = new StringBuilder();
        output.append(super.toString());
        // The base output already ends in a newline, so this colon starts the line before
        // "javaName".
        output.append(':');
        output.append("javaName: ").append(m_javaName).append('\n');
        output.append("isFinal: ").append(m_isFinal).append('\n');
        output.append("byReference: ").append(m_byReference).append('\n');
        output.append("byValue: ").append(m_byValue).append('\n');
        output.append("isGeneric: ").append(m_isGeneric).append('\n');
        output.append("isStatic: ").append(m_isStatic).append('\n');
        output.append("isSynthetic: ").append(m_isSynthetic).append('\n');
        return output.toString();
    }
    /**
     * m_slotNumber is not printed by toString and defaults to zero until a caller assigns it.
     */
    public long m_slotNumber;
    public String m_javaName = null;
    public boolean m_isFinal;
    public boolean m_byReference = false;
    public boolean m_byValue = false;
    public boolean m_isGeneric = false;
    public boolean m_isStatic;
    public boolean m_isSynthetic;
}
