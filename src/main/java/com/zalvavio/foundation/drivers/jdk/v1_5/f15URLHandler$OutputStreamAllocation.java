package com.zalvavio.foundation.drivers.jdk.v1_5;

import java.io.IOException;
import java.security.PrivilegedAction;

/**
 * Allocates the output stream of the handler's connection, if not already allocated, as security allows
 */
public class f15URLHandler$OutputStreamAllocation implements PrivilegedAction
{
    final f15URLHandler handler;

    public f15URLHandler$OutputStreamAllocation(f15URLHandler h){ handler = h;}

    public Object run(){
        try
        {
            if (f15URLHandler.getOutputStream(handler) == null)
                f15URLHandler.setOutputStream(handler, f15URLHandler.getConnection(handler).getOutputStream());
        }
        catch (IOException e)
        {
            return e;
        }
        return null;
    }
}
