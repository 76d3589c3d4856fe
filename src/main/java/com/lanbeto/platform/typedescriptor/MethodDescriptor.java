/*
 * Describes a method by name and signature, together with its async isolation setting, pinned and
 * implementation flags, operation domain and type ids, and its parameter list. Callers fill all of
 * these public fields after construction.
 */
package com.lanbeto.platform.typedescriptor;

public class MethodDescriptor extends BaseDescriptor
{
    public MethodDescriptor(String name,String signature) {
        super(name,signature);
    }

    /**
     * Any non-null isolation string, even an empty one, makes the method async.
     */
    public boolean isAsync() {
        return m_asyncIsolation != null;
    }

    public String toString(){
        StringBuilder output = new StringBuilder();
        output.append(super.toString());

        output.append("jbaImpl: ").append(m_jbaImpl).append('\n');
        output.append("asyncIsolation: ").append(m_asyncIsolation).append('\n');
        output.append("pinned: ").append(m_pinned).append('\n');
        output.append("opDomainId: ").append(m_opDomainId).append('\n');
        output.append("opTypeId: ").append(m_opTypeId).append('\n');

        output.append("params: (");
        // m_paramList must be assigned before toString runs, since iterating a null array throws
        // NullPointerException; each parameter prints through BaseDescriptor's toString.
        for (ParamDescriptor p : m_paramList) {
            output.append(p).append(',');
        }
        output.append(")\n");
        return output.toString();
    }

    public java.lang.String m_asyncIsolation;
    public boolean m_pinned;
    public int m_opDomainId;
    public int m_opTypeId;
    public ParamDescriptor m_paramList[];
    public boolean m_jbaImpl;
}
