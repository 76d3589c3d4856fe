package com.lanbeto.platform.instrument;

import com.lanbeto.platform.typedescriptor.DuplicateError;
import com.lanbeto.platform.typedescriptor.FieldDescriptor;
import com.lanbeto.platform.typedescriptor.KeyDescriptor;
import com.lanbeto.platform.typedescriptor.MethodDescriptor;
import com.lanbeto.platform.typedescriptor.NotFoundError;
import com.lanbeto.platform.typedescriptor.ParamDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * This is a modified TypeDescriptor object - used to process management as
 * well as reload state to ensure safety through class reloading.
 */
class TypeDescriptor extends
    com.lanbeto.platform.typedescriptor.TypeDescriptor
{
    /**
     * Return the TypeDescriptor with a given name.
     *
     * @param className The fully-qualified name of the class.
     * @return The TypeDescriptor object.
     */
    public static TypeDescriptor getType(String className)
    {
        // The base registry must hold an instance of this subclass under the name; any other
        // TypeDescriptor type fails this cast with a ClassCastException.
        return (TypeDescriptor) com.lanbeto.platform.typedescriptor.
            TypeDescriptor.getType(className);
    }

    /**
     * Check and raise the failure, as ClassNotFound. This typically is used
     * to process a failure in the audit-class ASM methods. Note that
     * the scope here is not the final form of "scoped in the hierarchy" -
     * this method simply checks for a failure when the TD was being built,
     * during instrumentation.
     *
     * @throws ClassNotFoundException The audit failed - raise this as a
     *                                ClassNotFoundException.
     */
    void checkAuditFailure() throws ClassNotFoundException
    {
        if (m_failureList == null)
        {
            return; // passed audit
        }

        assert (m_failureList.size() > 0);
        StringBuilder auditMessage = new StringBuilder();
        auditMessage.append("Class ");
        auditMessage.append(m_name);
        auditMessage.append(" failed class audit; ");
        for (String s : m_failureList)
        {
            auditMessage.append(" [");
            auditMessage.append(s);
            auditMessage.append("]");
        }

        // The list is cleared and the type deregistered before throwing, so the failed class is no
        // longer found by getType and a later call does not report the same failures again.
        // Example message: "Class a.B failed class audit;  [x] [y]".
        m_failureList = null;
        removeType(this);
        String msg = auditMessage.toString();
        System.err.println(msg);
        throw new ClassNotFoundException(msg);
    }

    /**
     * Create a TypeDescriptor object stub, holding the type name.
     *
     * @param className String name of the class.
     */
    TypeDescriptor(String className)
    {
        super(className);
        // Stub defaults. A child whose parent is such a stub inherits serializability in
        // doCreateTD.
        m_parentName = "java.lang.Object";
        m_isSerializable = true;
    }

    TypeDescriptor(ClassNode cn)
    {
        // Internal names use slashes, e.g. "a/b/C" becomes "a.b.C". Registering here makes the
        // stub findable by getType before createTD runs.
        m_name = cn.name.replaceAll("/", ".");
        m_javaClassName = m_name;

        m_parentName = cn.superName.replace('/', '.');
        // This defaults to the class's own name; a binding class replaces it in buildFieldList.
        m_interface = m_name;
        putType(m_name);
    }

    /**
     * Create a TD for this type. At this point, the cycle checking has
     * created a "TD" stub, which is simply the type name. Now that we
     * know we have no cycles, we need to audit the class and record
     * all details within it. This is done in a single pass, as there is
     * no more cycle checking.
     *
     * @param loader The classloader in use for the reload.
     * @param cn The ClassNode giving the details for this class.
     * @throws ClassNotFoundException The type has failed audit.
     */
    void createTD(ClassLoader loader, ClassNode cn)
        throws ClassNotFoundException
    {
        try
        {
            // Calling a private method so that any failure will cause us to
            // remove this TD from the list of known TDs.
            doCreateTD(loader, cn);
        }
        catch (ClassNotFoundException ex)
        {
            removeType(this);
            throw ex;
        }
    }

    @SuppressWarnings("unchecked")
    private void doCreateTD(ClassLoader loader, ClassNode cn)
        throws ClassNotFoundException
    {
        // These overwrite the stub defaults set by the String constructor, which marks a type
        // serializable with java.lang.Object as its parent.
        m_isManaged = false;
        m_isAbstract = Constants.isAbstract(cn.access);
        m_isInterface = Constants.isInterface(cn.access);
        m_hasManagedParent = false;
        m_failureList = null;
        m_isSerializable = false;

        // Enum types get no fields, keys or audit. Enum constants with class bodies extend the
        // enum class rather than java.lang.Enum, so they are caught by the parent check below.
        m_isEnum = m_parentName.equals("java.lang.Enum");
        if (m_isEnum) return; // nothing more to build.

        // getType returns null when no TD is registered under the parent name, so every later use
        // of the parent checks for null.
        m_parent = getType(m_parentName);
        TypeDescriptor parent = getParent();
        if ((parent != null) && (parent.m_isEnum))
        {
            m_isEnum = true;
            return;
        }

        // Check serializable, first; this is always set if the parent class
        // is the Object java.lang.Object TD.
        if ((parent != null) && parent.m_isSerializable)
        {
            // inherit serializability from parent.
            m_isSerializable = true;
        }
        // This is recorded before scanAnnotations can set m_isManaged, so it reflects the parent
        // alone.
        m_hasManagedParent = ((parent != null) && parent.m_isManaged);
        scanInterfaces(loader, cn);
        scanAnnotations(cn);

        // Make sure if our parent is managed, we are managed.
        if ((parent != null) && parent.m_isManaged)
        {
            m_isManaged = true;
        }

        if (m_isManaged)
        {
            // Order matters here. buildFieldList registers the instance fields that readKey looks
            // up through addField, hasField and getSlot. It also sets m_isBindingClass, which
            // auditManagedClass and setMethodBinding depend on. It is the only place
            // m_staticFields is allocated, so auditFields applies only to managed types.
            buildFieldList(cn);
            setVersion(cn);
            scanKeys(cn);
            scanTriggers(cn);
            // The parent's oneway ops are copied in so that a subclass answers hasOnewayOp for
            // inherited ops. These two sets exist only for managed types and stay null on any
            // other, so hasOneways, hasOnewayOp and hasJBAVirtual must be called only on managed
            // types.
            m_ktpOneways = new HashSet<String>();
            if ((parent != null) && (parent.m_ktpOneways != null))
            {
                m_ktpOneways.addAll(parent.m_ktpOneways);
            }
            m_jbaVirtuals = new HashSet<String>();
            auditManagedClass(cn);
        }
        else
        {
            scanFieldList(cn);
            auditNonManagedClass(cn);
        }
        // All audits above only record messages; this single check turns every recorded failure
        // into one exception.
        checkAuditFailure();
    }

    /**
     * The class has passed standard audit. Given that it has, we now
     * audit static fields, recording any that are neither final nor
     * synthetic.
     *
     * @throws ClassNotFoundException
     */
    void auditFields() throws ClassNotFoundException
    {
        // m_staticFields is filled only by buildFieldList, so this runs only for managed types.
        assert(!m_isBindingClass);
        for (FieldDescriptor fdesc : m_staticFields.values())
        {
            if ((!fdesc.m_isFinal) && (!fdesc.m_isSynthetic))
            {
                audit("defines non-final static field [" + fdesc.m_name + "]");
            }
        }
    }

    boolean isEnum()
    {
        return m_isEnum;
    }

    boolean isInterface()
    {
        return m_isInterface;
    }

    TypeDescriptor getParent()
    {
        return (TypeDescriptor) m_parent;
    }

    //------------------------------------------------------------------------
    // This block of methods are used to detect a simple cycle condition,
    // where we are in the process of loading a class, but the class's
    // parent class needs TD information from some subclass of the initial
    // class.

    /**
     * The type is initialized once it has both a domain and a type id, or
     * once it has been explicitly marked as initialized.
     */
    public boolean isInitialized()
    {
        return ((m_domainId != 0) && (m_typeId != 0)) || m_isInitialized;
    }

    /**
     * Wait here until initialized.
     */
    synchronized void waitForInitialized()
    {
        // Only setInitialized ends the wait; nonzero domain and type ids alone do not. An
        // interrupt is printed and the wait resumes, so this never returns early.
        while (!m_isInitialized)
        {
            try
            {
                wait();
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    synchronized void setInitialized()
    {
        m_isInitialized = true;
        // notifyAll wakes every thread blocked in waitForInitialized.
        notifyAll();
    }

    //-------------------------------------------------------------------------
    // These methods are used to determine if a virtual method is implemented
    // by a JBA class, or a user-defined Java class.
    //
    // Methods of a binding class are JBA implemented. This is done by
    // setting "m_isBindingClass".
    //
    private String argumentSignature(String signature)
    {
        // Only the argument types are kept, so the return type never takes part in matching. For
        // example, desc "(ILjava/lang/String;)V" yields "ILjava/lang/String;".
        StringBuilder s = new StringBuilder();
        Type[] argumentTypes = Type.getArgumentTypes(signature);
        for (Type arg : argumentTypes)
        {
            s.append(arg.toString());
        }
        return s.toString();
    }

    /**
     * Add a JBA-defined method to this class's list of JBA virtuals.
     */
    private void addJBAVirtual(MethodNode m)
    {
        // Keys are the name plus the argument descriptors, e.g. "setILjava/lang/String;", so
        // hasJBAVirtual must build its key the same way.
        m_jbaVirtuals.add(m.name + argumentSignature(m.desc));
    }

    /**
     * Have we seen a JBA virtual op?
     *
     * @param name The op name.
     * @param signature The method signature.
     * @return True if this op is recorded as a JBA virtual of this type.
     */
    boolean hasJBAVirtual(String name, String signature)
    {
        return m_jbaVirtuals.contains(name + argumentSignature(signature));
    }

    /**
     * Has a parent defined this method as a JBA virtual? This walks
     * the hierarchy, returning true when we hit a parent that is marked as
     * a binding class. We should be called only from a managed class,
     * as otherwise we don't use the jbaVirtual list, above.
     *
     * @param name The method to be found.
     * @param signature Signature of the method to be found.
     * @return True if a binding class parent is reached first.
     */
    boolean hasJBAParentOp(String name, String signature)
    {
        boolean jbaImpl = false;
        // Returns true only when a binding-class ancestor is reached before any ancestor whose
        // virtuals list the method.
        for (TypeDescriptor parent = getParent(); parent != null;
             parent = parent.getParent())
        {
            if (parent.m_isBindingClass)
            {
                jbaImpl = true;
                break;
            }

            // if the parent defines this method, we can stop - it's not
            // a JBA impl class. Only managed types keep a list of virtuals.
            if (parent.m_isManaged && parent.hasJBAVirtual(name, signature))
            {
                break;
            }
        }

        return jbaImpl;
    }

    //------------------------------------------------------------------------
    // These methods are used to iterate the within the ClassNode elements
    // and create FieldDescriptors and associated data.
    // This should be called only on real managed classes.
    //------------------------------------------------------------------------

    /**
     * For a TD which is a valid Managed class, categorize the field state.
     * Static fields are recorded separately; instance fields are added
     * to the type.
     *
     * @param cn The ASM representation of the class under construction.
     */
    @SuppressWarnings("unchecked")
    private void buildFieldList(ClassNode cn)
    {
        FieldNode fn;
        m_staticFields = new HashMap<String, FieldDescriptor>();
        for (Object fnobj : cn.fields)
        {
            fn = (FieldNode) fnobj;
            if (Constants.isStatic(fn.access))
            {
                // Check for JBA binding class.
                if (fn.name.equals("_RuntimeType"))
                {
                    m_isBindingClass = true;
                    m_interface = fn.value.toString().replaceAll("\"", "");
                }

                // Static fields are checked later (see auditFields), so no
                // failure needs to be recorded here.
                m_staticFields.put(fn.name, createFieldDescriptor(fn));
            }
            else if (!Constants.isSynthetic(fn.access) ||
                     (fn.name.startsWith("this$")))
            {

                // The field is not static, and not synthetic (other than an
                // outer-instance reference). Note that we get BOTH final AND
                // non-final instance fields added to the type here.
                addField(createFieldDescriptor(fn));
                // m_fieldCount is read by subclasses in auditManagedClass to detect fields
                // inherited from a non-managed parent.
                ++m_fieldCount;
            }
        }
    }

    /**
     * Post-process field info. For a non-managed class, simply count the
     * instance fields.
     *
     * @param cn The ASM node being processed.
     */
    @SuppressWarnings("unchecked")
    private void scanFieldList(ClassNode cn)
    {
        assert(!m_isManaged);
        FieldNode fn;
        for (Object fnobj : cn.fields)
        {
            fn = (FieldNode) fnobj;
            // && binds tighter than ||, so a field is skipped if it is static, or if it is
            // synthetic and not an outer-instance "this$" reference. This is the same rule
            // buildFieldList uses, which keeps m_fieldCount consistent for managed and non-managed
            // types.
            if ((Constants.isStatic(fn.access)) ||
                (Constants.isSynthetic(fn.access)) && (!fn.name.startsWith("this$")))
            {
                continue;
            }

            // This is an instance field.
            ++m_fieldCount;
        }
    }

    //-------------------------------------------------------------------------
    // These methods are called to create the type descriptor.
    //-------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    private void scanInterfaces(ClassLoader loader, ClassNode cn)
        throws ClassNotFoundException
    {
        assert(cn != null);
        if (cn.interfaces == null)
        {
            return;
        }

        for (Object obj : cn.interfaces)
        {
            String ifcName = ((String) obj).replaceAll("/", ".");
            try
            {
                Class<?> c = loader.loadClass(ifcName);
                // isAssignableFrom also matches interfaces that extend Serializable.
                // Externalizable is one of these, so implementing it sets both flags. Only
                // interfaces declared directly on this class are checked; the superclass's
                // serializability comes from the parent TD. An interface that cannot be loaded
                // leaves both flags unchanged.
                if (java.io.Serializable.class.isAssignableFrom(c))
                {
                    m_isSerializable = true;
                }
                if (java.io.Externalizable.class.isAssignableFrom(c))
                {
                    m_isExternalizable = true;
                }
            }
            catch (ClassNotFoundException e)
            {
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void scanAnnotations(ClassNode cn)
    {
        assert(cn != null);
        if (cn.visibleAnnotations == null)
        {
            return;
        }

        for (Object obj : cn.visibleAnnotations)
        {
            AnnotationNode node = (AnnotationNode) obj;
            if (node.desc.equals("Lcom/lanbeto/platform/annotation/Managed;"))
            {
                m_isManaged = true;
                Annotation managed = new Annotation(node);
                // Elements missing from the annotation fall back to 0 bytes and false.
                setPageSize(managed.getLong("allocationSpaceBytes", 0L));
                setDynamicTranLock(managed.getBoolean("dynamicLockMemory", false));
            }
        }
    }

    /**
     * Find the serial version UID field, if present, and set the value.
     *
     * @param cn
     */
    private void setVersion(ClassNode cn)
    {
        for (Object fno : cn.fields)
        {
            FieldNode fn = (FieldNode) fno;
            if ((Constants.isStatic(fn.access)) &&
                (Constants.isFinal(fn.access)) &&
                (fn.name.equals("serialVersionUID")))
            {
                try
                {
                    // A null or non-Long constant makes this cast or toString throw, which leaves
                    // the version unset.
                    setVersion(((Long) fn.value).toString());
                }
                catch (Exception e)
                {
                    // Ignore; the field has no usable Long value.
                }
            }
        }
    }

    private static final String KeyType =
        "Lcom/lanbeto/platform/annotation/Key;";
    private static final String KeyListType =
        "Lcom/lanbeto/platform/annotation/KeyList;";
    @SuppressWarnings("unchecked")
    private void scanKeys(ClassNode cn) throws ClassNotFoundException
    {
        assert(cn != null);
        if (cn.visibleAnnotations == null)
        {
            return;
        }

        boolean definesKey = false;
        boolean definesKeyList = false;
        Iterator iter;
        for (Object vao : cn.visibleAnnotations)
        {
            AnnotationNode annot = (AnnotationNode) vao;
            if (annot.desc.equals(KeyType))
            {
                definesKey = true;
                readKey(annot);
            }
            else if (annot.desc.equals(KeyListType))
            {
                definesKeyList = true;
                // Failures here are recorded rather than thrown, so scanning continues and all
                // problems are reported together.
                if (annot.values.isEmpty())
                {
                    audit("Cannot define zero-length @KeyList array.");
                }

                // ASM returns the annotations as String, object pairs in
                // a List generic type.
                iter = annot.values.iterator();
                assert(iter.hasNext());
                String keyval = (String) iter.next();
                assert(keyval.equals("keys"));

                // now the array of keys, as a ArrayList instance.
                ArrayList alist = (ArrayList) iter.next();
                if(alist.isEmpty())
                {
                    audit("Cannot define zero-length @KeyList array.");
                }

                for (Object obj : alist)
                {
                    readKey((AnnotationNode) obj);
                }
                // readKey creates the KeyDescriptor.

            }
        }

        if (definesKey && definesKeyList)
        {
            audit("Cannot combine @Key and @KeyList annotations.");
        }
    }

    private void readKey(AnnotationNode annot) throws ClassNotFoundException
    {
        // The name starts empty and is rejected below when the annotation gives none.
        KeyDescriptor newKey = new KeyDescriptor("");
        Iterator iter = annot.values.iterator();
        while (iter.hasNext())
        {
            // ASM stores values as alternating element names and values. Elements left at their
            // declared default are absent, so the KeyDescriptor's initial values stand for them.
            String name = (String) iter.next();
            assert(iter.hasNext());
            switch (name)
            {
                case "name":
                    newKey.m_name = (String) iter.next();
                    break;
                case "unique":
                    newKey.m_isUnique = (Boolean) iter.next();
                    break;
                case "ordered":
                    newKey.m_isOrdered = (Boolean) iter.next();
                    break;
                case "mutable":
                    newKey.m_isMutable = (Boolean) iter.next();
                    break;
                case "fields":
                    List fieldList = (List) iter.next();
                    Iterator fields = fieldList.iterator();
                    while (fields.hasNext())
                    {
                        String fieldName = (String) fields.next();
                        try
                        {
                            // A missing or repeated field becomes an audit message, so the
                            // remaining fields are still processed.
                            newKey.addField(this, fieldName);
                        }
                        catch (NotFoundError ex)
                        {
                            audit("Key " + newKey.m_name + " uses field " + fieldName + ", which does not exist in this type.");
                        }
                        catch (DuplicateError ex)
                        {
                            audit("Key " + newKey.m_name + " has multiple occurrences of field " + fieldName + " in the fields array.");
                        }
                    }
                    break;
            }
        }

        if (newKey.m_name.length() == 0)
        {
            audit("Empty key name used in key.");
        }

        // Check and see if the key nodes use any non-final fields.
        for (String scopedName : newKey.getFields())
        {
            assert(scopedName.contains("::"));
            assert(scopedName.lastIndexOf(":") != -1);
            // Scoped names look like "a.b.C::id"; the text after the last ':' is the bare field
            // name, here "id".
            int lastPos = scopedName.lastIndexOf(":") + 1;
            String fieldName = scopedName.substring(lastPos);
            assert(fieldName.length() > 0);
            // A key that is not mutable must be built only from final fields. Fields not found by
            // hasField are passed over here.
            if (!newKey.m_isMutable)
            {
                if (hasField(fieldName) && (!isFinalField(fieldName)))
                {
                    audit("Field " + fieldName + " is part of non-mutable key \"" + newKey.m_name + "\"; it must be declared final.");
                }
            }

            // Reference, value and non-byte array fields cannot be keyed.
            FieldDescriptor fdesc = getSlot(fieldName);
            if ((fdesc != null) && (fdesc.m_byReference))
            {
                audit("Field " + fieldName + " is marked @ByReference, and cannot be part of a key.");
            }
            if ((fdesc != null) && (fdesc.m_byValue))
            {
                audit("Field " + fieldName + " is marked @ByValue, and cannot be part of a key.");
            }
            // Any descriptor containing '[' is an array. Only "[B" (byte[]) is allowed, so "[I"
            // and "[[B" are rejected.
            if ((fdesc != null) && (fdesc.m_signature.contains("[")) &&
                (!fdesc.m_signature.equals("[B")))
            {
                audit("Field " + fieldName + " is an array type, and cannot be part of a key.");
            }
        }

        try
        {
            // addKey rejects a second key with the same name.
            addKey(newKey);
        }
        catch (DuplicateError ex)
        {
            audit("Multiple definitions of key " + newKey.m_name);
        }
    }

    private static final String UpdateTriggerType =
        "com/lanbeto/platform/UpdateTrigger";
    private static final String DeleteTriggerType =
        "com/lanbeto/platform/DeleteTrigger";
    private static final String CompensationTriggerType =
        "com/lanbeto/platform/CompensationTrigger";
    private static final String MismatchTriggerType =
        "com/lanbeto/platform/ObjectMismatchTrigger";
    private static final String TransactionTriggersType =
        "com/lanbeto/platform/TransactionTriggers";
    @SuppressWarnings("unchecked")
    private void scanTriggers(ClassNode cn)
    {
        assert(cn != null);
        String ifc;
        for (Object o : cn.interfaces)
        {
            // Names are compared in internal form, with slashes. Only interfaces declared directly
            // on this class are matched; a trigger interface reached through a superclass or
            // superinterface does not set a flag here.
            ifc = (String) o;
            switch (ifc)
            {
                case UpdateTriggerType:
                    m_updateTrigger = true;
                    break;
                case DeleteTriggerType:
                    m_deleteTrigger = true;
                    break;
                case CompensationTriggerType:
                    m_compensationTrigger = true;
                    break;
                case MismatchTriggerType:
                    m_mismatchTrigger = true;
                    break;
                case TransactionTriggersType:
                    m_transactionTriggers = true;
                    break;
                default:
                    break;
            }
        }
    }

    void audit(String message)
    {
        // A null list means there are no failures. checkAuditFailure relies on this and expects a
        // non-null list to be non-empty.
        if (m_failureList == null)
        {
            m_failureList = new ArrayList<String>();
        }
        m_failureList.add(message);
    }

    /**
     * Audit the non-managed class once it's been scanned.
     *
     * @param cn
     */
    @SuppressWarnings("unchecked")
    private void auditNonManagedClass(ClassNode cn)
    {
        assert(!m_isManaged);

        // Check annotations for a Key anywhere.
        if (cn.visibleAnnotations != null)
        {
            for (Object vao : cn.visibleAnnotations)
            {
                AnnotationNode annot = (AnnotationNode) vao;
                if (annot.desc.equals(KeyType) ||
                    annot.desc.equals(KeyListType))
                {
                    audit("Cannot use @Key or @KeyList on a non-Managed type.");
                }
            }
        }

        // Check for an @Asynchronous anywhere.
        for (Object mObj : cn.methods)
        {
            MethodNode m = (MethodNode) mObj;
            if (m.visibleAnnotations == null)
            {
                continue;
            }

            for (Object annObj : m.visibleAnnotations)
            {
                AnnotationNode node = (AnnotationNode) annObj;
                if (node.desc.equals("Lcom/lanbeto/platform/annotation/Asynchronous;"))
                {
                    audit("Cannot define @Asynchronous methods on a non-Managed class.");
                    // Only the first @Asynchronous method found is reported.
                    return;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void auditManagedClass(ClassNode cn)
    {
        assert(m_isManaged);

        // If we inherit from a non-managed parent, we cannot have any
        // parent fields.
        TypeDescriptor parent = getParent();

        // We don't do this for binding classes, as they're used to bind to
        // JBA instances.
        if ((!m_isBindingClass) && (parent != null) &&
            (!parent.m_isManaged))
        {
            String auditMessage = "Managed classes cannot inherit non-static final fields from a non-Managed parent class.";
            // Walk up the hierarchy below java.lang.Object, summing the
            // field counts of the parents seen.
            int numParentFieldsSeen = 0;

            while ((parent != null) &&
                   (!parent.m_name.equals("java.lang.Object")))
            {
                numParentFieldsSeen += parent.m_fieldCount;
                parent = parent.getParent();
            }
            if (numParentFieldsSeen != 0)
            {
                audit(auditMessage);
            }
        }

        // Reject itf classes.
        if (Constants.isInterface(cn.access))
        {
            audit("Cannot define a Managed interface.");
        }

        // Check methods
        for (Object obj : cn.methods)
        {
            MethodNode m = (MethodNode) obj;
            if (Constants.isStatic(m.access))
            {
                // The descriptor is built only to learn whether the method is asynchronous, either
                // from its own annotation or inherited from the parent's matching method.
                MethodDescriptor md = createStaticMethodDescriptor(m);
                if (md.isAsync())
                {
                    audit("static method " + m.name + " cannot be marked @Asynchronous");
                }
            }

            // Any method named finalize is rejected, whatever its descriptor.
            if (m.name.equals("finalize"))
            {
                audit("defines illegal method [finalize]");
            }
        }

        // Cannot contain transient fields.
        for (Object obj : cn.fields)
        {
            FieldNode f = (FieldNode) obj;
            // Compiler-generated transient fields are allowed.
            if ((Constants.isTransient(f.access)) &&
                (!Constants.isSynthetic(f.access)))
            {
                audit("Field " + f.name + " fails audit - the transient modifier is not allowed within a Managed class.");
            }
            if (f.name.equals("serialPersistentFields"))
            {
                audit("serialPersistentFields are not allowed within a Managed class.");
            }
        }

        if (m_isExternalizable)
        {
            audit("Cannot implement java.io.Externalizable on a @Managed class");
        }
    }

    //------------------------------------------------------------------------
    // These methods are used to create field and method descriptors, once
    // the type has been determined to be instrumentable.
    //------------------------------------------------------------------------
    MethodDescriptor findMethodDescriptor(MethodNode m)
    {
        return findMethodDescriptor(m.name, m.desc);
    }

    private FieldDescriptor createFieldDescriptor(FieldNode fn)
    {
        FieldDescriptor fd = new FieldDescriptor(fn.name, fn.desc);
        // A new descriptor starts with both flags clear; only the annotations below set them.
        assert(!fd.m_byReference);
        assert(!fd.m_byValue);

        // Record @ByReference and @ByValue annotations on the field.
        if (fn.visibleAnnotations != null)
        {
            for (Object obj : fn.visibleAnnotations)
            {
                AnnotationNode anno = (AnnotationNode) obj;
                if (anno.desc.equals("Lcom/lanbeto/platform/annotation/ByReference;"))
                {
                    fd.m_byReference = true;
                }
                else if (anno.desc.equals("Lcom/lanbeto/platform/annotation/ByValue;"))
                {
                    fd.m_byValue = true;
                }
            }
        }
        if (fn.signature != null)
        {
            fd.m_isGeneric = true;
        }

        fd.m_isFinal = Constants.isFinal(fn.access);
        fd.m_isStatic = Constants.isStatic(fn.access);
        fd.m_isSynthetic = Constants.isSynthetic(fn.access);

        return fd;
    }

    MethodDescriptor createMethodDescriptor(MethodNode m)
    {
        MethodDescriptor md = new MethodDescriptor(m.name, m.desc);
        createMethodParams(m, md);
        setMethodBinding(m, md);

        // @Asynchronous should be used to flag async methods. If async,
        // we force an IsolationLevel. Annotations are NOT inherited on
        // overridden methods, so we check for the superclass TD,
        // and if there's an @Asynchronous annotation there, we EXPLICITLY
        // propagate the annotation value.
        scanMethodAnnotations(m, md);

        return md;
    }

    MethodDescriptor createStaticMethodDescriptor(MethodNode m)
    {
        // Used for audits of static methods; no JBA binding is set.
        MethodDescriptor md = new MethodDescriptor(m.name, m.desc);
        createMethodParams(m, md);

        scanMethodAnnotations(m, md);

        return md;
    }

    @SuppressWarnings("unchecked")
    private void createMethodParams(MethodNode m, MethodDescriptor md)
    {
        // Get the arguments and the return value from the descriptor.
        Type returnType = Type.getReturnType(m.desc);
        Type[] argumentTypes = Type.getArgumentTypes(m.desc);

        // Identify the return type.
        int paramCount = argumentTypes.length;
        boolean hasReturn = returnType.getSort() != Type.VOID;
        if (hasReturn)
        {
            ++paramCount;
        }

        // Find the argument names by looking at the MethodNode's list of
        // locals; the signature has only the types.
        List<String> paramNames = new ArrayList<String>(argumentTypes.length);
        if (m.localVariables != null)
        {
            // Argument names come from the local variable table. The scan starts at the first
            // entry in slot 1, taking slot 0 as "this", and copies every entry from there on. So
            // paramNames can hold more names than there are arguments; only the first
            // argumentTypes.length are read below.
            List<LocalVariableNode> localVariables = m.localVariables;
            int localIndex = 0;

            // The first local variable may not be at index == 1. The
            // arguments appear as locals starting at index 1, possibly
            // preceded by other locals, and are expected to be contiguous.
            while ((localIndex < localVariables.size()) &&
                   (localVariables.get(localIndex).index != 1))
            {
                ++localIndex;
            }

            String pname;
            // If no slot-1 entry is found, localIndex equals the list size, and this test passes
            // only for a method with no arguments, which leaves paramNames empty.
            if ((localIndex + argumentTypes.length) <= localVariables.size())
            {
                while (localIndex < localVariables.size())
                {
                    pname = localVariables.get(localIndex).name;
                    paramNames.add(pname);
                    ++localIndex;
                }
            }

        }

        // If no params, weird case where we have empty local variable list but
        // some non-zero number of args, fake the param names.
        if ((paramNames.isEmpty()) && (argumentTypes.length != 0))
        {
            for (int i = 0; i < argumentTypes.length; ++i)
            {
                paramNames.add("p" + i);
            }
        }

        // There is one slot per argument plus one for a non-void result. For desc
        // "(ILjava/lang/String;)J" that is three entries: two inputs and "returnValue".
        md.m_paramList = new ParamDescriptor[paramCount];
        int idx = 0;

        // Arguments are passed in (4); the return value is passed out (2).
        for (Type arg : argumentTypes)
        {
            md.m_paramList[idx] = new ParamDescriptor(paramNames.get(idx),
                                                      arg.getDescriptor(), ParamDescriptor.StatusInParam);
            ++idx;
        }
        if (hasReturn)
        {
            md.m_paramList[idx] = new ParamDescriptor("returnValue",
                                                      returnType.getDescriptor(),
                                                      ParamDescriptor.StatusReturnValue);
            ++idx;
        }

        assert(idx == paramCount);
    }

    private void setMethodBinding(MethodNode m, MethodDescriptor md)
    {
        md.m_jbaImpl = false;

        // If this is a binding class, we add the method to the list
        // of virtuals and set JBA impl. Otherwise the method is JBA
        // implemented if a binding class parent has it as a virtual.
        if (!m_isBindingClass)
        {
            TypeDescriptor parent = getParent();
            while (parent != null)
            {
                if (parent.m_isBindingClass && parent.hasJBAVirtual(md.m_name, md.m_signature))
                {
                    md.m_jbaImpl = true;
                    addJBAVirtual(m);
                    break;
                }
                parent = parent.getParent();
            }
        }
        else
        {
            addJBAVirtual(m);
            md.m_jbaImpl = true;
        }
    }

    /**
     * To properly inherit the Asynchronous and Pinned flags, we take them
     * from the parent's method descriptor, if there is one, and then
     * apply this method's own annotations.
     *
     * @param m
     * @param md
     */
    @SuppressWarnings("unchecked")
    private void scanMethodAnnotations(MethodNode m, MethodDescriptor md)
    {
        // Parent flags are applied first and the method's own annotations afterwards, so the
        // method's own @Asynchronous replaces an inherited isolation level. Pinned can be added by
        // a subclass but never cleared.
        if (m_parent != null)
        {
            TypeDescriptor parent = getParent();
            MethodDescriptor parentMethod = parent.findMethodDescriptor(m);
            if (parentMethod != null)
            {
                if (parentMethod.m_asyncIsolation != null)
                {
                    md.m_asyncIsolation = parentMethod.m_asyncIsolation;
                }
                if (parentMethod.m_pinned)
                {
                    md.m_pinned = true;
                }
            }
        }

        if (m.visibleAnnotations == null)
        {
            return;
        }

        for (Object obj : m.visibleAnnotations)
        {
            AnnotationNode node = (AnnotationNode) obj;
            if (node.desc.equals("Lcom/lanbeto/platform/annotation/Asynchronous;"))
            {
                Annotation async = new Annotation(node);
                // An @Asynchronous without isolationLevel gives "SERIALIZABLE".
                md.m_asyncIsolation = async.getEnumConst("isolationLevel", "SERIALIZABLE");
            }
            else if (node.desc.equals("Lcom/lanbeto/internal/Pinned;"))
            {
                // Check for pinned - Java-specific annotation.
                md.m_pinned = true;
            }
        }
    }

    @Override
    protected void addOnewayOp(MethodDescriptor m)
    {
        // Unlike the JBA virtual keys, the signature is appended whole rather than reduced to its
        // argument types, so hasOnewayOp must be passed the same form.
        m_ktpOneways.add(m.m_name + m.m_signature);
    }

    public boolean hasOneways()
    {
        return m_ktpOneways.size() > 0;
    }

    public boolean hasOnewayOp(String name, String signature)
    {
        return m_ktpOneways.contains(name + signature);
    }

    public static void cacheFieldIDs()
    {
        com.lanbeto.platform.typedescriptor.
            TypeDescriptor.cacheFieldIDs();
    }

    // Find the TD for a non-enum class.
    public static void findTypeDescriptor(TypeDescriptor existingType)
    {
        com.lanbeto.platform.typedescriptor.
            TypeDescriptor.findTypeDescriptor(existingType);
    }

    // Create the TD for a non-enum class.
    public static void createTypeDescriptor(TypeDescriptor newType)
    {
        com.lanbeto.platform.typedescriptor.
            TypeDescriptor.createTypeDescriptor(newType, false);
    }

    // Create the TD for an enum class.
    public static void setupEnumTypeDescriptor(Class<?> enumClass,
                                                TypeDescriptor enumTD, String enumClassName)
    {
        com.lanbeto.platform.typedescriptor.
            TypeDescriptor.setupEnumTypeDescriptor(enumClass,
                                                   enumTD, enumClassName);
    }

    int getTypeId()
    {
        return m_typeId;
    }

    int getDomainId()
    {
        return m_domainId;
    }

    /**
     * Only non-managed serializable types are reported as serializable.
     */
    @Override
    protected boolean isSerializable()
    {
        // Managed types are never reported as serializable, whatever their interfaces.
        return m_isSerializable && !m_isManaged;
    }

    boolean m_isManaged;
    boolean m_isInterface;
    boolean m_isSerializable;
    boolean m_isExternalizable;
    String m_parentName;
    boolean m_hasManagedParent;
    boolean m_isBindingClass;
    boolean m_isInitialized = false;
    private boolean m_isEnum; // Flag - this is an enum type.
    private int m_fieldCount;
    private HashMap<String, FieldDescriptor> m_staticFields;
    private Collection<String> m_failureList;
    private HashSet<String> m_jbaVirtuals;
    private HashSet<String> m_ktpOneways;
}
