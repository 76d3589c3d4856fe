/*
 * Describes a named key over a type's fields. It records each field under a name scoped to the
 * type in the parent chain that declares it, keeping the order the fields were added. New keys are
 * unique, unordered and immutable until a caller changes the public flags.
 */
package com.lanbeto.platform.typedescriptor;

import java.util.LinkedHashMap;

public class KeyDescriptor
{
    public KeyDescriptor(String name) {
        m_name = name;
        m_isUnique = true;
        m_isOrdered = false;
        m_isMutable = false;
        m_fields = new LinkedHashMap<String, String>();
    }

    /**
     * Field resolution runs first, so an unknown field raises NotFoundError before the duplicate
     * check. The stored value is the name of the type passed in, not of the declaring type.
     * Example: field "id" declared on parent P (m_interface "P") and added through child C is
     * stored as "P::id" mapped to C's name.
     */
    public void addField(TypeDescriptor type, String fieldName)
        throws DuplicateError,
               NotFoundError
    {
        assert m_fields != null;

        String fullName = buildScopedField(type, fieldName);

        if (m_fields.containsKey(fullName)) {
            throw new DuplicateError("duplicate key field " +
                                     fieldName +
                                     " detected for key " +
                                     m_name);
        }

        m_fields.put(fullName, type.getName());
    }

    /**
     * Returns the scoped names, such as "P::id", in the order they were added.
     */
    public String[] getFields() {
        return m_fields.keySet().toArray(new String[0]);
    }

    public String toString() {
        StringBuilder output = new StringBuilder();

        output.append("name: ").append(m_name).append('\n');
        output.append("unique: ").append(m_isUnique).append('\n');
        output.append("ordered: ").append(m_isOrdered).append('\n');
        output.append("mutable: ").append(m_isMutable).append('\n');
        output.append("fields: (");

        // Every field is followed by a comma, including the last; a key with no fields prints
        // "fields: ()".
        for (String f : m_fields.keySet()) {
            output.append(f).append(',');
        }
        output.append(")\n");

        return output.toString();
    }

    /**
     * The prefix is the declaring type's m_interface rather than its getName, so the scoped name
     * follows the interface name, which initTD sets equal to the descriptor name.
     */
    private String buildScopedField(TypeDescriptor type, String fieldName)
            throws NotFoundError
    {
        String typeName = type.getName();
        while (type != null) {
            if (type.hasField(fieldName)) {
                return type.m_interface + "::" + fieldName;
            }

            //
            // Search parents to find field.
            //
            type = type.m_parent;
        }

        throw new NotFoundError("Cannot find field " +
                                fieldName +
                                " in type " +
                                typeName);
    }

    public String m_name;
    public boolean m_isUnique;
    public boolean m_isOrdered;
    public boolean m_isMutable;
    public LinkedHashMap<String, String> m_fields;
}
