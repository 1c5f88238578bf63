package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 * Consumer state
 */
public class ConsumerState extends SequencedMessage
{
	/**
	 * The state values are sent as a plain int; readBody accepts any int, not only these three.
	 */
	public static int STATE_INITIAL = 1;
	public static int STATE_ACTIVE = 2;  
	public static int STATE_CLOSED = 3; 
	private long ownerId;
	private long lastId;
	private int state;   
	   
	public ConsumerState()
	{
		// Every constructor starts in STATE_INITIAL.
		this.state = STATE_INITIAL;
	}

	public ConsumerState( long ownerId )
	{
		super( EventType.IS_COMMITTED );
		this.ownerId = ownerId;
		this.state = STATE_INITIAL;
	}
   
	public ConsumerState(nChannelAttributes attr, long serverId) {
        super(EventType.IS_COMMITTED);
        // Packet type 19. The server id is stored as the owner id.
        this.ownerId = serverId;
		this.state = STATE_INITIAL;
    }
	/**
	 * Is the consumer active
	 * @return true if consumer is active false if not
	 */
	public boolean isActive()
	{
		return state == STATE_ACTIVE;
	}
	/**
	 * Is the consumer closed
	 * @return true if consumer is closed false if not
	 */	
	public boolean isClosed()
	{
		return state == STATE_CLOSED;
	}
	/**
	 * Set the consumer state
	 * @param i the new state
	 */
	public void setState(int i)
	{
		state = i;
	}
	
	public void setId(long l)
	{
		this.ownerId = l;
	}
	/**
	 * Get the consumer/transaction id
	 */
	public long getId()
	{
		// getId and getHolderId return the same owner id.
		return this.ownerId;
	}
	/**
	 * Get the consumer/transaction id
	 */
	public long getHolderId()
	{
		return this.ownerId;
	}
	/**
	 * Get the last id
	 * @return the last id
	 */
	public long getTimeStamp()
	{
		// Returns the last id; setTimeStamp sets the same field.
		return lastId;
	}   

	/**
	 * Get the consumer state
	 * @return the consumer state
	 */
	public int getState()
	{
		return state;
	}   

	/**
	 * Set the last id
	 * @param id the last id
	 */
	public void setTimeStamp(long id)
	{
		this.lastId = id;
	}
	  
	/**
	 * Read the object from the data stream
	 * @param in the stream to read from
	 * @throws IOException any io errors
	 * @throws ClassNotFoundException any class errors
	 */
	protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException 
	{
		super.readBody( in );
		// Order must match writeBody: owner id, last id, then state.
		this.ownerId = in.readLong();
		this.lastId = in.readLong();
		this.state = in.readInt();
	}
		
	/**
	 * Write this object to the specified stream
	 * @param out the stream to write data to
	 * @throws IOException any errors
	 */
	protected void writeBody(EncodingOutputStream out) throws IOException
	{	
		super.writeBody( out );
		out.writeLong(this.ownerId);
		out.writeLong(this.lastId);
		out.writeInt(this.state);
	}
	
	public Packet newInstance() {
		return new ConsumerState();
	}

}
