/*
 * Answers typed lookups of one annotation's elements by name. Every getter goes through getValue,
 * a linear scan of the node's alternating name/value list, and falls back to the caller's default
 * when the element is absent.
 */
package com.lanbeto.platform.instrument;

import java.util.List;

import org.objectweb.asm.tree.AnnotationNode;

/**
 * Reads the element values of an annotation found on a class or method
 * during instrumentation. Elements left to their default are absent from
 * the node, so every getter takes the default to return for them.
 */
class Annotation
{
    Annotation(AnnotationNode node)
    {
        m_node = node;
    }

    long getLong(String name, long defaultValue)
    {
        Object value = getValue(name);
        // Casting to Number reads an int, short, byte or long element alike; a value of another
        // kind throws ClassCastException.
        return (value == null) ? defaultValue : ((Number) value).longValue();
    }

    boolean getBoolean(String name, boolean defaultValue)
    {
        Object value = getValue(name);
        return (value == null) ? defaultValue : (Boolean) value;
    }

    /**
     * Returns the name of an enum constant element.
     */
    String getEnumConst(String name, String defaultValue)
    {
        // ASM holds an enum value as { descriptor, constant name }.
        Object value = getValue(name);
        return (value == null) ? defaultValue : ((String[]) value)[1];
    }

    private Object getValue(String name)
    {
        // The values list alternates element names and values.
        List<Object> values = m_node.values;
        // Steps by two so only name slots are compared; a null list means no element was written.
        for (int i = 0; (values != null) && (i < values.size()); i += 2)
        {
            if (values.get(i).equals(name))
            {
                return values.get(i + 1);
            }
        }
        return null;
    }

    private final AnnotationNode m_node;
}
