/*
 * Holds one key condition: a field name, its value, and a comparison operator.
 */
package com.lanbeto.platform;

class KeyFieldEntry
{
    String getName() { return m_name; }
    Object getValue() { return m_value; }
    KeyComparisonOperator getComparisonOperator() { return m_op; }

    String m_name;
    Object m_value;
    KeyComparisonOperator m_op;
}
