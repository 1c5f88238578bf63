package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.base.ChannelStatusReply;
import com.zalvavio.nirvana.base.ConnectionListener;
import com.zalvavio.nirvana.base.ContainerEvent;
import com.zalvavio.nirvana.base.DelJoin;
import com.zalvavio.nirvana.base.DestinationDefinition;
import com.zalvavio.nirvana.base.EventBatchReply;
import com.zalvavio.nirvana.base.JoinInfoReply;
import com.zalvavio.nirvana.base.JoinRequestEvent;
import com.zalvavio.nirvana.base.NamedRangeEvent;
import com.zalvavio.nirvana.base.Packet;
import com.zalvavio.nirvana.base.SecurityException;
import com.zalvavio.nirvana.base.SequenceOffsetMessage;
import com.zalvavio.nirvana.base.SequencedEvent;
import com.zalvavio.nirvana.base.SubscriptionEvent;
import com.zalvavio.nirvana.base.TextCountMessage;
import com.zalvavio.nirvana.base.TimestampFlagEvent;
import com.zalvavio.nirvana.base.ValueResetEvent;
import com.zalvavio.nirvana.base.nChannelQueue;
import com.zalvavio.nirvana.base.nClientChannelList;
import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * The nChannelImpl object implements a generic Channel that can be inherited for each of the channel 
 * types that Nirvana supports. It handles the communication to the server and the processing of the messages.
 * It contains the generic aspects of channel subscription and publication, joining channels and setting up 
 * connection listener. 
 */
public class nChannelImpl extends nChannelQueue
{
	protected int flags = 0;
	protected String channelName2 = null;
	protected int channelType;
	protected long lastEventId2;
	/**
	 * Filled lazily by the subscription and named-object methods. The connection-listener methods
	 * look the list up afresh instead.
	 */
	protected nClientChannelList channelList = null;
	protected nSession session = null;
	

	/**
	 * Channel constructor, used by each channel type
	 * 
	 * @param attributes the channel attributes that are used to configure this channel 
	 * @param session the session the channel belongs to
	 * 
	 * @throws nIllegalArgumentException if the session or channel attributes are null 
	 */
	protected nChannelImpl(com.zalvavio.nirvana.base.nChannelAttributes attributes, nSession session) throws nIllegalArgumentException
	{
		if (attributes == null)
		{
			throw new nIllegalArgumentException("Invalid Channel Attributes : null");
		}
		if (session == null)
		{
			throw new nIllegalArgumentException("Invalid Session : null");
		}
		
		// The channel builds its own attributes object from the supplied one, so it does not keep
		// the caller's instance.
		this.attributes = new com.zalvavio.nirvana.base.nChannelAttributes(attributes.getName(), attributes.getCapacity(), attributes.getTtl(), attributes.getChannelType());
		this.attributes.setUniqueId(attributes.getUniqueId());
		this.attributes.setPublishKeys(attributes.getPublishKeys());
		this.attributes.setChannelMode(attributes.getChannelMode());
		this.attributes.setExternal(attributes.isExternal());
		
		// channelName2 and channelType take the same values passed as the first and fourth
		// arguments of the attributes constructor above.
		this.channelName2 = attributes.getName();
		this.channelType = attributes.getChannelType();
		this.session = session;
	}
	
	/**
	 * Sends an RT request to the server
	 * @param pkt the packet to send
	 * @param timeout the timeout for the request
	 * @return the response packet
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nRequestTimedOutException if the RT request times out
	 */
	protected Packet sendRequest(Packet pkt, long timeout) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{
		return session.sendRequest(pkt, timeout);
	}
	
	/**
	 * Sends an RT request to the server using the default request timeout
	 * @param pkt the packet to send
	 * @return the response packet
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nRequestTimedOutException if the RT request times out
	 */
	protected Packet sendRequest(Packet pkt) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{
		return session.sendRequest(pkt);
	}
	
	/**
	 * @return a new wrapper around the channel attributes
	 */
	protected nChannelAttributes getAttributes()
	{
		// Callers get a new wrapper each time around the same delegate, so a field set on it, such
		// as the realm a join sets on its source, changes this channel's own attributes.
		return new nChannelAttributes(attributes);
	}
	

