package com.ibm.jsse;

import java.security.PrivilegedAction;

/**
 * Reads the JSSE debug property.
 */
final class DebugPropertyAction implements PrivilegedAction
{

    public Object run()
    {
        return System.getProperty("javax.net.debug");
    }
}
