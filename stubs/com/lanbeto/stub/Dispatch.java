/*
 * Stand-in for the native engine ("javaservice"): method dispatch. It plays
 * the node that runs the operations the Transformer's wrappers send: it
 * decodes the parameters the wrapper wrote, untagged, by the operation's
 * method descriptor, and calls the target's renamed $<name>Impl method.
 */
package com.lanbeto.stub;

import com.lanbeto.platform.Any;
import com.lanbeto.platform.AnyBuffer;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.typedescriptor.MethodDescriptor;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.objectweb.asm.Type;

final class Dispatch
{
    /**
     * Runs one-way operations one after another, in the order their transactions committed,
     * on a "runtime " thread, which MainWrapper does not wait for; the thread ends when idle.
     */
    private static final ThreadPoolExecutor s_oneWays = new ThreadPoolExecutor(0, 1, 1,
        TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> new Thread(r, "runtime oneway"));

    /** The type of serialized results, in internal form, so that no class name finds it. */
    private static final String SERIALIZED = "java/io/Serializable";

    private Dispatch()
    {
    }

    /**
     * Runs the operation on the target in the caller's transaction and returns its result in an
     * Any, empty for void or null. A result the Any has no form of, such as a Serializable value
     * or an array other than byte[], comes as a serialized Java object (species 20): an Any
     * header (type 34, domain 1) and the serialization, as writeSerializableStream frames it.
     */
    static Any twoWay(byte[] target, int opTypeId, AnyBuffer parameters)
    {
        Object[] op = operation(opTypeId);
        Method impl = impl(op);
        Object result = invoke(impl, Engine.attach(Engine.obj(target)),
                               decode(impl, parameters));
        if (result == null)
        {
            return new Any();
        }
        if (result instanceof Any
            || (Boolean) Engine.call(new AnyBuffer(), AnyBuffer.class, "putObject", result))
        {
            return new Any(result);
        }
        AnyBuffer body = new AnyBuffer();
        byte[] bytes = Any.serializeObject(result);
        Engine.call(body, AnyBuffer.class, "writeAnyHeader", (long) bytes.length, 1, 34);
        Engine.call(body, AnyBuffer.class, "putByteArray", bytes);
        return any(Engine.DOMAIN, TypeDescriptorStub.serialized(SERIALIZED).m_typeId, body);
    }

    /**
     * Decodes now; once the caller's transaction commits, runs the operation in a transaction of
     * its own with the method's isolation level. Nothing runs when the caller aborts.
     */
    static void oneWay(byte[] target, int opTypeId, AnyBuffer parameters)
    {
        Object[] op = operation(opTypeId);
        MethodDescriptor md = (MethodDescriptor) op[1];
        Method impl = impl(op);
        Object[] args = decode(impl, parameters);
        Transaction.Properties properties = new Transaction.Properties(
            ((Engine.Type) op[0]).m_name + "." + md.m_name,
            Transaction.IsolationLevel.valueOf(md.m_asyncIsolation));
        Engine.Tx tx = Engine.tx();
        synchronized (Engine.LOCK)
        {
            tx.m_afterCommit.add(() -> s_oneWays.execute(() -> new Transaction()
            {
                protected void run()
                {
                    invoke(impl, Engine.attach(Engine.obj(target)), args);
                }
            }.execute(properties)));
        }
    }

    private static Object[] operation(int opTypeId)
    {
        synchronized (Engine.LOCK)
        {
            Object[] op = Engine.s_operations.get(opTypeId);
            if (op == null)
            {
                throw new IllegalArgumentException("unknown operation " + opTypeId);
            }
            return op;
        }
    }

    /**
     * The private $<name>Impl the Transformer left in the declaring class, never the public
     * wrapper, which would send again.
     */
    private static Method impl(Object[] op)
    {
        MethodDescriptor md = (MethodDescriptor) op[1];
        for (Method m : ((Engine.Type) op[0]).javaClass().getDeclaredMethods())
        {
            if (m.getName().equals("$" + md.m_name + "Impl")
                && Type.getMethodDescriptor(m).equals(md.m_signature))
            {
                m.setAccessible(true);
                return m;
            }
        }
        throw new IllegalStateException("no $" + md.m_name + "Impl" + md.m_signature);
    }

    private static Object invoke(Method impl, Object target, Object[] args)
    {
        try
        {
            return impl.invoke(target, args);
        }
        catch (InvocationTargetException ex)
        {
            throw Engine.sneaky(ex.getCause());
        }
        catch (IllegalAccessException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The parameters as CodeFactory.marshallParameters wrote them, in declaration order, read
     * back with Any's own decoding over the written bytes.
     */
    private static Object[] decode(Method impl, AnyBuffer parameters)
    {
        Any in = any(1, 34, parameters);
        Class<?>[] types = impl.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++)
        {
            args[i] = decode(in, types[i], true);
        }
        return args;
    }

    private static Any any(int domainId, int typeId, AnyBuffer buffer)
    {
        return (Any) Engine.construct(Any.class, new Class<?>[] { int.class, int.class,
            byte[].class }, domainId, typeId, Engine.call(buffer, AnyBuffer.class, "array"));
    }

    /**
     * A parameter (top) or an array element of the declared type. Boxed parameters and other
     * Serializable values come as an Any holding Java serialization; boxed array elements come
     * as their primitive.
     */
    private static Object decode(Any in, Class<?> type, boolean top)
    {
        if (type == byte[].class)
        {
            return get(in, 1, 269);
        }
        if (type.isArray())
        {
            int length = (int) (long) (Long) get(in, 1, 22);
            Object array = Array.newInstance(type.getComponentType(), length);
            for (int i = 0; i < length; i++)
            {
                Array.set(array, i, decode(in, type.getComponentType(), false));
            }
            return array;
        }
        if (type.isEnum())
        {
            return get(in, Engine.DOMAIN, Engine.type(type.getName()).m_typeId);
        }
        if (type == Object.class || ManagedObject.isManagedClass(type))
        {
            return get(in, 1, 62);
        }
        int typeId = systemTypeId(type, top);
        if (typeId != 0)
        {
            return get(in, 1, typeId);
        }
        return Engine.call(null, Any.class, "deserializeAny", get(in, 1, 216));
    }

    private static int systemTypeId(Class<?> type, boolean top)
    {
        if (top && !type.isPrimitive() && type != String.class && type != Date.class)
        {
            return 0;
        }
        return TypeDescriptorStub.systemTypeId(Type.getDescriptor(type));
    }

    /**
     * The next value of that type from the Any's buffer.
     */
    private static Object get(Any in, int domainId, int typeId)
    {
        return Engine.call(in, Any.class, "getData", domainId, typeId);
    }
}
