/*
 * Generates ASM tree bytecode and splices it into managed classes, so that field storage, remote
 * dispatch, constructors and exit calls go through the NativeRuntime and Shutdown helper classes.
 * scanMethod walks a method's instructions and hands each field access, super call and exit call
 * to a rewrite routine; that routine inserts replacement instructions before the original and then
 * removes or replaces it. rewriteArrayRef and checkConstructorPutField locate the instructions
 * they change by tracking operand stack depth with getStackConsumption and getStackProduction.
 * distributionWrapper and asyncWrapper build method bodies that either call the synthetic local
 * copy or marshal the arguments into an AnyBuffer for a send call; constructorWrapper yields only
 * the local call. completeConstructor, callCreateObject and the generate methods add object
 * creation, completion, cancellation, equals, hashCode and $isLocal code, and the Transformer held
 * by the factory answers the type lookups and tests.
 */
package com.lanbeto.platform.instrument;

import com.lanbeto.platform.typedescriptor.FieldDescriptor;
import com.lanbeto.platform.typedescriptor.MethodDescriptor;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Factory wrapper for all the code generation that happens when transforming a
 * managed class.
 */
class CodeFactory {

    // Value of the isInterface flag of the generated method calls
    final static boolean m_isInterface = false;

    /**
     * The Transformer given here is kept for the life of the factory and supplies findClassType
     * lookups, the managed, dispatchable, enum and autobox tests, synthetic method names and debug
     * tracing used below.
     */
    CodeFactory(Transformer transformer)
    {
        m_transformer = transformer;
    }

    /**
     * Rewrites managed field accesses, super calls and exit calls in this method.
     *
     * @param loader the class loader of the type
     * @param td the type that contains the method being checked
     * @param superName the internal name of the super class
     * @param method the method to check
     * @return true if this method was transformed
     * @throws ClassNotFoundException
     */
    boolean scanMethod(ClassLoader loader, TypeDescriptor td, String superName, MethodNode method)
        throws ClassNotFoundException {
        // Based on the op-code, take different actions
        if (Constants.isAbstract(method.access))
            return false;
        InsnList ilist = method.instructions;
        // The walk edits this same list in place, so the instructions seen later may already
        // include code inserted by earlier rewrites.
        AbstractInsnNode ihandle = ilist.getFirst();
        boolean transformed = false;
        AbstractInsnNode next;
        // The successor is captured before any rewrite because rewrites remove or replace the
        // current node, and a removed ASM node no longer links to its neighbours; instructions
        // inserted before the current node are therefore never revisited.
        for (; ihandle != null; ihandle = next)
        {
            next = ihandle.getNext();
            // Confirms the node still belongs to the list; if a rewrite had detached the cached
            // successor, this would fail with assertions enabled.
            assert ilist.contains(ihandle);
            // An insruction rewrite could re-write the instruction with a nop
            // so only assert if the opcode is valid except we don't know how to
            // compute the instruction stack production and consumption.
            assert (ihandle.getOpcode() < 0) || (getStackConsumption(ihandle) >= 0);
            assert (ihandle.getOpcode() < 0) || (getStackProduction(ihandle) >= 0);
            // Only an INVOKESPECIAL whose owner is exactly the direct superclass counts as a super
            // call; other INVOKESPECIALs match none of the later branches and are left alone.
            if (ihandle.getOpcode() == Opcodes.INVOKESPECIAL && td.m_isManaged &&
                ((MethodInsnNode)ihandle).owner.equals(superName))
            {
                // The method is reported as transformed for every super call in a managed type,
                // even when neither branch below changes the instruction.
                transformed = true;
                MethodInsnNode insn = (MethodInsnNode)ihandle;
                if (td.hasJBAVirtual(insn.name, insn.desc))
                {
                    // super.foo() will invoke the base class version of  foo().
                    // which may not have been rewritten. So replace with a call
                    // to foo_super to ensure that the base class version will be invoked.
                    if (td.hasJBAParentOp(insn.name, insn.desc))
                    {
                        // Example: super.update(I)V becomes INVOKESPECIAL
                        // superName.update_super(I)V; the owner and descriptor are kept, so the
                        // operand stack is unchanged.
                        String methodName = insn.name + "_super";

                        if (m_transformer.m_traceDebugFilter)
                            m_transformer.traceMsgDebug("Replacing call to super." + insn.name + " with " + methodName + ".");
                        // set swaps the node in place, so the successor cached in next stays
                        // valid.
                        ilist.set(ihandle, new MethodInsnNode(Opcodes.INVOKESPECIAL, insn.owner,
                            methodName, insn.desc, m_isInterface));
                    }
                    else if (td.hasOnewayOp(insn.name, insn.desc))
                    {
                        // A super call to a method the descriptor lists as oneway ends the scan
                        // with ClassNotFoundException, the only checked exception this method
                        // declares.
                        throw new ClassNotFoundException("Invocation of virtual oneway super." +  insn.name + "(...) is not allowed");
                    }
                }
            }
            else if (ihandle.getOpcode() == Opcodes.INVOKEVIRTUAL ||
                ihandle.getOpcode() == Opcodes.INVOKESTATIC)
            {
                // Any INVOKEVIRTUAL or INVOKESTATIC named exit marks the method transformed,
                // whatever its owner; rewriteExit itself only changes calls owned by
                // java/lang/System or java/lang/Runtime.
                MethodInsnNode invokeInstr = (MethodInsnNode)ihandle;

                // Check to see if this is a call to System.exit() or Runtime.exit(i) and
                // rewrite to execute an internal shutdown

                if (invokeInstr.name.equals("exit"))
                {
                    transformed = true;
                    rewriteExit(ilist, invokeInstr);
                }
            }
            else if (ihandle.getOpcode() == Opcodes.GETFIELD)
            {
                FieldInsnNode insn = (FieldInsnNode)ihandle;

                // This may be an array reference accessing a managed object
                // so we should only rewrite if the type is managed
                TypeDescriptor ownerTD = m_transformer.findClassType(loader, insn.owner);

                if (ownerTD != null && ownerTD.m_isManaged)
                {
                    transformed = true;

                    // Check if this is an array being fetched. If it is the whole array is not being fetched
                    // so we need to carefully handle this up.
                    if (insn.desc.startsWith("["))
                    {
                        //Rewrite the loads/stores to this array.
                        int idx = ilist.indexOf(insn);

                        // Instructions are inserted before the getfield and the getfield itself is
                        // removed, so it cannot be used to resume the walk. The list index taken
                        // just before is used instead, and the walk continues after whatever
                        // instruction now sits at that index, so instructions inserted after that
                        // position are also visited.
                        try {
                           rewriteArrayRef(loader, ilist, insn);
                        } catch (ClassNotFoundException ex) {
                            // The new exception carries the original text plus the dotted owner,
                            // the method name, the field name and a workaround for the caller's
                            // message.
                            String message = ex +
                                ".\nFound in method " + insn.owner.replace('/', '.') + "." +
                                method.name + " modifying field " + insn.name +
                                ".\nThis can be worked around by assigning the entire array to a local variable, doing the update on the local variable, and assigning the local variable back to the array field.";
                            throw new ClassNotFoundException(message);
                        }

                        // Rewrite can move instructions around, so grab some position references again.
                        next = ilist.get(idx).getNext();
                    }
                    else
                        rewriteGetField(ownerTD, ilist, insn);
                }
            }
            else if (ihandle.getOpcode() == Opcodes.PUTFIELD)
            {
                FieldInsnNode insn = (FieldInsnNode)ihandle;

                // The field reference may be to some type which is not an SMObject
                // so only rewrite the field store if it is on an SMObject type.
                if (m_transformer.isManagedType(loader, insn.owner.replace("/", "."))) {
                    transformed = true;
                    rewritePutField(ilist, insn);
                }
            }
        }
        // True when at least one rewrite branch was entered, including branches whose helper left
        // the instruction unchanged.
        return transformed;
    }

    /**
     * Merges static initialization code into the class's <clinit>. When an existing <clinit> is
     * found, initializers is placed at its start and must fall through into the existing body, so
     * it must not end in a return; a RETURN is added only when a new <clinit> is created.
     */
    void updateInitializer(ClassNode cn, InsnList initializers)
    {
        // Once the class is rewritten, updat the class initializer
        // to contain any initializations. Find the class initializer
        // method
        MethodNode clinit = null;
        // Only the first method named <clinit> is taken; its descriptor is not checked.
        for (Object mobj : cn.methods)
        {
            if (((MethodNode)mobj).name.equals("<clinit>"))
            {
                clinit = (MethodNode)mobj;
                break;
            }
        }
        if (clinit == null)
        {
            // A newly created <clinit> needs its own terminating RETURN appended to the supplied
            // list.
            initializers.add(new InsnNode(Opcodes.RETURN));
            // The new method is static and synthetic with descriptor ()V, and the supplied list
            // object becomes its body directly.
            clinit =
                new MethodNode(
                    Opcodes.ACC_SYNTHETIC | Opcodes.ACC_STATIC,
                    "<clinit>",
                    "()V",
                    null, null);
            clinit.instructions = initializers;
            // Adding appends the new <clinit> after all existing methods of the class.
            cn.methods.add(clinit);
        }
        else
        {
            assert clinit != null;
            assert initializers != null;
            assert initializers.size() > 0;
            assert cn.methods.contains(clinit);
            assert !Constants.isAbstract(clinit.access);
            assert clinit.name.equals("<clinit>");
            assert Constants.isStatic(clinit.access);
            // insert with no anchor puts the whole list at the start of the existing body, so the
            // merged code runs before the class's own static initialization; ASM moves the nodes,
            // which leaves initializers empty afterwards.
            clinit.instructions.insert(initializers);
        }
    }

