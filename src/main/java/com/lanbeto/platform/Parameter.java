package com.lanbeto.platform;

/**
 * Java POJO wrapper for an IDL parameter.
 * Parameter sub-classes should be used for all out or inout types.
 * Parameter sub-classes should not be needed for in-types.
 *
 *<pre>
 *    // IDL
 *    interface cls
 *    {
 *         void op(out uint par);
 *    }
 *
 *     // Java
 *     class MyClass {
 *
 *         //Default constructor
 *         public MyClass() {}
 *
 *         // Methods
 *         public void op(Parameter<Integer> par)
 *         {
 *             par.setValue(10);
 *         }
 *     }
 *</pre>
 */

@Deprecated
public class Parameter<T> 
{
    /**
     * Starts as null. Every typed getter below maps null to false or zero; for example,
     * getIntValue returns 0 before any set.
     */
    private T value = null;

    /**
     * Constructor for a parameter.
     */
    public Parameter()
    {
    }

    /**
     * Constructor for a parameter. You should _not_ call this.
     * @param value the value of the parameter
     */
    public Parameter(final T value)
    {
        this.value = value;
    }

    /**
     * Returns the value of the parameter.
     * @return value of the parameter
     */
    public T getValue()
    {
        return value;
    }

    /**
     * Sets the value of the parameter.
     * @param value value to set the parameter to.
     */
    public void setValue(final T value)
    {
        this.value = value;
    }
    
    /**
     * Returns the value of the parameter as a string.
     * @return value of the parameter
     */
    public String toString()
    {
        return String.valueOf(value);
    }

    /**
     * Returns the boolean value of the parameter.
     * @return boolean value 
     */
    protected boolean getBooleanValue()
    {
        // The cast throws ClassCastException if the stored value is not a Boolean, so each typed
        // getter requires T to match its box type.
        Boolean b  = (Boolean)getValue();
        // A null value reads as false, not as an exception.
        return b != null ?  b.booleanValue() : false;
    }
    
    /**
     * Set the boolean value of the parameter.
     * @param value value to set the parameter
     */
    protected void setBooleanValue(final boolean value)
    {
        Boolean bValue = value;
        // The cast to T is unchecked under erasure, so storing a Boolean in a Parameter of another
        // type is not caught here. The mismatch only shows up as a ClassCastException at a later
        // typed read.
        setValue((T)bValue);
    } 
    
    /**
     * Returns the byte value of the parameter.
     * @return byte value 
     */
    protected byte getByteValue()
    {
        Byte b  = (Byte)getValue();
        // Null reads as 0, the same rule used by the char, short, int, long, float and double
        // getters.
        return b != null ?  b.byteValue() : 0;
    }
    
    /**
     * Set the byte value of the parameter.
     * @param value value to set the parameter
     */
    protected void setByteValue(final byte value)
    {
        Byte bValue = value;
        setValue((T)bValue);
    } 
    
    /**
     * Returns the char value of the parameter.
     * @return char value 
     */
    protected char getCharValue()
    {
        Character b  = (Character)getValue();
        // Zero here is the char with code 0, not the digit character.
        return b != null ?  b.charValue() : 0;
    }
    
    /**
     * Set the char value of the parameter.
     * @param value value to set the parameter
     */
    protected void setCharValue(final char value)
    {
        Character bValue = value;
        setValue((T)bValue);
    } 
    
    /**
     * Returns the short value of the parameter.
     * @return short value 
     */
    protected short getShortValue()
    {
        Short b  = (Short)getValue();
        return b != null ?  b.shortValue() : 0;
    }
    
    /**
     * Set the short value of the parameter.
     * @param value value to set the parameter
     */
    protected void setShortValue(final short value)
    {
        Short bValue = value;
        setValue((T)bValue);
    } 
    
    /**
     * Returns the int value of the parameter.
     * @return int value 
     */
    protected int getIntValue()
    {
        Integer b  = (Integer)getValue();
        return b != null ?  b.intValue() : 0;
    }
    
    /**
     * Set the int value of the parameter.
     * @param value value to set the parameter
     */
    protected void setIntValue(final int value)
    {
        Integer bValue = value;
        setValue((T)bValue);
    } 
 
    /**
     * Returns the long value of the parameter.
     * @return long value 
     */
    protected long getLongValue()
    {
        Long b  = (Long)getValue();
        return b != null ?  b.longValue() : 0;
    }
    
    /**
     * Set the long value of the parameter.
     * @param value value to set the parameter
     */
    protected void setLongValue(final long value)
    {
        Long bValue = value;
        setValue((T)bValue);
    } 
    
    /**
     * Returns the float value of the parameter.
     * @return float value 
     */
    protected float getFloatValue()
    {
        Float b  = (Float)getValue();
        return b != null ?  b.floatValue() : 0;
    }
    
    /**
     * Set the float value of the parameter.
     * @param value value to set the parameter
     */
    protected void setFloatValue(final float value)
    {
        Float bValue = value;
        setValue((T)bValue);
    } 
    /**
     * Returns the double value of the parameter.
     * @return double value 
     */
    protected double getDoubleValue()
    {
        Double b  = (Double)getValue();
        return b != null ?  b.doubleValue() : 0;
    }
    
    /**
     * Set the double value of the parameter.
     * @param value value to set the parameter
     */
    protected void setDoubleValue(final double value)
    {
        Double bValue = value;
        setValue((T)bValue);
    } 
    
    /**
     * Get a parameter of type Object or String.
     * @return the object
     */
    protected Object getObjectValue()
    {
        if (value instanceof String && value == null)
        {
            return "";
        }

        return value;
    }
    
    /**
     * Set the object value of the parameter.
     * @param value value to set the parameter
     */
    protected void setObjectValue(final Object value)
    {
        // Unchecked cast, as in the typed setters; any Object is accepted.
        setValue((T)value);
    } 
}
