/*
 * Collects what the instrumentation code looks up while rewriting classes: dotted names of the
 * primitive wrappers and of the other class types a managed field may have, the naming rule for a
 * reference field's static map, two per-opcode stack tables, and access-flag tests. Both tables
 * are indexed by opcode value and hold 202 entries, 0 to 201, so a larger index throws
 * ArrayIndexOutOfBoundsException. An instruction changes stack depth by its produce entry minus
 * its consume entry; where either is -1 the field descriptor or dimension count must be read
 * instead. Names use dots, so ASM internal names need converting before comparison.
 */
package com.lanbeto.platform.instrument;

import org.objectweb.asm.Opcodes;

/**
 * Names, tables and access flag tests shared by the instrumentation code.
 */
public class Constants
{
    /**
     * The wrapper classes of the primitive types.
     */
    public static final String[] AutoboxTypes =
    {
        "java.lang.Boolean", "java.lang.Byte", "java.lang.Character",
        "java.lang.Short", "java.lang.Integer", "java.lang.Long",
        "java.lang.Float", "java.lang.Double"
    };

    /**
     * Class types a managed field may have without @ByValue or
     * @ByReference, beside primitives, managed types and enums.
     */
    public static final String[] LegalManagedTypes =
    {
        "java.lang.String", "java.lang.Boolean", "java.lang.Byte",
        "java.lang.Character", "java.lang.Short", "java.lang.Integer",
        "java.lang.Long", "java.lang.Float", "java.lang.Double",
        "java.util.Date"
    };

    /**
     * Name of the synthetic static map that holds the values of a
     * @ByReference field.
     */
    public static String getRefMapName(String field)
    {
        // Plain concatenation: field "total" gives "$total$refMap", and a null field gives
        // "$null$refMap".
        return "$" + field + "$refMap";
    }

    /**
     * Operand stack slots each opcode pops. -1: depends on the operand
     * (PUTSTATIC, PUTFIELD, MULTIANEWARRAY). Method invocations are counted
     * from their descriptors, not from this table.
     */
    public static final int[] CONSUME_STACK =
    {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,  // 0 .. 9
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,  // 10 .. 19
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,  // 20 .. 29
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,  // 30 .. 39
        0, 0, 0, 0, 0, 0, 2, 2, 2, 2,  // 40 .. 49
        2, 2, 2, 2, 1, 2, 1, 2, 1, 1,  // 50 .. 59
        1, 1, 1, 2, 2, 2, 2, 1, 1, 1,  // 60 .. 69
        1, 2, 2, 2, 2, 1, 1, 1, 1, 3,  // 70 .. 79
        4, 3, 4, 3, 3, 3, 3, 1, 2, 1,  // 80 .. 89
        2, 3, 2, 3, 4, 2, 2, 4, 2, 4,  // 90 .. 99
        2, 4, 2, 4, 2, 4, 2, 4, 2, 4,  // 100 .. 109
        2, 4, 2, 4, 2, 4, 1, 2, 1, 2,  // 110 .. 119
        2, 3, 2, 3, 2, 3, 2, 4, 2, 4,  // 120 .. 129
        2, 4, 0, 1, 1, 1, 2, 2, 2, 1,  // 130 .. 139
        1, 1, 2, 2, 2, 1, 1, 1, 4, 2,  // 140 .. 149
        2, 4, 4, 1, 1, 1, 1, 1, 1, 2,  // 150 .. 159
        2, 2, 2, 2, 2, 2, 2, 0, 0, 0,  // 160 .. 169
        1, 1, 1, 2, 1, 2, 1, 0, 0, -1,  // 170 .. 179
        1, -1, 0, 0, 0, 0, 0, 0, 1, 1,  // 180 .. 189
        1, 1, 1, 1, 1, 1, 0, -1, 1, 1,  // 190 .. 199
        0, 0  // 200 .. 201
    };

    /**
     * Operand stack slots each opcode pushes. -1: depends on the operand
     * (GETSTATIC, GETFIELD).
     */
    public static final int[] PRODUCE_STACK =
    {
        0, 1, 1, 1, 1, 1, 1, 1, 1, 2,  // 0 .. 9
        2, 1, 1, 1, 2, 2, 1, 1, 1, 1,  // 10 .. 19
        2, 1, 2, 1, 2, 1, 1, 1, 1, 1,  // 20 .. 29
        2, 2, 2, 2, 1, 1, 1, 1, 2, 2,  // 30 .. 39
        2, 2, 1, 1, 1, 1, 1, 2, 1, 2,  // 40 .. 49
        1, 1, 1, 1, 0, 0, 0, 0, 0, 0,  // 50 .. 59
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,  // 60 .. 69
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,  // 70 .. 79
        0, 0, 0, 0, 0, 0, 0, 0, 0, 2,  // 80 .. 89
        3, 4, 4, 5, 6, 2, 1, 2, 1, 2,  // 90 .. 99
        1, 2, 1, 2, 1, 2, 1, 2, 1, 2,  // 100 .. 109
        1, 2, 1, 2, 1, 2, 1, 2, 1, 2,  // 110 .. 119
        1, 2, 1, 2, 1, 2, 1, 2, 1, 2,  // 120 .. 129
        1, 2, 0, 2, 1, 2, 1, 1, 2, 1,  // 130 .. 139
        2, 2, 1, 2, 1, 1, 1, 1, 1, 1,  // 140 .. 149
        1, 1, 1, 0, 0, 0, 0, 0, 0, 0,  // 150 .. 159
        0, 0, 0, 0, 0, 0, 0, 0, 1, 0,  // 160 .. 169
        0, 0, 0, 0, 0, 0, 0, 0, -1, 0,  // 170 .. 179
        -1, 0, 0, 0, 0, 0, 0, 1, 1, 1,  // 180 .. 189
        1, 0, 1, 1, 0, 0, 0, 1, 0, 0,  // 190 .. 199
        0, 1  // 200 .. 201
    };

    /**
     * Each test masks one bit and ignores the rest: for ACC_PUBLIC | ACC_ABSTRACT (0x0401)
     * isAbstract is true and isStatic false. The JVM also marks interfaces abstract, so an
     * interface passes this test as well.
     */
    public static boolean isAbstract(int access)
    {
        return (access & Opcodes.ACC_ABSTRACT) != 0;
    }

    /**
     * Tells interfaces apart from abstract classes, which pass isAbstract but lack this bit.
     */
    public static boolean isInterface(int access)
    {
        return (access & Opcodes.ACC_INTERFACE) != 0;
    }

    public static boolean isStatic(int access)
    {
        return (access & Opcodes.ACC_STATIC) != 0;
    }

    public static boolean isFinal(int access)
    {
        return (access & Opcodes.ACC_FINAL) != 0;
    }

    /**
     * Set on members the compiler generates, such as bridge methods.
     */
    public static boolean isSynthetic(int access)
    {
        return (access & Opcodes.ACC_SYNTHETIC) != 0;
    }

    /**
     * A native method has no bytecode body in the class file.
     */
    public static boolean isNative(int access)
    {
        return (access & Opcodes.ACC_NATIVE) != 0;
    }

    public static boolean isPrivate(int access)
    {
        return (access & Opcodes.ACC_PRIVATE) != 0;
    }

    /**
     * ACC_TRANSIENT shares its bit with ACC_VARARGS, so this test only means transient on field
     * flags; on a method it reports varargs.
     */
    public static boolean isTransient(int access)
    {
        return (access & Opcodes.ACC_TRANSIENT) != 0;
    }
}
