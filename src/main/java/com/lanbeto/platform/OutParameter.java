package com.lanbeto.platform;

/**
 * Java POJO wrapper for an IDL out parameter:
 *
 *<pre>
 *    // IDL
 *    interface cls
 *    {
 *         void op(out uint par);
 *    }
 *
 *    // Java
 *    class MyClass {
 *
 *         //Default constructor
 *         public MyClass() {}
 *
 *         // Methods
 *         public void op(OutParameter<Integer> par)
 *         {
 *             par.setValue(10);
 *         }
 *     }
 *</pre>
 */
@Deprecated
public final class OutParameter<T>  extends Parameter<T> 
{
    /**
     * Constructor for a parameter.
     */
    public OutParameter() 
    {
    }

    /**
     * Constructor for a parameter. You should _not_ call this.
     * @param value the value of the parameter
     */
    public OutParameter(final T value)
    {
        // Stores the initial value in Parameter. The no-argument constructor leaves it null, so
        // getValue returns null until setValue is called.
        super(value);
    }
}
