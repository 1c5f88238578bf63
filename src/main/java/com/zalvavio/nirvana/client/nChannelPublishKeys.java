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
     * @param name
     *            The Channel Key name
     * @param depth
     *            The Channel Key depth
     * @exception nIllegalArgumentException name is null, an empty string or contains a space.
     *                    depth is less then 1
     */
    public nChannelPublishKeys(String name, int depth) throws nIllegalArgumentException
    {
        if (name == null)
        {
            throw new nIllegalArgumentException("Cannot pass null string");
        }
        if (name.equals("\u0000"))
        {
            throw new nIllegalArgumentException("Cannot pass unicode zero");
        }
        if (name.equals(""))
        {
            throw new nIllegalArgumentException("Empty name passed");
        }
        if (name.indexOf(" ") != -1)
        {
            throw new nIllegalArgumentException("Illegal space character found in name");
        }
        if (depth < 1)
        {
            throw new nIllegalArgumentException("depth less than 1");
        }
        this.name = name;
        this.depth = depth;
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
