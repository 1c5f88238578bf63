package com.zalvavio.nirvana.client;

/**
 * Client-side view of channel settings. Every accessor forwards to the wrapped base attributes
 * object, which holds all state.
 */
public class nChannelAttributes
{
    public final static int RELIABLE_TYPE = 1;
    public final static int PERSISTENT_TYPE = 2;
    public final static int MIXED_TYPE = 3;
    public final static int SIMPLE_TYPE = 4;
    
    public final static int CHANNEL_MODE = 100;
    public final static int QUEUE_MODE = 101;
    
    /**
     * Bit flags for channel access rights. The value 3 sets the two lowest bits, so it shares no
     * bit with any other flag here.
     */
    public static final long sAllowNamedAccess = 2048L;
    public static final long sAllowQueuePopAccess = 1024L;
    public static final long sAllowLastEIDAccess = 512L;
    public static final long sAllowPurgeAccess = 128L;
    public static final long sAllowSubscribeAccess = 64L;
    public static final long sAllowPublishAccess = 32L;
    public static final long sAllowFullAccess = 8L;
    public static final long sAllowReadACLAccess = 4L;
    public static final long sAllowManageACLAccess = 3L;
    /**
     * Protected, so subclasses read and write the same underlying attributes.
     */
    protected com.zalvavio.nirvana.base.nChannelAttributes delegate;

    public nChannelAttributes()
    {
        delegate = new com.zalvavio.nirvana.base.nChannelAttributes();
    }
    /**
     * The given object is kept, not copied, so later changes made through either reference are
     * seen by both.
     */
    public nChannelAttributes(com.zalvavio.nirvana.base.nChannelAttributes delegate)
    {
        this.delegate = delegate;
    }
    public void setClusterWide(final boolean clusterWide)
    {
        this.delegate.setExternal(clusterWide);
    }
    public boolean isClusterWide()
    {
        return this.delegate.isExternal();
    }
    public void setDeadEventHandler(final nAbstractChannel channel)
    {
        // Copies the unique id from the other channel's attributes. A null channel throws
        // NullPointerException.
        this.delegate.setCreatedTime(channel.channel.getAttributes().getUniqueId());
    }
    public void setPublishKeys( nChannelPublishKeys[] keys ) 
    {
        this.delegate.setPublishKeys(keys);
    }
    public nChannelPublishKeys[] getPublishKeys()
    {
        return this.delegate.getPublishKeys();
    }
    /**
     * Creates a new instance of nChannelAttributes
     * 
     * @param name Channel name
     * @param maxEvents Maximum amount of events on the channel
     * 
     * @throws nIllegalArgumentException
     */
    public nChannelAttributes(
            String name,
            int maxEvents, long ttl, int type) throws nIllegalArgumentException
    {
        this.delegate = new com.zalvavio.nirvana.base.nChannelAttributes(name, maxEvents,ttl, type);
    }
    public nChannelAttributes(
            String name,
            int maxEvents, long ttl, int type, nRealm realm) throws nIllegalArgumentException
    {
        // The delegate must exist before setRealm runs, because setRealm writes through it.
        this.delegate = new com.zalvavio.nirvana.base.nChannelAttributes(name, maxEvents,ttl, type);
        setRealm(realm);
    }    
    public void setMaxEvents(int maxEvents) throws nIllegalArgumentException
    {
        this.delegate.setCapacity(maxEvents);
    }
    public int getMaxEvents()
    {
        return this.delegate.getCapacity();
    }
    public boolean isExternal()
    {
        return this.delegate.hasRealm();
    }    
    public void setTTL(long maxTTL) throws nIllegalArgumentException
    {
        this.delegate.setTtl(maxTTL);
    }
    public long getTTL()
    {
        return this.delegate.getTtl();
    }
    /**
     * Unique ID for this channel attribute node
     * @param uniqueId
     */
    public void setUniqueId(long uniqueId)
    {
        this.delegate.setUniqueId(uniqueId);
    }
    /**
     * 
     * @return unique ID for this channel attribute node
     */
    public long getUniqueId()
    {
        return this.delegate.getUniqueId();        
    }
    
    public void setRealm( nRealm realm )
    {
        // A null realm clears the delegate's realm. The cast picks the base-type overload.
        if(realm == null)
        {
            delegate.setRealm((com.zalvavio.nirvana.base.nRealm)null);
        }else{
            delegate.setRealm( realm.getRealm() );
        }
    }
    
    public nRealm getRealm()
    {
        // Each call builds a new nRealm wrapper around the delegate's current realm.
        return new nRealm(delegate.getRealm());
    }
    /**
     * Sets the name of the channel or channel node.
     * @param name Channel name
     * 
     * @throws nIllegalArgumentException If it contains illegal parameters
     */
    public void setName(String name) throws nIllegalArgumentException
    {
        this.delegate.setName(name);
    }
    /**
     * Returns the full channel or channel node name.
     * 
     * @return the full channel name
     */
    public String getFullName()  throws nBaseClientException
    {
        return this.delegate.getFullName();
    }
    /**
     * 
     * @return the short name
     */
    public String getName()
    {
        return this.delegate.getName();
    }
    /**
     * Sets the type of channel
     * 
     * @param channelType type of channel
     * 
     * @throws nIllegalArgumentException
     */
    public void setType(int channelType) throws nIllegalArgumentException
    {
        this.delegate.setChannelType( channelType);
    }
    /**
     * Sets the channel mode. (channel or queue)
     * @throws nIllegalArgumentException 
     * 
     */
    public void setChannelMode( int mode ) throws nIllegalArgumentException
    {
        this.delegate.setChannelMode( mode );
    }
    /**
     * @return channel mode
     */
    public int getChannelMode() 
    {
        return this.delegate.getChannelMode();
    }
    /**
     * Return the current channel type
     * 
     * @return the channel type
     */
    public int getType()
    {
        return this.delegate.getChannelType();
    }
    
    /**
     * Equality and ordering are decided entirely by the delegate. A client attributes argument is
     * compared through its own delegate.
     */
    public boolean equals(Object o)
    {
        return this.delegate.equals(o instanceof nChannelAttributes ? ((nChannelAttributes) o).delegate : o);
    }
    public boolean lessThan(Object o)
    {
        return this.delegate.lessThan(o instanceof nChannelAttributes ? ((nChannelAttributes) o).delegate : o);
    }
    public boolean equals( final long uniqueID )
    {
        return this.delegate.equals( uniqueID );
    }
    public boolean lessThan( final long uniqueID )
    {
        return this.delegate.lessThan( uniqueID );
    }
    /**
     * Any exception from the delegate is discarded, so callers get no signal when a name is
     * rejected.
     */
    protected void setNameSafely(String name)
    {
        try
        {
            this.delegate.setName(name);
        }
        catch ( Exception e )
        {
            //NOP
        }
    }
}
