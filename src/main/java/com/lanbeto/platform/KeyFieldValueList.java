/*
 * Collects name/value key fields in insertion order, each compared with EQ.
 */
package com.lanbeto.platform;

import java.util.ArrayList;

public class KeyFieldValueList
{
    // Add a name->value field key
    public void add(String fieldName, Object value)
    {
        KeyFieldEntry f = new KeyFieldEntry();
        f.m_name = fieldName;
        f.m_value = value;
        f.m_op = KeyComparisonOperator.EQ;
        m_entries.add(f);
    }

    public void clear()
    {
        m_entries.clear();
    }

    ArrayList<KeyFieldEntry> getEntries()
    {
        // Returns a new list, so later add or clear calls don't change it, but it holds the same
        // entry objects.
        return new ArrayList<KeyFieldEntry>(m_entries);
    }

    ArrayList<KeyFieldEntry> m_entries =
        new ArrayList<KeyFieldEntry>();
}
