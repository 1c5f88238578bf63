package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.client.nNamedObject;

class NamedHandle extends nNamedObject
{
    /**
     * Held as given and never reassigned.
     */
    private final DestinationDefinition owner;

    public NamedHandle(DestinationDefinition owner, String channel, long key, long offset, boolean closed, boolean removed)
    {
        super(channel, key,offset,closed,removed);
        this.owner = owner;
    }
    
    public long getValue()
    {
        // Returns the value field inherited from nNamedObject.
        return this.value;
    }

}
