package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.RangeVector;
import com.zalvavio.foundation.drivers.Endpoint;

import java.util.Vector;

/**
 * The nRealm object repreents the attributes of a Nirvana Realm Node.
 * 
 * 
 */
public class nRealm
{
    /**
     * All accessors delegate to this wrapped base realm. The name setters turn any failure into
     * nIllegalArgumentException.
     */
    protected com.zalvavio.nirvana.base.nRealm realm;

    /**
     * Create empty realm node
     */
    public nRealm()
    {
        realm = new com.zalvavio.nirvana.base.nRealm();
    }

    /**
     * Create a Realm Node object that can be used to perform Realm related
     * operations.
     * 
     * @param name the name of the Realm Node
     * @param protocols the definition of the protocols that the Realm Node will
     *            support
     * @throws nIllegalArgumentException Thrown if any of the fields are incorrect
     */
    public nRealm(String name, String[] protocols) throws nIllegalArgumentException
    {
        try
        {
            realm = new com.zalvavio.nirvana.base.nRealm(name, protocols);
        }
        catch (Exception ex)
        {
            // Only the message is kept. The original exception type is not carried over.
            throw new nIllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * Create a Realm Node object that can be used to perform Realm related
     * operations.
     * 
     * @param name the name of the Realm Node
     * @param connections the definition of the driver configuration and other
     *            constraints
     * @throws nIllegalArgumentException Thrown if any of the fields are incorrect
     */
    public nRealm(String name, RangeVector connections) throws nIllegalArgumentException
    {
        try
        {
            realm = new com.zalvavio.nirvana.base.nRealm(name, connections);
        }
        catch (Exception ex)
        {
            throw new nIllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * Return the list of protocols (String representation of Endpoint objects)
     * for this Realm Node
     * 
     * @return connections Vector string of protocols
     */

    public Vector getConnections()
    {
        // Each call builds a new Vector of strings, so changes to the result do not reach the
        // realm.
        Vector v = new Vector();
        Vector endpoints = realm.getDrivers();
        for (int i=0;i<endpoints.size();i++)
        {
            v.addElement(endpoints.elementAt(i).toString());
        }
        return v;
    }

    /**
     * Return the name of this Realm Node
     * 
     * @return nameVal String Name of the Realm Node
     */
    public String getNameVal()
    {
        // This is identical to getName; both read the base realm's name.
        return realm.getName();
    }

    /**
     * Return the name of this Realm Node
     * 
     * @return nameVal String Name of the Realm Node
     */
    public String getName()
    {
        return realm.getName();
    }

    /**
     * Set the name of the realm
     *   
     * @param name the name of the realm
     * @throws nIllegalArgumentException Thrown if the name is incorrect
     */
    public void setNameVal(String name) throws nIllegalArgumentException
    {
        try
        {
            // This is identical to setName.
            realm.setName(name);
        }
        catch (Exception ex)
        {
            throw new nIllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * Set the name of the realm
     * 
     * @param name the name of the realm
     * @throws nIllegalArgumentException Thrown if the name is incorrect
     */
    public void setName(String name) throws nIllegalArgumentException
    {
        try
        {
            realm.setName(name);
        }
        catch (Exception ex)
        {
            throw new nIllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * Return the mount point for this Realm Node
     * 
     * @return name String representation of the mount point
     */

    public String getMountPoint()
    {
        return realm.getMountPoint();
    }

    /**
     * Set the mount point of the Realm Node; a null mount point is ignored
     * 
     * @param mount The mount point to set
     * @throws nIllegalArgumentException Thrown if the mount point is incorrect
     */
    public void setMountPoint(String mount) throws nIllegalArgumentException
    {
        // A null mount is ignored and the previous mount point stays. Unlike the name setters,
        // failures from the base setMountPoint are not wrapped here.
        if (mount == null)
            return;

        realm.setMountPoint(mount);
    }

    /**
     * Returns a string array representing the connections to the realm server
     * 
     * @return an array of connection strings, or null if there are none
     */
    public String[] getProtocols()
    {
        // This returns null, not an empty array, when there are no drivers. getConnections returns
        // an empty Vector in that case.
        String[] protocols = null;
        Vector vProtocols = realm.getDrivers();
        if (vProtocols.size() > 0)
        {
            protocols = new String[vProtocols.size()];

            for (int i = 0; i < vProtocols.size(); i++)
            {
                // Each driver is cast to Endpoint, so a non-Endpoint element would throw
                // ClassCastException.
                protocols[i] = ((Endpoint) vProtocols.elementAt(i)).toString();
            }
        }
        return (protocols);
    }

    /**
     * This keeps a reference to the given base realm without copying it, so changes made through
     * either object are shared.
     */
    protected nRealm(com.zalvavio.nirvana.base.nRealm realm)
    {
        this.realm = realm;
    }

    protected com.zalvavio.nirvana.base.nRealm getRealm()
    {
        return (realm);
    }
}
