package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;
import com.zalvavio.foundation.RangeVector;
import com.zalvavio.nirvana.client.nNamedObject;

import java.io.IOException;

/**
 * Destination definition
 */
public class DestinationDefinition extends ChannelEvent
{
	/**
	 * Kind values are plain ints. The type field below holds a byte passed in by the caller.
	 */
	public static final int KIND_SIMPLE = 0;
	public static final int KIND_PERSISTENT = 1;
	public static final int KIND_CLUSTERED = 2;
	public static final int KIND_EXTENDED = 3;

	protected String name;
	protected byte type;
	protected long creationTime;
	protected long lastAccess;
	protected long expiry;
	protected boolean persistent;
	protected boolean clusterWide;
	/**
	 * Null means no members; this is sent as a false flag and read back as null.
	 */
	protected RangeVector members = null;
	
    public Packet newInstance() {
		return new DestinationDefinition();
	}
	
    public DestinationDefinition()
    {
    	
    }
    
    public DestinationDefinition(nChannelAttributes attr, byte type, String name, long creationTime, boolean persistent)
    {
        // Defaults are clusterWide false and expiry -1.
        this(attr, type, name, creationTime, persistent, false, -1);
    }
    
    public DestinationDefinition(nChannelAttributes attr, byte type, String name, long creationTime, boolean persistent, boolean clusterWide, long expiry)
    {
    	// Packet type 85. lastAccess and members are not set here.
    	super( EventType.NAMED_SUB_MGR, attr.getUniqueId());
    	this.name = name;
    	this.type = type;
    	this.creationTime = creationTime;
        this.clusterWide = clusterWide;
    	this.persistent = persistent;
        this.expiry = expiry;
    }	
    /**
     * Get the name of the destination
     * @return the name
     */
    public String getName()
    {
    	return name;
    }

    /**
     * Get the creation time of the destination
     * @return the creation time
     */
    public long getCreationTime()
    {
    	return creationTime;
    }
    /**
     * Get the destination type
     * @return the type
     */
    public byte getType()
    {
    	return type;
    }     

    /**
     * Get the last access time
     * @return the last access time
     */
    public long getLastAccess()
    {
    	return lastAccess;
    }    
    /**
     * Get the persistency value
     */
    public boolean isCompressed()
    {
    	// Returns the persistent flag of the destination.
    	return persistent;
    }    
    /**
     * Set the last access time
     * @param i the last access time
     */
    public void setLastAccess(long i)
    {
        lastAccess = i; 
    }
    /**
     * Set named objects vector
     * @param v named objects vector
     */
    public void setMembers(RangeVector v)
    {
    	members = v;
    }
    /**
      @return clusterWide
    */
    public boolean isClusterWide() {
        return clusterWide;
    }
    
    /**
     * @return the first member...
     */
    public nNamedObject getFirstMember()
    {
        // members must be set and must hold at least one element, otherwise this fails.
        return (nNamedObject)members.elementAt(0);
    }    
    /**
     * @return expiry
     */
    public long getExpiry() {
        return expiry;
    }    
    
    /**
     * Get the named object array
     * @return the array of the names
     */
    public nNamedObject[] getMemberArray()
    {
        // Returns a new array each call, or null when no members were set.
        if (members!=null)
        {
            nNamedObject[] ret = new nNamedObject[members.size()];
            for (int i=0;i<members.size();i++)
            {
                ret[i] = (nNamedObject)members.elementAt(i);
            }
            return ret;
        }
        return null;
    }
        
    /**
     * Read the body from the data stream
     * @param in the stream to read
     * @throws IOException any io errors
     * @throws ClassNotFoundException any class errors
     */
	protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException 
	{
		super.readBody( in );

        type = in.readByte();
		name = in.readString();		
		creationTime = in.readLong();
		lastAccess = in.readLong();
		persistent = in.readBoolean();
        // The flag says whether a member list follows. A negative length gives an empty, non-null
        // list.
        if(in.readBoolean())
        {
            int length = in.readInt();
            members = new RangeVector();
            for(int i = 0; i < length; i++)
            {
            	// Arguments are evaluated left to right, matching the write order: name, event id,
            	// value, persistent, cluster wide. This destination becomes the owner of each
            	// handle.
            	members.add(new NamedHandle(this,in.readString(),in.readLong(),in.readLong(),in.readBoolean(), in.readBoolean()));
            }
        }       
        // Expiry and clusterWide come after the member block in both read and write.
        expiry = in.readLong();
        clusterWide = in.readBoolean();
     }
    
    /**
     * Write a DestinationDefinition object instance to the specified stream
     * @param out the stream to write data to
     * @throws IOException any errors
     */
	protected void writeBody(EncodingOutputStream out) throws IOException
	{
		super.writeBody( out );
		
        out.writeByte(type);
		out.writeString(name);
		out.writeLong(creationTime);
		out.writeLong(lastAccess);
		out.writeBoolean(persistent);
        if(members != null)
        {
            out.writeBoolean(true);
            out.writeInt(members.size());
            for(int i = 0; i < members.size(); i++)
            {
                // Every member must be a NamedHandle, otherwise the cast throws. createMember and
                // readBody only add NamedHandle instances.
                NamedHandle mem = (NamedHandle)members.elementAt(i);
                out.writeString(mem.getName());
                out.writeLong(mem.getEID());
                out.writeLong(mem.getValue());
                out.writeBoolean(mem.isPersistent());
                out.writeBoolean(mem.isClusterWide());
            }
        } else
        {
            out.writeBoolean(false);
        }
        out.writeLong(expiry);
        out.writeBoolean(clusterWide);
	}

    public nNamedObject createMember(String name, long eid, long value, boolean persistent, boolean handleGet)
    {
        return new NamedHandle(this,name, eid, value, persistent, handleGet);
    }
    
    /**
     * Sets whether the destination is clusterwide
     * @param clusterWide Sets whether the destination is clusterwide
     */
	public void setClusterWide(boolean clusterWide) {
		this.clusterWide = clusterWide;
	}
}
