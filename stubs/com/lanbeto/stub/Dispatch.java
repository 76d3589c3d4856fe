/*
 * Stand-in for the native engine ("javaservice"): method dispatch. It plays
 * the node that runs the operations the Transformer's wrappers send.
 */
package com.lanbeto.stub;

import com.lanbeto.platform.Any;
import com.lanbeto.platform.AnyBuffer;

final class Dispatch
{
    private Dispatch()
    {
    }

    static Any twoWay(byte[] target, int opTypeId, AnyBuffer parameters)
    {
        throw new UnsupportedOperationException("NativeRuntime.sendTwoWay");
    }

    static void oneWay(byte[] target, int opTypeId, AnyBuffer parameters)
    {
        throw new UnsupportedOperationException("NativeRuntime.sendOneWay");
    }
}
