/*
 * Stand-in for the commercial HTTP client library's user/password credential; not the real
 * library. Written from its callers in com.zalvavio.foundation.drivers.jdk.
 */
package com.oaklandsw.http;

/**
 * A user name and password, used for Basic and Digest challenges.
 */
public class UserCredential extends Credential
{
    private String user;
    private String password;

    public UserCredential()
    {
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }
}
