/*
 * Models a managed type and keeps a static registry of them: each named descriptor registers
 * itself in a concurrent map under its name. It holds insertion-ordered maps of its methods, keys
 * and fields, plus a parent link. Field and key lookups climb the parent chain, and method lookups
 * do not. Threads block in waitForTypeSpec or waitForRuntimeTypeDescriptor until setTypeSpec or
 * setRuntimeTypeDescriptorReady publish the ids or readiness through the same object monitor.
 */
package com.lanbeto.platform.typedescriptor;

import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.instrument.Constants;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Type;

/**
 * The TypeDescriptor collects reflection information for managed objects and enums.
 */
public class TypeDescriptor
{
    /**
     * Returns null when no descriptor is registered under that name.
     */
    public static TypeDescriptor getType(String className)
    {
        return m_managedTypes.get(className);
    }
    /**
     * Removes by the descriptor's name, so whatever descriptor is mapped under that name is
     * dropped, even if it is a different instance; a null name makes ConcurrentHashMap throw
     * NullPointerException.
     */
    public static void            removeType(TypeDescriptor td)
    {
        m_managedTypes.remove(td.m_name);
    }
    /**
     * The duplicate check is only an assertion; with assertions disabled, a second put silently
     * replaces the earlier mapping.
     */
    public void               putType(String className)
    {
        assert m_managedTypes.get(className) == null:"duplicate type "+className;
        m_managedTypes.put(className, this);
    }
    /**
     * Looks the type up by class name and then searches its fields and its parents' fields; an
     * unregistered name yields NullPointerException when assertions are off.
     */
    public static FieldDescriptor getSlot(String className,String field) {
        TypeDescriptor td = TypeDescriptor.getType(className);
        assert td != null;
        return td.getSlot(field);
    }

    /**
     * All names stay null and the descriptor is not registered in the static map.
     */
    public TypeDescriptor() {
        initTD(null);

    }
    /**
     * Names must be dotted, as ASM's getClassName produces in BaseDescriptor, because that is the
     * form used for lookups. Registering in the constructor means a second descriptor with the
     * same name trips putType's assertion.
     */
    public TypeDescriptor(String name) {
        assert !name.contains("/") : name;
        initTD(name);
        putType(m_name);
    }

    /**
     * The Java class name may differ from the descriptor name, while m_interface still equals the
     * descriptor name.
     */
    public TypeDescriptor(String name, String className) {
        initTD(name);
        m_javaClassName = className;
        putType(m_name);
    }

    /**
     * The three names start out equal and all maps start out empty; m_staticFields is not created
     * here.
     */
    private void initTD(String name) {
        m_name = name;
        m_javaClassName = m_name;
        m_interface = m_name;
        m_isAbstract = false;
        m_parent = null;
        m_methods = new LinkedHashMap<String, MethodDescriptor>();
        m_keys = new LinkedHashMap<String, KeyDescriptor>();
        m_fields = new LinkedHashMap<String, FieldDescriptor>();
    }

    public void setPageSize(long pageSize) {
        m_pageSize = pageSize;
    }

    public void setDynamicTranLock(boolean dynamicTranLock) {
        m_dynamicTranLock = dynamicTranLock;
    }

