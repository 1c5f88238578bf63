/*
 * Tracks one outstanding request sent on a session: it is keyed by the message id, remembers the
 * thread that created it, and holds the response packet once one is set. The completed flag is
 * read and written only through static helpers.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.Keyed;
import com.zalvavio.nirvana.base.Packet;
import com.zalvavio.nirvana.base.SequencedMessage;

class PendingRequest implements Keyed
{
	private int requestId;
	private SequencedMessage request;
	private Packet response;
	private Thread thread;
	private boolean completed;
	private final nSession session;


	public PendingRequest(nSession session, SequencedMessage message)
	{
	    this.session = session;
	    completed = false;
	    request = message;
		requestId = request.getMessageId();
		thread = Thread.currentThread();
	}

	public SequencedMessage getRequest()
	{
		return request;
	}
	
	/**
	 * Replacing the request leaves requestId as taken from the first message, so lookups keep
	 * using the original key.
	 */
	public void setRequest(SequencedMessage re)
	{
		request=re;
	}
	
	public void setResponse(Packet res)
	{
		response = res;
	}
	
	public Packet getResponse()
	{
		return response;
	}
	
	public boolean equals(long id)
	{
		return (requestId==id);
	}
	
	public boolean lessThan(long id)
	{
		return (requestId<id);
	}

	/**
	 * Accepts either an Integer id or another PendingRequest; any other argument compares as false
	 * here and in equals.
	 */
	public boolean lessThan(Object obj)
	{
		if(obj instanceof Integer)
		{
			Integer integer = (Integer)obj;
			return (requestId<integer.intValue());
		}
		else if(obj instanceof PendingRequest)
		{
			PendingRequest request = (PendingRequest)obj;
			return (requestId<request.requestId);
		}
		else return false;
	}
	
	public boolean equals(Object obj)
	{
		if(obj instanceof Integer)
		{
			Integer integer = (Integer)obj;
			return (requestId==integer.intValue());
		}
		else if(obj instanceof PendingRequest)
		{
			PendingRequest request = (PendingRequest)obj;
			return (requestId==request.requestId);
		}
		else return false;
	}

	static boolean isCompleted(PendingRequest req)
	{
	    return req.completed;
	}

	static boolean setCompleted(PendingRequest req, boolean state)
	{
	    // Returns the state just stored.
	    return req.completed = state;
	}
	
	static Thread getThread(PendingRequest req)
	{
	    return req.thread;
	}
}
