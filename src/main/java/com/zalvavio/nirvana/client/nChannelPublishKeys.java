package com.zalvavio.nirvana.client;

/**
 * A channel publish keys structure holding a key name and depth.
 */
public class nChannelPublishKeys
{
    /**
     * The key name
     */
    String name = null;

    /**
     * The key depth
     */
    int depth = -2;

    /**
     * Constructor for the Channel publish keys structure
     * 
     * @param n
     *            The Channel Key name
     * @param d
     *            The Channel Key depth
     * @exception nIllegalArgumentException n is null, an empty string or contains a space.
     *                    d is less then 1
     */
    public nChannelPublishKeys(String n, int d) throws nIllegalArgumentException
    {
        if (n == null)
        {
            throw new nIllegalArgumentException("Cannot pass null string");
        }
        if (n.equals("\u0000"))
        {
            throw new nIllegalArgumentException("Cannot pass unicode zero");
        }
        if (n.equals(""))
        {
            throw new nIllegalArgumentException("Empty name passed");
        }
        if (n.indexOf(" ") != -1)
        {
            throw new nIllegalArgumentException("Illegal space character found in name");
        }
        if (d < 1)
        {
            throw new nIllegalArgumentException("depth less than 1");
        }
        name = n;
        depth = d;
    }

    /**
     * Protected constructor for default key
     * 
     */
    protected nChannelPublishKeys()
    {

    }

    /**
     * return the key name
     * 
     * @return The key Name
     */
    public String getName()
    {
        return name;
    }

    /**
     * return the key depth
     * 
     * @return the depth
     */
    public int getDepth()
    {
        return depth;
    }

}