    public void setVersion(String version)
    {
        m_classVersion = version;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * Compares the type's dotted class name by string equality against each entry of
     * Constants.AutoboxTypes.
     */
    public static boolean isAutoboxType(Type typ)
    {
        String cn = typ.getClassName();
        for (String t : Constants.AutoboxTypes) {
            if (cn.equals(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Equality rests only on the name, so two descriptors with the same name are equal whatever
     * their fields; isAssignableFrom depends on this.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TypeDescriptor other = (TypeDescriptor) obj;
        if (!Objects.equals(this.m_name, other.m_name)) {
            return false;
        }
        return true;
    }

    /**
     * Consistent with equals, which compares only the name.
     */
    @Override
    public int hashCode() {
        return m_name.hashCode();
    }

    /**
     * Walks from td up through its parents and succeeds if this descriptor appears on the way.
     * Example: with C whose parent is P, P.isAssignableFrom(C) is true and C.isAssignableFrom(P)
     * is false; a null td gives false.
     */
    public boolean isAssignableFrom(TypeDescriptor td)
    {
        TypeDescriptor mycursor = td;
        while (mycursor != null) {
        if (this.equals(mycursor)) {
            return true;
        }
        mycursor = mycursor.m_parent;
        }

        return false;
    }

    /**
     * Only this type's own map is checked, so a child may declare a field with a parent's field
     * name; getSlot then returns the child's field.
     */
    public void addField(FieldDescriptor fd)
        throws DuplicateError
    {
        assert m_fields != null;

        if (m_fields.containsKey(fd.m_name)) {
            throw new DuplicateError("duplicate field " + fd.m_name + " detected for type " + m_name);
        }

        m_fields.put(fd.m_name, fd);
    }

    public boolean         hasField(String field) {
        assert m_fields != null;
        return m_fields.containsKey(field);
    }
    /**
     * Looks only at this type's own fields, not its parents'; an unknown field reports false.
     */
    public boolean         isFinalField(String field) {
        assert m_fields != null;

        FieldDescriptor fd = m_fields.get(field);

        if (fd != null) {
            return fd.m_isFinal;
        } else {
            return false;
        }
    }
    /**
     * Recurses up the parent chain, so a child's field shadows a parent's field of the same name;
     * returns null when no type in the chain has it.
     */
    public FieldDescriptor getSlot(String field) {
        assert m_fields != null;

        FieldDescriptor fd = m_fields.get(field);

        if (fd == null) {
            if (m_parent != null) {
                fd = m_parent.getSlot(field);
            }
        }
        return fd;
    }
    /**
     * Returns a fresh array of this type's own fields, in the order they were added, excluding
     * inherited ones.
     */
    public FieldDescriptor[] getFieldList()
    {
        assert m_fields != null;
        return m_fields.values().toArray(new FieldDescriptor[0]);
    }
    /**
     * hasKey includes the parents, so a key name already used by any ancestor is rejected, but the
     * new key goes only into this type's own map.
     */
    public void addKey(KeyDescriptor key) throws DuplicateError
    {
        assert m_keys != null;

        if (hasKey(key.m_name)) {
            throw new DuplicateError("duplicate key " + key.m_name + " detected for type " + m_name);
        }

        m_keys.put(key.m_name,key);
    }
    public boolean hasKey(String key) {
        assert m_keys != null;

        if (m_keys.containsKey(key)) {
            return true;
        }

        if (m_parent != null) {
            return m_parent.hasKey(key);
        } else {
            return false;
        }
    }
    /**
     * True when this type or any ancestor declares at least one key.
     */
    public boolean hasKeys() {
        assert m_keys != null;

        if (!m_keys.isEmpty()) {
            return true;
        }

        if (m_parent != null) {
            return m_parent.hasKeys();
        } else {
            return false;
        }
    }
    /**
     * Returns only this type's own keys, not inherited ones.
     */
    public KeyDescriptor[] getKeyList()
    {
        assert m_keys != null;
        return m_keys.values().toArray(new KeyDescriptor[0]);
    }
    /**
     * Methods are keyed by name plus signature, so overloads coexist; only an exact
     * name-and-signature repeat is rejected.
     */
    public void addMethod(MethodDescriptor md)
        throws DuplicateError
    {
        assert m_methods != null;

        String name = buildMethodKey(md.m_name, md.m_signature);

        if (m_methods.containsKey(name)) {
            throw new DuplicateError("duplicate method " + name + " detected for type " + m_name);
        }

        m_methods.put(name, md);
    }
    /**
     * Searches only this type, not its parents; returns null when no method matches.
     */
    public MethodDescriptor findMethodDescriptor(java.lang.String method, java.lang.String signature)
    {
        assert m_methods != null;

        String name = buildMethodKey(method, signature);
        return m_methods.get(name);
    }

    /**
     * Example: "run" with signature "()V" gives the key "run(()V)".
     */
    private String buildMethodKey(String method, String signature)
    {
        return(method + '(' + signature + ')');
    }
    public MethodDescriptor[] getMethodList()
    {
        assert m_methods != null;
        return m_methods.values().toArray(new MethodDescriptor[0]);
    }
    /**
     * Does nothing here; because it is protected, subclasses can override it.
     */
    protected void addOnewayOp(MethodDescriptor m) {
    }

    /**
     * BaseDescriptor marks a member serializable only when the registered descriptor for its type
     * returns true here.
     */
    protected boolean isSerializable() {
        return false;
    }

    /**
     * When present, the Java VM Type ID cache will be used to reduce the cost of
     * creating TypeDescriptors.
     */
    public static native void    cacheFieldIDs();

    public static native void    initFieldCache(TypeDescriptor managedClass,
                                                Field[] fields);

    /**
     * Update TypeDescriptor after modifying the managed class.
     * @param managedClass
     */
    public static native void    findTypeDescriptor(TypeDescriptor managedClass);

    /**
     * Create a TypeDescriptor within an atomic and isolated transaction.  This function
     * knows the typedescriptor and tries to locate the KTP.  If the descriptor is
     * found and the fields match, no action is performed.  If the optional parameter is
     * true and the KTP is found, but the fields do not match, then if possible the
     * swap out operation will be performed.  Otherwise an incompatible class change error
     * will be thrown.
     *
     * @param newType the descriptor to register
     * @param removeOldTypes boolean flag indicating if old types
     * need to be checked and possibly instances deleted or swapped out
     */
    public static void            createTypeDescriptor(TypeDescriptor newType,
                                               boolean removeOldTypes) {
        try {
            // The first argument is the descriptor's full multi-line toString text, not just
            // m_name.
            boolean madeKTP = createKTPTypeDescriptor(newType.toString(),newType,removeOldTypes);

            // The KeyQuery cache is reset only when the native call reports that it made a
            // descriptor.
            if (madeKTP) {
                KeyQuery.resetCache();
            }
        } catch (java.lang.IncompatibleClassChangeError ex) {
            // Unregisters the descriptor before rethrowing, so a later attempt under the same name
            // does not trip putType's assertion; other errors leave it registered.
            removeType(newType);
            throw ex;
        }
    }

    /**
     * Loops until setTypeSpec has stored both non-zero ids; an interrupt is printed and the wait
     * continues, and catching it clears the thread's interrupt status.
     */
    public synchronized void waitForTypeSpec()
    {
        while ((m_typeId == 0) || (m_domainId == 0)) {
            try {
                wait();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Both ids may be set only once and must be non-zero. notifyAll wakes every waiter on this
     * monitor, and each waiter rechecks its own loop condition, whichever wait method it is in.
     */
    public synchronized void setTypeSpec(int typeId, int domId)
    {
        assert typeId != 0;
        assert domId != 0;
        assert m_typeId == 0;
        assert m_domainId == 0;

        m_typeId = typeId;
        m_domainId = domId;

        notifyAll();
    }

    /**
     * Same pattern as waitForTypeSpec; returns only after setRuntimeTypeDescriptorReady has run.
     */
    public synchronized void waitForRuntimeTypeDescriptor()
    {
        while (!m_runtimeTypeDescriptorReady) {
            try {
                wait();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * A one-shot flag: the assertion rejects a second call.
     */
    public synchronized void setRuntimeTypeDescriptorReady()
    {
        assert !m_runtimeTypeDescriptorReady;
        m_runtimeTypeDescriptorReady = true;

        notifyAll();
    }

    /**
     * Synchronized so that the read sees the value published under the monitor by
     * setRuntimeTypeDescriptorReady.
     */
    public synchronized boolean runtimeTypeDescriptorReady() {
        return m_runtimeTypeDescriptorReady;
    }

    /**
     * Lists this type's own methods, fields and keys through their own toString methods, but shows
     * only the parent's name.
     */
    @Override
    public String toString() {
        StringBuilder output = new StringBuilder();
        output.append("name: ").append(m_name).append('\n');
        output.append("javaClassName: ").append(m_javaClassName).append('\n');
        output.append("classVersion: ").append(m_classVersion).append('\n');
        output.append("isAbstract: ").append(m_isAbstract).append('\n');

        output.append("parent: ");
        if (m_parent == null) {
            output.append("none" + '\n');
        } else {
            output.append(m_parent.m_name).append('\n');
        }

        output.append("Methods" + '\n');
        for (MethodDescriptor m : m_methods.values()) {
            output.append(m);
        }

        output.append("Fields" + '\n');
        for (FieldDescriptor f : m_fields.values()) {
            output.append(f);
        }

        output.append("Keys" + '\n');
        for (KeyDescriptor k : m_keys.values()) {
            output.append(k);
        }

        return output.toString();
    }

    /**
     * Create a modified or fresh typedescriptor for the class if the
     * KTP exists or return false.
     *
     * @param name name of the KTP or specific class
     * @param newType new typedescriptor to place
     * @param removeOldTypes whether old types may be replaced
     */
    private static native boolean createKTPTypeDescriptor(String name, TypeDescriptor newType,
                                                          boolean removeOldTypes);

    public static native void setupEnumTypeDescriptor(java.lang.Class<?> enumClass,
                            TypeDescriptor typeDescriptor,String superClassName);

    protected boolean m_updateTrigger = false;
    protected boolean m_deleteTrigger = false;
    protected boolean m_transactionTriggers = false;
    protected boolean m_compensationTrigger = false;
    protected boolean m_mismatchTrigger = false;
    /**
     * This link forms the chain walked by getSlot, hasKey, hasKeys, isAssignableFrom and
     * KeyDescriptor's field resolution; those loops would never end if the chain contained a
     * cycle.
     */
    public TypeDescriptor m_parent;
    private long m_pageSize = 0;                              // Size of the pages in which this type is allocated
    private boolean m_dynamicTranLock = false;
    private String m_classVersion;
    /**
     * Prefix used by KeyDescriptor for scoped field names; it defaults to the descriptor name.
     */
    public String             m_interface;
    /**
     * Zero means unassigned; waitForTypeSpec waits until both this and m_typeId are non-zero.
     */
    protected int  m_domainId;
    protected int  m_typeId;
    private boolean m_runtimeTypeDescriptorReady = false;
    private LinkedHashMap<String, MethodDescriptor> m_methods;
    private LinkedHashMap<String, KeyDescriptor>    m_keys;
    private LinkedHashMap<String, FieldDescriptor>  m_fields;
    private LinkedHashMap<String, FieldDescriptor>  m_staticFields;

    /**
     * Shared by all threads and keyed by descriptor name; ConcurrentHashMap rejects null keys.
     */
    private static final ConcurrentHashMap<String, TypeDescriptor> m_managedTypes =
                new ConcurrentHashMap<String, TypeDescriptor>();

    protected String m_name;
    protected String m_javaClassName;
    protected boolean m_isAbstract;
}
