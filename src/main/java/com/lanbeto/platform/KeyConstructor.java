/*
 * Creates an object of a named class by reflection, through the constructor whose parameters all
 * carry KeyField annotations, filling each argument from key values stored by field name. Callers
 * first add key values, either all as strings or all as objects, then call invokeConstructor,
 * which loads the class with the thread's context class loader. findAnnotatedConstructor picks a
 * constructor whose annotated parameter count equals the number of stored key values, falling back
 * to annotations on a superclass constructor with the same parameter types. allocateArg converts
 * each string value to its parameter type, and reflection failures surface as CannotConstruct.
 */
package com.lanbeto.platform;

import com.lanbeto.platform.annotation.KeyField;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * (Developer API) Creates an object through a constructor whose parameters
 * are all annotated with {@link KeyField}, passing the key values added with
 * addKeyValue.
 */

public final class KeyConstructor {

    /**
     * Thrown when the class cannot be loaded or reflection fails to create the object; as an Error
     * it needs no throws clause.
     */
    public static class CannotConstruct extends java.lang.Error {
        public static final long serialVersionUID = 1L;
        public CannotConstruct(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Thrown when a constructor has KeyField on some but not all of its parameters.
     */
    public static class IncompleteAnnotations extends java.lang.Error {
        public static final long serialVersionUID = 1L;
        public IncompleteAnnotations(String message) {
            super(message);
        }
    }

    /**
     * Pairs the constructor to invoke with the parameter annotations that map its arguments, which
     * may belong to a superclass constructor of the same signature.
     */
    private static class AnnotatedConstructor {
        private final Constructor<?> constructor;
        private final Annotation[][] annotations;
        
        AnnotatedConstructor(Constructor<?> constructor, Annotation[][] annotations) {
            this.constructor = constructor;
            this.annotations = annotations;
        }
    }
    
    /**
     * UNKNOWN until the first addKeyValue call; STRING or OBJECT then decides whether allocateArg
     * parses the stored values or passes them through.
     */
    enum Mapping {
        UNKNOWN,
        STRING,
        OBJECT
    }
    
    private Mapping m_mapping;
    /**
     * The map size decides which constructor matches, and adding the same name twice replaces its
     * value instead of counting as another parameter.
     */
    private final HashMap<String, Object> m_keyValues = new HashMap<String, Object>();

    public KeyConstructor() {
        m_mapping = Mapping.UNKNOWN;
    }

    /**
     * @throws IncompleteAnnotations if one or more of the arguments of an annotated constructor does
     * not have a KeyField annotation
     */
    public Object invokeConstructor(String className) throws CannotConstruct, IncompleteAnnotations {
        Class<?> klass = null;
        try {
            // Initializing the class here means its static initializers run before any constructor
            // is looked up.
            klass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException ex) {
            throw new CannotConstruct("class not found: " + ex.getMessage(), ex);
        }
        return invokeConstructor(klass);
    }
    
    /**
     * Returns null when no constructor matches the stored key values. An Error or RuntimeException
     * thrown by the constructor body is rethrown unwrapped, so it reaches the caller as is; only
     * checked causes are wrapped in CannotConstruct.
     */
    Object invokeConstructor(Class<?> klass) throws CannotConstruct, IncompleteAnnotations {
        Object obj = null;
        try {
            obj = createObject(klass);
        } catch (InstantiationException ex) {
            throw new CannotConstruct("reflection error: " + ex.getMessage(), ex);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof java.lang.Error) {
                throw (java.lang.Error) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else {
                throw new CannotConstruct("reflection error: " + ex.getMessage(), ex);
            }
        } catch (IllegalAccessException ex) {
            throw new CannotConstruct("access error: " + ex.getMessage(), ex);
        }
        return obj;
    }
    
    /**
     * Describe the annotated constructor of the named class.
     */
    public String displayConstructor(String className) {
        String msg = null;
        try {
            Class<?> cls = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            msg = displayConstructor(cls);
        } catch (ClassNotFoundException ex) {
            msg = "class not found: " + ex.getMessage();
        }
        return msg;
    }

    /**
     * Gives the constructor's toString, or "(none)" when none matches the current number of key
     * values; IncompleteAnnotations can still escape from the search.
     */
    String displayConstructor(Class<?> klass) {
        String msg = null;
        
        AnnotatedConstructor c = findAnnotatedConstructor(klass);
        if (c != null) {
            msg = c.constructor.toString();
        } else {
            msg = "(none)";
        }

        return msg;
    }

    /**
     * The assertion keeps string and object values from being mixed; with assertions disabled the
     * mapping follows the last call.
     */
    public void addKeyValue(String name, String value) {
        assert(m_mapping == Mapping.UNKNOWN || m_mapping == Mapping.STRING): m_mapping;
        m_mapping = Mapping.STRING;
        m_keyValues.put(name, value);
    }

    public void addKeyValue(String name, Object value) {
        assert(m_mapping == Mapping.UNKNOWN || m_mapping == Mapping.OBJECT): m_mapping;
        m_mapping = Mapping.OBJECT;
        m_keyValues.put(name, value);
    }

    private Object createObject(Class<?> cls) throws InstantiationException, IllegalAccessException, InvocationTargetException {
        AnnotatedConstructor ac = findAnnotatedConstructor(cls);
        if (ac == null) {
            return null;
        }
        
        Constructor<?> c = ac.constructor;
        Annotation[][] pa = ac.annotations;
        // Allows non-public constructors to be invoked.
        c.setAccessible(true);
        
        Class<?>[] paramTypes = c.getParameterTypes();
        assert(paramTypes.length == m_keyValues.size()): Arrays.toString(paramTypes) + ":" + m_keyValues;
        
        Object obj = null;
        if (paramTypes.length > 0) {
            Object[] args = new Object[paramTypes.length];

            int aidx = 0;
            // Each KeyField annotation yields the next argument, so parameter i gets the value
            // stored under its annotation's fieldName.
            for(Annotation[] al : pa) {
                for (Annotation a : al) {
                    if (a instanceof KeyField) {
                        assert(aidx < paramTypes.length): aidx + ":" + paramTypes.length;
                        args[aidx] = allocateArg(paramTypes[aidx], (KeyField) a);
                        aidx++;
                    }
                }
            }
            // A field name with no stored value gives a null argument, which for a primitive
            // parameter makes newInstance throw IllegalArgumentException.
            obj  = c.newInstance(args);
        } else {
            obj = c.newInstance();
        }

        return obj;
    }

    /**
     * Returns the first match in getDeclaredConstructors order. For an unannotated constructor it
     * searches superclasses nearest first, but the subclass constructor is still the one invoked,
     * using the parent's annotations.
     */
    private AnnotatedConstructor findAnnotatedConstructor(Class<?> cls) {
        Constructor<?>[] clist = cls.getDeclaredConstructors();
        for (Constructor<?> c : clist) {
            if (isAnnotatedConstructor(c)) {
                return new AnnotatedConstructor(c, c.getParameterAnnotations());
            } else {
                // Use the annotations of a superclass constructor with the same signature.
                for (Class<?> parent = cls.getSuperclass(); parent != null; parent = parent.getSuperclass()) {
                    Constructor<?> plist[] = parent.getDeclaredConstructors();
                    for (Constructor<?> pc : plist) {
                        if (isSameSignature(pc.getParameterTypes(), c.getParameterTypes())) {
                            if (isAnnotatedConstructor(pc)) {
                                return new AnnotatedConstructor(c, pc.getParameterAnnotations());
                            }
                        }
                    }
                }
            }
         }
        return null;
    }

    /**
     * True only when both lists have the same length and the same class at every position.
     */
    private boolean isSameSignature(Class<?>[] params1, Class<?>[] params2) {
        if (params1.length == params2.length) {
            for (int i = 0; i < params1.length; i++) {
                if (params1[i] != params2[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * With two key values, a (String, long) constructor with both parameters annotated matches, a
     * no-argument constructor matches only when no key values were added, and a constructor with
     * one of two annotated throws, even if another constructor would have matched.
     */
    private boolean isAnnotatedConstructor(Constructor<?> c) {
        int count = 0;
        Annotation[][] pa = c.getParameterAnnotations();
        for (Annotation[] al : pa) {
            for (Annotation a : al) {
                if (a instanceof KeyField) {
                    count++;
                }
            }
        }
        Class<?>[] paramTypes = c.getParameterTypes();
        // A partially annotated constructor is an error. With no key values, only a constructor
        // without parameters matches.
        if (count > 0 && paramTypes.length != count) {
            throw new IncompleteAnnotations("Constructor "+ c + " is missing one of more KeyField annotations");
        }
        return count == m_keyValues.size() && paramTypes.length == count;
    }

    /**
     * In OBJECT mode the stored value is passed unchanged. In STRING mode it is parsed by the
     * parameter type: "42" for an int parameter gives 42, and a malformed number throws
     * NumberFormatException.
     */
    private Object allocateArg(Class<?> cls, KeyField kf) {
        Object arg = null;
        if (m_mapping ==  Mapping.OBJECT) {
            arg = m_keyValues.get(kf.fieldName());
        } else {
            assert(m_mapping == Mapping.STRING) : m_mapping;
            String value = (String) m_keyValues.get(kf.fieldName());
            if (value != null) {
                if (cls.equals(String.class)) {
                    arg = value;
                } else if (cls.equals(Long.class) || cls.equals(Long.TYPE)) {
                    arg = Long.valueOf(value);
                } else if (cls.equals(Integer.class) || cls.equals(Integer.TYPE)) {
                    arg = Integer.valueOf(value);
                } else if (cls.equals(Short.class) || cls.equals(Short.TYPE)) {
                    arg = Short.valueOf(value);
                } else if (cls.equals(Character.class) || cls.equals(Character.TYPE)) {
                    // A char parameter takes a string of exactly one character.
                    char[] vChars = value.toCharArray();
                    if (vChars.length == 1) {
                        arg = vChars[0];
                    } else {
                        throw new IllegalArgumentException("Invalid character string '" + value + "'");
                    }
                } else if (cls.equals(Byte.class) || cls.equals(Byte.TYPE)) {
                    arg = Byte.valueOf(value);
                } else if (cls.equals(Float.class) || cls.equals(Float.TYPE)) {
                    arg = Float.valueOf(value);
                } else if (cls.equals(Double.class) || cls.equals(Double.TYPE)) {
                    arg = Double.valueOf(value);
                } else if (cls.equals(Boolean.class) || cls.equals(Boolean.TYPE)) {
                    // Any text other than "true", ignoring case, gives false.
                    arg = Boolean.valueOf(value);
                } else if (cls.isEnum()) {
                    Object[] enums = cls.getEnumConstants();
                    // Enum constants are matched by their toString text, not by ordinal.
                    for (Object e : enums) {
                        String es = e.toString();
                        if (value.equals(es)) {
                            arg = e;
                            break;
                        }
                    }
                    if (arg == null) {
                        throw new IllegalArgumentException("Enumeration " + value + " not found for " + cls);
                    }
                } else if (cls.equals(Date.class)) {
                    // Uses the default locale's date format; text that cannot be parsed leaves the
                    // argument null.
                    DateFormat df = DateFormat.getDateInstance();
                    arg = df.parse(value, new ParsePosition(0));
                } else {
                    throw new IllegalArgumentException("Unknown class " + cls);
                }
            }
        }
        return arg;
    }
}
