package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;
import com.zalvavio.nirvana.client.nJoinInformation;

import java.io.IOException;
import java.util.ArrayList;

public class JoinInfoReply extends ChannelEvent
{   
	private nJoinInformation[] joinInfos;
	   
	public JoinInfoReply()
	{
	}

	public JoinInfoReply(  nChannelAttributes attr )
	{
		// Packet type 29.
		super( EventType.GET_JOIN, attr.getUniqueId());
	}

	/**
	 * @return the joinInfos
	 */
	public nJoinInformation[] getJoinInfos() {
		return joinInfos;
	}

	/**
	 * @param joinInfos the joinInfos to set
	 */
	public void setJoinInfos(nJoinInformation[] joinInfos) {
		this.joinInfos = joinInfos;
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
		
		// The boolean tells whether an array follows. When it is false, joinInfos is left as it
		// was, which is null for a fresh instance.
		if (in.readBoolean())
		{
			int j = in.readInt();
			// A negative count is rejected before anything is allocated.
			if (j < 0)
			{
				throw new IOException("Invalid join information count: " + j);
			}
			
			ArrayList infos = new ArrayList();
			
			for (int i=0;i<j;i++)
			{	
				// Java evaluates constructor arguments left to right, so the reads match the write
				// order: destination, hop count, selector, source flag, last event id.
				nJoinInformation ji = new nJoinInformation(in.readString(), in.readInt(), in.readString(), in.readBoolean(), in.readLong());
				infos.add(ji);
			}
			
			this.joinInfos = (nJoinInformation[]) infos.toArray(new nJoinInformation[infos.size()]);
		}
	}
	
	/**
	 * Write this object to the specified stream
	 * @param out the stream to write data to
	 * @throws IOException any errors
	 */
	protected void writeBody(EncodingOutputStream out) throws IOException
	{
		super.writeBody( out );
		
		if (this.joinInfos==null)
		{
			out.writeBoolean(false);
		}
		else
		{
			// An empty array is sent as true with count 0 and reads back as an empty array, not as
			// null.
			out.writeBoolean(true);
			
			out.writeInt(this.joinInfos.length);
			
			for ( int i = 0; i< this.joinInfos.length; i++)
			{
				out.writeString(this.joinInfos[i].getDestination());
				out.writeInt(this.joinInfos[i].getHopCount());
				out.writeString(this.joinInfos[i].getSelector());
				out.writeBoolean(this.joinInfos[i].isSource());
				out.writeLong(this.joinInfos[i].getLastEID());
			}
		}
	}
	
	public Packet newInstance() {
		return new JoinInfoReply();
	}

}
