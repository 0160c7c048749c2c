package com.ibm.jsse;

/**
 * The settings of one side of a connection: 0 client, 1 server.
 */
final class RoleConfig
{

    int role;

    void setRole(int role)
    {
        this.role = role;
    }
}