    /**
     * Replaces a GETFIELD on a managed object with a read from runtime storage. The object
     * reference already on the stack is consumed by the inserted code, so the result is one value
     * of the field's type in the same stack position the getfield would have produced.
     */
    void rewriteGetField(TypeDescriptor owner, InsnList ilist, FieldInsnNode insn)
    {
        FieldDescriptor fdesc = owner.getSlot(insn.name);
        if (fdesc == null) {
            // We don't need to rewrite fields on system classes
            return;
        }
        // The descriptor recorded for the slot must match the instruction's descriptor; a mismatch
        // is caught only when assertions are enabled.
        assert fdesc.m_signature.equals(insn.desc) :
            fdesc.m_signature + ":" + insn.desc;

        // Otherwise this  reference is to an SMObject
        if (fdesc.m_byReference)
        {
            // By-reference fields are read through a static per-field map: the stack [obj] becomes
            // [obj, map] after the GETSTATIC and [Object] after getByRefMap(Object,
            // ConcurrentMap). The map field's name comes from Constants.getRefMapName and must
            // exist on the owner class.
            InsnList getter = new InsnList();
            // getstatic of the reference map of the field
            getter.add(new FieldInsnNode(
                Opcodes.GETSTATIC, insn.owner,
                Constants.getRefMapName(fdesc.m_name),
                "Ljava/util/concurrent/ConcurrentHashMap;"));
            // invokestatic com/lanbeto/platform/NativeRuntime.getByRefMap
            getter.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getByRefMap",
                "(Ljava/lang/Object;Ljava/util/concurrent/ConcurrentMap;)Ljava/lang/Object;",
                false));
            // The sequence goes before the original getfield, which is removed at the end, so the
            // loaded value lands where the getfield's result was.
            ilist.insertBefore(insn, getter);
        }
        else
        {
            // getfield com/lanbeto/platform/tests/TestUtils.$m_objectReference
            ilist.insertBefore(insn, new FieldInsnNode(Opcodes.GETFIELD,
                insn.owner,
                "$m_objectReference",
                Type.getType(byte[].class).getDescriptor()));
            // ldc
            ilist.insertBefore(insn,
                new LdcInsnNode(Long.valueOf(fdesc.m_slotNumber)));
            // For slot-stored fields, [obj] becomes [byte[]] after loading $m_objectReference and
            // [byte[], long] after the slot number, and the getter chosen by findGetterMethod
            // turns these into the field's value; for example, slot 3 of an int field calls
            // getInteger(ref, 3L).
            ilist.insertBefore(insn, findGetterMethod(fdesc));
        }

        // Array and object getters return Object or a wrapper type, so a CHECKCAST to the field's
        // declared type restores the type the original getfield gave the verifier; primitive
        // fields need none.
        Type fieldType = Type.getType(insn.desc);
        if (fieldType.getSort() == Type.ARRAY ||
            fieldType.getSort() == Type.OBJECT)
            ilist.insertBefore(insn, new TypeInsnNode(Opcodes.CHECKCAST,
                fieldType.getInternalName()));

        // The original getfield is removed last, after all insertions that were anchored on it.
        ilist.remove(insn);
    }

    /**
     * Replaces a PUTFIELD, whose stack is [obj, value], with a store into runtime storage. Unlike
     * rewriteGetField, it looks the slot up with the static TypeDescriptor.getSlot using the
     * dotted owner name.
     */
    void rewritePutField(InsnList ilist, FieldInsnNode instr)
    {
        FieldDescriptor fdesc =
            TypeDescriptor.getSlot(instr.owner.replace("/", "."), instr.name);

        // Fields without a slot and synthetic outer instance fields are left as they are.
        if (fdesc == null || instr.name.startsWith("this$"))
            return;

        assert fdesc != null;
        assert fdesc.m_signature.equals(instr.desc);

        if (fdesc.m_byReference)
        {
            // By-reference fields: [obj, value] plus the GETSTATIC of the map gives [obj, value,
            // map], exactly the arguments of setByRefMap(Object, Object, ConcurrentMap). That call
            // returns nothing, matching the putfield's empty result.
            InsnList setter = new InsnList();
            setter.add(new FieldInsnNode(
                Opcodes.GETSTATIC, instr.owner,
                Constants.getRefMapName(fdesc.m_name),
                "Ljava/util/concurrent/ConcurrentHashMap;"));
            setter.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setByRefMap",
                "(Ljava/lang/Object;Ljava/lang/Object;Ljava/util/concurrent/ConcurrentMap;)V",
                false));
            ilist.insertBefore(instr, setter);
        }
        else
        {
            // The slot setters take (value, byte[], long), but the object reference needed to load
            // $m_objectReference sits under the value, so it is first brought to the top.
            Type fieldType = Type.getType(fdesc.m_signature);
            if (fieldType.getSize() == 1)
                // swap stack objects (value, obj) -> (obj, value)
                ilist.insertBefore(instr, new InsnNode(Opcodes.SWAP));
            else
            {
                // Types cat2 double and long)
                assert fieldType.getSize() == 2;
                // Swap stack objects (object, long/double) -> (long/double, object)
                ilist.insertBefore(instr, new InsnNode(Opcodes.DUP2_X1));
                // Worked trace for a long: [obj, v] becomes [v, obj, v] after DUP2_X1, and POP2
                // drops the top copy, leaving [v, obj]. SWAP cannot be used here because it moves
                // only single-slot values.
                ilist.insertBefore(instr, new InsnNode(Opcodes.POP2));
            }
            // getfield com/lanbeto/platform/tests/TestUtils.$m_objectReference
            ilist.insertBefore(instr, new FieldInsnNode(Opcodes.GETFIELD,
                instr.owner,
                "$m_objectReference",
                Type.getType(byte[].class).getDescriptor()));
            // ldc
            ilist.insertBefore(instr,
                new LdcInsnNode(Long.valueOf(fdesc.m_slotNumber)));
            // The final stack [value, byte[], long] matches the (X[BJ)V setter from
            // findSetterMethod, which consumes everything the putfield would have.
            ilist.insertBefore(instr, findSetterMethod(fdesc, fieldType));
        }

        // Remove the putfield we just rewrote
        ilist.remove(instr);
    }

    /**
     * Decides how a GETFIELD of an array field on a managed object is used, and rewrites it
     * accordingly. It walks forward from the getfield, keeping stackHeight as the number of slots
     * pushed above the tracked array reference; the first instruction that drives the height below
     * zero is the one that consumes the reference. AALOADs that descend into a subarray are
     * recorded, and tracking moves to the loaded subarray. An element access becomes one
     * NativeRuntime array accessor call fed by the byte[] reference, the slot and an int[] of the
     * leading indices; anything else fetches the whole field through rewriteGetField.
     */
    void rewriteArrayRef(ClassLoader loader, InsnList ilist, FieldInsnNode getfield) throws ClassNotFoundException {

        Type atype = Type.getType(getfield.desc);
        assert atype.getSort() == Type.ARRAY;
        assert getfield instanceof FieldInsnNode;

        // Expect the array access to look like:
        //
        // aload 1 (TestUtils)
        // getfield com/lanbeto/platform/tests/TestUtils.ai0[[I

        //Follow the array reference down through its dimensions. If it ends in an element
        //access, that access is rewritten into a NativeRuntime array accessor. Otherwise
        //the whole array is fetched by a normal field rewrite.
        int depth = atype.getDimensions();
        // Zero means the tracked reference is on top of the stack. After a consumer runs, -1 means
        // the reference was its deepest operand, as for the array operand of an xALOAD or xASTORE.
        int stackHeight = 0;
        // Number of dimensions already descended through recorded AALOADs; tracking currently
        // concerns the subarray at this depth.
        int axis = 0;
        boolean complexRewrite = false;
        // One slot per intermediate dimension: a two-dimensional field has room for one AALOAD,
        // and a one-dimensional field for none.
        AbstractInsnNode aaloads[] = new AbstractInsnNode[depth -1];
        AbstractInsnNode cursor = getfield;
        while (true)
        {
            // The loop relies on the tracked reference being consumed before the list ends;
            // otherwise cursor would become null.
            cursor = cursor.getNext();
            assert cursor != null;
            stackHeight -= getStackConsumption(cursor);

            // Only the instruction that consumes the tracked reference decides the rewrite; every
            // other instruction just adjusts the height.
            if (stackHeight < 0)
            {
                assert axis < depth;

                // On the innermost dimension the array holds primitives or non-array references,
                // so any array opcode here reads or writes an element or takes the length.
                if (axis == depth -1)
                {
                    //An array instruction on the last dimension is an element access unless it
                    //only loads a reference to a subarray.
                    if (isArrayInstruction(cursor))
                    {
                        // A height of -3 means the array is the value an AASTORE stores, not
                        // the array stored into, so it is not an element access.
                        if (stackHeight == -3)
                        {
                            //Storing a reference to an array.
                        }
                        else
                        {
                            //Element access.
                            complexRewrite = true;
                        }
                    }
                }
                else
                {
                    // Trace for this.m[i][j] on an int[][] field: iload i raises the height to 1.
                    // This AALOAD consumes 2, giving -1, is recorded as aaloads[0], and adds back
                    // its one produced subarray, returning the height to 0. That subarray then
                    // becomes the tracked reference for the IALOAD that follows.
                    if (cursor.getOpcode() == Opcodes.AALOAD)
                    {
                        //This is a subaccess of a multidimensional array
                        aaloads[axis] = cursor;
                        axis++;
                        stackHeight += getStackProduction(cursor);
                        // continue skips the production added at the loop's end, since it has
                        // already been counted.
                        continue;
                    }
                    else if (isArrayInstruction(cursor) && cursor.getOpcode() != Opcodes.ARRAYLENGTH
                        && stackHeight == -1)
                    {
                        //Element access on an intermediate dimension.
                        complexRewrite = true;
                    }
                }

                // complexRewrite is false when the consumer was not an array opcode (the array
                // went into a call, a store or a field), was ARRAYLENGTH on an intermediate
                // dimension, or stored the array itself; those cases keep a whole-array read.
                if (complexRewrite)
                {
                    //Access the element through the NativeRuntime array accessors
                    FieldDescriptor fdesc =
                        TypeDescriptor.getSlot(getfield.owner.replace("/", "."), getfield.name);
                    assert fdesc != null;

                    // By-reference array fields are not rewritten per element: the whole array is
                    // fetched through the reference map, and the original element instructions
                    // then operate on that array.
                    if (fdesc.m_byReference)
                    {
                        assert getfield.getOpcode() == Opcodes.GETFIELD;
                        rewriteGetField(
                            m_transformer.findClassType(loader, getfield.owner), ilist, getfield);
                        break;
                    }
                    else
                    {
                        // getfield com/lanbeto/platform/tests/TestUtils.$m_objectReference
                        ilist.insertBefore(getfield, new FieldInsnNode(Opcodes.GETFIELD,
                            getfield.owner,
                            "$m_objectReference",
                            Type.getType(byte[].class).getDescriptor()));
                        // ldc
                        ilist.insertBefore(getfield,
                            new LdcInsnNode(Long.valueOf(fdesc.m_slotNumber)));
                        // With the field's byte[] reference and slot now ahead of the getfield,
                        // axis is reset to count the recorded AALOADs as they are replaced below.
                        axis = 0;

                        // Multidimensional fields collect the leading depth-1 indices in a new
                        // int[]. The stack becomes [byte[], long, int[], int[], 0], ready for the
                        // first index pushed by the original code and for the IASTORE that
                        // replaces the first AALOAD.
                        if (depth > 1)
                        {
                            // ldc
                            ilist.insertBefore(getfield,
                                new LdcInsnNode(Integer.valueOf(depth - 1)));
                            // newarray	int
                            ilist.insertBefore(getfield, new IntInsnNode(Opcodes.NEWARRAY, Opcodes.T_INT));
                            // dup
                            ilist.insertBefore(getfield, new InsnNode(Opcodes.DUP));
                            // iconst_0 - This is the first element.
                            ilist.insertBefore(getfield, new InsnNode(Opcodes.ICONST_0));
                            assert axis == 0;
                        }
                        else
                        {
                            // For one dimensional arrays we don't need an index array
                            ilist.insertBefore(getfield, new InsnNode(Opcodes.ACONST_NULL));
                        }
                        // The getfield is dropped; the object reference it would have consumed has
                        // already been used by the inserted $m_objectReference load.
                        ilist.remove(getfield);

                        // For intermediate levels of the array reference we
                        // need to copy the values of the aaload into the index
                        // array that will subreference the array
                        for (AbstractInsnNode c : aaloads)
                        {
                            // A null entry means the element access was reached on an intermediate
                            // dimension before every AALOAD slot was filled. As the message says,
                            // setting intermediate elements is not supported, so the rewrite
                            // throws.
                            if (c != null)
                            {
                                // iastore
                                ilist.insertBefore(c, new InsnNode(Opcodes.IASTORE));

                                //If this is not the last index then we need to replicate the array 
                                //and index for the next use.
                                if (axis < (depth -2))
                                {
                                    // dup
                                    ilist.insertBefore(c, new InsnNode(Opcodes.DUP));
                                    // ldc
                                    ilist.insertBefore(c,
                                        new LdcInsnNode(Integer.valueOf(axis +1)));
                                }
                                // Each AALOAD becomes IASTORE, which writes the index just pushed
                                // into the int[] at the current axis. For depth 3 the first one is
                                // followed by DUP and ldc 1, so the second index lands at position
                                // 1; the last one leaves only [byte[], long, int[]].
                                ilist.remove(c);
                            }
                            else
                                throw new ClassNotFoundException("Setting of intermediate elements of multidimensional arrays not supported");
                            // axis tracks which int[] position the next recorded AALOAD fills.
                            axis++;
                        }

                        // invokestatic of the NativeRuntime array accessor
                        ilist.insertBefore(cursor, findArrayMethod(fdesc, cursor));

                        // The accessor takes the place of the consuming instruction and uses the
                        // final index and, for stores, the value the original code pushed; for
                        // one-dimensional fields the index-array argument is the null pushed
                        // earlier.
                        if (cursor.getOpcode() == Opcodes.AALOAD)
                        {
                            // This is reachable only on the last dimension, because intermediate
                            // AALOADs are all recorded above, so the element is a non-array
                            // reference returned as Object and cast back to its declared type.
                            assert atype.getElementType().getSort() == Type.OBJECT;
                            // This is an array of composite type so we need to cast the returned reference.
                            ilist.insertBefore(cursor, new TypeInsnNode(Opcodes.CHECKCAST,
                                atype.getElementType().getInternalName()));
                        }
                        // Removing the original array opcode leaves the accessor call as the only
                        // consumer of the prepared arguments.
                        ilist.remove(cursor);
                        break;
                    }
                }
                else
                {
                    //The array is not accessed by element, so fetch the whole field
                    assert getfield.getOpcode() == Opcodes.GETFIELD;
                    // The array is used whole, so a plain field read through rewriteGetField
                    // supplies it; any recorded AALOADs stay as ordinary array loads on the
                    // fetched array.
                    rewriteGetField(
                        m_transformer.findClassType(loader, getfield.owner), ilist, getfield);
                    break;
                }
            }
            // Values pushed by the current instruction sit above whatever it consumed, so
            // production is added only after the consumption check.
            stackHeight += getStackProduction(cursor);
        }
    }

    /**
     * Returns how many operand-stack slots an instruction pops, counting long and double as two.
     * Calls derive the count from the descriptor; other opcodes use Constants.CONSUME_STACK, where
     * a negative entry marks an opcode whose count depends on its operand.
     */
    int getStackConsumption(AbstractInsnNode instruction)
    {
        // Example: invokevirtual (IJ)V pops 1 receiver + 1 + 2 = 4 slots, and invokestatic with
        // the same descriptor pops 3.
        int opcode = instruction.getOpcode();
        // ASM packs the argument size into the upper bits of getArgumentsAndReturnSizes and the
        // return size (0, 1 or 2) into the low two bits. The argument size counts a receiver,
        // which INVOKESTATIC and INVOKEDYNAMIC do not pop.
        if (instruction instanceof MethodInsnNode)
            return (Type.getArgumentsAndReturnSizes(((MethodInsnNode)instruction).desc) >> 2)
                - (opcode == Opcodes.INVOKESTATIC ? 1 : 0);
        // invokedynamic has no receiver either, so the same one-slot reduction applies as for
        // INVOKESTATIC.
        if (instruction instanceof InvokeDynamicInsnNode)
            return (Type.getArgumentsAndReturnSizes(
                               ((InvokeDynamicInsnNode)instruction).desc) >> 2) - 1;

        // Labels, line numbers and frames have opcode -1 and pop nothing.
        int retval = opcode >=0 ? Constants.CONSUME_STACK[opcode] : 0;
        if (retval < 0)
        {
            switch (opcode)
            {
                case Opcodes.PUTSTATIC:
                case Opcodes.PUTFIELD:
                {
                    // Example: a putfield of a long pops 2 for the value plus 1 for the reference,
                    // 3 in all; a putstatic of an int pops 1.
                    Type typ = Type.getType(
                        ((FieldInsnNode)instruction).desc);
                    // PUTFIELD also pops the object reference.
                    retval = typ.getSize() + (opcode == Opcodes.PUTFIELD ? 1 : 0);
                    break;
                }
                case Opcodes.MULTIANEWARRAY:
                    // MULTIANEWARRAY pops one int count for each dimension it allocates.
                    retval = ((MultiANewArrayInsnNode)instruction).dims;
                    break;
            }
        }
        assert retval >= 0;
        return retval;
    }
    /**
     * Returns how many slots an instruction pushes. For calls this is the return size from the
     * descriptor (0 for void, 2 for long or double); otherwise it is the Constants.PRODUCE_STACK
     * entry, except that GETFIELD and GETSTATIC with a negative entry use the size of the field's
     * type.
     */
    int getStackProduction(AbstractInsnNode instruction)
    {
        int opcode = instruction.getOpcode();
        if (instruction instanceof MethodInsnNode)
            return Type.getArgumentsAndReturnSizes(
                ((MethodInsnNode)instruction).desc) & 0x03;
        if (instruction instanceof InvokeDynamicInsnNode)
            return Type.getArgumentsAndReturnSizes(
                               ((InvokeDynamicInsnNode)instruction).desc) & 0x03;

        int retval = opcode >= 0 ? Constants.PRODUCE_STACK[opcode] : 0;
        if (retval < 0 && (opcode == Opcodes.GETFIELD || opcode == Opcodes.GETSTATIC))
        {
            Type t = Type.getType(((FieldInsnNode)instruction).desc);
            retval = t.getSize();
        }
        assert retval >= 0;
        return retval;
    }

    /**
     * True for the typed array loads IALOAD through SALOAD, the stores IASTORE through SASTORE,
     * and ARRAYLENGTH; the two contiguous opcode ranges cover every element type, including
     * references.
     */
    private boolean isArrayInstruction(AbstractInsnNode insn)
    {
        int opcode = insn.getOpcode();
        if (!(opcode >= Opcodes.IALOAD && opcode <= Opcodes.SALOAD) &&
             !(opcode >= Opcodes.IASTORE && opcode <= Opcodes.SASTORE) &&
             opcode != Opcodes.ARRAYLENGTH)
            return false;
        return true;
    }

    /**
     * A constructor body needs only the local call: this and all arguments are forwarded to the
     * synthetic method, with no locality check.
     */
    InsnList constructorWrapper(ClassNode cn, MethodNode mn)
    {
        return localInvoke(cn, mn);
    }

    /**
     * Builds a complete method body. When the object is local it runs the synthetic local method;
     * otherwise it sends the call to the remote node. The layout is the locality test, IFEQ to the
     * remote label, localInvoke (which ends with its own return and so never falls into the remote
     * part), the label, then remoteInvoke or a thrown UnsupportedOperationException, and finally
     * unmarshallReturn.
     */
    InsnList distributionWrapper(ClassLoader loader, TypeDescriptor td, ClassNode cn, MethodNode m, MethodDescriptor mDesc)
        throws ClassNotFoundException
    {
        InsnList callList = new InsnList();
        LabelNode remoteBranchLabel = null;

        // aload_0
        callList.add(new VarInsnNode(Opcodes.ALOAD, 0));

        if (mDesc.m_pinned)
        {
            // Calling method is pinned
            //		getfield	$m_objectReference	[B
            //		invokestatic	com/lanbeto/platform/NativeRuntime.isLocalToJVM([B)Z

            // Add code to check if the method is running on a local object (we must remain pinned).
            // Use the object reference instead of calling "$isLocal()"
            callList.add(new FieldInsnNode(
                Opcodes.GETFIELD, cn.name,
                "$m_objectReference", Type.getType(byte[].class).getDescriptor()));

            // Stack trace: [this] becomes [byte[]] after the getfield and [boolean] after
            // isLocalToJVM, the same shape the $isLocal call leaves in the other branch.
            callList.add(new MethodInsnNode(
                    Opcodes.INVOKESTATIC, "com/lanbeto/platform/NativeRuntime",
                    "isLocalToJVM",
                    Type.getMethodDescriptor(Type.BOOLEAN_TYPE, Type.getType(byte[].class)),
                    false));
        }
        else
        {
            // Calling method is non-pinned
            //		invokespecial	com/lanbeto/platform/tests/TestUtils.$isLocal()Z

            // Add code to call $isLocal() method
            callList.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, cn.name,
                "$isLocal", "()Z", false));
        }

        // ifeq
        remoteBranchLabel = new LabelNode();
        // IFEQ branches when the test yields 0, so a false locality result takes the remote path.
        callList.add(new JumpInsnNode(Opcodes.IFEQ, remoteBranchLabel));

        // Add code to handle the local call (use original code)
        callList.add(localInvoke(cn, m));

        // Add this label before first instruction to handle the remote call
        callList.add(remoteBranchLabel);

        // The remote path is generated only when the return type and every parameter type pass the
        // Transformer's dispatchable check; otherwise a call on a non-local object throws at run
        // time.
        if (useDistribution(loader, m))
            callList.add(remoteInvoke(loader, td, cn, m, mDesc));
        else
            // Add exception code, which is thrown when operation is remote yet not supported for remote calls
            callList.add(throwUnsupported(loader, cn, m));

        // Unmarshall the return value of the remote call
        callList.add(unmarshallReturn(cn, m));

        return callList;
    }


    /**
     * The return type is checked before the parameters, and the check stops at the first
     * non-dispatchable type; a method without parameters depends on its return type alone.
     */
    private boolean useDistribution(ClassLoader loader, MethodNode m) throws ClassNotFoundException
    {
        if (!isDispatchableType(loader, Type.getReturnType(m.desc)))
            return false;
        for (Type typ : Type.getArgumentTypes(m.desc))
            if (!isDispatchableType(loader, typ))
                return false;
        return true;
    }

    /**
     * Both useDistribution and throwUnsupported go through this delegate, so the exception text
     * can name the type that made useDistribution refuse.
     */
    private boolean isDispatchableType(ClassLoader loader, Type typ)
        throws ClassNotFoundException
    {
        assert m_transformer != null;
        return m_transformer.isDispatchableType(loader, typ);
    }

    /**
     * Builds a one-way body. It pushes this, the operation's domain and type ids from the method
     * descriptor and a new AnyBuffer, fills the buffer with every argument, calls
     * NativeRuntime.sendOneWay and returns void without a result. Unlike distributionWrapper it
     * has no locality test and no local path.
     */
    InsnList asyncWrapper(ClassLoader loader, TypeDescriptor td, ClassNode cn, MethodNode m) throws ClassNotFoundException
    {
        InsnList callList = new InsnList();

        // A descriptor must exist for this method, since its ids are placed in the code as int
        // constants.
        MethodDescriptor md = td.findMethodDescriptor(m);

        // aload_0
        callList.add(new VarInsnNode(Opcodes.ALOAD, 0));
        // ldc	<Domain>
        callList.add(new LdcInsnNode(Integer.valueOf(md.m_opDomainId)));
        // ldc <Type>
        callList.add(new LdcInsnNode(Integer.valueOf(md.m_opTypeId)));
        // new com/lanbeto/platform/AnyBuffer
        callList.add(new TypeInsnNode(Opcodes.NEW, "com/lanbeto/platform/AnyBuffer"));
        // dup
        callList.add(new InsnNode(Opcodes.DUP));
        // invokespecial com/lanbeto/platform/AnyBuffer.<init>()V
        callList.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "com/lanbeto/platform/AnyBuffer",
            "<init>", Type.getMethodDescriptor(Type.VOID_TYPE), false));
        // marshallParameters leaves [this, domain, type, buffer] as it found it, so the four
        // values match sendOneWay(Object, int, int, AnyBuffer).
        callList.add(marshallParameters(loader, cn, m));
        callList.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/lanbeto/platform/NativeRuntime",
            "sendOneWay",
            Type.getMethodDescriptor(Type.VOID_TYPE,
                Type.getType(Object.class),
                Type.INT_TYPE,
                Type.INT_TYPE,
                Type.getObjectType("com/lanbeto/platform/AnyBuffer")),
            false));
        // The plain RETURN verifies only for a void method.
        callList.add(new InsnNode(Opcodes.RETURN));
        return callList;
    }

    /**
     * Wraps a constructor so that a failure cancels the new object and a normal exit completes it.
     * Everything after the superclass constructor call becomes a try region that ends at an
     * appended catch-all handler. Every RETURN is turned into a GOTO to a single return block
     * placed after the handler, and that block runs callCompleteObject before the one remaining
     * RETURN.
     */
    void completeConstructor(ClassNode cn, MethodNode m)
    {
        LabelNode startTry = new LabelNode();
        LabelNode catchBlock = new LabelNode();
        LabelNode returnBlock = new LabelNode();

        // Find the instruction that calls the parent class constructor.
        // This is the instruction after which the try block starts.

        AbstractInsnNode pivot = findPivot(cn, m);

        // Without a superclass constructor call, the protected region starts at the first
        // instruction. Otherwise it starts just after that call, once this is initialized and the
        // handler may read its fields.
        if (pivot == null)
            m.instructions.insert(startTry);
        else
            m.instructions.insert(pivot, startTry);

        // Replace every return with a goto to the return block.
        AbstractInsnNode next = m.instructions.getFirst();
        while (next != null)
        {
            AbstractInsnNode insn = next;
            next = next.getNext();

            // Only the void RETURN is rewritten, as it is the only return form a constructor has.
            if (insn.getOpcode() == Opcodes.RETURN)
            {
                m.instructions.insertBefore(insn, new JumpInsnNode(Opcodes.GOTO, returnBlock));
                m.instructions.remove(insn);
            }
        }

        // The handler is entered with the thrown exception on the stack. [exc, this] becomes [exc,
        // byte[]] and then [exc] after cancelSMObject, so ATHROW rethrows the same exception.
        m.instructions.add(catchBlock);
        // If there was an exception, cancel the object and rethrow.
        m.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));

        m.instructions.add(new FieldInsnNode(
            Opcodes.GETFIELD, cn.name,
            "$m_objectReference",
            Type.getType(byte[].class).getDescriptor()));
        m.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/lanbeto/platform/NativeRuntime",
            "cancelSMObject",
            Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(byte[].class)),
            m_isInterface));
        // rethrow
        m.instructions.add(new InsnNode(Opcodes.ATHROW));

        // The range runs from startTry up to but not including catchBlock. It covers the original
        // body and the redirected GOTOs, but not the handler or the completion block appended
        // after it; a null type catches every Throwable.
        TryCatchBlockNode tc = new TryCatchBlockNode(
            startTry,
            catchBlock,
            catchBlock,
            null);      // null for finally

        m.tryCatchBlocks.add(tc);

        // Add a return block and complete the object here
        m.instructions.add(returnBlock);
        // The completion code sits outside the protected range, so an exception thrown while
        // completing is not handled by the cancel handler.
        m.instructions.add(callCompleteObject(cn.name));
        // Now, lastly insert a return instruction once we are done with
        // complete object
        m.instructions.add(new InsnNode(Opcodes.RETURN));
    }

    /**
     * Check if this is a putfield into a synthetic, internal member of the class.
     * If it is, construct a new instruction list, for a synthetic call to
     * setReference(), which will store the value into the other slot. This is
     * useful for inner classes which maintain a reference to the outer
     * this.
     * 
     * @param cn The classnode that contains a constructor using the putfield.
     * @param insn The putfield instruction in question
     * @return The new instruction list or null if the putfield does not qualify for rewriting.
     */
    InsnList checkConstructorPutField(ClassNode cn, FieldInsnNode insn)
    {
        Type fieldType = Type.getType(insn.desc);
        FieldNode field = null;
        InsnList returnList = new InsnList();

        FieldDescriptor fdesc =
            TypeDescriptor.getSlot(insn.owner.replace("/", "."), insn.name);
        // Rejects fields with no slot, stores into another class's object, and fields whose type
        // is not a plain object type, which excludes primitives and arrays.
        if (fdesc == null || !insn.owner.equals(cn.name) ||
            fieldType.getSort() != Type.OBJECT)
            return null;

        // The field stored to, by name and descriptor, decides whether the synthetic check passes.
        for (Object obj : cn.fields)
        {
            // Fields are matched by name and descriptor among those declared in cn; if several
            // matched, the last one would win.
            FieldNode f = (FieldNode)obj;
            if (insn.name.equals(f.name) && insn.desc.equals(f.desc))
                field = f;
        }

        // Only fields declared synthetic qualify, such as the outer-instance reference an inner
        // class keeps.
        if (field == null || !Constants.isSynthetic(field.access))
            return null;

        // Walk backwards from the putfield stopping when we reach the consumption
        // count of be instruction. Copy all these instructions into a new list.

        int stackHeight = 1;
        // stackHeight starts at 1 for the stored value on top of the putfield's stack. Walking
        // backwards, a producer satisfies one needed slot and a consumer adds its own inputs, so 0
        // marks the first instruction of the value's computation. Example: aload_1; invokevirtual
        // get()Ljava/lang/Object; before the putfield gives 1-1+1 = 1 at the call and 0 at
        // aload_1, so both are copied.
        for (AbstractInsnNode cursor = insn.getPrevious(); cursor != null; cursor = cursor.getPrevious())
        {
            stackHeight -= getStackProduction(cursor);
            stackHeight += getStackConsumption(cursor);

            // Each clone is inserted at the front of returnList, so the copies keep their original
            // order; the method's own instructions are not modified.
            returnList.insert(cursor.clone(null));

            if (stackHeight == 0)
                break;
        }

        // Here intermediate instructions may have modified the stack production but that effects
        // putfield, a putarray or a methodcall would do the same. VerifyError may result.

        // aload_0
        // getfield com/lanbeto/platform/tests/TestUtils.$m_objectReference
        returnList.add(new VarInsnNode(Opcodes.ALOAD, 0));
        // After the copied value computation, this builds [value, byte[], long] for
        // setReference(Object, byte[], long), which stores the value into the field's slot.
        returnList.add(new FieldInsnNode(Opcodes.GETFIELD,
            cn.name,
            "$m_objectReference",
            Type.getType(byte[].class).getDescriptor()));
        // ldc
        returnList.add(new LdcInsnNode(Long.valueOf(fdesc.m_slotNumber)));
        // NativeRuntime.setReference
        returnList.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/lanbeto/platform/NativeRuntime",
            "setReference",
            Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(Object.class),
            Type.getType(byte[].class), Type.LONG_TYPE),
            false));
        // The list is returned without touching the original putfield.
        return returnList;
    }

    /**
     * Returns code that calls NativeRuntime.completeSMObject on this only when this.getClass()
     * equals the class literal of className. Example: with class B extending A and both
     * constructors rewritten, A's constructor running for a new B sees B ≠ A and skips, while B's
     * completes the object, so completion happens once, in the most derived constructor.
     */
    private InsnList callCompleteObject(String className)
    {
        InsnList retlist = new InsnList();

        // aload_0
        retlist.add(new VarInsnNode(Opcodes.ALOAD, 0));
        // invokevirtual java/lang/Object.getClass ()Ljava/lang/Class;
        retlist.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass",
            Type.getMethodDescriptor(Type.getType(Class.class)), false));
        // ldc     TestUtils object
        retlist.add(new LdcInsnNode(Type.getObjectType(className)));
        // invokevirtual   java/lang/Object.equals (Ljava/lang/Object;)Z
        retlist.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "equals",
            Type.getMethodDescriptor(Type.BOOLEAN_TYPE, Type.getType(Object.class)),
            false));
        // equals leaves a boolean, and IFEQ skips completion when the classes differ.
        LabelNode skipComplete = new LabelNode();
        // Only complete the object in the constructor of its own class
        retlist.add(new JumpInsnNode(Opcodes.IFEQ, skipComplete));
        // aload_0
        retlist.add(new VarInsnNode(Opcodes.ALOAD, 0));
        // getfield
        retlist.add(new FieldInsnNode(
            Opcodes.GETFIELD, className,
            "$m_objectReference",
            Type.getType(byte[].class).getDescriptor()));
        // NativeRuntime.completeSMObject
        retlist.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/lanbeto/platform/NativeRuntime",
            "completeSMObject",
            Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(byte[].class)),
            m_isInterface));
        // complete
        retlist.add(skipComplete);
        // noop - Just to have an instruction after the label.
        retlist.add(new InsnNode(Opcodes.NOP));
        return retlist;
    }

    /**
     * Returns the first INVOKESPECIAL of <init> whose owner is cn's superclass, or null when there
     * is none, for example in a constructor that delegates to another constructor of its own
     * class.
     */
    AbstractInsnNode findPivot(ClassNode cn, MethodNode m)
    {
        InsnList ilist = m.instructions;
        for (AbstractInsnNode node = ilist.getFirst(); node != null; node = node.getNext())
        {
        if (node.getOpcode() == Opcodes.INVOKESPECIAL)
        {
        MethodInsnNode mnode = (MethodInsnNode)node;
        if (mnode.name.equals("<init>") &&
        mnode.owner.equals(cn.superName))
        return node;
        }
        }
        return null;
    }

    /**
     * Appends code that writes every argument of m into the AnyBuffer on top of the stack. For
     * each argument it DUPs the buffer, loads the local and calls a write method that consumes the
     * copy and the value, so the buffer stays on top for the next argument and for the caller.
     */
    private InsnList marshallParameters(ClassLoader loader, ClassNode cn, MethodNode m) throws ClassNotFoundException
    {
        InsnList callList = new InsnList();

        // Local 0 holds this, so the parameters start at slot 1.
        int localVar = 1;

        // Example for (int, long, String): the loads use slots 1, 2 and 4, because localVar
        // advances by each type's size and the long takes two slots.
        for (Type typ : Type.getArgumentTypes(m.desc))
        {
            // dup
            callList.add(new InsnNode(Opcodes.DUP));

            switch (typ.getSort())
            {
                case Type.BOOLEAN:
                    // load boolean value
                    callList.add(new VarInsnNode(Opcodes.ILOAD, localVar));
                    // invokevirtual com/lanbeto/platform/AnyBuffer.writeBoolean(Z)V
                    callList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/AnyBuffer",
                        "writeBoolean",
                        Type.getMethodDescriptor(Type.VOID_TYPE, Type.BOOLEAN_TYPE),
                        m_isInterface));
                    break;
                // CHAR, BYTE and SHORT values are loaded with ILOAD and passed to int-typed
                // writers, because these types are held as int on the operand stack.
                case Type.CHAR:
                    // load char value
                    callList.add(new VarInsnNode(Opcodes.ILOAD, localVar));
                    // invokevirtual com/lanbeto/platform/AnyBuffer.writeChar(I)V
                    callList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/AnyBuffer",
                        "writeChar",
                        Type.getMethodDescriptor(Type.VOID_TYPE, Type.INT_TYPE),//ints here in the JVM
                        m_isInterface));
                    break;
                case Type.BYTE:
                    // load integral value
                    callList.add(new VarInsnNode(Opcodes.ILOAD, localVar));
                    // invokevirtual com/lanbeto/platform/AnyBuffer.writeByte(I)V
                    callList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/AnyBuffer",
                        "writeByte",
                        Type.getMethodDescriptor(Type.VOID_TYPE, Type.INT_TYPE),
                        m_isInterface));

                    break;
                case Type.SHORT:
                    // load integral value
                    callList.add(new VarInsnNode(Opcodes.ILOAD, localVar));
                    // invokevirtual com/lanbeto/platform/AnyBuffer.writeShort(I)V
                    callList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/AnyBuffer",
                        "writeShort",
                        Type.getMethodDescriptor(Type.VOID_TYPE, Type.INT_TYPE),
                        m_isInterface));
                    break;
                case Type.INT:
                    // load value
                    callList.add(new VarInsnNode(Opcodes.ILOAD, localVar));
                    // invokevirtual com/lanbeto/platform/AnyBuffer.writeInt(I)V
                    callList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/AnyBuffer",
                        "writeInt",
                        Type.getMethodDescriptor(Type.VOID_TYPE, Type.INT_TYPE),
                        m_isInterface));
                    break;

                case Type.FLOAT:
                    // load value
                    callList.add(new VarInsnNode(Opcodes.FLOAD, localVar));
                    // invokevirtual com/lanbeto/platform/AnyBuffer.writeFloat(F)V
                    callList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/AnyBuffer",
                        "writeFloat",
                        Type.getMethodDescriptor(Type.VOID_TYPE, Type.FLOAT_TYPE),
                        m_isInterface));
                    break;
                case Type.LONG:
                    // load value
                    callList.add(new VarInsnNode(Opcodes.LLOAD, localVar));
                    // invokevirtual com/lanbeto/platform/AnyBuffer.writeLong(J)V
                    callList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/AnyBuffer",
                        "writeLong",
                        Type.getMethodDescriptor(Type.VOID_TYPE, Type.LONG_TYPE),
                        m_isInterface));
                    break;
                case Type.DOUBLE:
                    // load value
                    callList.add(new VarInsnNode(Opcodes.DLOAD, localVar));
                    // invokevirtual com/lanbeto/platform/AnyBuffer.writeDouble(D)V
                    callList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/AnyBuffer",
                        "writeDouble",
                        Type.getMethodDescriptor(Type.VOID_TYPE, Type.DOUBLE_TYPE),
                        m_isInterface));
                    break;

                // Arrays of any element type go through the generic Java object writer.
                case Type.ARRAY:
                    callList.add(new VarInsnNode(Opcodes.ALOAD, localVar));
                    // invokevirtual com/lanbeto/platform/AnyBuffer.writeJavaObject(Ljava/lang/Object;)V
                    callList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/AnyBuffer",
                        "writeJavaObject",
                        Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(Object.class)),
                        m_isInterface));
                    break;

                case Type.OBJECT:
                    callList.add(new VarInsnNode(Opcodes.ALOAD, localVar));

                    // Object types are tested in this order: enum, managed type, exactly
                    // java.lang.Object, then autobox types; everything else is written as a plain
                    // Java object, and a type that matches several tests takes the first.
                    if (m_transformer.isEnumType(loader, typ))
                        // invokevirtual com/lanbeto/platform/AnyBuffer.writeEnum(Ljava/lang/Object;)V
                        callList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/AnyBuffer",
                            "writeEnum",
                            Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(Object.class)),
                            m_isInterface));
                    else if (m_transformer.isManagedType(loader, typ))
                        // invokevirtual com/lanbeto/platform/AnyBuffer.writeManagedObject(Ljava/lang/Object;)V
                        callList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/AnyBuffer",
                            "writeManagedObject",
                            Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(Object.class)),
                            m_isInterface));
                    else if (typ.getDescriptor().equals("Ljava/lang/Object;"))
                        // invokevirtual com/lanbeto/platform/AnyBuffer.writeManagedObject(Ljava/lang/Object;)V
                        // This will be dynamically checked and permitted for managed objects
                        // but will probably through a runtime exception for other objects.
                        callList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/AnyBuffer",
                            "writeManagedObject",
                            Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(Object.class)),
                            m_isInterface));
                    else if (m_transformer.isAutoboxType(typ))
                        // invokevirtual com/lanbeto/platform/AnyBuffer.writeSerializableStream(Ljava/lang/Object;)V
                        callList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/AnyBuffer",
                            "writeSerializableStream",
                            Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(Object.class)),
                            m_isInterface));
                    else
                        // invokevirtual com/lanbeto/platform/AnyBuffer.writeJavaObject(Ljava/lang/Object;)V
                        callList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/AnyBuffer",
                            "writeJavaObject",
                            Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(Object.class)),
                            m_isInterface));
                    break;

                default:
                    break;
            }

            // Advancing by getSize keeps slot numbers right after a long or double.
            localVar += typ.getSize();
        }
        return callList;
    }

    /**
     * Appends code that turns the Any left on the stack by the two-way send into the method's
     * return value. The read method consumes one copy of the Any, and the typed return ends the
     * method with the other copy left beneath, which a return instruction allows.
     */
    private InsnList unmarshallReturn(ClassNode cn, MethodNode m)
    {
        Type returnType = Type.getReturnType(m.desc);
        InsnList ilist = new InsnList();

        // Dup the first arg on the stack.  This argument is return value even
        // for void operations.
        ilist.add(new InsnNode(Opcodes.DUP));

        switch (returnType.getSort())
        {
            case Type.VOID:
            {
                // We will wind up with an "any" on the stack from
                // the sendTwoWay() call.
                ilist.add(new InsnNode(Opcodes.POP));
                ilist.add(new InsnNode(Opcodes.RETURN));
                break;
            }
            // Each primitive case calls the matching Any reader and the return opcode for its
            // stack category: IRETURN for boolean, char, byte, short and int, and FRETURN, LRETURN
            // or DRETURN for the others.
            case Type.BOOLEAN:
            {
                ilist.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/Any",
                    "readBoolean",
                    Type.getMethodDescriptor(Type.BOOLEAN_TYPE),
                    m_isInterface));
                ilist.add(new InsnNode(Opcodes.IRETURN));
                break;
            }
            case Type.CHAR:
            {
                ilist.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/Any",
                    "readChar",
                    Type.getMethodDescriptor(Type.CHAR_TYPE),
                    m_isInterface));
                ilist.add(new InsnNode(Opcodes.IRETURN));
                break;
            }
            case Type.BYTE:
            {
                ilist.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/Any",
                    "readByte",
                    Type.getMethodDescriptor(Type.BYTE_TYPE),
                    m_isInterface));
                ilist.add(new InsnNode(Opcodes.IRETURN));
                break;
            }
            case Type.SHORT:
            {
                ilist.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/Any",
                    "readShort",
                    Type.getMethodDescriptor(Type.SHORT_TYPE),
                    m_isInterface));
                ilist.add(new InsnNode(Opcodes.IRETURN));
                break;
            }
            case Type.INT:
            {
                ilist.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/Any",
                    "readInt",
                    Type.getMethodDescriptor(Type.INT_TYPE),
                    m_isInterface));
                ilist.add(new InsnNode(Opcodes.IRETURN));
                break;
            }
            case Type.FLOAT:
            {
                ilist.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/Any",
                    "readFloat",
                    Type.getMethodDescriptor(Type.FLOAT_TYPE),
                    m_isInterface));
                ilist.add(new InsnNode(Opcodes.FRETURN));
                break;
            }
            case Type.LONG:
            {
                ilist.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/Any",
                    "readLong",
                    Type.getMethodDescriptor(Type.LONG_TYPE),
                    m_isInterface));
                ilist.add(new InsnNode(Opcodes.LRETURN));
                break;
            }
            case Type.DOUBLE:
            {
                ilist.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/Any",
                    "readDouble",
                    Type.getMethodDescriptor(Type.DOUBLE_TYPE),
                    m_isInterface));
                ilist.add(new InsnNode(Opcodes.DRETURN));
                break;
            }
            // Arrays and objects both come back from readObject as Object and are cast to the
            // declared return type before ARETURN.
            case Type.ARRAY:
            {
                ilist.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/Any",
                    "readObject",
                    Type.getMethodDescriptor(Type.getType(Object.class)),
                    m_isInterface));
                ilist.add(new TypeInsnNode(Opcodes.CHECKCAST, returnType.getInternalName()));
                ilist.add(new InsnNode(Opcodes.ARETURN));
                break;
            }
            case Type.OBJECT:
            {
                ilist.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/lanbeto/platform/Any",
                    "readObject",
                    Type.getMethodDescriptor(Type.getType(Object.class)),
                    m_isInterface));
                ilist.add(new TypeInsnNode(Opcodes.CHECKCAST, returnType.getInternalName()));
                ilist.add(new InsnNode(Opcodes.ARETURN));
                break;
            }
        }

        return ilist;
    }

    /**
     * Creates a public synthetic equals(Object) that passes this and the argument to the static
     * ManagedObject.equals and returns its boolean. maxStack and maxLocals are set by hand: two
     * references on the stack, and locals for this and the argument.
     */
    MethodNode generateEquals(ClassNode cn)
    {
        MethodNode mn =
            new MethodNode(
                Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC,
                "equals",
                "(Ljava/lang/Object;)Z",
                null, null);

        InsnList il = mn.instructions;
        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        il.add(new VarInsnNode(Opcodes.ALOAD, 1));
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/lanbeto/platform/ManagedObject",
            "equals",
            "(Ljava/lang/Object;Ljava/lang/Object;)Z",
            false));
        il.add(new InsnNode(Opcodes.IRETURN));
        mn.maxStack = 2;
        mn.maxLocals = 2;

        return mn;
    }

    /**
     * Creates a public synthetic hashCode() that returns ManagedObject.hashCode(this), using one
     * stack slot and the single local this.
     */
    MethodNode generateHashCode(ClassNode cn)
    {
        MethodNode mn =
            new MethodNode(
                Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC,
                "hashCode",
                "()I",
                null, null);

        InsnList il = mn.instructions;
        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/lanbeto/platform/ManagedObject",
            "hashCode",
            "(Ljava/lang/Object;)I",
            false));
        il.add(new InsnNode(Opcodes.IRETURN));
        mn.maxStack = 1;
        mn.maxLocals = 1;
        return mn;
    }

    /**
     * Creates $isLocal(), which caches a locality byte in $m_locality. The byte is reloaded from
     * NativeRuntime.locality when it is 0 or has the 4 bit set. The method then returns true if
     * the byte is 0 or has the 1 bit set, and false otherwise. Example: a cached 2 skips the
     * reload and returns false because 2 & 1 is 0, while a cached 5 is reloaded first and the new
     * value decides.
     */
    MethodNode generateIsLocal(ClassNode cn)
    {
        MethodNode mn =
            new MethodNode(
                Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC,
                "$isLocal",
                "()Z",
                null, null);

        InsnList il = mn.instructions;
        // aload_0
        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        // getfield $m_locality
        il.add(new FieldInsnNode(Opcodes.GETFIELD, cn.name,
            "$m_locality", Type.BYTE_TYPE.getDescriptor()));
        // IFEQ on the byte jumps straight to the reload, so a zero value is always fetched again.
        LabelNode getLocality = new LabelNode();
        // ifeq L1
        il.add(new JumpInsnNode(Opcodes.IFEQ, getLocality));
        // aload_0
        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        // getfield $m_locality
        il.add(new FieldInsnNode(Opcodes.GETFIELD, cn.name,
            "$m_locality", Type.BYTE_TYPE.getDescriptor()));
        // iconst_4
        il.add(new InsnNode(Opcodes.ICONST_4));
        // iand
        il.add(new InsnNode(Opcodes.IAND));
        // iconst_4
        il.add(new InsnNode(Opcodes.ICONST_4));
        // IF_ICMPNE skips the reload when (locality & 4) != 4, keeping the cached value.
        LabelNode checkLocality = new LabelNode();
        // if_icmpne L2
        il.add(new JumpInsnNode(Opcodes.IF_ICMPNE, checkLocality));
        // L1
        il.add(getLocality);
        // Two copies of this: one feeds the getfield whose result goes to NativeRuntime.locality,
        // and the other receives that result through the putfield.
        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        // getfield $m_objectReference
        il.add(new FieldInsnNode(Opcodes.GETFIELD,
            cn.name,
            "$m_objectReference",
            Type.getType(byte[].class).getDescriptor()));
        // invokestatic com/lanbeto/platform/NativeRuntime.locality([B)B
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/lanbeto/platform/NativeRuntime",
            "locality",
            Type.getMethodDescriptor(Type.BYTE_TYPE, Type.getType(byte[].class)),
            false));
        // putfield $m_locality
        il.add(new FieldInsnNode(Opcodes.PUTFIELD,
            cn.name,
            "$m_locality", Type.BYTE_TYPE.getDescriptor()));
        // L2
        il.add(checkLocality);
        // aload_0
        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        // getfield $m_locality
        il.add(new FieldInsnNode(Opcodes.GETFIELD, cn.name,
            "$m_locality", Type.BYTE_TYPE.getDescriptor()));
        // A locality of 0 at this point, even after a reload, returns true.
        LabelNode returnTrue = new LabelNode();
        // ifeq TRUE
        il.add(new JumpInsnNode(Opcodes.IFEQ, returnTrue));
        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        // getfield $m_locality
        il.add(new FieldInsnNode(Opcodes.GETFIELD, cn.name,
            "$m_locality", Type.BYTE_TYPE.getDescriptor()));
        // iconst_1
        il.add(new InsnNode(Opcodes.ICONST_1));
        // iand
        il.add(new InsnNode(Opcodes.IAND));
        // iconst_1
        il.add(new InsnNode(Opcodes.ICONST_1));
        // When the low bit is clear the comparison fails and the method returns false; when it is
        // set, control falls through to the true return.
        LabelNode returnFalse = new LabelNode();
        // if_icmpne FALSE
        il.add(new JumpInsnNode(Opcodes.IF_ICMPNE, returnFalse));
        // TRUE
        il.add(returnTrue);
        il.add(new InsnNode(Opcodes.ICONST_1));
        il.add(new InsnNode(Opcodes.IRETURN));
        //FALSE
        il.add(returnFalse);
        il.add(new InsnNode(Opcodes.ICONST_0));
        il.add(new InsnNode(Opcodes.IRETURN));

        // maxStack 2 covers the two-value comparisons and the [this, this] pair before the reload;
        // only local 0, this, is used.
        mn.maxStack=2;
        mn.maxLocals=1;

        return mn;
    }

    /**
     * Builds code that throws UnsupportedOperationException with a message naming the class, the
     * method and the first type that fails the dispatchable test, checking the return type first
     * as useDistribution does. Example: method run on class a/B with a rejected int[] parameter
     * yields "Method a/B#run() cannot be invoked on a remote node due to an unsupported parameter
     * (of type [I).", since Type.toString gives the descriptor.
     */
    private InsnList throwUnsupported(ClassLoader loader, ClassNode cn, MethodNode m)
        throws ClassNotFoundException
    {
        InsnList callList = new InsnList();
        // NEW and DUP leave two references: the constructor consumes one and ATHROW the other.
        callList.add(new TypeInsnNode(Opcodes.NEW, "java/lang/UnsupportedOperationException"));
        callList.add(new InsnNode(Opcodes.DUP));

        String message = "Method " + cn.name + "#" + m.name +
            "() cannot be invoked on a remote node";
        if (isDispatchableType(loader, Type.getReturnType(m.desc)))
        {
            for (Type typ : Type.getArgumentTypes(m.desc))
            {
                if (!isDispatchableType(loader, typ))
                {
                    message += " due to an unsupported parameter (of type ";
                    message += typ.toString();
                    message += ").";
                    break;
                }
            }
        }
        else
        {
            message += " due to an unsupported return type (";
            message += Type.getReturnType(m.desc).toString();
            message += ").";
        }
        callList.add(new LdcInsnNode(message));
        callList.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "java/lang/UnsupportedOperationException",
            "<init>", Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(String.class)), false));
        callList.add(new InsnNode(Opcodes.ATHROW));
        return callList;
    }

    /**
     * Appends the remote half of a two-way call. It pushes this, the operation's domain and type
     * ids, and a new AnyBuffer filled by marshallParameters, then calls a static NativeRuntime
     * send method that returns an Any. That Any stays on the stack for unmarshallReturn, which
     * must follow this list.
     */
    private InsnList remoteInvoke(ClassLoader loader, TypeDescriptor td, ClassNode cn, MethodNode m, MethodDescriptor md)
        throws ClassNotFoundException
    {
        InsnList callList = new InsnList();

        // aload_0
        callList.add(new VarInsnNode(Opcodes.ALOAD, 0));
        // ldc	<Domain>
        callList.add(new LdcInsnNode(Integer.valueOf(md.m_opDomainId)));
        // ldc <Type>
        callList.add(new LdcInsnNode(Integer.valueOf(md.m_opTypeId)));
        // new com/lanbeto/platform/AnyBuffer
        callList.add(new TypeInsnNode(Opcodes.NEW, "com/lanbeto/platform/AnyBuffer"));
        // dup
        callList.add(new InsnNode(Opcodes.DUP));
        // invokespecial com/lanbeto/platform/AnyBuffer.<init>()V
        callList.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "com/lanbeto/platform/AnyBuffer",
            "<init>", Type.getMethodDescriptor(Type.VOID_TYPE), false));
        callList.add(marshallParameters(loader, cn, m));

        String twoWayInvocationMethod;
        // Non-pinned methods use sendTwoWay and pinned ones sendPinnedTwoWay; both share the
        // descriptor (Object, int, int, AnyBuffer)Any.
        if (!md.m_pinned)
            twoWayInvocationMethod = "sendTwoWay";
        else
            // Pinned methods use the pinned dispatch
            twoWayInvocationMethod = "sendPinnedTwoWay";

        callList.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/lanbeto/platform/NativeRuntime",
            twoWayInvocationMethod,
            Type.getMethodDescriptor(Type.getObjectType("com/lanbeto/platform/Any"),
                Type.getType(Object.class),
                Type.INT_TYPE,
                Type.INT_TYPE,
                Type.getObjectType("com/lanbeto/platform/AnyBuffer")),
            false));
        return callList;
    }


    /**
     * Forwards the call to the synthetic local method. It loads this and then each argument with
     * the load opcode for its type, calls the name from syntheticMethodName with the same
     * descriptor, and returns the result. INVOKESPECIAL binds to cn's own method without virtual
     * dispatch.
     */
    private InsnList localInvoke(ClassNode cn, MethodNode m)
    {
        InsnList retlist = new InsnList();

        retlist.add(new VarInsnNode(Opcodes.ALOAD, 0));

        // Example for (long, Object): the long is loaded from slot 1 and the Object from slot 3;
        // Type.getOpcode picks LLOAD and ALOAD.
        int lvar = 1;
        for (Type t : Type.getArgumentTypes(m.desc))
        {
            retlist.add(new VarInsnNode(t.getOpcode(Opcodes.ILOAD), lvar));
            lvar += t.getSize();
        }

        // invoke method to do the actual work
        retlist.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, cn.name, m_transformer.syntheticMethodName(m.name), m.desc, false));
        Type t = Type.getReturnType(m.desc);
        // Type.getOpcode(IRETURN) gives RETURN for void and the typed return otherwise.
        retlist.add(new InsnNode(t.getOpcode(Opcodes.IRETURN)));
        return retlist;
    }

    /**
     * Returns code that sets this.$m_objectReference to
     * NativeRuntime.createSMObject(this.getClass()). Stack trace: [this, this], then [this,
     * Class], then [this, byte[]], and empty after the putfield. The runtime class is passed
     * rather than cn, so a subclass instance is created with its own class.
     */
    InsnList callCreateObject(ClassNode cn)
    {
        InsnList retlist = new InsnList();
        //aload_0
        retlist.add(new VarInsnNode(Opcodes.ALOAD, 0));
        //aload_0
        retlist.add(new VarInsnNode(Opcodes.ALOAD, 0));
        //invokevirtual	java/lang/Object.getClass ()Ljava/lang/Class;
        retlist.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass",
            Type.getMethodDescriptor(Type.getType(Class.class)), false));
        //invokestatic	com/lanbeto/platform/NativeRuntime.createSMObject (Ljava/lang/Class;)[B
        retlist.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/lanbeto/platform/NativeRuntime",
            "createSMObject",
            Type.getMethodDescriptor(Type.getType(byte[].class),
                Type.getType(Class.class)),
            m_isInterface));
        //putfield  $m_objectReference
        retlist.add(new FieldInsnNode(Opcodes.PUTFIELD,
            cn.name,
            "$m_objectReference",
            Type.getType(byte[].class).getDescriptor()));

        return retlist;
    }

    /**
     * Fixed at construction; every Transformer query in this class goes through it.
     */
    private final Transformer m_transformer;

    /**
     * Redirects exit calls to the static Shutdown.exit. Runtime.exit(int) is an INVOKEVIRTUAL with
     * stack [runtime, int], which the static (Runtime, int) overload consumes unchanged;
     * System.exit(int) is static, so (I)V matches. Calls on any other owner are left as they are,
     * and set replaces the node in place, which keeps scanMethod's cached successor valid.
     */
    void rewriteExit(InsnList ilist, MethodInsnNode invokeInstr) {
        final String shutdownSignature;
        if (invokeInstr.owner.equals("java/lang/Runtime"))
        {
            // invokestatic com/lanbeto/platform/Shutdown/exit(Ljava/lang/Runtime;I)V
            shutdownSignature = "(Ljava/lang/Runtime;I)V";
        }
        else if (invokeInstr.owner.equals("java/lang/System"))
        {
            // invokestatic com/lanbeto/platform/Shutdown/exit(I)V
            shutdownSignature = "(I)V";
        }
        else
        {
            return;
        }

        if (m_transformer.m_traceDebugFilter)
            m_transformer.traceMsgDebug("Replacing call to " + invokeInstr.owner + "#" + invokeInstr.name);
        ilist.set(invokeInstr, new MethodInsnNode(Opcodes.INVOKESTATIC,
            "com/lanbeto/platform/Shutdown",
            "exit",
            shutdownSignature,
            m_isInterface));
   }

    /**
     * Picks the NativeRuntime getter from the first descriptor character; every getter takes
     * (byte[], long). Boolean, byte, char and short share getInteger because they are ints on the
     * operand stack. Arrays use getReference and are cast by rewriteGetField, and L types go to
     * findReferenceGetter. An unknown character throws AssertionError explicitly, so it fails even
     * with assertions disabled.
     */
    private AbstractInsnNode findGetterMethod(FieldDescriptor fdesc)
    {
        assert fdesc.m_signature.length() > 0;
        assert !fdesc.m_byReference;

        final String className = "com/lanbeto/platform/NativeRuntime";
        char leadCh = fdesc.m_signature.charAt(0);
        switch (leadCh)
        {
            // Map all the integer/boolean types
            case 'B':
            case 'C':
            case 'I':
            case 'S':
            case 'Z':
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getInteger", "([BJ)I",
                    false);
            case 'D':
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getDouble", "([BJ)D",
                    false);
            case 'F':
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getFloat", "([BJ)F",
                    false);
            case 'J':
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getLong", "([BJ)J",
                    false);
            case 'L':
                return findReferenceGetter(fdesc);
            case '[':
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getReference", "([BJ)Ljava/lang/Object;",
                    false);
            default:
                throw new AssertionError("Failed to find a getter for type " +
                    fdesc.m_signature);
        }
    }

    /**
     * By-value object fields are read with getSerializable whatever their class. Otherwise the
     * full descriptor selects a typed getter for the eight wrapper classes, and String and every
     * other class fall to getReference, with rewriteGetField adding the cast.
     */
    private AbstractInsnNode findReferenceGetter(FieldDescriptor fdesc)
    {
        final String className = "com/lanbeto/platform/NativeRuntime";
        String fieldType = fdesc.m_signature;
        if (fdesc.m_byValue)
            return new MethodInsnNode(Opcodes.INVOKESTATIC,
                className, "getSerializable",
                "([BJ)Ljava/lang/Object;",
                false);

        switch (fieldType)
        {
            // Map all the standard types.
            case "Ljava/lang/String;":
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getReference",
                    "([BJ)Ljava/lang/Object;",
                    false);
            case "Ljava/lang/Boolean;":
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getBooleanRef",
                    "([BJ)Ljava/lang/Boolean;",
                    false);
            case "Ljava/lang/Byte;":
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getByteRef",
                    "([BJ)Ljava/lang/Byte;",
                    false);
            case "Ljava/lang/Character;":
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getCharacterRef",
                    "([BJ)Ljava/lang/Character;",
                    false);
            case "Ljava/lang/Short;":
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getShortRef",
                    "([BJ)Ljava/lang/Short;",
                    false);
            case "Ljava/lang/Integer;":
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getIntegerRef",
                    "([BJ)Ljava/lang/Integer;",
                    false);
            case "Ljava/lang/Long;":
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getLongRef",
                    "([BJ)Ljava/lang/Long;",
                    false);
            case "Ljava/lang/Float;":
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getFloatRef",
                    "([BJ)Ljava/lang/Float;",
                    false);
            case "Ljava/lang/Double;":
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getDoubleRef",
                    "([BJ)Ljava/lang/Double;",
                    false);

            // By default, find the reference type
            default:
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getReference",
                    "([BJ)Ljava/lang/Object;",
                    false);
        }
    }


    /**
     * Maps the field type to a NativeRuntime setter whose descriptor begins with the value,
     * matching the [value, byte[], long] stack built by rewritePutField. Unlike the getters, each
     * primitive has its own setter typed exactly, and the choice comes from the Type passed in
     * rather than from fdesc.m_signature.
     */
    private AbstractInsnNode findSetterMethod(FieldDescriptor fdesc, Type fieldType)
    {
        assert fdesc != null;
        assert fieldType.getDescriptor().length() > 0;

        final String className = "com/lanbeto/platform/NativeRuntime";
        char leadCh = fieldType.getDescriptor().charAt(0);
        switch (leadCh)
        {
            // Map all the integer/boolean types
            case 'B':
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setByte", "(B[BJ)V",
                    false);
            case 'C':
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setChar", "(C[BJ)V",
                    false);
            case 'Z':
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setBoolean", "(Z[BJ)V",
                    false);
            case 'S':
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setShort", "(S[BJ)V",
                    false);
            case 'I':
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setInteger", "(I[BJ)V",
                    false);
            case 'J':
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setLong", "(J[BJ)V",
                    false);
            case 'F':
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setFloat", "(F[BJ)V",
                    false);
            case 'D':
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setDouble", "(D[BJ)V",
                    false);
            case 'L':
                // By-value object fields are stored through setSerializable; other object types
                // are matched by internal name, so java/lang/Long, for example, selects
                // setLongRef.
                if (fdesc.m_byValue)
                    return new MethodInsnNode(Opcodes.INVOKESTATIC,
                        className, "setSerializable",
                        "(Ljava/lang/Object;[BJ)V",
			false);
                return findReferenceSetter(fieldType.getInternalName());
            // Array fields of any element type are stored whole through setReference.
            case '[':
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setReference",
                    "(Ljava/lang/Object;[BJ)V",
                    false);

            // Valid field descriptors begin with B, C, Z, S, I, J, F, D, L or [, so this branch
            // throws for anything else.
            default:
                throw new AssertionError(
                    "Illegal setter type signature " + fieldType.getDescriptor());
        }
    }

    /**
     * Takes an internal name without the L and ; of a descriptor, unlike findReferenceGetter.
     * Wrapper classes get typed setters, and String and every other class use setReference.
     */
    private MethodInsnNode findReferenceSetter(String fieldType)
    {
        final String className = "com/lanbeto/platform/NativeRuntime";
        switch (fieldType)
        {
            // Map all the standard types.
            case "java/lang/String":
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setReference",
                    "(Ljava/lang/Object;[BJ)V",
                    false);
            case "java/lang/Boolean":
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setBooleanRef",
                    "(Ljava/lang/Boolean;[BJ)V",
                    false);
            case "java/lang/Byte":
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setByteRef",
                    "(Ljava/lang/Byte;[BJ)V",
                    false);
            case "java/lang/Character":
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setCharacterRef",
                    "(Ljava/lang/Character;[BJ)V",
                    false);
            case "java/lang/Short":
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setShortRef",
                    "(Ljava/lang/Short;[BJ)V",
                    false);
            case "java/lang/Integer":
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setIntegerRef",
                    "(Ljava/lang/Integer;[BJ)V",
                    false);
            case "java/lang/Long":
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setLongRef",
                    "(Ljava/lang/Long;[BJ)V",
                    false);
            case "java/lang/Float":
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setFloatRef",
                    "(Ljava/lang/Float;[BJ)V",
                    false);
            case "java/lang/Double":
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setDoubleRef",
                    "(Ljava/lang/Double;[BJ)V",
                    false);
            default:
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setReference",
                    "(Ljava/lang/Object;[BJ)V",
                    false);
        }
    }

    /**
     * Maps the array opcode that consumed the tracked array in rewriteArrayRef to its
     * NativeRuntime accessor. Every accessor takes (byte[], long, int[]) for the field's
     * reference, slot and leading indices. Loads add the final int index and return the element,
     * stores add the index and the value and return void, and ARRAYLENGTH adds nothing.
     */
    private AbstractInsnNode findArrayMethod(FieldDescriptor fdesc, AbstractInsnNode insn)
    {
        final String className = "com/lanbeto/platform/NativeRuntime";

        switch (insn.getOpcode())
        {
            case Opcodes.ARRAYLENGTH:
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getArrayLength", "([BJ[I)I",
                    false);

            case Opcodes.IALOAD:
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getIntArray", "([BJ[II)I",
                    false);
            case Opcodes.IASTORE:
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setIntArray", "([BJ[III)V",
                    false);
            case Opcodes.FALOAD:
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getFloatArray", "([BJ[II)F",
                    false);
            case Opcodes.FASTORE:
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setFloatArray", "([BJ[IIF)V",
                    false);
            case Opcodes.LALOAD:
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getLongArray", "([BJ[II)J",
                    false);
            case Opcodes.LASTORE:
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setLongArray", "([BJ[IIJ)V",
                    false);
            case Opcodes.DALOAD:
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getDoubleArray", "([BJ[II)D",
                    false);
            case Opcodes.DASTORE:
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setDoubleArray", "([BJ[IID)V",
                    false);
            case Opcodes.BALOAD:
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getByteArray", "([BJ[II)B",
                    false);
            case Opcodes.BASTORE:
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setByteArray", "([BJ[IIB)V",
                    false);
            case Opcodes.CALOAD:
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getCharArray", "([BJ[II)C",
                    false);
            case Opcodes.CASTORE:
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setCharArray", "([BJ[IIC)V",
                    false);
            case Opcodes.SALOAD:
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getShortArray", "([BJ[II)S",
                    false);
            case Opcodes.SASTORE:
                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setShortArray", "([BJ[IIS)V",
                    false);
            // Reference elements use the serializable accessors for by-value fields and the
            // reference accessors otherwise, for both loads and stores.
            case Opcodes.AALOAD:
                if (fdesc.m_byValue)
                    return new MethodInsnNode(Opcodes.INVOKESTATIC,
                        className, "getSerializableArray", "([BJ[II)Ljava/lang/Object;",
                        false);

                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "getReferenceArray", "([BJ[II)Ljava/lang/Object;",
                    false);
            case Opcodes.AASTORE:
                if (fdesc.m_byValue)
                    return new MethodInsnNode(Opcodes.INVOKESTATIC,
                        className, "setSerializableArray", "([BJ[IILjava/lang/Object;)V",
                        false);

                return new MethodInsnNode(Opcodes.INVOKESTATIC,
                    className, "setReferenceArray", "([BJ[IILjava/lang/Object;)V",
                    false);
        }
        // Reached for any opcode not listed above, including non-array opcodes.
        throw new Error("Unknown op code " + insn.getOpcode() + " passed to findArrayMethod.");
    }
}