	/**
	 * Gets the last event id of the channel
	 * @return the last event id
	 * @throws nSecurityException if there is a security exception on the server relating to this action
	 * @throws nChannelNotFoundException if the channel doesn't exist
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 * @throws nUnexpectedResponseException if the response contains an unexpected event
	 */
	protected long getLastEid() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException,nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		// getSubscriberCount sends the same request and reads the count instead of the sequence.
		// Needing both values takes two round trips.
		Packet pkt = sendRequest(new SequenceOffsetMessage(attributes));  
		if(pkt instanceof SequenceOffsetMessage)
		{
			SequenceOffsetMessage msg = (SequenceOffsetMessage)pkt;
			return msg.getSequence();
		}
		else if(pkt instanceof SecurityException)
		{
			SecurityException se = (SecurityException)pkt;
			throw new nSecurityException(se.getMessage());	
		}
		else if(pkt instanceof TextCountMessage)
		{
			TextCountMessage msg = (TextCountMessage)pkt;
			// Error codes other than channel-not-found fall through to
			// nUnexpectedResponseException.
			nBaseClientException e = nExceptionFactory.createException(msg.getCount(), msg.getText());
			if(e instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException)e;
			}
		}
		throw new nUnexpectedResponseException("getLastEID");
	}
	
	
	/**
	 * Deletes a named object
	 * @param member the named object to delete
	 * @throws nSecurityException if there is a security exception on the server relating to this action
	 * @throws nChannelNotFoundException if the channel doesn't exist
	 * @throws nNameDoesNotExistException if the named object doesn't exist
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 * @throws nUnexpectedResponseException if the response contains an unexpected event
	 */
	protected void deleteNamedObject(nNamedObject member) throws nSecurityException, nChannelNotFoundException, nNameDoesNotExistException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		// No SecurityException branch exists here, so a security reply ends in
		// nUnexpectedResponseException.
		DestinationDefinition dest = new DestinationDefinition(attributes, (byte) 1, null, session.baseId, false);
		dest.setLastAccess(member.id);
		Packet response = sendRequest(dest);
		if (response instanceof DestinationDefinition)
		{
			return;
		}
		else if (response instanceof TextCountMessage)
		{
			TextCountMessage m = (TextCountMessage) response;
			nBaseClientException e = nExceptionFactory.createException(m.getCount(), m.getText());
			if (e instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException) e;
			}
			else if (e instanceof nNameDoesNotExistException)
			{
				throw (nNameDoesNotExistException) e;
			}
		}
		throw new nUnexpectedResponseException("delNamedObject");
	}
	
	/**
	 * Unbinds a named object
	 * @param member the named object to unbind
	 * @throws nSecurityException if there is a security exception on the server relating to this action
	 * @throws nChannelNotFoundException if the channel doesn't exist
	 * @throws nNameDoesNotExistException if the named object doesn't exist
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 * @throws nUnexpectedResponseException if the response contains an unexpected event
	 */
	protected void unbindNamedObject(nNamedObject member) throws nSecurityException, nChannelNotFoundException, nNameDoesNotExistException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		DestinationDefinition dest = new DestinationDefinition(attributes, (byte) 3, null, session.baseId, false);
		dest.setLastAccess(member.id);
		Packet response = sendRequest(dest);
		if (response instanceof DestinationDefinition)
		{
			return;
		}
		else if (response instanceof TextCountMessage)
		{
			TextCountMessage m = (TextCountMessage) response;
			nBaseClientException e = nExceptionFactory.createException(m.getCount(), m.getText());
			if (e instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException) e;
			}
			else if (e instanceof nNameDoesNotExistException)
			{
				throw (nNameDoesNotExistException) e;
			}
		}
		throw new nUnexpectedResponseException("delNamedObject");
	}
	

	/**
	 * Creates a named object on a channel
	 * @param name the name of the object
	 * @param simple is the object a simple object
	 * @param clusterWide is the object cluster wide
	 * @param lastAccess the last access time for the object
	 * @return the named object from the creation response
	 * @throws nSecurityException if there is a security exception on the server relating to this action
	 * @throws nChannelNotFoundException if the channel doesn't exist
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 * @throws nUnexpectedResponseException if the response contains an unexpected event
	 * @throws nNameAlreadyBoundException if the object name already exists
	 */
	protected nNamedObject createNamedObject(String name, boolean simple, boolean clusterWide, long lastAccess) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nNameAlreadyBoundException
	{
		// Fills the cached channel list if it is still unset, before the request is made.
		if (this.channelList == null)
		{
			this.channelList = session.getChannelList(attributes.getUniqueId());
		}
		// session.baseId is sent with the create request, while lookups below send 0.
		Packet response = sendRequest(new DestinationDefinition(attributes, (byte) 0, name, session.baseId, simple, clusterWide, lastAccess));
		if (response instanceof DestinationDefinition)
		{
			return ((DestinationDefinition) response).getFirstMember();
		}
		else if (response instanceof SecurityException)
		{
			SecurityException se = (SecurityException) response;
			throw new nSecurityException(se.getMessage());
		}
		else if (response instanceof TextCountMessage)
		{
			TextCountMessage m = (TextCountMessage) response;
			nBaseClientException e = nExceptionFactory.createException(m.getCount(), m.getText());
			if (e instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException) e;
			}
			else if (e instanceof nNameAlreadyBoundException)
			{
				throw (nNameAlreadyBoundException) e;
			}
		}
		throw new nUnexpectedResponseException("createNamedObject");
	}
	
	/**
	 * Looks up a named object on a channel
	 * @param name the name of the object
	 * @return the first named object of the response, or null if there is none
	 * @throws nSecurityException if there is a security exception on the server relating to this action
	 * @throws nChannelNotFoundException if the channel doesn't exist
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 * @throws nUnexpectedResponseException if the response contains an unexpected event
	 * @throws nNameDoesNotExistException if the object name doesn't exist
	 */
	protected nNamedObject lookupNamedObject(String name) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nNameDoesNotExistException
	{
		Packet response = sendRequest(new DestinationDefinition(attributes, (byte) 2, name, 0L, false));
		if (response instanceof DestinationDefinition)
		{
			nNamedObject[] members = ((DestinationDefinition) response).getMemberArray();
			// A null member array yields null rather than an exception.
			if (members != null)
			{
				return members[0];
			}
			else
			{
				return null;
			}
		}
		else if (response instanceof SecurityException)
		{
			SecurityException se = (SecurityException) response;
			throw new nSecurityException(se.getMessage());
		}
		else if (response instanceof TextCountMessage)
		{
			TextCountMessage m = (TextCountMessage) response;
			nBaseClientException e = nExceptionFactory.createException(m.getCount(), m.getText());
			if (e instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException) e;
			}
			else if (e instanceof nNameDoesNotExistException)
			{
				throw (nNameDoesNotExistException) e;
			}
		}
		throw new nUnexpectedResponseException("createNamedObject");
	}

	/**
	 * Returns all named objects on the channel
	 * @return an array of the objects
	 * @throws nSecurityException if there is a security exception on the server relating to this action
	 * @throws nChannelNotFoundException if the channel doesn't exist
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 * @throws nUnexpectedResponseException if the response contains an unexpected event
	 */
	protected nNamedObject[] getNamedObjects() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		// This is the same request as lookupNamedObject but with a null name, and the whole member
		// array is returned, which may be null.
		Packet response = sendRequest(new DestinationDefinition(attributes, (byte) 2, null, 0L, false));
		if(response instanceof DestinationDefinition)
		{
			DestinationDefinition dest = (DestinationDefinition) response;
			return dest.getMemberArray();
		}
		else if (response instanceof SecurityException)
		{
			SecurityException se = (SecurityException) response;
			throw new nSecurityException(se.getMessage());
		}
		else if (response instanceof TextCountMessage)
		{
			TextCountMessage m = (TextCountMessage) response;
			nBaseClientException e = nExceptionFactory.createException(m.getCount(), m.getText());
			if (e instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException) e;
			}
		}
		throw new nUnexpectedResponseException("getNamedObject");
	}
	
	/**
	 * Peeks into the queue using a context object 
	 * @param context the supplied context object
	 * @return the results of the peek
	 * @throws nSecurityException if there is a security exception on the server relating to this action
	 * @throws nChannelNotFoundException if the channel doesn't exist
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 * @throws nUnexpectedResponseException if the response contains an unexpected event
	 */
	protected EventBatchReply peekQueue(nQueuePeekContext context) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		// The peek window comes entirely from the context: index, window size, more flag and
		// selector.
		Packet pkt = sendRequest(new EventBatchReply(attributes, context.getIndex(), context.getWindowSize(), context.hasMore(), context.getSelector()));
		if(pkt instanceof EventBatchReply)
		{
			return (EventBatchReply)pkt;
		}
		else if(pkt instanceof SecurityException)
		{
			SecurityException se = (SecurityException)pkt;
			throw new nSecurityException(se.getMessage());	
		}
		else if(pkt instanceof TextCountMessage)
		{
			TextCountMessage m = (TextCountMessage)pkt;
			nBaseClientException e = nExceptionFactory.createException(m.getCount(), m.getText());
			if(e instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException)e;
			}
		}
		throw new nUnexpectedResponseException("peekQueue");	
	}


	/**
	 * Gets a basic stats object for a queue channel 
	 * @return the details of the queue
	 * @throws nSecurityException if there is a security exception on the server relating to this action
	 * @throws nChannelNotFoundException if the channel doesn't exist
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 * @throws nUnexpectedResponseException if the response contains an unexpected event
	 */
	protected nQueueDetails getQueueDetails() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		Packet pkt = sendRequest(new ChannelStatusReply(attributes)); 
		if(pkt instanceof ChannelStatusReply)
		{
			ChannelStatusReply stats = (ChannelStatusReply)pkt;
			return new nQueueDetails(stats);
		}
		else if(pkt instanceof SecurityException)
		{
			SecurityException se = (SecurityException)pkt;
			throw new nSecurityException(se.getMessage());	
		}
		else if(pkt instanceof TextCountMessage)
		{
			TextCountMessage m = (TextCountMessage)pkt;
			nBaseClientException e = nExceptionFactory.createException(m.getCount(), m.getText());
			if(e instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException)e;
			}
		}
		throw new nUnexpectedResponseException("getQueueDetails");
	}


	/**
	 * Get the subscriber count for the channel
	 * @return the number of subscribers
	 * @throws nSecurityException if there is a security exception on the server relating to this action
	 * @throws nChannelNotFoundException if the channel doesn't exist
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 * @throws nUnexpectedResponseException if the response contains an unexpected event
	 */
	protected int getSubscriberCount() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		Packet pkt = sendRequest(new SequenceOffsetMessage(attributes));  
		if(pkt instanceof SequenceOffsetMessage)
		{
			SequenceOffsetMessage msg = (SequenceOffsetMessage)pkt;
			return msg.getCount();
		}
		else if(pkt instanceof SecurityException)
		{
			SecurityException se = (SecurityException)pkt;
			throw new nSecurityException(se.getMessage());	
		}
		else if(pkt instanceof TextCountMessage)
		{
			TextCountMessage msg = (TextCountMessage)pkt;
			nBaseClientException e = nExceptionFactory.createException(msg.getCount(), msg.getText());
			if(e instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException)e;
			}
		}
		throw new nUnexpectedResponseException("addSubscriber");
	}

	/**
	 * Purges a range of events from the channel
	 * @param start the start id of the range
	 * @param end the end id of the range
	 * @param sel the string sent with the purge request
	 * @param keepEvents flag set on the request; the response is only checked when set
	 * @param queue is the channel a queue based channel
	 * @throws nSecurityException if there is a security exception on the server relating to this action
	 * @throws nChannelNotFoundException if the channel doesn't exist
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 * @throws nUnexpectedResponseException if the response contains an unexpected event
	 */
	protected void purgeEvents(long start, long end, String sel, boolean keepEvents, boolean queue) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		SubscriptionEvent delEvent = new SubscriptionEvent(attributes, start, end, sel, queue);
		delEvent.setActive(keepEvents);
		Packet response = sendRequest(delEvent);
		// The request is still sent and waited on, and not-connected, paused and timeout
		// exceptions still reach the caller. Only the type of the reply is ignored when keepEvents
		// is false.
		if (!keepEvents)
		{
			// Response is not checked
			return;
		}	
		else if (response instanceof SubscriptionEvent)
		{
			// Success
			return;
		}
		else if (response instanceof SecurityException)
		{
			SecurityException se = (SecurityException) response;
			throw new nSecurityException(se.getMessage());
		}
		else if (response instanceof TextCountMessage)
		{
			TextCountMessage pkt = (TextCountMessage) response;
			nBaseClientException e = nExceptionFactory.createException(pkt.getCount(), pkt.getText());
			if (e instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException) e;
			}
		}
		throw new nUnexpectedResponseException("purgeEvents");
	}


	/**
	 * Removes a defined join by name from a destination channel
	 * @param destination the channel name of the join destination to remove
	 * @throws nSecurityException if there is a security exception on the server relating to this action
	 * @throws nChannelNotFoundException if the channel doesn't exist
	 * @throws nRealmNotFoundException if the realm the channel is on doesnt exist
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 * @throws nUnexpectedResponseException if the response contains an unexpected event
	 */
	protected void removeJoinByName(String destination) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException
	{
		// The reply is not inspected here. Only exceptions raised by sendRequest reach the caller.
		sendRequest(new DelJoin(destination, attributes));
	}
	
	/**
	 * Removes a defined join from a destination channel
	 * @param source the source channel object of the join destination to remove
	 * @throws nSecurityException if there is a security exception on the server relating to this action
	 * @throws nChannelNotFoundException if the channel doesn't exist
	 * @throws nRealmNotFoundException if the realm the channel is on doesnt exist
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nIllegalArgumentException if the realm of the source channel cannot be set
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 * @throws nUnexpectedResponseException if the response contains an unexpected event
	 */
	protected void removeJoin(nChannelImpl source) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException, nIllegalArgumentException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException
	{
		// Is the source on a different realm to this session
		if(!source.session.getServerRealmName().equalsIgnoreCase(session.getServerRealmName()))
		{
			// This session must know the realm of the source
			nRealm realm = source.session.getRealm(source.session.getServerRealmName());
			if(session.getRealm(realm.getName()) == null)
			{
				throw new nRealmNotFoundException(realm.getName());
			}
			// Set the realm for the source
			source.getAttributes().setRealm(realm);	
		}
		else
		{
			source.getAttributes().setRealm(session.getRealm(session.getServerRealmName()));	
		}

		// The request carries the source's delegate together with this channel's attributes.
		sendRequest(new DelJoin(source.getAttributes().delegate, attributes));
	}

	/**
	 * Sets up a join of this channel to a source channel (in the same realm or another)
	 * @param source the channel to join the destination to
	 * @param autoStart should the join start immediately
	 * @param batch the batch size the join works with
	 * @param selector a selector to apply to the join
	 * @throws nSecurityException if there is a security exception on the server relating to this action
	 * @throws nChannelNotFoundException if the channel doesn't exist
	 * @throws nRealmNotFoundException if the realm the channel is on doesnt exist
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nIllegalArgumentException if the destination and source are the same cluster channels or this channel is a simple channel
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 * @throws nUnexpectedResponseException if the response contains an unexpected event
	 * @throws nSelectorParserException if the selector is invalid
	 * @throws nDuplicateJoinException  if the join already exists
	 */
	protected void joinChannel(nChannelImpl source, boolean autoStart, int batch, String selector) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException, nSelectorParserException, nDuplicateJoinException, nIllegalArgumentException
	{
		// The selector is checked before any realm lookup or request, so an invalid selector fails
		// without contacting the server.
		validateSelector(selector);
		
		// Is the source on a different realm to this session
		if(!source.session.getServerRealmName().equalsIgnoreCase(session.getServerRealmName()))
		{
			// This session must know the realm of the source
			nRealm realm = source.session.getRealm(source.session.getServerRealmName());
			if(session.getRealm(realm.getName()) == null)
			{
				throw new nRealmNotFoundException(realm.getName());
			}
			// The same-name cluster check is made only in the cross-realm branch. Two cluster-wide
			// channels with equal names are rejected as source and destination.
			if(source.getAttributes().isClusterWide() && getAttributes().isClusterWide() && source.getAttributes().getName().equals(getAttributes().getName()))
			{
				throw new nIllegalArgumentException("Cannot create join for cluster channel : Source == Destination");
			}
			// Set the realm for the source
			source.getAttributes().setRealm(realm);	
		}
		else
		{
			source.getAttributes().setRealm(session.getRealm(session.getServerRealmName()));	
		}
		nChannelAttributes destinationAttribs = getAttributes(); 
		// The type check follows the realm handling, so realm errors are reported before a type
		// error.
		if(destinationAttribs.getType() == nChannelAttributes.SIMPLE_TYPE)
		{
			throw new nIllegalArgumentException("Invalid source channel type for joins, SIMPLE is not supported");
		}
		Packet response = sendRequest(new JoinRequestEvent(attributes, source.getAttributes().delegate, batch, autoStart, selector));
		if (response instanceof JoinRequestEvent)
		{
			return;
		}
		else if (response instanceof SecurityException)
		{
			SecurityException se = (SecurityException) response;
			throw new nSecurityException(se.getMessage());
		}
		else if (response instanceof TextCountMessage)
		{
			TextCountMessage m = (TextCountMessage) response;
			nBaseClientException e = nExceptionFactory.createException(m.getCount(), m.getText());
			// Any other error code in the reply falls through to nUnexpectedResponseException.
			if (e instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException) e;
			}
			else if (e instanceof nRealmNotFoundException)
			{
				throw (nRealmNotFoundException) e;
			}
			else if (e instanceof nDuplicateJoinException)
			{
				throw (nDuplicateJoinException) e;
			}
		}
		throw new nUnexpectedResponseException("joinChannel");
	}
	
	/**
	 * Gets the joins for a particular channel
	 * @return an array of nJoinInformation
	 * @throws nSecurityException if there is a security exception on the server relating to this action
	 * @throws nChannelNotFoundException if the channel doesn't exist
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nRealmNotFoundException if the realm the channel is on doesnt exist
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 * @throws nUnexpectedResponseException if the response contains an unexpected event
	 */
	protected nJoinInformation[] getJoins() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException
	{
		Packet response = sendRequest(new JoinInfoReply(attributes));
		if(response instanceof JoinInfoReply)
		{
			JoinInfoReply joinInfo = (JoinInfoReply) response;
			return joinInfo.getJoinInfos();
		}
		else if (response instanceof SecurityException)
		{
			SecurityException se = (SecurityException) response;
			throw new nSecurityException(se.getMessage());
		}
		else if (response instanceof TextCountMessage)
		{
			TextCountMessage m = (TextCountMessage) response;
			nBaseClientException e = nExceptionFactory.createException(m.getCount(), m.getText());
			if (e instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException) e;
			}
			else if (e instanceof nRealmNotFoundException)
			{
				throw (nRealmNotFoundException) e;
			}
		}
		throw new nUnexpectedResponseException("getJoin");
	}
	
	/**
	 * Publishes an event to the server based on the supplied native Event
	 * @param evt the event to send
	 * @param signer the signing object for the event
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nSecurityException if there is a security exception on the server relating to this action
	 */
	protected void publishEvent(nConsumeEvent evt, nMessageSigner signer) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException
	{	
		Packet pkt = null;
		pkt = session.buildMessage(evt, signer, attributes.getUniqueId());
		try
		{
			// Only a timeout is swallowed. Not-connected and paused exceptions still reach the
			// caller, so a publish can return normally without any reply having arrived.
			sendRequest(pkt);
		}
		catch(nRequestTimedOutException e)
		{
			// A timeout on publish is ignored
		}
	}
	
	
	/**
	 * Subscribes to the channel with the supplied listener, selector and start event id
	 * @param listener the listener for the subscription
	 * @param selector the selector string to use to filter events
	 * @param eid the starting eid of the channel
	 * @throws nSelectorParserException if the selector string is not valid
	 * @throws nSecurityException if there is a security exception on the server relating to this action
	 * @throws nChannelNotFoundException if the channel doesn't exist
	 * @throws nChannelAlreadySubscribedException if the channel is already subscribed to with this listener
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nUnexpectedResponseException if the response contains an unexpected event
	 */
	protected void subscribe(nEventListener listener, String selector, long eid) throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionNotConnectedException, nRequestTimedOutException,  nSessionPausedException, nUnexpectedResponseException, nSelectorParserException
	{
		subscribe(listener, selector, eid, null);
	}
	
	/**
	 * Subscribes to the channel with the supplied listener, selector, start event id and validator
	 * @param listener the listener for the subscription
	 * @param selector the selector string to use to filter events
	 * @param eid the starting eid of the channel
	 * @param validator the validator to use during the subscription
	 * @throws nSelectorParserException if the selector string is not valid
	 * @throws nSecurityException if there is a security exception on the server relating to this action
	 * @throws nChannelNotFoundException if the channel doesn't exist
	 * @throws nChannelAlreadySubscribedException if the channel is already subscribed to with this listener
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 * @throws nUnexpectedResponseException if the response contains an unexpected event
	 */
	protected void subscribe(nEventListener listener, String selector, long eid, nMessageValidator validator) throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException,  nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException
	{
		validateSelector(selector);

		// The channel list is looked up once and cached in the field for later calls.
		if (channelList == null)
		{
			channelList = session.getChannelList(attributes.getUniqueId());
		}
			
		// The listener is attached before the request is sent. A request that fails, or any reply
		// other than NamedRangeEvent, detaches it again below, so a failed subscribe leaves no
		// listener registered in the channel list.
		channelList.attachListener(listener, validator, this); 
	
		// Whether the listener is an nChannelWatcher decides the replay flag sent with the request
		// and kept on the channel.
		this.replay = listener instanceof nChannelWatcher;
		
		Packet pkt;
		try
		{
			pkt = sendRequest(new NamedRangeEvent(attributes, eid, selector, -1L, -1L, replay));
		}
		catch (nBaseClientException e)
		{
			channelList.unsubscribe(listener);
			throw e;
		}
		
		if(pkt instanceof NamedRangeEvent)
		{
			// The selector is kept in channelName. resubscribe reuses it when called with a null
			// selector.
			this.sequence = eid;
			this.channelName = selector;
			// durable is what isSubscribed reports. Nothing in this class clears it.
			this.durable = true;
		}
		else
		{
			// Detaching happens before the reply is classified, so every failure path, including
			// the final unexpected-response throw, leaves the channel list as it was before the
			// call.
			channelList.unsubscribe(listener);
			if(pkt instanceof SecurityException)
			{
				SecurityException se = (SecurityException)pkt;
				throw new nSecurityException(se.getMessage());	
			}
			else if(pkt instanceof TextCountMessage)
			{
				TextCountMessage msg = (TextCountMessage)pkt;
				nBaseClientException e = nExceptionFactory.createException(msg.getCount(), msg.getText());
				if(e instanceof nChannelNotFoundException)
				{
					throw (nChannelNotFoundException)e;
				}
				else if(e instanceof nChannelAlreadySubscribedException)
				{
					throw (nChannelAlreadySubscribedException)e;
				}
				else if(e instanceof nSelectorParserException)
				{
					throw (nSelectorParserException)e;
				}
			}
			throw new nUnexpectedResponseException("addSubscriber");
		}
	}
	
	/**
	 * Resubscribe to a channel with the current selector or a new one, starting from the supplied event id
	 * @param selector the new selector, or null to keep the current one
	 * @param eid the event id to start this subscription from
	 * @throws nSecurityException if there is a security exception on the server relating to this action
	 * @throws nChannelNotFoundException if the channel doesn't exist
	 * @throws nChannelAlreadySubscribedException if the channel is already subscribed to with this listener
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 * @throws nUnexpectedResponseException if the response contains an unexpected event
	 * @throws nSelectorParserException if the selector string is not valid
	 */
	protected void resubscribe(String selector, long eid) throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException,  nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException
	{
		// Validation runs before the unsubscribe, so a rejected selector leaves the current
		// subscription in place.
		validateSelector(selector);
		
		if (channelList == null)
		{
			channelList = session.getChannelList(attributes.getUniqueId());
		}
		nEventListener listener = channelList.getEventListener();
		
		// Unsubscribe and subscribe are separate requests. If the subscribe below fails, the
		// channel is left unsubscribed.
		unsubscribe(listener);
		if (selector == null )
		{
			subscribe(listener, channelName, eid);
		}
		else
		{	
			subscribe(listener, selector, eid);
		}
	}
	
	/**
	 * Resubscribes the current listener of the channel to a named object
	 * @param obj the nNamedObject to bind the listener to
	 * @param selector a selector string to filter events with
	 * @throws nSecurityException if there is a security exception on the server relating to this action
	 * @throws nChannelNotFoundException if the channel doesn't exist
	 * @throws nChannelAlreadySubscribedException if the channel is already subscribed to with this listener
	 * @throws nNameAlreadyBoundException  if the object name already exists
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 * @throws nUnexpectedResponseException if the response contains an unexpected event
	 * @throws nSelectorParserException if the selector string is not valid
	 */
	protected void subscribeNamedObject(nNamedObject obj, String selector) throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException,  nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException, nNameAlreadyBoundException
	{
		validateSelector(selector);
		
		if (channelList == null)
		{
			channelList = session.getChannelList(attributes.getUniqueId());
		}
		nEventListener eListener = channelList.getEventListener();
		// The current listener and closed value are taken before unsubscribing, which clears
		// closed, so resubscribing to a named object keeps the existing closed flag.
		boolean isClosed = closed;
		unsubscribe(eListener);
		subscribeNamedObject(eListener,obj, selector, null, isClosed);
	}
	
	/**
	 * Subscribe to a named object
	 * @param listener the listener for the subscription
	 * @param obj the nNamedObject to bind the listener to
	 * @param selector a selector string to filter events with
	 * @param validator the validator to use during the subscription
	 * @param isClosed the closed flag stored for the subscription
	 * @throws nSelectorParserException if the selector string is not valid
	 * @throws nSecurityException if there is a security exception on the server relating to this action
	 * @throws nChannelNotFoundException if the channel doesn't exist
	 * @throws nChannelAlreadySubscribedException if the channel is already subscribed to with this listener
	 * @throws nNameAlreadyBoundException  if the object name already exists
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 * @throws nUnexpectedResponseException if the response contains an unexpected event
	 */
	protected void subscribeNamedObject(nEventListener listener, nNamedObject obj, String selector, nMessageValidator validator, boolean isClosed) throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException,  nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException, nNameAlreadyBoundException
	{	
		validateSelector(selector);
		
		if (channelList == null)
		{
			channelList = session.getChannelList(attributes.getUniqueId());
		}

		// Associates the listener and validator in the channel list
		channelList.attachListener(listener, validator, this); 
	
		// Decides the replay flag sent with this request, as in subscribe.
		this.replay = listener instanceof nChannelWatcher;  
		
		// A start of -1 is sent and the object id carries the position, unlike subscribe, which
		// sends the start id.
		NamedRangeEvent evt = new NamedRangeEvent(attributes, -1L, selector, obj.id, session.baseId, replay);
		// lastEventId, closed and label are set before the request and reset to -1, false and null
		// if it fails. A non-null label is what later makes unsubscribe release the subscription
		// by the object's id.
		lastEventId = obj.id;
		closed = isClosed;
		label = obj.getName();
		
		Packet pkt;
		try
		{
			pkt = sendRequest(evt);
		}
		catch (nBaseClientException e)
		{
			channelList.unsubscribe(listener);
			lastEventId = -1L;
			closed = false;
			label = null;
			throw e;
		}
		
		if(pkt instanceof NamedRangeEvent)
		{
			// Unlike subscribe, sequence is left unchanged here.
			this.channelName = selector;
			this.durable = true;
		}
		else
		{
			channelList.unsubscribe(listener);
			
			lastEventId = -1L;
			closed = false;
			label = null;
			
			if(pkt instanceof SecurityException)
			{
				SecurityException se = (SecurityException)pkt;
				throw new nSecurityException(se.getMessage());	
			}
			else if(pkt instanceof TextCountMessage)
			{
				TextCountMessage msg = (TextCountMessage)pkt;
				nBaseClientException e = nExceptionFactory.createException(msg.getCount(), msg.getText());
				if(e instanceof nChannelNotFoundException)
				{
					throw (nChannelNotFoundException)e;
				}
				else if(e instanceof nChannelAlreadySubscribedException)
				{
					throw (nChannelAlreadySubscribedException)e;
				}
				else if(e instanceof nSelectorParserException)
				{
					throw (nSelectorParserException)e;
				}
			}
			
			throw new nUnexpectedResponseException("addSubscriber");
		}
	}
	
	/**
	 * Requests the events between the supplied range and dispatches any returned events to the session
	 * 
	 * @param start the start range ID
	 * @param end the end range ID
	 * 
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 */
	protected void holdEventRange(long start, long end) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{	
		Packet response = sendRequest(new ContainerEvent(attributes, start, end));
		if (response instanceof ContainerEvent)
		{
			ContainerEvent ce = (ContainerEvent) response;
			// Events are dispatched to the session only when the reply carries a payload. An empty
			// reply returns quietly.
			if (ce.getPayloadEvent() != null)
			{
				session.dispatchEvent(ce.getPayloadEvent());
			}
			return;
		}
		else if (response instanceof TextCountMessage)
		{
			TextCountMessage tcm = (TextCountMessage) response;
			// The exception is created from the error code and text.
			nExceptionFactory.createException(tcm.getCount(), tcm.getText());
		}
	}
	
	/**
	 * Requests a single event defined by the supplied sequence ID
	 * @param sequence the sequence ID of the event
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 */
	protected void sendSequence(long sequence) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{
		// A negative start id requests a single event
		Packet response = sendRequest(new ContainerEvent(attributes, -sequence, lastEventId));

		if (response instanceof ContainerEvent)
		{
			ContainerEvent ce = (ContainerEvent) response;
			if (ce.getPayloadEvent() != null)
			{
				session.dispatchEvent(ce.getPayloadEvent());
			}
			return;
		}
		else if (response instanceof TextCountMessage)
		{
			TextCountMessage tcm = (TextCountMessage) response;
			nExceptionFactory.createException(tcm.getCount(), tcm.getText());
		}
	}
	

	/**
	 * Requests a range of events defined by the supplied sequence ID's
	 * @param start the start sequence ID of the events
	 * @param end the end sequence ID of the events
	 * 
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 */
	protected void sendRange(long start, long end) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{
		Packet response = sendRequest(new ContainerEvent(attributes, start, end));

		if (response instanceof ContainerEvent)
		{
			ContainerEvent ce = (ContainerEvent) response;
			if (ce.getPayloadEvent() != null)
			{
				session.dispatchEvent(ce.getPayloadEvent());
			}
			return;
		}
		else if (response instanceof TextCountMessage)
		{
			TextCountMessage tcm = (TextCountMessage) response;
			nExceptionFactory.createException(tcm.getCount(), tcm.getText());
		}
	}
	
	/**
	 * Unsubscribe the specified listener from the channel
	 * @param listener the listener for the subscription
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 * @throws nUnexpectedResponseException if the response contains an unexpected event
	 */
	protected void unsubscribe(nEventListener listener) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		if (channelList == null)
		{
			channelList = session.getChannelList(attributes.getUniqueId());
		}		
		
		// Guards the case where the session has no channel list for this subject; the method then
		// does nothing.
		if(channelList != null)
		{
			// No reset is sent when no event listener is attached, so unsubscribing an idle
			// channel makes no server request.
			if(channelList.hasEventListener())
			{
				channelList.unsubscribe(listener);
				
				ValueResetEvent message = null;
				
				// A named object subscription is released by the id of the object
				if(label == null)
				{
					message = new ValueResetEvent(attributes.getUniqueId(), -1L);
				}
				else
				{
					message = new ValueResetEvent(attributes.getUniqueId(), lastEventId);
				}
				sendRequest(message);
				
				// These fields are cleared only after the request returns. If sendRequest throws,
				// label and lastEventId keep their named-object values.
				label = null;
				lastEventId = -1L;
			}
		}
	}

	/**
	 * @return the name of the channel
	 */
	protected String getChannelName()
	{
		return channelName2;	
	}

	/**
	 * Allows a connection listener to be added to this channel - will get notified on connection state changes to channel
	 * @param listener the connection listener
	 * @throws nIllegalArgumentException if the listener is already bound
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 * @throws nUnexpectedResponseException if the response contains an unexpected event
	 */
	protected void addConnectionListener(nChannelConnectionListener listener) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
	{
		// A null listener is ignored without error and sends nothing to the server.
		if (listener != null)
		{
			// This local list is a fresh lookup from the session and shadows the cached
			// channelList field, which is left untouched.
			nClientChannelList channelList = session.getChannelList(attributes.getUniqueId());
			// A duplicate listener is rejected before it is added, so the list never holds the
			// same listener twice through this method.
			if (channelList.hasConnectionListener(listener) == true)
			{
				throw new nIllegalArgumentException("A Connection Listener is already bound");
			}
			channelList.addConnectionListener(listener); 
			// The server is notified with true on every successful add, not only the first.
			sendRequest(new ConnectionListener(attributes, true));
			
		}
	}
	
	/**
	 * Allows the attached connection listener to be removed from this channel
	 * @param listener the connection listener
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 * @throws nUnexpectedResponseException if the response contains an unexpected event
	 */
	protected void removeConnectionListener(nChannelConnectionListener listener) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		// Fresh lookup from the session; the cached field is not used.
		nClientChannelList channelList = session.getChannelList(attributes.getUniqueId());
		channelList.removeConnectionListener(listener);
		// The server is told to stop only when the last connection listener has gone. Removing one
		// of several sends nothing.
		if (channelList.hasConnectionListeners() == false)
		{
			sendRequest(new ConnectionListener(attributes, false));
		}
	}
	
	/**
	 * Removes all connection listeners from this channel and notifies the server
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nRequestTimedOutException if the RT requests has timed out
	 * @throws nUnexpectedResponseException if the response contains an unexpected event
	 */
	protected void resetChannel() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		nClientChannelList channelList = session.getChannelList(attributes.getUniqueId());
		channelList.removeAllConnectionListeners();
		// Unlike removeConnectionListener, this always sends the stop notification, even when no
		// listeners were registered.
		sendRequest(new ConnectionListener(attributes, false));
	}
	
	/**
	 * Always a fresh lookup from the session, independent of the cached field.
	 */
	protected nClientChannelList getChannelList()
	{
		return session.getChannelList(attributes.getUniqueId());
	}

	/**
	 * @return the type of channel
	 */
	protected int getType2()
	{
		return channelType;
	}

	/**
	 * Subclasses may override this. Every subscribe, resubscribe and join path calls it first.
	 */
	protected void validateSelector(String selector) throws nSelectorParserException
	{
		// No validation at this level
	}

	protected nConsumeEvent buildConsumeEvent(SequencedEvent sequencedEvent)
	{
		nConsumeEvent nonWire;
		// XML payloads are decoded into a document first. Other payloads are passed through as
		// they are.
		if(sequencedEvent.hasFlagOne())
		{
			if(xmlWriter == null)
			{
				xmlWriter = new xmlHelper();
			}
			// Decode and getDoc both go through the one shared helper, so they stay under the same
			// lock. Otherwise another thread's decode could replace the document between the two
			// calls.
			synchronized (xmlWriter)
			{
				xmlWriter.decode(sequencedEvent.getPayload());
				// A header, when present, takes precedence over the tag in both branches. The XML
				// branch turns the tag into a String, while the other passes it through unchanged.
				if(sequencedEvent.getHeader() == null)
				{
					nonWire = nConsumeEventFactory.create(new String(sequencedEvent.getTag()),xmlWriter.getDoc(), sequencedEvent.getTimeStamp(), sequencedEvent.isCompressed());
				}
				else
				{
					nonWire = nConsumeEventFactory.create(new nEventProperties(sequencedEvent.getHeader()),xmlWriter.getDoc(), sequencedEvent.getTimeStamp(), sequencedEvent.isCompressed());
				}
			}
		}
		else
		{
			if(sequencedEvent.getHeader() != null)
			{
				nonWire = nConsumeEventFactory.create(new nEventProperties(sequencedEvent.getHeader()),sequencedEvent.getPayload(), sequencedEvent.getTimeStamp(), sequencedEvent.isCompressed());
			}
			else
			{
				nonWire = nConsumeEventFactory.create(sequencedEvent.getTag(),sequencedEvent.getPayload(), sequencedEvent.getTimeStamp(), sequencedEvent.isCompressed());
			}
		}
		// The event id always comes from the sequence id of the wire event.
		nonWire.setEventID(sequencedEvent.getSequenceId());
		// A signature is copied only when present, so unsigned events keep whatever default the
		// factory gives them.
		if(sequencedEvent.getExtraData() != null)
		{
			nonWire.setSignature(sequencedEvent.getExtraData());
		}
		return nonWire;
	}

	protected void sendUnsubscribe(long newId) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{
		// sendUnsubscribe and sendSubscribe send the same event type and differ only in the flag:
		// true here, false below.
		sendRequest(new TimestampFlagEvent(attributes.getUniqueId(), newId, true));
	}

	protected void sendSubscribe(long newId) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{
		sendRequest(new TimestampFlagEvent(attributes.getUniqueId(), newId, false));
	}

	/**
	 * Commits every event consumed so far from this queue; the wait is the request's time limit,
	 * -1 for no limit.
	 */
	protected void commit(long wait) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{
		sendRequest(new TimestampFlagEvent(attributes.getUniqueId(), -1L, true), wait);
	}

	/**
	 * Rolls back every event consumed so far from this queue; the wait is as for commit.
	 */
	protected void rollback(long wait) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{
		sendRequest(new TimestampFlagEvent(attributes.getUniqueId(), 0L, false), wait);
	}

	public boolean isSubscribed()
	{
		// True after a successful subscribe or named-object subscribe.
		return durable;
	}
}
