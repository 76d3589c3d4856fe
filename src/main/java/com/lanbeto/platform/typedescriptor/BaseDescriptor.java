/*
 * Holds a member's name and JVM type signature, and uses ASM's Type to derive the class name of an
 * object or object-array element type. It also marks the member serializable when the
 * TypeDescriptor registered under that class name reports serializable. FieldDescriptor,
 * MethodDescriptor and ParamDescriptor extend it.
 */
package com.lanbeto.platform.typedescriptor;

import org.objectweb.asm.Type;

public class BaseDescriptor
{
    public BaseDescriptor(String name,String signature) {
        m_name = name;
        m_signature = signature;
        m_serializable = false;

        Type typ = Type.getType(signature);

        boolean isArray = false;

        // ASM's getElementType returns the innermost element type, so a multi-dimensional
        // signature such as "[[Ljava/lang/String;" yields java.lang.String; the assertion below
        // relies on this.
        if (typ.getSort() == Type.ARRAY) {
            typ = typ.getElementType();
            isArray = true;
        }

        assert typ.getSort() != Type.ARRAY;

        if (typ.getSort() == Type.OBJECT) {
            m_type = typ.getClassName();

            // autoboxed type arrays are never serialized, they are arrays of references to objects
            if (!isArray || !TypeDescriptor.isAutoboxType(typ)) {
                TypeDescriptor td = TypeDescriptor.getType(m_type);
                if (td != null  && td.isSerializable()) {
                    m_serializable = true;
                }
            }
        } else {
            // Primitive types and primitive arrays keep m_type null and m_serializable false.
            m_type = null;
        }


    }
    public String toString(){
        StringBuilder output = new StringBuilder();
        output.append("name: ").append(m_name).append('\n');
        output.append("signature: ").append(m_signature).append('\n');
        return output.toString();
    }
    public String m_name;
    public String m_signature;
    public String m_type;
    public boolean m_serializable;
}
