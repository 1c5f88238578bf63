/*
 * Named object that also keeps the DestinationDefinition it belongs to and exposes the inherited
 * value field through getValue; all other arguments go to nNamedObject.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.client.nNamedObject;

class NamedHandle extends nNamedObject
{
    private final DestinationDefinition owner;

    public NamedHandle(DestinationDefinition owner, String name, long id, long value, boolean persistent, boolean clusterWide)
    {
        super(name, id,value,persistent,clusterWide);
        this.owner = owner;
    }
    
    public long getValue()
    {
        return this.value;
    }

}
