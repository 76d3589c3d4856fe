/*
 * Collects key fields in insertion order, each with an operator chosen by the caller, so ranges
 * can be expressed.
 */
package com.lanbeto.platform;

import java.util.ArrayList;

public class KeyFieldValueRangeList
{
    // Add a name->value field key with a given operator.
    public void add(String fieldName, Object value,
                    KeyComparisonOperator comparisonOperator)
    {
        KeyFieldEntry f = new KeyFieldEntry();
        f.m_name = fieldName;
        f.m_value = value;
        f.m_op = comparisonOperator;
        m_entries.add(f);
    }

    public void clear()
    {
        m_entries.clear();
    }

    ArrayList<KeyFieldEntry> getEntries()
    {
        // Copies the list but not the entries, so callers share the same entry objects.
        return new ArrayList<KeyFieldEntry>(m_entries);
    }

    ArrayList<KeyFieldEntry> m_entries =
        new ArrayList<KeyFieldEntry>();
}
