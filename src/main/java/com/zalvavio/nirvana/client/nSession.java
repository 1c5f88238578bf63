package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.Logger;
import com.zalvavio.foundation.ExternalFactory;
import com.zalvavio.foundation.FlowControlSettings;
import com.zalvavio.foundation.NameKey;
import com.zalvavio.foundation.NetConnection;
import com.zalvavio.foundation.QueueThresholdListener;
import com.zalvavio.foundation.RangeVector;
import com.zalvavio.foundation.SerializableTable;
import com.zalvavio.foundation.SortedElementList;
import com.zalvavio.foundation.ThreadPool;
import com.zalvavio.foundation.base.Clock;
import com.zalvavio.foundation.base.EventDictionary;
import com.zalvavio.foundation.base.ProtocolConstants;
import com.zalvavio.foundation.drivers.ChannelDriver;
import com.zalvavio.foundation.drivers.DriverFactory;
import com.zalvavio.foundation.drivers.Endpoint;
import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.base.AttributesListMessage;
import com.zalvavio.nirvana.base.BasicPublishEvent;
import com.zalvavio.nirvana.base.ChannelEvent;
import com.zalvavio.nirvana.base.ChannelRangeUser;
import com.zalvavio.nirvana.base.ChannelUser;
import com.zalvavio.nirvana.base.ClientInfo;
import com.zalvavio.nirvana.base.ConnectionUpdate;
import com.zalvavio.nirvana.base.CounterMessage;
import com.zalvavio.nirvana.base.DefaultChannelUser;
import com.zalvavio.nirvana.base.DestinationDefinition;
import com.zalvavio.nirvana.base.EmptySequencedMessage;
import com.zalvavio.nirvana.base.EventType;
import com.zalvavio.nirvana.base.GetRealm;
import com.zalvavio.nirvana.base.NameRecord;
import com.zalvavio.nirvana.base.NamedRangeEvent;
import com.zalvavio.nirvana.base.Packet;
import com.zalvavio.nirvana.base.RealmUser;
import com.zalvavio.nirvana.base.Redirection;
import com.zalvavio.nirvana.base.SecurityException;
import com.zalvavio.nirvana.base.SequencedEvent;
import com.zalvavio.nirvana.base.SequencedMessage;
import com.zalvavio.nirvana.base.ServerDisconnect;
import com.zalvavio.nirvana.base.SimpleChannelUser;
import com.zalvavio.nirvana.base.StringMessage;
import com.zalvavio.nirvana.base.SubscriptionEvent;
import com.zalvavio.nirvana.base.TextCountMessage;
import com.zalvavio.nirvana.base.TimeoutUpdate;
import com.zalvavio.nirvana.base.nClientChannelList;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nExceptionFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An active connection to a remote Realm. Each nSession object retains its
 * own connection with the server.
 */
public class nSession
{
    /**
     * Redirected channel handles, keyed by channel name, "@" and realm name. Sessions created for
     * redirects share this same table.
     */
    protected SerializableTable redirectedChannels = new SerializableTable();
    protected static ExternalFactory connectionFactory = EventType.getDefaultInstance();
    /**
     * Shared by every session; a ClientInfo from the server overwrites it.
     */
    private static int maxBufferSize = 1048576;
    
    /**
     * Counter used to number the client push thread pools
     */
    private static int threadCount = 0;
    
    private boolean realmDisconnected = false;
    private boolean initialised = false;
    private boolean paused = false;
    private boolean open = true;
    
    private int threadPoolSize = 1;
    private int sequence = 0;
    
    private long sessionTime = 0;

    private String serverRealmName = "";
    private String realmName = null;
    
    private ReadThread reader;
    /**
     * Realm records by name, filled by getRealm and by realm notices from the server.
     */
    private SerializableTable realmCache = new SerializableTable();
    /**
     * Sessions to other realms used for redirects; shutdown() closes them.
     */
    private SerializableTable realmSessions = new SerializableTable();
    private RangeVector asyncExceptionListeners = new RangeVector();
    /**
     * Requests awaiting a reply, keyed by request id.
     */
    private SortedElementList pendingRequests = new SortedElementList();

    private NetConnection connection = null;
    private DriverFactory connectionDetails = null;

    private RangeVector reconnectHandlers = new RangeVector();

    private nSessionAttributes attributes = null;
    protected ChannelDriver serverDetails = null;
    
    private Random random = new Random(System.currentTimeMillis() * System.currentTimeMillis());

    private QueueThresholdListener connectionListener = null;
    
    protected xmlHelper xmlDecoder = null;
    protected xmlHelper xmlEncoder = null;
    
    protected ThreadPool threadPool = null;
    
    /**
     * The base for request ids, set from the server's ClientInfo.
     */
    protected long baseId = 0;
    
    /**
     * Channel lists kept sorted and keyed by channel subject.
     */
    private SortedElementList channelLists = new SortedElementList();
    
    private boolean connectedOnce = false;
    /**
     * Retries allowed for the first connection: 0 means none and -1 means no limit.
     */
    private long connectionRetryCount = 0;

    /**
     * The server list received in the last handshake, built by setRNameList.
     */
    private String connectionList = "";

    /**
     * Set by switchServer; a failing init() then waits for a handshake instead of throwing.
     */
    private boolean restarting = false;

    /** Time of the last reconnect attempt */
    private long lastReconnectTime = 0;
    /** Consecutive reconnect attempts within the sliding window — drives quadratic back-off */
    private int reconnectAttempts = 0;
    
    /**
     * The size applies at once to a running pool and is kept for a later enableThreading().
     */
    public void setThreadPoolSize(int size)
    {
        if (threadPool != null)
        {
            threadPool.setThreadCount(size);
        }
        threadPoolSize = size;
    }
    
    public int getThreadPoolSize()
    {
        if (threadPool != null)
            return threadPool.getThreadCount();
        return threadPoolSize;
    }
    
    /**
     * Sets paused, so new requests other than EmptySequencedMessage throw nSessionPausedException, and
     * waiting ones stop at their next wake. With drain, a final EmptySequencedMessage is sent, blocked
     * requests are woken, and the call sleeps 1 s. Any failure is ignored.
     */
    public synchronized void pause(boolean drain)
    {
        Logger.defaultLogger.writeEntry(Logger.WARNING, "Pausing nSession");
        paused = true;
        if (drain)
        {
            try
            {
                sendRequest(new EmptySequencedMessage());
                
                releasePendingRequests();
                Thread.sleep(1000);
            }
            catch (Exception ex)
            {
                // Ignore all exceptions
            }
        }
    }
    
    public synchronized void resume()
    {
        Logger.defaultLogger.writeEntry(Logger.WARNING, "Resuming nSession");
        paused = false;
    }
    
    /**
     * Only the first call creates the pool; later calls change nothing, whatever count they pass.
     * Existing channel lists are moved onto the new pool. Pools are numbered Client-Push:0,
     * Client-Push:1 and so on across all sessions.
     */
    public synchronized void enableThreading(int threads)
    { 
        if (threadPool == null)
        {
            threadPool = new ThreadPool("Client-Push:" + (threadCount++), 
                                         threads, 0, 0);
            for (int i=0;i<channelLists.size();i++)
            {
                ((nClientChannelList)channelLists.elementAt(i)).setDispatcher(threadPool);
            }
        }
    }
     
    public synchronized void enableThreading()
    { 
        enableThreading(threadPoolSize);
    }
    
    /**
     * Set size of the largest message that can be sent or received by the client library.
     * @param bufferMaxSize new size of the maximum buffer
     * @throws nIllegalArgumentException thrown if the buffer range is outside 1KB to 1GB
     */
    public static void setMaxBufferSize(int bufferMaxSize) throws nIllegalArgumentException
    {
        // The accepted range is 1024 to 1073741824 bytes, inclusive. The value is static and
        // shared by all sessions, and each handshake overwrites it with the server's value.
        if ((bufferMaxSize < 1024) || (bufferMaxSize > 1073741824))
        {
            throw new nIllegalArgumentException("Buffer size is not in valid range : 1024 - 1000000000");
        }
        nSession.maxBufferSize = bufferMaxSize;
    }
    
    /**
     * Get the size of the maximum message buffer supported by the client
     * @return the size of the maximum message buffer supported
     */
    public static int getMaxBufferSize()
    {
        return nSession.maxBufferSize;
    }

    protected nSession(nSessionAttributes nsAttrib) throws nIllegalArgumentException
    {
        if (nsAttrib == null)
        {
            throw new nIllegalArgumentException("nSessionAttrib was null");
        }

        attributes = nsAttrib;
        realmName = null;
        // The retry budget for the first connection is taken from the attributes once, at
        // construction.
        connectionRetryCount = nsAttrib.getInitialConnectionRetryCount();
    }

    protected nSession(nSessionAttributes nsAttrib, nReconnectHandler handler) throws nIllegalArgumentException
    {
        if (nsAttrib == null)
        {
            throw new nIllegalArgumentException("nSessionAttrib was null");
        }

        if (handler == null)
        {
            throw new nIllegalArgumentException("nReconnectHandler was null");
        }

        attributes = nsAttrib;
        reconnectHandlers.addElement(handler);
        realmName = null;
        connectionRetryCount = nsAttrib.getInitialConnectionRetryCount();
    }

    protected nSession(nSessionAttributes nsAttrib, nReconnectHandler handler,
                       String realmName) throws nIllegalArgumentException
    {
        if (nsAttrib == null)
        {
            throw new nIllegalArgumentException("nSessionAttrib was null");
        }

        attributes = nsAttrib;
        if (handler != null)
        {
            reconnectHandlers.addElement(handler);
        }
        this.realmName = realmName;
        connectionRetryCount = nsAttrib.getInitialConnectionRetryCount();
    }

    /**
     * Obtain the subjects for this session
     *
     * @return the subjects of the session
     *
     * @exception nSessionNotConnectedException Thrown, if the session has not been established yet
     */
    public nSubject[] getSubject() throws nSessionNotConnectedException
    {
        if (isConnected())
        {
            nSubject[] subjects = new nSubject[serverDetails.getSubject().getParts().size()];
            for (int x=0;x<serverDetails.getSubject().getParts().size();x++)
            {
                subjects[x] = new nSubject((NameKey)serverDetails.getSubject().getParts().elementAt(x));
            }
            return subjects;
        }
        else
        {
            throw new nSessionNotConnectedException("The session is not currently connected");
        }
    }

    public nSubject getSubjectObject() throws nSessionNotConnectedException
    {
        if (isConnected())
        {
            return new nSubject(serverDetails.getSubject());
        }
        else
        {
            throw new nSessionNotConnectedException("The session is not currently connected");
        }
    }

    /**
     * Get the number Bytes that have been the output of the client
     *
     * @return the number of bytes that have been written
     */
    public long getOutputByteCount()
    {
        return (this.connection.getBytesWritten());
    }

    /**
     * Get the number of Bytes that have been received by the client
     *
     * @return the number of bytes received
     */
    public long getInputByteCount()
    {
        return (this.connection.getBytesRead());
    }

    /**
     * Get the size of the client queue.
     *
     * @return the size of the client queue.
     */
    public long getQueueSize()
    {
        return (this.connection.getQueueSize());
    }

    /**
     * Get the number of events that have been sent by the client.
     *
     * @return the number of events sent
     */
    public long getSentEventCount()
    {
        return (this.connection.getEventsSent());
    }

    /**
     * Get the number of events that have been received by the client.
     *
     * @return the number of events received
     */
    public long getReceivedEventCount()
    {
        return (this.connection.getEventsReceived());
    }

    /**
     * Get the nSessionAttrib nSessionAttrib for this session.
     *
     * @return the nSessionAttrib used to create this session
     */
    public nSessionAttributes getAttrib()
    {
        return attributes;
    }
    
    public String getConnectionList()
    {
        return connectionList;
    }

    /**
     * Rebuilds the endpoints from connectionList, the server list received during the handshake,
     * and copies them into the attributes. Any failure is ignored.
     */
    public void updateConnectionListWithServerList()
    {
        try
        {
            loadConnectionDetails(new nSessionAttributes(connectionList));
            attributes.setConnections(connectionDetails.getEndpoints());
        }
        catch (Exception ex)
        {
            // Do nothing
        }
    }

    /**
     * Get the nSessionAttrib nSessionAttrib for this session.
     *
     * @return the nSessionAttrib used to create this session
     */
    public nSessionAttributes getAttributes()
    {
        return attributes;
    }

    /**
     * Attach local to remote.
     *
     * @exception nSessionNotConnectedException thrown is the current Session is not connected
     * @exception nSecurityException on security violation
     * @exception nRealmNotFoundException thrown if the realm couldn't be found
     * @exception nRealmUnreachableException thrown if the realm couldn't be contacted
     * @exception nRealmAlreadyBoundException thrown if the realm already exists in the name space
     * @exception nUnexpectedResponseException if an unknown response is received.
     * @exception nSessionPausedException if the session is currently paused
     * @exception nRequestTimedOutException if the request times out
     * @exception nNameSpaceConflictException if theres a clash between realm names.
     */
    public void addRealm(nRealm remoteRealm)
            throws nRealmAlreadyBoundException, nRealmUnreachableException,
                   nSecurityException, nSessionNotConnectedException, nIllegalArgumentException,
                   nRealmNotFoundException, nUnexpectedResponseException,
                   nSessionPausedException, nRequestTimedOutException, nNameSpaceConflictException
    {
        bindRealm(remoteRealm, null, true);
    }

    /**
     * Attach local to remote using a pre-connected session.
     * @param remoteRealm nRealm to bind to the server
     * @param utilitySession connection to use to establish the remote realm connection
     *
     * @exception nSessionNotConnectedException thrown is the current Session is not connected
     * @exception nSecurityException on security violation
     * @exception nRealmNotFoundException thrown if the realm couldn't be found
     * @exception nRealmUnreachableException thrown if the realm couldn't be contacted
     * @exception nRealmAlreadyBoundException thrown if the realm already exists in the name space
     * @exception nUnexpectedResponseException if an unknown response is received.
     * @exception nSessionPausedException if the session is currently paused
     * @exception nRequestTimedOutException if the request times out
     * @exception nNameSpaceConflictException if theres a clash between realm names.
     */
    public void addRealm(nRealm remoteRealm, nSession utilitySession)
            throws nRealmAlreadyBoundException, nRealmUnreachableException,
                   nSecurityException, nSessionNotConnectedException, nIllegalArgumentException,
                   nRealmNotFoundException, nUnexpectedResponseException,
                   nSessionPausedException, nRequestTimedOutException, nNameSpaceConflictException
    {
        bindRealm(remoteRealm, utilitySession, true);
    }
    
    /**
     * If no entry of driverDetails resolves to the same IP address as the endpoint's host, one
     * entry per configured endpoint is placed in front. Each uses that host with the endpoint's
     * protocol, port and path. For example, 2 details and 3 endpoints give 5 entries, with the 3
     * rebuilt ones first. A failure while resolving names returns driverDetails unchanged.
     */
    private String[] resolveAddresses(Endpoint endpoint, String[] driverDetails)
    {
        String[] results = driverDetails;
        try
        {
            String host = endpoint.getHost();
            InetAddress numericIPAddress = InetAddress.getByName(host);
            boolean found = false;
            for (int x=0;x<driverDetails.length;x++)
            {
                String detailsHost = new Endpoint(driverDetails[x]).getHost();
                InetAddress detailsNumericIP = InetAddress.getByName(detailsHost);
                if (detailsNumericIP.equals(numericIPAddress))
                    found = true;
            }
            if (!found)
            {
                Vector entries = connectionDetails.getEndpoints();
                results = new String[driverDetails.length + entries.size()];
                System.arraycopy(driverDetails, 0, results, entries.size(), driverDetails.length);
                for (int x=0;x<entries.size();x++)
                {
                    Endpoint ep = (Endpoint) entries.elementAt(x);
                    results[x] = new Endpoint(ep.getProtocolType(), host, ep.getPort(), ep.getPath()).toString();
                }
            }
        }
        catch (Throwable ex)
        {
            
        }
        return results;
    }

    /**
     * Binds remoteRealm into this server's namespace. A realm with no custom data first has it
     * fetched from the remote server, through utilitySession or a temporary session. When
     * bindReverse is set, this server's realm is also bound on the remote one.
     */
    protected void bindRealm(nRealm remoteRealm, nSession utilitySession, boolean bindReverse)
            throws nRealmAlreadyBoundException, nRealmUnreachableException,
                   nSecurityException, nSessionNotConnectedException, nIllegalArgumentException,
                   nRealmNotFoundException, nUnexpectedResponseException, nRequestTimedOutException, 
                   nSessionPausedException, nNameSpaceConflictException
    {
        if (remoteRealm == null)
        {
            throw new nIllegalArgumentException("Must supply a non null nRealm");
        }
        if (remoteRealm.getName() == null)
        {
            throw new nIllegalArgumentException("Must supply a valid nRealm. Name is not set");
        }
        if (remoteRealm.realm.getCustomData() == null)
        {
            nSession utilSession = null;
            boolean localUtilSession = true;
            if (utilitySession != null)
            {
                localUtilSession = false;
                utilSession = utilitySession;
            }
            else
            {
                utilSession = nSessionFactory.create(new nSessionAttributes(remoteRealm.getProtocols()));
                try
                {
                    utilSession.init();
                }
                catch (nSessionAlreadyInitialisedException ex)
                {
                    Logger.defaultLogger.writeEntry(Logger.FATAL, ex);
                }
            }
            nRealm otherRealm = utilSession.getRealm(utilSession.getServerRealmName());
            
            byte[] custom = otherRealm.realm.getCustomData();
            
            if (bindReverse)
            {
                nRealm localRealm = this.getRealm(getServerRealmName());
                String[] addresses = resolveAddresses(serverDetails.getAddress(),localRealm.getProtocols());
                nRealm reverse = new nRealm(localRealm.getName(), addresses);
                reverse.realm.setCustomData(localRealm.realm.getCustomData());
                try
                {
                    // Passing false stops the remote side from binding back again, which would
                    // recurse.
                    utilSession.bindRealm(reverse, this, false);
                }
                catch (nRealmAlreadyBoundException ex)
                {
                    // Local realm already bound
                }
            }
            
            // Only a session created here is closed; a caller's utility session stays open.
            if (localUtilSession)
            {
                // We need to clean up the utility session
                utilSession.close();
            }
            // The remote server's own realm name and custom data replace those the caller
            // supplied.
            remoteRealm.realm.setCustomData(custom);
            remoteRealm.setName(otherRealm.getName());
        }
        
        Packet response = sendRequest(new RealmUser(remoteRealm.realm));

        if (response instanceof RealmUser)
        {
            // Realm bound
            return;
        }
        if (response instanceof com.zalvavio.nirvana.base.SecurityException)
        {
            com.zalvavio.nirvana.base.SecurityException ex =
                    (com.zalvavio.nirvana.base.SecurityException) response;
            throw new nSecurityException(ex.getMessage());
        }
        // Error codes other than the three listed fall through to nUnexpectedResponseException.
        if (response instanceof TextCountMessage)
        {
            TextCountMessage msg = (TextCountMessage) response;
            nBaseClientException nex = nExceptionFactory.createException(msg.getCount(), msg.getText());
            if (nex instanceof nRealmAlreadyBoundException)
            {
                throw (nRealmAlreadyBoundException) nex;
            }
            if (nex instanceof nRealmUnreachableException)
            {
                throw (nRealmUnreachableException) nex;
            }
            if (nex instanceof nNameSpaceConflictException)
            {
                throw (nNameSpaceConflictException) nex;
            }
        }
        else if (response instanceof Redirection)
        {
            Logger.defaultLogger.writeEntry(Logger.INFORMATIVE, "Being redirected");
            Redirection newTarget = (Redirection) response;
            // The bind is repeated on a session to the realm the server names, at the mount point
            // it gives.
            nSession redirect = sessionForRealm(newTarget.getRealm());
            remoteRealm.setMountPoint(newTarget.getTarget());
            redirect.addRealm(remoteRealm);
            return;
        }
        throw new nUnexpectedResponseException("addRealm");
    }

    /**
     * Detach local from remote.
     *
     * @exception nSessionNotConnectedException thrown is the current Session is not connected
     * @exception nSecurityException on security violation
     * @exception nRealmNotFoundException thrown if the realm couldn't be found
     * @exception nRealmUnreachableException thrown if the realm couldn't be contacted
     * @exception nRealmInUseException if the realm is still in use
     * @exception nUnexpectedResponseException if an unknown response is received.
     * @exception nRequestTimedOutException if the request times out
     * @exception nIllegalArgumentException if the supplied realm is invalid
     * @exception nSessionPausedException if the session is currently paused
     */
    public void deleteRealm(nRealm remoteRealm)
            throws nRealmNotFoundException, nSessionPausedException, nRealmUnreachableException,
                   nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException,
                   nRequestTimedOutException, nIllegalArgumentException, nRealmInUseException
    {
        if (remoteRealm == null)
        {
            throw new nIllegalArgumentException("Must supply a valid non null nRealm");
        }
        unbindRealm(remoteRealm.getName(), true);
    }
    
    /**
     * With unbindRemote set, this server's realm is first removed from the remote one through a
     * temporary session. That call passes false so it does not recurse back here.
     */
    private void unbindRealm(String remoteRealm, boolean unbindRemote)
            throws nRealmNotFoundException, nSessionPausedException, nRealmUnreachableException,
                   nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException,
                   nRequestTimedOutException, nIllegalArgumentException, nRealmInUseException
    {
        if (remoteRealm == null)
        {
            throw new nIllegalArgumentException("Must supply a valid non null nRealm");
        }
        
        if (unbindRemote)
        {
            nRealm realm = getRealm(remoteRealm);
            nSession session = nSessionFactory.create(new nSessionAttributes(realm.getProtocols()));
            try
            {
                session.init();
            }
            catch (nSessionAlreadyInitialisedException ex)
            {
                Logger.defaultLogger.writeEntry(Logger.FATAL, ex);
            }
            session.unbindRealm(getServerRealmName(), false);
            session.close();
        }

        Packet response = sendRequest(new StringMessage(remoteRealm));
        if (response instanceof StringMessage)
        {
            // Realm deleted
            return;
        }
        if (response instanceof SecurityException)
        {
            SecurityException ex = (SecurityException) response;
            throw new nSecurityException(ex.getMessage());
        }
        if (response instanceof TextCountMessage)
        {
            TextCountMessage msg = (TextCountMessage) response;
            nBaseClientException nex = nExceptionFactory.createException(msg.getCount(), msg.getText());
            if (nex instanceof nRealmNotFoundException)
            {
                throw (nRealmNotFoundException) nex;
            }
            if (nex instanceof nRealmInUseException)
            {
                throw (nRealmInUseException) nex;
            }
        }
        throw new nUnexpectedResponseException("deleteRealm");
    }
    
    public String getServerRealmName() throws nSessionNotConnectedException
    {
        if (isConnected())
        {
            return serverRealmName;
        }
        throw new nSessionNotConnectedException("The session is not currently connected");
    }

    /**
     * Get the time the current remote realm believes it is.
     *
     * @exception nRealmNotFoundException thrown if the realm couldn't be found
     * @exception nSecurityException on security violation
     * @exception nSessionNotConnectedException thrown is the current Session is not connected
     * @exception nSessionPausedException if the session is currently paused
     * @exception nUnexpectedResponseException if an unknown response is received.
     * @exception nRequestTimedOutException if the request times out
     * @exception nIllegalArgumentException if the supplied realm is invalid
     */
    public long getServerTime() 
        throws nRealmNotFoundException, nSecurityException, nSessionNotConnectedException, 
               nSessionPausedException, nUnexpectedResponseException, nRequestTimedOutException,
               nIllegalArgumentException
    {
        Packet response = sendRequest(new CounterMessage());
        if (response instanceof CounterMessage)
        {
            return ((CounterMessage) response).getCount();
        }
        // Any reply other than CounterMessage gives 0 instead of an exception.
        return 0;
    }

    /**
     * Get information about the remote Realm.
     *
     * @param realmName     name of the realm record to search for
     *
     * @return the nRealm information
     *
     * @exception nRealmNotFoundException thrown if the realm couldn't be found
     * @exception nSecurityException on security violation
     * @exception nSessionNotConnectedException thrown is the current Session is not connected
     * @exception nSessionPausedException if the session is currently paused
     * @exception nUnexpectedResponseException if an unknown response is received.
     * @exception nRequestTimedOutException if the request times out
     * @exception nIllegalArgumentException if the supplied realm is invalid
     */
    public nRealm getRealm(String realmName)
            throws nRealmNotFoundException, nSessionPausedException, nSecurityException,
                   nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException,
                   nIllegalArgumentException
    {
        if (realmName == null)
        {
            throw new nIllegalArgumentException("Invalid realm name supplied. null");
        }
        if (realmName.length() == 0)
        {
            throw new nIllegalArgumentException("Invalid realm name supplied. empty string");
        }
        // Blank names such as "  " are rejected as well as empty ones.
        if (realmName.trim().length() == 0)
        {
            throw new nIllegalArgumentException("Invalid realm name supplied. empty string");
        }
        nRealm cache = null;
        // A cached record is returned without a request, wrapped in a new nRealm each time.
        cache = getCachedRealm(realmName);
        if (cache != null)
        {
            return cache;
        }
        Packet response = sendRequest(new GetRealm(realmName));
        if (response instanceof GetRealm)
        {
            GetRealm reply = (GetRealm) response;
            // Cached under the name in the reply, which later realm notices update or remove.
            realmCache.put(reply.getRealmName(), reply.getRealm());
            return new nRealm(reply.getRealm());
        }
        if (response instanceof com.zalvavio.nirvana.base.SecurityException)
        {
            com.zalvavio.nirvana.base.SecurityException ex =
                    (com.zalvavio.nirvana.base.SecurityException) response;
            throw new nSecurityException(ex.getMessage());
        }
        if (response instanceof TextCountMessage)
        {
            TextCountMessage msg = (TextCountMessage) response;
            nBaseClientException nex = nExceptionFactory.createException(msg.getCount(), msg.getText());
            if (nex instanceof nRealmNotFoundException)
            {
                throw (nRealmNotFoundException) nex;
            }
        }
        throw new nUnexpectedResponseException("getRealm");
    }

    /**
     * Get the information about all available nRealm's on the remote Realm.
     *
     * @return a list of all available realms
     *
     * @exception nSecurityException on security violation
     * @exception nSessionNotConnectedException thrown is the current Session is not connected
     * @exception nSessionPausedException if the session is currently paused
     * @exception nUnexpectedResponseException if an unknown response is received.
     * @exception nRequestTimedOutException if the request times out
     * @exception nIllegalArgumentException if the supplied realm is invalid
     */
    public nRealm[] getRealms()
            throws nSecurityException, nSessionNotConnectedException, nSessionPausedException,
                   nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
    {
        Packet response = sendRequest(new GetRealm(true));

        if (response instanceof GetRealm)
        {
            GetRealm reply = (GetRealm) response;
            com.zalvavio.nirvana.base.nRealm[] realms = reply.getRealms();
            if (realms != null)
            {
                nRealm[] retval = new nRealm[realms.length];
                for (int x = 0; x < realms.length; x++)
                {
                    retval[x] = new nRealm(realms[x]);
                }
                return retval;
            }
            // null, not an empty array, when the reply carries no realm list.
            return null;
        }
        if (response instanceof com.zalvavio.nirvana.base.SecurityException)
        {
            com.zalvavio.nirvana.base.SecurityException ex =
                    (com.zalvavio.nirvana.base.SecurityException) response;
            throw new nSecurityException(ex.getMessage());
        }
        if (response instanceof TextCountMessage)
        {

        }
        throw new nUnexpectedResponseException("getRealms");
    }
    
    /**
     * Get a list of channel attributes available on the server
     *
     * @return a list of channel attributes
     *
     * @exception nSecurityException on security violation
     * @exception nSessionNotConnectedException thrown is the current Session is not connected
     * @exception nSessionPausedException if the session is currently paused
     * @exception nUnexpectedResponseException if an unknown response is received.
     * @exception nRequestTimedOutException if the request times out
     */
    public nChannelAttributes[] getChannels()
            throws nSecurityException, nSessionNotConnectedException, nSessionPausedException,
                   nUnexpectedResponseException, nRequestTimedOutException
    {
        return getChannels(null);
    }
    
    /**
     * Get a list of channel attributes available on the server
     *
     * @param name the name of the channel to find (optional)
     * @return a list of channel attributes
     *
     * @exception nSecurityException on security violation
     * @exception nSessionNotConnectedException thrown is the current Session is not connected
     * @exception nSessionPausedException if the session is currently paused
     * @exception nUnexpectedResponseException if an unknown response is received.
     * @exception nRequestTimedOutException if the request times out
     */
    public nChannelAttributes[] getChannels(String name)
            throws nSecurityException, nSessionNotConnectedException, nSessionPausedException,
                   nUnexpectedResponseException, nRequestTimedOutException
    {
        // getChannels() passes a null name here.
        Packet response = sendRequest(new AttributesListMessage(name));

        if (response instanceof AttributesListMessage)
        {
            Vector rVal = ((AttributesListMessage) response).getAttributesList();
            nChannelAttributes[] channels = new nChannelAttributes[rVal.size()];
            for (int x = 0; x < rVal.size(); x++)
            {
                com.zalvavio.nirvana.base.nChannelAttributes attributes = (com.zalvavio.nirvana.base.nChannelAttributes) rVal.elementAt(x);

                // An entry whose conversion fails is left null in the returned array.
                try
                {
                    channels[x] = new nChannelAttributes(attributes.getName(), attributes.getCapacity(),
                                                     attributes.getTtl(), attributes.getChannelType());
                    channels[x].setChannelMode(attributes.getChannelMode());
                    channels[x].setPublishKeys(attributes.getPublishKeys());
                }
                catch (Exception ex)
                {
                    // Should not happen
                }
            }
            return channels;
        }
        if (response instanceof com.zalvavio.nirvana.base.SecurityException)
        {
            com.zalvavio.nirvana.base.SecurityException ex =
                    (com.zalvavio.nirvana.base.SecurityException) response;
            throw new nSecurityException(ex.getMessage());
        }
        if (response instanceof TextCountMessage)
        {

        }
        throw new nUnexpectedResponseException("getChannels");
    }

    /**
     * Create a Channel on the remote Realm.
     *
     * @param chanAttrib The attributes describing the properties of the created nChannel
     *
     * @return The handle to the newly created remote channel
     *
     * @exception nSessionNotConnectedException thrown is the current Session is not connected
     * @exception nSessionPausedException if the session is currently paused
     * @exception nSecurityException on security violation
     * @exception nChannelAlreadyExistsException if the channel already exists
     * @exception nUnknownRemoteRealmException If the remote channel mount point does not exist
     * @exception nUnexpectedResponseException if an unknown response is received.
     * @exception nRequestTimedOutException if the request times out
     * @exception nIllegalArgumentException if the supplied realm is invalid
     */
    public nChannel createChannel(nChannelAttributes chanAttrib)
            throws nUnknownRemoteRealmException, nSecurityException, nChannelAlreadyExistsException,
                   nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException,
                   nRequestTimedOutException, nIllegalArgumentException
    {
        if (chanAttrib == null)
        {
            throw new nIllegalArgumentException("Must supply a valid non null nChannelAttributes");
        }
        
        return createChannel(chanAttrib, 0);
    }
    
    /**
     * Create a Channel on the remote Realm.
     *
     * @param chanAttrib The attributes describing the properties of the created nChannel
     * @param eid the EID from which the server will start storing events for this
     * channel; zero sends no starting EID.
     *
     * @return The handle to the newly created remote channel
     *
     * @exception nSessionNotConnectedException thrown is the current Session is not connected
     * @exception nSessionPausedException if the session is currently paused
     * @exception nSecurityException on security violation
     * @exception nChannelAlreadyExistsException if the channel already exists
     * @exception nUnknownRemoteRealmException If the remote channel mount point does not exist
     * @exception nUnexpectedResponseException if an unknown response is received.
     * @exception nRequestTimedOutException if the request times out
     * @exception nIllegalArgumentException if the supplied attributes or EID are invalid
     */
    public nChannel createChannel(nChannelAttributes chanAttrib, long eid)
            throws nUnknownRemoteRealmException, nSecurityException, nChannelAlreadyExistsException,
                   nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException,
                   nRequestTimedOutException, nIllegalArgumentException
    {
        if (chanAttrib == null)
        {
            throw new nIllegalArgumentException("Must supply a valid non null nChannelAttributes");
        }
        long start = eid;
        if (start < 0)
        {
            throw new nIllegalArgumentException("Must supply an EID greater than -1");
        }
        if (start == Long.MAX_VALUE)
        {
            throw new nIllegalArgumentException("Must supply be less than 9223372036854775807");
        }
        
        // The server receives eid - 1. An eid of 0 becomes -1 and no start is sent; an eid of 5 is
        // sent as 4. Long.MAX_VALUE is rejected above.
        start--;
        
        nChannel checkChannel = null;

        if (checkChannel != null)
        {
            throw new nChannelAlreadyExistsException(chanAttrib.getName());
        }
        
        try
        {
            // Mode 100 is the channel mode that findChannel accepts. A failure to set it is
            // ignored.
            chanAttrib.setChannelMode(nChannelAttributes.CHANNEL_MODE);
        }
        catch (Exception ex)
        {
            // Can't throw exception as setting channel mode is not exposed.
        }

        Packet response = null;
        
        ChannelRangeUser request = null;
        if (start < 0)
        {
            request = new ChannelRangeUser(chanAttrib.delegate);
        }
        else
        {
            request = new ChannelRangeUser(chanAttrib.delegate, start);
        }
        
        response = sendRequest(request);

        if (response instanceof ChannelRangeUser)
        {
            com.zalvavio.nirvana.base.nChannelAttributes attrib = ((ChannelRangeUser)
                    response).getAttributes();
            nChannelImpl newC = new nChannelImpl(attrib, this);
            nClientChannelList ncl = new nClientChannelList(newC, threadPool);
            ncl.setChannelAttributes(attrib);

            try
            {
                synchronized (channelLists)
                {
                    // Any matching entry is removed before the new list is inserted.
                    channelLists.removeElement(ncl);
                    channelLists.insertSorted(ncl);
                }
            }
            catch (Exception ex)
            {
                // Cant happen
            }
            return new nChannel(newC);
        }
        if (response instanceof Redirection)
        {
            Logger.defaultLogger.writeEntry(Logger.INFORMATIVE, "Being redirected");
            Redirection newTarget = (Redirection) response;
            // The key uses the name before it is changed to the redirect target, so a repeat call
            // with the same name hits the cache.
            String key = chanAttrib.getName()+"@"+newTarget.getRealm().getName();
            // A cached handle for this name and realm is returned without contacting the server.
            if (redirectedChannels.containsKey(key))
            {
                return new nChannel((nChannelImpl) redirectedChannels.get(key));
            }
            nSession redirect = sessionForRealm(newTarget.getRealm());
            chanAttrib.setNameSafely(newTarget.getTarget());
            // The same eid goes to the other session, which applies its own decrement.
            nChannel redirectChannel = redirect.createChannel(chanAttrib, eid);
            if (!redirectedChannels.containsKey(key))
            {
                redirectedChannels.put(key, redirectChannel.channel);
            }
            return redirectChannel;
        }
        if (response instanceof com.zalvavio.nirvana.base.SecurityException)
        {
            com.zalvavio.nirvana.base.SecurityException ex =
                    (com.zalvavio.nirvana.base.SecurityException) response;
            throw new nSecurityException(ex.getMessage());
        }
        if (response instanceof TextCountMessage)
        {
            TextCountMessage msg = (TextCountMessage) response;
            nBaseClientException nex = nExceptionFactory.createException(msg.getCount(), msg.getText());
            if (nex instanceof nChannelAlreadyExistsException)
            {
                throw (nChannelAlreadyExistsException) nex;
            }
            if (nex instanceof nUnknownRemoteRealmException)
            {
                throw (nUnknownRemoteRealmException) nex;
            }
        }
        throw new nUnexpectedResponseException("createChannel");
    }

    /**
     * Create a Channel on the remote Realm.
     *
     * @param chanAttrib The attributes describing the properties of the created nChannel
     * @param start the starting EID that the channel will start storing events from
     * @param end the second EID value sent to the server with the request
     *
     * @return The handle to the newly created remote channel
     *
     * @exception nSessionNotConnectedException thrown is the current Session is not connected
     * @exception nSessionPausedException if the session is currently paused
     * @exception nSecurityException on security violation
     * @exception nChannelAlreadyExistsException if the channel already exists
     * @exception nUnknownRemoteRealmException If the remote channel mount point does not exist
     * @exception nUnexpectedResponseException if an unknown response is received.
     * @exception nRequestTimedOutException if the request times out
     * @exception nIllegalArgumentException if the supplied attributes or EID are invalid
     */
    public nChannel createChannel(nChannelAttributes chanAttrib, long start, long end)
            throws nUnknownRemoteRealmException, nSessionPausedException, nSecurityException,
                   nChannelAlreadyExistsException, nSessionNotConnectedException, nUnexpectedResponseException,
                   nRequestTimedOutException, nIllegalArgumentException
    {
        if (chanAttrib == null)
        {
            throw new nIllegalArgumentException("Must supply a valid non null nChannelAttributes");
        }
        long realStart = start;
        if (realStart < 0)
        {
            throw new nIllegalArgumentException("Must supply an EID greater than -1");
        }
        if (realStart == Long.MAX_VALUE)
        {
            throw new nIllegalArgumentException("Must supply be less than 9223372036854775807");
        }
        
        // start is sent as start - 1, so 10 becomes 9; end is sent as given.
        realStart--;
        
        nChannel checkChannel = null;

        if (checkChannel != null)
        {
            throw new nChannelAlreadyExistsException(chanAttrib.getName());
        }
        
        try
        {
            chanAttrib.setChannelMode(nChannelAttributes.CHANNEL_MODE);
        }
        catch (Exception ex)
        {
            // Can't throw exception as setting channel mode is not exposed.
        }

        Packet response = null;
        
        ChannelRangeUser request = new ChannelRangeUser(chanAttrib.delegate, realStart, end);
        
        response = sendRequest(request);

        if (response instanceof ChannelRangeUser)
        {
            com.zalvavio.nirvana.base.nChannelAttributes attrib = ((ChannelRangeUser)
                    response).getAttributes();
            nChannelImpl newC = new nChannelImpl(attrib, this);
            nClientChannelList ncl = new nClientChannelList(newC, threadPool);
            ncl.setChannelAttributes(attrib);

            try
            {
                synchronized (channelLists)
                {
                    channelLists.removeElement(ncl);
                    channelLists.insertSorted(ncl);
                }
            }
            catch (Exception ex)
            {
                // Cant happen
            }
            return new nChannel(newC);
        }
        if (response instanceof Redirection)
        {
            Logger.defaultLogger.writeEntry(Logger.INFORMATIVE, "Being redirected");
            Redirection newTarget = (Redirection) response;
            String key = chanAttrib.getName()+"@"+newTarget.getRealm().getName();
            if (redirectedChannels.containsKey(key))
            {
                return new nChannel((nChannelImpl) redirectedChannels.get(key));
            }
            nSession redirect = sessionForRealm(newTarget.getRealm());
            chanAttrib.setNameSafely(newTarget.getTarget());
            nChannel redirectChannel = redirect.createChannel(chanAttrib, start, end);
            if (!redirectedChannels.containsKey(key))
            {
                redirectedChannels.put(key, redirectChannel.channel);
            }
            return redirectChannel;
        }
        if (response instanceof com.zalvavio.nirvana.base.SecurityException)
        {
            com.zalvavio.nirvana.base.SecurityException ex =
                    (com.zalvavio.nirvana.base.SecurityException) response;
            throw new nSecurityException(ex.getMessage());
        }
        if (response instanceof TextCountMessage)
        {
            TextCountMessage msg = (TextCountMessage) response;
            nBaseClientException nex = nExceptionFactory.createException(msg.getCount(), msg.getText());
            if (nex instanceof nChannelAlreadyExistsException)
            {
                throw (nChannelAlreadyExistsException) nex;
            }
            if (nex instanceof nUnknownRemoteRealmException)
            {
                throw (nUnknownRemoteRealmException) nex;
            }
        }
        throw new nUnexpectedResponseException("createChannel");
    }
    
    /**
     * Create a Queue on the remote Realm.
     *
     * @param chanAttrib The attributes describing the properties of the created nChannel
     * @param eid the EID value sent to the server with the request
     *
     * @return The handle to the newly created remote channel
     *
     * @exception nSessionNotConnectedException thrown is the current Session is not connected
     * @exception nSessionPausedException if the session is currently paused
     * @exception nSecurityException on security violation
     * @exception nChannelAlreadyExistsException if the channel already exists
     * @exception nUnknownRemoteRealmException If the remote channel mount point does not exist
     * @exception nUnexpectedResponseException if an unknown response is received.
     * @exception nRequestTimedOutException if the request times out
     * @exception nIllegalArgumentException if the supplied attributes are invalid
     */
    public nQueue createQueue(nChannelAttributes chanAttrib, long eid)
            throws nUnknownRemoteRealmException, nSessionPausedException, nSecurityException, nChannelAlreadyExistsException,
                   nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
    {
        if (chanAttrib == null)
        {
            throw new nIllegalArgumentException("Must supply a valid non null nChannelAttributes");
        }

        // A locally tracked channel or queue with this subject or name makes this throw before any
        // request is sent.
        nChannelImpl checkChannel = findChannelImpl(chanAttrib.delegate);

        if (checkChannel != null)
        {
            throw new nChannelAlreadyExistsException(chanAttrib.getName());
        }
        
        try
        {
            // Mode 101 is the queue mode that findQueue accepts.
            chanAttrib.setChannelMode(nChannelAttributes.QUEUE_MODE);
        }
        catch (Exception ex)
        {
            // Can't throw exception as setting channel mode is not exposed.
        }
        // Sent as a range from 0 to eid.
        Packet response = sendRequest(new ChannelRangeUser(chanAttrib.delegate, 0, eid));

        if (response instanceof ChannelRangeUser)
        {
            com.zalvavio.nirvana.base.nChannelAttributes attrib = ((ChannelRangeUser)
                    response).getAttributes();
            nChannelImpl newQ = new nChannelImpl(attrib, this);
            nClientChannelList ncl = new nClientChannelList(newQ, threadPool);
            ncl.setChannelAttributes(attrib);

            try
            {
                synchronized (channelLists)
                {
                    channelLists.removeElement(ncl);
                    channelLists.insertSorted(ncl);
                }
            }
            catch (Exception ex)
            {
                // Cant happen
            }
            return new nQueue(newQ);
        }
        if (response instanceof Redirection)
        {
            Logger.defaultLogger.writeEntry(Logger.INFORMATIVE, "Being redirected");
            Redirection newTarget = (Redirection) response;
            
            String key = chanAttrib.getName()+"@"+newTarget.getRealm().getName();
            if (redirectedChannels.containsKey(key))
            {
                return new nQueue((nChannelImpl) redirectedChannels.get(key));
            }
            
            nSession redirect = sessionForRealm(newTarget.getRealm());
            chanAttrib.setNameSafely(newTarget.getTarget());
            nQueue newQ = redirect.createQueue(chanAttrib, eid);
            if (!redirectedChannels.containsKey(key))
            {
                redirectedChannels.put(key, newQ.channel);
            }
            return newQ;
        }
        if (response instanceof com.zalvavio.nirvana.base.SecurityException)
        {
            com.zalvavio.nirvana.base.SecurityException ex = (com.zalvavio.nirvana.base.SecurityException) response;
            throw new nSecurityException(ex.getMessage());
        }
        if (response instanceof TextCountMessage)
        {
            TextCountMessage msg = (TextCountMessage) response;
            nBaseClientException nex = nExceptionFactory.createException(msg.getCount(), msg.getText());
            if (nex instanceof nChannelAlreadyExistsException)
            {
                throw (nChannelAlreadyExistsException) nex;
            }
            if (nex instanceof nUnknownRemoteRealmException)
            {
                throw (nUnknownRemoteRealmException) nex;
            }
        }
        throw new nUnexpectedResponseException("createChannel");
    }

    /**
     * Create a Queue on the remote Realm.
     *
     * @param chanAttrib The attributes describing the properties of the created nQueue
     *
     * @return The handle to the newly created remote channel
     *
     * @exception nSessionNotConnectedException thrown is the current Session is not connected
     * @exception nSessionPausedException if the session is currently paused
     * @exception nSecurityException on security violation
     * @exception nChannelAlreadyExistsException if the channel already exists
     * @exception nUnknownRemoteRealmException If the remote channel mount point does not exist
     * @exception nUnexpectedResponseException if an unknown response is received.
     * @exception nRequestTimedOutException if the request times out
     * @exception nIllegalArgumentException if the supplied attributes are invalid
     */
    public nQueue createQueue(nChannelAttributes chanAttrib)
            throws nUnknownRemoteRealmException, nSessionPausedException, nSecurityException, nChannelAlreadyExistsException,
                   nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
    {
        if (chanAttrib == null)
        {
            throw new nIllegalArgumentException("Must supply a valid non null nChannelAttributes");
        }

        nQueue checkChannel =   null;

        if (checkChannel != null)
        {
            throw new nChannelAlreadyExistsException(chanAttrib.getName());
        }
        
        try
        {
            chanAttrib.setChannelMode(nChannelAttributes.QUEUE_MODE);
        }
        catch (Exception ex)
        {
            // Can't throw exception as setting channel mode is not exposed.
        }
        // Sent without a range.
        Packet response = sendRequest(new ChannelRangeUser(chanAttrib.delegate));

        if (response instanceof ChannelRangeUser)
        {
            com.zalvavio.nirvana.base.nChannelAttributes attrib = ((ChannelRangeUser)
                    response).getAttributes();
            nChannelImpl newQ = new nChannelImpl(attrib, this);
            nClientChannelList ncl = new nClientChannelList(newQ, threadPool);
            ncl.setChannelAttributes(attrib);

            try
            {
                synchronized (channelLists)
                {
                    channelLists.removeElement(ncl);
                    channelLists.insertSorted(ncl);
                }
            }
            catch (Exception ex)
            {
                // Cant happen
            }
            return new nQueue(newQ);
        }
        if (response instanceof Redirection)
        {
            Logger.defaultLogger.writeEntry(Logger.INFORMATIVE, "Being redirected");
            Redirection newTarget = (Redirection) response;
            
            String key = chanAttrib.getName()+"@"+newTarget.getRealm().getName();
            if (redirectedChannels.containsKey(key))
            {
                return new nQueue((nChannelImpl) redirectedChannels.get(key));
            }
            
            nSession redirect = sessionForRealm(newTarget.getRealm());
            chanAttrib.setNameSafely(newTarget.getTarget());
            nQueue newQ = redirect.createQueue(chanAttrib);
            if (!redirectedChannels.containsKey(key))
            {
                redirectedChannels.put(key, newQ.channel);
            }
            return newQ;
        }
        if (response instanceof com.zalvavio.nirvana.base.SecurityException)
        {
            com.zalvavio.nirvana.base.SecurityException ex = (com.zalvavio.nirvana.base.SecurityException) response;
            throw new nSecurityException(ex.getMessage());
        }
        if (response instanceof TextCountMessage)
        {
            TextCountMessage msg = (TextCountMessage) response;
            nBaseClientException nex = nExceptionFactory.createException(msg.getCount(), msg.getText());
            if (nex instanceof nChannelAlreadyExistsException)
            {
                throw (nChannelAlreadyExistsException) nex;
            }
            if (nex instanceof nUnknownRemoteRealmException)
            {
                throw (nUnknownRemoteRealmException) nex;
            }
        }
        throw new nUnexpectedResponseException("createChannel");
    }

    /**
     * Add an nAsyncExceptionListener to this connection, this is to listen for
     * exceptions that may occur asynchronously on the connection.
     *
     * @param listener the listener to be added
     *
     * @exception nIllegalArgumentException if the listener already exist or is null
     */
    public void addAsyncExceptionListener(nAsyncExceptionListener listener) throws nIllegalArgumentException
    {
        if (listener == null)
        {
            throw new nIllegalArgumentException("Must supply a non null nAsyncExceptionListener");
        }
        if (asyncExceptionListeners.contains(listener))
        {
            throw new nIllegalArgumentException("Listener already registered");
        }
        asyncExceptionListeners.add(listener);
    }

    /**
     * Remove an nAsyncExceptionListener from the connection
     *
     * @param listener the listener to be removed
     *
     * @exception nIllegalArgumentException if the listener does not exist or is null
     */
    public void removeAsyncExceptionListener(nAsyncExceptionListener listener) 
        throws nIllegalArgumentException
    {
        if (listener == null)
        {
            throw new nIllegalArgumentException("Must supply a non null nAsyncExceptionListener");
        }
        if (!asyncExceptionListeners.contains(listener))
        {
            throw new nIllegalArgumentException("Listener not registered");
        }
        asyncExceptionListeners.remove(listener);
    }

    /**
     * Find an existing channel on the remote Realm and return a handle to it.
     *
     * @param chanAttrib The attributes describing the properties of the local
     * nChannel
     *
     * @exception nChannelNotFoundException if the channel to find cannot be located
     * @exception nSessionPausedException if the session is currently paused
     * @exception nUnknownRemoteRealmException If the remote channel mount point does not exist
     * @exception nSecurityException on security violation
     * @exception nSessionNotConnectedException thrown is the current Session is not connected
     * @exception nIllegalArgumentException if the supplied attributes are invalid
     * @exception nUnexpectedResponseException if an unknown response is received.
     * @exception nRequestTimedOutException if the request times out
     * @exception nIllegalChannelMode if the channel is a queue
     */
    public nChannel findChannel(nChannelAttributes chanAttrib)
            throws nChannelNotFoundException, nSessionPausedException, 
                   nUnknownRemoteRealmException, nSecurityException, nSessionNotConnectedException, 
                   nIllegalArgumentException, nUnexpectedResponseException, nRequestTimedOutException, 
                   nIllegalChannelMode
    {
        if (chanAttrib == null)
        {
            throw new nIllegalArgumentException("Must supply a valid non null nChannelAttributes");
        }

        // A locally tracked channel is returned without a server round trip. A tracked queue of
        // that name raises nIllegalChannelMode.
        nChannelImpl checkChannel = findChannelImpl(chanAttrib.delegate);

        if (checkChannel != null)
        {
            if (checkChannel.getAttributes().getChannelMode() == nChannelAttributes.CHANNEL_MODE)
            {
                return new nChannel(checkChannel);
            }
            throw new nIllegalChannelMode("Channel is a queue");
        }
        
        try
        {
            chanAttrib.setChannelMode(nChannelAttributes.CHANNEL_MODE);
        }
        catch (Exception ex)
        {
            // Can't throw exception as setting channel mode is not exposed.
        }
        Packet response = sendRequest(new DefaultChannelUser(chanAttrib.delegate));

        if (response instanceof DefaultChannelUser)
        {
            com.zalvavio.nirvana.base.nChannelAttributes attrib = ((DefaultChannelUser)
                    response).getAttributes();
            nChannelImpl newC = new nChannelImpl(attrib, this);
            nClientChannelList ncl = new nClientChannelList(newC, threadPool);
            ncl.setChannelAttributes(attrib);

            // The list is registered before the mode check, so a reply describing a queue still
            // leaves it tracked here.
            try
            {
                synchronized (channelLists)
                {
                    channelLists.removeElement(ncl);
                    channelLists.insertSorted(ncl);
                }
            }
            catch (Exception ex)
            {
                // Cant happen
            }
            // The mode comes from getChannelMode() of the reply, the same value this class passes
            // to setChannelMode when converting attributes.
            if (attrib.getChannelMode() == nChannelAttributes.CHANNEL_MODE)
            {
                return new nChannel(newC);
            }
            throw new nIllegalChannelMode("Channel is a queue");
        }
        if (response instanceof Redirection)
        {
            Logger.defaultLogger.writeEntry(Logger.INFORMATIVE, "Being redirected");
            Redirection newTarget = (Redirection) response;
            String key = chanAttrib.getName()+"@"+newTarget.getRealm().getName();
            if (redirectedChannels.containsKey(key))
            {
                return new nChannel((nChannelImpl) redirectedChannels.get(key));
            }
            nSession redirect = sessionForRealm(newTarget.getRealm());
            chanAttrib.setNameSafely(newTarget.getTarget());
            // The lookup repeats on the other session under the redirect target's name.
            nChannel redirectChannel = redirect.findChannel(chanAttrib);
            if (!redirectedChannels.containsKey(key))
            {
                redirectedChannels.put(key, redirectChannel.channel);
            }
            return redirectChannel;
        }
        if (response instanceof com.zalvavio.nirvana.base.SecurityException)
        {
            com.zalvavio.nirvana.base.SecurityException ex =
                    (com.zalvavio.nirvana.base.SecurityException) response;
            throw new nSecurityException(ex.getMessage());
        }
        if (response instanceof TextCountMessage)
        {
            TextCountMessage msg = (TextCountMessage) response;
            nBaseClientException nex = nExceptionFactory.createException(msg.getCount(), msg.getText());
            if (nex instanceof nChannelNotFoundException)
            {
                throw (nChannelNotFoundException) nex;
            }
            if (nex instanceof nUnknownRemoteRealmException)
            {
                throw (nUnknownRemoteRealmException) nex;
            }
        }
        throw new nUnexpectedResponseException("findChannel");
    }
    
    /**
     * Wraps attributes in a channel without contacting the server. A list is only inserted when
     * none matches, so an existing one is kept. An existing queue raises nIllegalChannelMode.
     */
    protected nChannel createChannelImpl(com.zalvavio.nirvana.base.nChannelAttributes chanAttrib) 
        throws Exception
    {
        nChannelImpl newC = null;
        newC = findChannelImpl(chanAttrib);
        if (newC != null) 
        {
            if (newC.getAttributes().getChannelMode() == nChannelAttributes.CHANNEL_MODE)
            {
                return new nChannel(newC);
            }
            throw new nIllegalChannelMode("Channel is a queue");
        }
        
        newC = new nChannelImpl(chanAttrib, this);
        nClientChannelList ncl = new nClientChannelList(newC, threadPool);
        ncl.setChannelAttributes(chanAttrib);

        try
        {
            synchronized (channelLists)
            {
                if (channelLists.findElement(ncl) == null)
                {
                    channelLists.insertSorted(ncl);
                }
            }
        }
        catch (Exception ex)
        {
            // Cant happen
        }

        return new nChannel(newC);
    }
    
    /**
     * Wraps attributes in a queue without contacting the server, keeping any matching list. An
     * existing entry that is not a queue raises nIllegalChannelMode.
     */
    protected nQueue findOrCreateQueue(com.zalvavio.nirvana.base.nChannelAttributes chanAttrib) 
        throws Exception
    {
        nChannelImpl newC = null;
        nChannelImpl checkChannel =   null;
        checkChannel = findChannelImpl(chanAttrib);

        if (checkChannel != null)
        {
            if (checkChannel.getAttributes().getChannelMode() == nChannelAttributes.QUEUE_MODE)
            {
                return new nQueue(checkChannel);
            }
            throw new nIllegalChannelMode("Channel is not a queue");
        }
        newC = new nChannelImpl(chanAttrib, this);
        nClientChannelList ncl = new nClientChannelList(newC, threadPool);
        ncl.setChannelAttributes(chanAttrib);

        try
        {
            synchronized (channelLists)
            {
                if (channelLists.findElement(ncl) == null)
                {
                    channelLists.insertSorted(ncl);
                }
            }
        }
        catch (Exception ex)
        {
            // Cant happen
        }
        return new nQueue(newC);
    }

    /**
     * Find an existing queue on the remote Realm and return a handle to it.
     *
     * @param chanAttrib The attributes describing the properties of the local
     * nQueue
     *
     * @exception nChannelNotFoundException if the channel to find cannot be located
     * @exception nSessionPausedException if the session is currently paused
     * @exception nUnknownRemoteRealmException If the remote channel mount point does not exist
     * @exception nSecurityException on security violation
     * @exception nSessionNotConnectedException thrown is the current Session is not connected
     * @exception nIllegalArgumentException if the supplied attributes are invalid
     * @exception nUnexpectedResponseException if an unknown response is received.
     * @exception nRequestTimedOutException if the request times out
     * @exception nIllegalChannelMode if the channel is not a queue
     */
    public nQueue findQueue(nChannelAttributes chanAttrib)
            throws nChannelNotFoundException, nSessionPausedException, nUnknownRemoteRealmException,
                   nSecurityException, nSessionNotConnectedException, nIllegalArgumentException,
                   nUnexpectedResponseException, nRequestTimedOutException, 
                   nIllegalChannelMode
    {
        if (chanAttrib == null)
        {
            throw new nIllegalArgumentException("Must supply a valid non null nChannelAttributes");
        }
        
        nChannelImpl checkChannel =   null;
        try
        {
            // Unlike findChannel, the mode is set before the local lookup.
            chanAttrib.setChannelMode(nChannelAttributes.QUEUE_MODE);
        }
        catch (Exception ex)
        {
            // Can't throw exception as setting channel mode is not exposed.
        }

        checkChannel = findChannelImpl(chanAttrib.delegate);

        if (checkChannel != null)
        {
            if (checkChannel.getAttributes().getChannelMode() == nChannelAttributes.QUEUE_MODE)
            {
                return new nQueue(checkChannel);
            }
            throw new nIllegalChannelMode("Channel is not a queue");
        }
        Packet response = sendRequest(new DefaultChannelUser(chanAttrib.delegate));

        if (response instanceof DefaultChannelUser)
        {
            com.zalvavio.nirvana.base.nChannelAttributes attrib = ((DefaultChannelUser)
                    response).getAttributes();
            nChannelImpl newQ = new nChannelImpl(attrib, this);
            nClientChannelList ncl = new nClientChannelList(newQ, threadPool);
            ncl.setChannelAttributes(attrib);

            try
            {
                synchronized (channelLists)
                {
                    // An existing matching list is kept rather than replaced.
                    if (channelLists.findElement(ncl) == null)
                    {
                        channelLists.insertSorted(ncl);
                    }
                }
            }
            catch (Exception ex)
            {
                // Cant happen
            }
            if (attrib.getChannelMode() == nChannelAttributes.QUEUE_MODE)
            {
                return new nQueue(newQ);
            }
            throw new nIllegalChannelMode("Channel is not a queue");
        }
        if (response instanceof Redirection)
        {
            Logger.defaultLogger.writeEntry(Logger.INFORMATIVE, "Being redirected");
            Redirection newTarget = (Redirection) response;
            String key = chanAttrib.getName()+"@"+newTarget.getRealm().getName();
            if (redirectedChannels.containsKey(key))
            {
                return new nQueue((nChannelImpl) redirectedChannels.get(key));
            }
            nSession redirect = sessionForRealm(newTarget.getRealm());
            chanAttrib.setNameSafely(newTarget.getTarget());
            nQueue newQ = redirect.findQueue(chanAttrib);
            if (!redirectedChannels.containsKey(key))
            {
                redirectedChannels.put(key, newQ.channel);
            }
            return newQ;
        }
        if (response instanceof com.zalvavio.nirvana.base.SecurityException)
        {
            com.zalvavio.nirvana.base.SecurityException ex =
                    (com.zalvavio.nirvana.base.SecurityException) response;
            throw new nSecurityException(ex.getMessage());
        }
        if (response instanceof TextCountMessage)
        {
            TextCountMessage msg = (TextCountMessage) response;
            nBaseClientException nex = nExceptionFactory.createException(msg.getCount(), msg.getText());
            if (nex instanceof nChannelNotFoundException)
            {
                throw (nChannelNotFoundException) nex;
            }
            if (nex instanceof nUnknownRemoteRealmException)
            {
                throw (nUnknownRemoteRealmException) nex;
            }
        }
        throw new nUnexpectedResponseException("findChannel");
    }

    /**
     * Delete an existing remote channel.
     *
     * @param chanAttrib The attributes describing the properties of the local
     * nChannel
     *
     * @exception nSessionPausedException if the session is currently paused
     * @exception nUnknownRemoteRealmException If the remote channel mount point does not exist
     * @exception nSecurityException on security violation
     * @exception nChannelNotFoundException if the remote channel is not found
     * @exception nSessionNotConnectedException thrown is the current Session is not connected
     * @exception nIllegalArgumentException if the supplied attributes are invalid
     * @exception nUnexpectedResponseException if an unknown response is received.
     * @exception nRequestTimedOutException if the request times out
     */
    public void deleteChannel(nChannelAttributes chanAttrib)
            throws nUnknownRemoteRealmException, nSessionPausedException, nSecurityException,
                   nChannelNotFoundException, nSessionNotConnectedException, 
                   nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
    {
        if (chanAttrib == null)
        {
            throw new nIllegalArgumentException("Must supply a valid non null nChannelAttributes");
        }
        try
        {
            chanAttrib.setChannelMode(nChannelAttributes.CHANNEL_MODE);
        }
        catch (Exception ex)
        {
            // Can't throw exception as setting channel mode is not exposed.
        }
        
        Packet response = sendRequest(new SimpleChannelUser(chanAttrib.delegate));

        if (response instanceof SimpleChannelUser)
        {
            com.zalvavio.nirvana.base.ChannelUser request = (SimpleChannelUser) response;
            // nChannel deleted
            synchronized (channelLists)
            {
                // The local list is dropped by the subject in the reply, so later lookups for it
                // go to the server.
                channelLists.removeByKey(request.getAttributes().getUniqueId());
            }
            return;
        }
        if (response instanceof Redirection)
        {
            Logger.defaultLogger.writeEntry(Logger.INFORMATIVE, "Being redirected");
            Redirection newTarget = (Redirection) response;
            String key = chanAttrib.getName()+"@"+newTarget.getRealm().getName();
            if (redirectedChannels.containsKey(key))
            {
                // The cached redirect handle is forgotten before the delete is forwarded.
                redirectedChannels.remove(key);
            }
            nSession redirect = sessionForRealm(newTarget.getRealm());
            chanAttrib.setNameSafely(newTarget.getTarget());
            redirect.deleteChannel(chanAttrib);
            return;
        }
        if (response instanceof com.zalvavio.nirvana.base.SecurityException)
        {
            com.zalvavio.nirvana.base.SecurityException ex =
                    (com.zalvavio.nirvana.base.SecurityException) response;
            throw new nSecurityException(ex.getMessage());
        }
        if (response instanceof TextCountMessage)
        {
            TextCountMessage msg = (TextCountMessage) response;
            nBaseClientException nex = nExceptionFactory.createException(msg.getCount(), msg.getText());
            if (nex instanceof nChannelNotFoundException)
            {
                throw (nChannelNotFoundException) nex;
            }
            if (nex instanceof nUnknownRemoteRealmException)
            {
                throw (nUnknownRemoteRealmException) nex;
            }
        }
        throw new nUnexpectedResponseException("deleteChannel");
    }
    
    /**
     * Delete an existing remote queue.
     *
     * @param chanAttrib The attributes describing the properties of the local
     * nQueue
     *
     * @exception nSessionPausedException if the session is currently paused
     * @exception nUnknownRemoteRealmException If the remote channel mount point does not exist
     * @exception nSecurityException on security violation
     * @exception nChannelNotFoundException if the remote channel is not found
     * @exception nSessionNotConnectedException thrown is the current Session is not connected
     * @exception nIllegalArgumentException if the supplied attributes are invalid
     * @exception nUnexpectedResponseException if an unknown response is received.
     * @exception nRequestTimedOutException if the request times out
     */
    public void deleteQueue(nChannelAttributes chanAttrib)
            throws nUnknownRemoteRealmException, nSessionPausedException, nSecurityException,
                   nChannelNotFoundException, nSessionNotConnectedException, nUnexpectedResponseException,
                   nRequestTimedOutException, nIllegalArgumentException
    {
        if (chanAttrib == null)
        {
            throw new nIllegalArgumentException("Must supply a valid non null nChannelAttributes");
        }
        try
        {
            chanAttrib.setChannelMode(nChannelAttributes.QUEUE_MODE);
        }
        catch (Exception ex)
        {
            // Can't throw exception as setting channel mode is not exposed.
        }
        Packet response = sendRequest(new SimpleChannelUser(chanAttrib.delegate));

        if (response instanceof SimpleChannelUser)
        {
            com.zalvavio.nirvana.base.ChannelUser request = (SimpleChannelUser) response;
            // nChannel deleted
            synchronized (channelLists)
            {
                channelLists.removeByKey(request.getAttributes().getUniqueId());
            }
            return;
        }
        if (response instanceof Redirection)
        {
            Logger.defaultLogger.writeEntry(Logger.INFORMATIVE, "Being redirected");
            Redirection newTarget = (Redirection) response;
            String key = chanAttrib.getName()+"@"+newTarget.getRealm().getName();
            if (redirectedChannels.containsKey(key))
            {
                redirectedChannels.remove(key);
            }
            nSession redirect = sessionForRealm(newTarget.getRealm());
            chanAttrib.setNameSafely(newTarget.getTarget());
            redirect.deleteQueue(chanAttrib);
            return;
        }
        if (response instanceof com.zalvavio.nirvana.base.SecurityException)
        {
            com.zalvavio.nirvana.base.SecurityException ex =
                    (com.zalvavio.nirvana.base.SecurityException) response;
            throw new nSecurityException(ex.getMessage());
        }
        if (response instanceof TextCountMessage)
        {
            TextCountMessage msg = (TextCountMessage) response;
            nBaseClientException nex = nExceptionFactory.createException(msg.getCount(), msg.getText());
            if (nex instanceof nChannelNotFoundException)
            {
                throw (nChannelNotFoundException) nex;
            }
            if (nex instanceof nUnknownRemoteRealmException)
            {
                throw (nUnknownRemoteRealmException) nex;
            }
        }
        throw new nUnexpectedResponseException("deleteQueue");
    }

    /**
     * Checks if this connection is connected
     *
     * @return  true   connected <br>
     * 		false   not connected <br>
     */
    public boolean isConnected()
    {
        if (connection != null)
        {
            return connection.isConnected();
        }
        return false;
    }

    /**
     * Checks if this connection is paused
     *
     * @return  true   paused <br>
     *          false   not paused <br>
     */
    public boolean isPaused()
    {
        return paused;
    }
    
    /**
     * Get the nid for the current session. If the connection reports that it is
     * not connected, the protocol, host and port of its transport are returned instead.
     *
     * @return the nid for the current session
     *
     * @exception nSessionNotConnectedException thrown is the current Session is not connected
     */
    public String getId() throws nSessionNotConnectedException
    {
        if (connection != null)
        {
            if (connection.getSessionId()!=null && connection.getSessionId().equals("Not Connected"))
            {
                Endpoint addr = connection.getAddress();
                return (Endpoint.protocolName(addr.getProtocolType())+"://"+addr.getHost()+":"
                        +addr.getPort());
            }
            return connection.getSessionId();
        }
        throw new nSessionNotConnectedException("The session is not currently connected");
    }
    
    /**
     * Get the nid of the remote end
     *
     * @return the nid for the current session
     *
     * @exception nSessionNotConnectedException thrown is the current Session is not connected
     */
    public String getRemoteId() throws nSessionNotConnectedException
    {
        if (connection != null && connection.isConnected())
        {
            ChannelDriver driver = connection.getTransport();
            return (driver.getDriverType()+"://"+driver.getHost());
        }
        throw new nSessionNotConnectedException("The session is not currently connected");
    }
    
    /**
     * Connects and performs the handshake. If this fails with nSessionNotConnectedException while
     * a server switch is in progress, it waits in 100 ms steps until a ClientInfo from the server
     * marks the session initialised. Otherwise the session is marked not open and the error is
     * rethrown. nRealmUnreachableException is not caught here.
     */
    public void init() throws nRealmUnreachableException, nSessionNotConnectedException,
                nSessionAlreadyInitialisedException
    {
        try
        {
            connect();
        }
        catch (nSessionNotConnectedException ex)
        {
            // Cleared so a later failure is reported normally rather than waited out.
            if (restarting)
            {
                restarting = false;
                while (!initialised)
                {
                    try 
                    {
                        Thread.sleep(100);
                    } 
                    catch (InterruptedException e)
                    {
                        // Just wake up and check again
                    }
                }
            }
            else
            {
                open = false;
                throw ex;
            }
        }
    }
    
    private void connect() throws nRealmUnreachableException, nSessionNotConnectedException,
                nSessionAlreadyInitialisedException
    {
        // A session initialises once. A second call throws even after a disconnect; reconnecting
        // goes through reconnect().
        if (initialised)
        {
            throw new nSessionAlreadyInitialisedException("Session already initialised");
        }

        // open must be true before connecting, because the reconnect loop and the request wait
        // both stop when it is false.
        open = true;
        loadConnectionDetails(attributes);

        try
        {
            connectWithRetry();
        }
        catch (nRealmUnreachableException tce)
        {
            // Both fields are cleared, so isConnected() reports false after a failed connect.
            Logger.defaultLogger.writeEntry(Logger.FAILURE, "nSession: Unable to connect to remote server");
            connectionDetails = null;
            connection = null;
            throw tce;
        }

        try
        {
            // The reader is created before the handshake, whose reply sendRequest waits for.
            reader = new ReadThread(this);
            this.handshake(true);
        }
        catch (Exception ex)
        {
            Logger.defaultLogger.writeEntry(Logger.FAILURE, "nSession: Connection lost");
            throw new nSessionNotConnectedException("Disconnected");
        }
        // The ClientInfo handler in dispatchEvent also sets this.
        initialised = true;
    }

    public void addReconnectHandler(nReconnectHandler listener)
    {
        reconnectHandlers.addElement(listener);
    }

    public void removeReconnectHandler(nReconnectHandler listener)
    {
        reconnectHandlers.removeElement(listener);
    }

    /**
     * Add an event queue monitor for this connection. This will receive events
     * when the client queue is full and capacity is restored.
     *
     * @param monitor The monitor to add
     */
    public void addConnectionQueueListener(nConnectionQueueListener monitor) throws nIllegalArgumentException
    {
        if (monitor == null)
        {
            throw new nIllegalArgumentException("Must supply a non null nConnectionQueueListener");
        }
        // Only one queue listener per session. restoreChannels clears the field in order to
        // register it again after a reconnect.
        if (connectionListener != null)
        {
            throw new nIllegalArgumentException("You have already registered a connection listener");
        }
        connectionListener = new QueueListenerAdapter(this, monitor);
    }

    /**
     * Add an event queue monitor for this connection. This will receive events
     * when the client queue is full and capacity is restored. The flag
     * parameters are ignored.
     *
     * @param monitor                           The monitor to add
     * @param memBlockLimitEnabled              ignored
     * @param fileBlockLimitEnabled             ignored
     * @param memThrowExceptionEnabled          ignored
     * @param fileThrowExceptionEnabled         ignored
     * @param memBlockingResumeOnSpaceAvailable ignored
     * @param fileBlockingResumeOnSpaceAvailable ignored
     */
    public void addConnectionQueueListener(nConnectionQueueListener monitor, boolean memBlockLimitEnabled,
                                           boolean fileBlockLimitEnabled, boolean memThrowExceptionEnabled,
                                           boolean fileThrowExceptionEnabled, boolean memBlockingResumeOnSpaceAvailable,
                                           boolean fileBlockingResumeOnSpaceAvailable) throws nIllegalArgumentException
    {
        if (monitor == null)
        {
            throw new nIllegalArgumentException("Must supply a non null nConnectionQueueListener");
        }
        if (connectionListener != null)
        {
            throw new nIllegalArgumentException("You have already registered a connection listener");
        }
        connectionListener = new QueueListenerAdapter(this, monitor);
    }

    /**
     * Remove an event queue monitor for this connection
     *
     * @param monitor The monitor to remove
     */
    public void removeConnectionQueueListener(nConnectionQueueListener monitor) throws nIllegalArgumentException
    {
        if (monitor == null)
        {
            throw new nIllegalArgumentException("Must supply a non null nConnectionQueueListener");
        }
        if (connectionListener == null
                || QueueListenerAdapter.getListener((QueueListenerAdapter) connectionListener) != monitor)
        {
            throw new nIllegalArgumentException("Listener not registered");
        }
        connection.clearListener();
        connectionListener = null;
    }

    protected Packet sendRequest(Packet packet) 
        throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException
    {
        return sendRequest(packet, nConstants.getEVENTWAIT());
    }
    
    protected Packet sendRequest(Packet packet, long timeout) 
        throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException
    {

        // Only EmptySequencedMessage passes while paused; pause(true) relies on this to send its drain
        // message.
        if (paused && !(packet instanceof EmptySequencedMessage))
        {
            throw new nSessionPausedException("Session is paused");
        }

        if (connection != null && connection.isConnected())
        {
            // When the current reader thread issues an async request, it is retired and a new
            // ReadThread replaces it. The calling thread is then no longer this.reader and takes
            // the waiting path below. A pool of 2 threads is started if none exists yet.
            if (Thread.currentThread().equals(this.reader))
            {
                if (packet.isAsyncFlag())
                {
                    reader.running = false;
                    if (threadPool == null)
                        enableThreading(2);
                    reader = new ReadThread(this);
                }
            }
            try
            {
                if (packet instanceof SequencedMessage)
                {
                    // Only async sequenced messages wait for a reply. Everything else is sent
                    // below and null is returned.
                    if (packet.isAsyncFlag() && !Thread.currentThread().equals(this.reader))
                    {
                        Integer requestId = new Integer(((SequencedMessage) packet).getMessageId());

                        PendingRequest ent = null;
                        // A negative timeout means no limit: both the deadline and the first wait
                        // become Long.MAX_VALUE.
                        long ttw = Clock.getElapsed() + timeout;
                        if (timeout < 0)
                        {
                            ttw = Long.MAX_VALUE;
                            timeout = Long.MAX_VALUE;
                        }
                        Packet event = null;

                        // The entry is registered before sending, so a reply that arrives at once
                        // still finds its pending request.
                        ent = new PendingRequest(this, (SequencedMessage) packet);
                        synchronized (pendingRequests)
                        {
                            pendingRequests.insertSorted(ent);
                        }

                        long ws = Clock.getElapsed();
                        // The request needs to be synchronized as the response might
                        // be received before the wait is called
                        synchronized (packet)
                        {
                            connection.send(packet);

                            long waitTime = timeout;
                            try
                            {
                                // The wait ends on a reply, the deadline, a realm disconnect, a
                                // closed session, a completion mark from unblockThread, or pause.
                                // Notifications from handleResponse, releasePendingRequests,
                                // reconnect and switchServer wake it to recheck.
                                while ((ttw > Clock.getElapsed()) && (ent.getResponse() == null)
                                        && !realmDisconnected && open && !PendingRequest.isCompleted(ent))
                                {
                                    if (paused)
                                    {
                                        break;
                                    }
                                    packet.wait(waitTime);
                                    // The remaining time is recomputed after each wake, so wakeups
                                    // without a reply do not stretch the total wait past ttw.
                                    waitTime = ttw - Clock.getElapsed();
                                }
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                        // A closed session always fails this way, even when a reply did arrive.
                        if (!open)
                        {
                            throw new nSessionNotConnectedException("Session has been closed via another thread");
                        }
                        
                        long wsEnd = Clock.getElapsed();
                        wsEnd -= ws;

                        // The round-trip time in milliseconds, cast to int, goes to the connection
                        // as a queue-depth update.
                        this.connection.updateQueueDepth((int)wsEnd);

                        synchronized (pendingRequests)
                        {
                            // The entry is removed by request id whether or not a reply came. A
                            // reply arriving later finds no entry, and handleResponse returns
                            // false.
                            pendingRequests.removeElement(requestId);
                        }

                        event = ent.getResponse();

                        // With no reply, a paused session returns null and a disconnected realm
                        // throws nSessionNotConnectedException. Anything else is reported as a
                        // timeout, including wakeups from unblockThread and
                        // releasePendingRequests. The message quotes the configured EVENTWAIT even
                        // when another timeout was passed.
                        if (event == null)
                        {
                            if (paused)
                            {
                                return null;
                            }
                            if (realmDisconnected)
                            {
                                throw new nSessionNotConnectedException("Session with the Realm"
                                        + " has been disconnected");
                            }
                            throw new nRequestTimedOutException("" + nConstants.getEVENTWAIT()
                                    + " last ID = " + requestId);
                        }

                        // The trace is only written when either packet reports isExpired().
                        if (event.isExpired() || packet.isExpired())
                        {
                            Logger.log(Logger.LOG, "Trace> Received response [" + event.getClass().toString() + "] from server for request ["
                                    + packet.getClass().toString() + "]");
                        }
                        return event;
                    }
                }
                connection.send(packet, true);
                return null;
            }
            catch (Exception uodex)
            {
                // Timeouts and not-connected errors pass through unchanged. Any other failure
                // disconnects the connection and is reported as nSessionNotConnectedException.
                if (uodex instanceof nRequestTimedOutException)
                {
                    throw (nRequestTimedOutException) uodex;
                }
                if (uodex instanceof nSessionNotConnectedException)
                {
                    throw (nSessionNotConnectedException) uodex;
                }
                if (connection != null)
                {
                    connection.disconnect();
                }
                nSessionNotConnectedException ex2 = new nSessionNotConnectedException(uodex.toString());
                ex2.fillInStackTrace();
                throw ex2;
            }
        }
        // Reached when there is no connection or it reports that it is not connected.
        throw new nSessionNotConnectedException();
    }

    /**
     * Replaces connectionDetails entirely, passing realmName to the DriverFactory when it is set.
     * Endpoints that fail to add are skipped, so a list with no valid entry gives a factory with
     * no endpoints.
     */
    protected void loadConnectionDetails(nSessionAttributes details)
    {
        if (realmName != null)
        {
            connectionDetails = new DriverFactory(realmName);
        }
        else
        {
            connectionDetails = new DriverFactory();
        }

        for (int x = 0; x < details.getNumberOfConnections(); ++x)
        {
            try
            {
                connectionDetails.addEndpoint(details.getConnectionDetail(x));
            }
            catch (Exception ex)
            {
                // We can ignore this
            }
        }
    }

    /**
     * A subject of -1 means the lists are searched by name, comparing getName() with each
     * list's channel name. A known subject is looked up by key only, with no fallback to the name.
     * Any failure returns null.
     */
    protected nChannelImpl findChannelImpl(com.zalvavio.nirvana.base.nChannelAttributes attrib)
    {
        try
        {
            if (attrib.getUniqueId() != -1)
            {
                Object o = null;
                o = channelLists.getByKey(attrib.getUniqueId());
                if (o != null)
                {
                    nClientChannelList ncl = (nClientChannelList) o;
                    return (nChannelImpl) ncl.getChannelQueue();
                }
                return null;
            }
            for (int x = 0; x < channelLists.size(); x++)
            {
                nClientChannelList ncl = (nClientChannelList) channelLists.elementAt(x);
                if (ncl.getChannelName().compareTo(attrib.getName()) == 0)
                {
                    return (nChannelImpl) ncl.getChannelQueue();
                }
            }
        }
        catch (Exception ex)
        {
            return null;
        }
        return null;
    }

    /**
     * Moves the session to another server. A non-empty list replaces the attributes. An empty one
     * rotates the current list, so [A, B, C] becomes [B, C, A]. With a single connection and no
     * new list nothing happens. Parse failures are ignored, and the old details are kept.
     */
    private void switchServer(String serverList)
    {
        if (serverList.length() > 0)
        {
            try
            {
                attributes = new nSessionAttributes(serverList);
                loadConnectionDetails(attributes);
            }
            catch (Exception ex)
            {
            }
        }
        else
        {
            if (attributes.getNumberOfConnections() > 1)
            {
                try
                {
                    // Rotate the connection list so the next server is tried first
                    String[] rotated = new String[attributes.getNumberOfConnections()];
                    for (int x = 0; x < attributes.getNumberOfConnections() - 1; x++)
                    {
                        rotated[x] = attributes.getConnectionDetail(x + 1);
                    }
                    rotated[attributes.getNumberOfConnections() - 1] = attributes.getConnectionDetail(0);
                    attributes = new nSessionAttributes(rotated);
                    loadConnectionDetails(attributes);
                }
                catch (Exception ex)
                {
                }
            }
            else
            {
                return;
            }
        }
        // Set before the disconnect, so an init() that fails during the switch waits for the next
        // handshake instead of reporting failure.
        restarting = true;
        this.connection.disconnect();
        connection = null;
        realmDisconnected = true;
        // Blocked requests are woken so they fail instead of waiting on the dropped connection.
        synchronized (pendingRequests)
        {
            for (int x = 0; x < pendingRequests.size(); x++)
            {
                PendingRequest pr = (PendingRequest) pendingRequests.elementAt(x);
                synchronized(pr.getRequest())
                {
                    pr.getRequest().notify();
                }
            }
            pendingRequests.clear();
        }
        reconnect();
    }

    /**
     * Handles packets that are not replies to a pending request, keyed by flag value. Returns
     * false for a flag not listed here, and true otherwise.
     */
    protected boolean dispatchEvent(Packet event)
    {
        if (event.isExpired())
        {
            Logger.log(Logger.LOG, "Trace> Received an asynchronous event from the server " + event.getClass().toString());
        }

        switch (event.getFlags())
        {
            // The deleted channel's list is removed, and its listeners get a consume event with ID
            // -2 and tag "CHANNEL DELETED".
            case 2:
            {
                ChannelUser scu = (SimpleChannelUser) event;
                nClientChannelList ncl = (nClientChannelList) channelLists.getByKey(scu.getAttributes().getUniqueId());
                if (ncl != null)
                {
                    channelLists.removeByKey(ncl.getChannelAttributes().getUniqueId());
                    nConsumeEvent consume = new nConsumeEvent("CHANNEL DELETED", "The channel has been deleted".getBytes());
                    consume.setEventID(-2);
                    ncl.dispatchEvent(consume, null);
                }
                break;
            }
            // Purge notices go to the matching channel list and are ignored when there is none.
            case 4:
            {
                SubscriptionEvent purge = (SubscriptionEvent) event;
                nClientChannelList ncl;
                synchronized (channelLists)
                {
                    ncl = (nClientChannelList) channelLists.getByKey(purge.getValue());
                }
                if (ncl != null)
                {
                    ncl.dispatchPurge(purge);
                }
                break;
            }
            // Accepted and ignored.
            case 9:
            case 17:
                break;
            case 10:
            case 11:
            {
                // Events for a known channel are dispatched to its list. An event with no matching
                // list can carry a TimeoutUpdate, which resets the global client timing.
                SequencedEvent evt = (SequencedEvent) event;
                nClientChannelList ncl;
                synchronized (channelLists)
                {
                    ncl = (nClientChannelList) channelLists.getByKey(evt.getEventId());
                }
                if (ncl != null)
                {
                    ncl.dispatchEvent(buildConsumeEvent(evt), evt.getExtraData());
                    break;
                }
                if (evt.hasFlagTwo())
                {
                    TimeoutUpdate tupdate = new TimeoutUpdate();
                    tupdate.fromBytes(evt.getPayload());
                    applyServerConfig(tupdate);
                }
                break;
            }
            // Realm notices keep realmCache current, so getRealm can answer from it without a
            // request.
            case 30:
            {
                RealmUser cchange = (RealmUser) event;
                realmCache.put(cchange.getRealm().getName(), cchange.getRealm());
                break;
            }
            case 31:
            {
                StringMessage dchange = (StringMessage) event;
                if (realmCache.containsKey(dchange.getText()))
                {
                    realmCache.remove(dchange.getText());
                }
                break;
            }
            case 40:
            {
                com.zalvavio.nirvana.base.SecurityException secError =
                        (com.zalvavio.nirvana.base.SecurityException) event;
                // Each listener gets its own nSecurityException instance.
                for (int x = 0; x < asyncExceptionListeners.size(); x++)
                {
                    ((nAsyncExceptionListener) asyncExceptionListeners.elementAt(x))
                            .handleException(new nSecurityException(secError.getMessage()));
                }
                break;
            }
            // The server asked for the connection to be closed.
            case 41:
                connection.disconnect();
                break;
            // A non-empty value replaces the server list, and an empty one rotates the current
            // list.
            case 47:
                switchServer(((NameRecord) event).getValue());
                break;
            case 65:
                Logger.defaultLogger.writeEntry(Logger.INFORMATIVE, "Received Keep Alive from the server");
                break;
            // Applies the same fields as the first handshake. It also sets initialised, which a
            // restarting init() waits for, and tells each reconnect handler.
            case 66:
            {
                ClientInfo cid = (ClientInfo) event;
                baseId = cid.getRequestId();
                sessionTime = cid.getCreationTime();
                serverRealmName = cid.getUserName();
                // Static and shared by all sessions; values under 10000 fall back to 1048576.
                maxBufferSize = (int)cid.getExpiryTime();
                if (maxBufferSize < 10000)
                    maxBufferSize = 1048576;
                connection.setMaxInputSize(maxBufferSize);

                String serverName = cid.getApplicationName();
                String serverIP = cid.getHostName();
                Object[] data = {serverName, serverIP};
                try
                {
                    serverDetails.onEvent("SERVERIP", data);
                }
                catch (Exception ex)
                {
                    Logger.defaultLogger.writeEntry(Logger.FATAL, ex);
                }

                setRNameList(cid.getClientTag());
                initialised = true;

                for (int x = 0; x < reconnectHandlers.size(); x++)
                {
                    nReconnectHandler nrh = (nReconnectHandler) reconnectHandlers.elementAt(x);
                    try
                    {
                        nrh.reconnected(this);
                    }
                    catch (Throwable ex)
                    {
                        // A failing handler does not stop the others from being told.
                        ex.printStackTrace();
                    }
                }
                realmDisconnected = false;
                break;
            }
            // Asynchronous errors go to every registered listener as the client exception mapped
            // from the code and text.
            case 75:
            {
                TextCountMessage errCount = (TextCountMessage) event;
                nBaseClientException nex = nExceptionFactory.createException(errCount.getCount(), errCount.getText());
                for (int x = 0; x < asyncExceptionListeners.size(); x++)
                {
                    ((nAsyncExceptionListener) asyncExceptionListeners.elementAt(x)).handleException(nex);
                }
                break;
            }
            // Connection notices go to the matching channel list and are ignored when there is
            // none.
            case 76:
            {
                ConnectionUpdate update = (ConnectionUpdate) event;
                nClientChannelList ncl = (nClientChannelList) channelLists.getByKey(update.getValue());
                if (ncl != null)
                {
                    ncl.notifyConnection(update);
                }
                break;
            }
            default:
                return false;
        }
        return true;
    }

    /**
     * Close the connection to the server.
     */
    public void close()
    {
        try
        {
            nSessionFactory.close(this);
        }
        catch (Exception ex)
        {
            // Do nothing
        }
    }
    
    /**
     * Closes sessions opened for redirects, stops the thread pool, then tells the server. open is
     * cleared before the ServerDisconnect, so requests still waiting fail with "closed via another
     * thread" once woken.
     */
    protected void shutdown()
    {
        try
        {
            try
            {
                Enumeration enumns = realmSessions.elements();
                while (enumns.hasMoreElements())
                {
                    ((nSession)enumns.nextElement()).close();
                }
            }
            catch (Exception ex)
            {
                // Do nothing
            }
            if (this.threadPool != null)
            {
                this.threadPool.shutdown();
            }
            if (this.connection != null)
            {
                ServerDisconnect sd = new ServerDisconnect();
                try
                {
                    open = false;
                    sendRequest(sd);
                    this.connection.disconnect();
                }
                catch (Exception ex)
                {
                    if (connection != null)
                    {
                        open = false;
                        connection.disconnect();
                    }
                }
            }
            else
            {
                open = false;
            }
        }
        catch (Exception ex)
        {
            // Do nothing
        }
        finally
        {
            open = false;
            // Every blocked request is woken in all cases, whatever happened above.
            releasePendingRequests();
        }
    }

    /**
     * Wakes each waiting request with no response set, so each one fails on its own thread, then
     * empties the list. Errors are ignored.
     */
    private void releasePendingRequests()
    {
        try
        {
            int x = 0;
            synchronized (pendingRequests)
            {
                for (x = 0; x < pendingRequests.size(); x++)
                {
                    PendingRequest pr = (PendingRequest) pendingRequests.elementAt(x);
                    synchronized(pr.getRequest())
                    {
                        pr.getRequest().notify();
                    }
                }
                pendingRequests.clear();
            }
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Once a thread has made a call which is blocked waiting for a response from the server. If
     * the thread ever needs to be awoken prematurely call this method from another thread.
     * The calling client library thread will be awoken and its request will fail.
     * If this method is called and there are no threads blocked on a server call, then no action
     * occurs and no exception will be thrown.
     * @param threadName The name of the thread that needs to be awoken from its blocked state.
     */
    public void unblockThread(String threadName)
    {
        try
        {
            synchronized (pendingRequests)
            {
                for (int x = 0; x < pendingRequests.size(); x++)
                {
                    PendingRequest pr = (PendingRequest) pendingRequests.elementAt(x);

                    String tN = PendingRequest.getThread(pr).getName();
                    if (tN.equals(threadName))
                    {
                        synchronized(pr.getRequest())
                        {
                            // Marking the request completed ends its wait loop. With no response,
                            // the caller gets nRequestTimedOutException unless the session is
                            // paused or the realm has disconnected. Every request from a thread of
                            // that name is released. The entry stays listed until the woken thread
                            // removes it.
                            PendingRequest.setCompleted(pr, true);
                            pr.getRequest().notify();
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    protected long getSessionTime()
    {
        return sessionTime;
    }

    /**
     * A request id is baseId plus a counter that is never reset. With baseId 5000 the ids run
     * 5001, 5002 and so on. A handshake can change baseId while the counter carries on.
     * Synchronized so concurrent callers get distinct ids.
     */
    protected synchronized long nextRequestId()
    {
        sequence++;
        return baseId + sequence;
    }

    private nRealm getCachedRealm(String name)
    {
        if (realmCache.containsKey(name))
        {
            return new nRealm((com.zalvavio.nirvana.base.nRealm) realmCache.get(name));
        }
        return null;
    }

    private void reconnect()
    {
        realmDisconnected = true;
        try
        {
            // Every blocked request is woken with no response set. Each then leaves its wait loop
            // and fails, instead of waiting out its full timeout on a dropped connection.
            synchronized (pendingRequests)
            {
                for (int x = 0; x < pendingRequests.size(); x++)
                {
                    PendingRequest pr = (PendingRequest) pendingRequests.elementAt(x);
                    synchronized(pr.getRequest())
                    {
                        pr.getRequest().notify();
                    }
                }
                pendingRequests.clear();
            }
        }
        catch (Exception ex2)
        {
            // Just ignore any exceptions
        }

        // Handlers are told of the disconnect before any retry begins, and a failing handler does
        // not stop the rest.
        for (int x = 0; x < reconnectHandlers.size(); x++)
        {
            nReconnectHandler next = (nReconnectHandler) reconnectHandlers.elementAt(x);
            try
            {
                next.disconnected(this);
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
            }
        }
        int connectCount = 0;
        boolean useCount = false;

        // A retry count of -1 sets useCount, which removes the limit on attempts before the first
        // connection.
        if (this.connectionRetryCount == -1)
        {
            useCount = true;
        }

        long connectWait = 1000;
        long connectWaitLimit = 60000;
        long waitRandomFactor = 10000;
        long waitUpdate = 1000;
        // result becomes true once a connection has been created, and together with connection ==
        // null it ends the loop. Before the first successful connection the loop is bounded by
        // connectionRetryCount, or unbounded when that is -1. After one success it runs for as
        // long as the session stays open.
        boolean result = false;

        //Loop whilst not connected and retries are left and the underlying connection has not been closed
        while ((connection == null) && !result && ((connectedOnce && this.open)
                || (!connectedOnce && ((useCount ? true : connectCount < connectionRetryCount)))))
        {
            try
            {
                //This needs to be thread friendly, just wait using a loop on sleep
                
                // Back off quadratically while reconnect attempts follow each other
                // within 60 seconds; reset the counter once 60 seconds have passed.
                long connectWaitActual = 1000;
                // The first attempt after start-up waits 1 s. Later attempts that come less than
                // 60 s after the previous one wait attempts squared seconds: 1 s, 4 s, 9 s, 16 s
                // and so on. The count is capped at 22, so the longest wait is 22 × 22 × 1000 =
                // 484000 ms, about 8 minutes. A gap of 60 s or more resets the count, and the wait
                // goes back to 1 s.
                if (lastReconnectTime != 0L)
                {
                    if ((System.currentTimeMillis() - lastReconnectTime) < 60000L)
                    {
                        reconnectAttempts++;
                        if (reconnectAttempts > 22)
                            reconnectAttempts = 22;
                        connectWaitActual = ((long)reconnectAttempts * reconnectAttempts) * 1000L;
                    }
                    else
                    {
                        reconnectAttempts = 0;
                        connectWaitActual = 1000L;
                    }
                }
                // Sleeping in 100 ms steps lets a close from another thread end the wait within
                // about 100 ms instead of after the full back-off. A session that is no longer
                // open returns without another attempt.
                int loops = 0;
                while (loops < connectWaitActual)
                {
                    Thread.sleep(100);
                    loops += 100;
                    if (!this.open)
                    {
                        return;
                    }
                }

                // Recorded before the attempt, so the next attempt's back-off is measured from
                // this one.
                lastReconnectTime = System.currentTimeMillis();
                connection = createConnection();
                realmDisconnected = false;
                // A first connection is retried from connectWithRetry; connect() then starts the
                // reader and makes the handshake.
                if (!connectedOnce)
                {
                    return;
                }

                restoreChannels();

                reader.running = false;
                reader = new ReadThread(this);
                // result is set before the handshake, so this attempt ends the loop whether or not
                // the handshake succeeds. If the handshake throws, the new connection is dropped
                // and the reader stopped, and no further attempt follows.
                result = true;
                Thread.sleep(100);
                try
                {
                    this.handshake(false);
                }
                catch (Throwable ex2)
                {
                    try
                    {
                        if (connection != null)
                        {
                            connection.disconnect();
                            connection = null;
                        }
                        if (reader != null)
                        {
                            reader.running = false;
                        }
                    }
                    catch (Exception ex3)
                    {
                        //Ignore all errors, we are already disconnected
                    }
                }
            }
            catch (Exception e)
            {
                // A failure after the connection was made leaves the loop at once rather than
                // retrying.
                if (result)
                {
                    //We need to leave now
                    return;
                }
                // Only failures before the first successful connection count against
                // connectionRetryCount.
                if (!connectedOnce)
                {
                    connectCount++;
                }
                connection = null;
                for (int x = 0; x < reconnectHandlers.size(); x++)
                {
                    nReconnectHandler next = (nReconnectHandler) reconnectHandlers.elementAt(x);
                    try
                    {
                        // Each handler's answer overwrites open. The first handler that returns
                        // false ends reconnecting at once and leaves the session closed; otherwise
                        // the last answer stands.
                        this.open = next.tryAgain(this);
                        if (!this.open)
                        {
                            return;
                        }
                    }
                    catch (Throwable ex)
                    {
                        ex.printStackTrace();
                    }
                }
                try
                {
                    // Random.nextLong() % 10000 lies between -9999 and 9999. With connectWait at
                    // 1000 the sleep is therefore between -8999 and 10999 ms, and a negative value
                    // is made positive. The spread keeps many clients from retrying in step.
                    long sleepTime = connectWait + (random.nextLong() % waitRandomFactor);
                    if (sleepTime < 0)
                    {
                        sleepTime *= -1;
                    }
                    int loops = 0;
                    while (loops < sleepTime)
                    {
                        Thread.sleep(100);
                        loops += 100;
                        if (!this.open)
                        {
                            return;
                        }
                    }

                    // The base wait doubles after each failed attempt, 1000, 2000, 4000 and so on,
                    // and never exceeds 60000 ms.
                    connectWait *= 2;
                    if (connectWait > connectWaitLimit)
                    {
                        connectWait = connectWaitLimit;
                    }
                }
                catch (Exception e2)
                {
                }
            }
        }
    }

    protected synchronized nClientChannelList getChannelList(long id)
    {
        return (nClientChannelList) channelLists.findByKey(id);
    }

    protected synchronized void addChannelList(nClientChannelList list) throws Exception
    {
        channelLists.insertSorted(list);
    }

    /**
     * Matches a sequenced reply to its waiting request by getMessageId(). Returns false when no request
     * with that id is pending, for example after it timed out and was removed.
     */
    private boolean handleResponse(SequencedMessage event)
    {
        Object entry = pendingRequests.getByKey(event.getMessageId());
        if (entry != null)
        {
            PendingRequest pr = (PendingRequest) entry;
            SequencedMessage request = pr.getRequest();
            // A reply that refers to a channel list activates that list before the waiter is
            // woken, so the caller finds it active on return.
            if (event instanceof NamedRangeEvent)
            {
                // Activate the channel list the response refers to
                NamedRangeEvent nre = (NamedRangeEvent) event;
                nClientChannelList ncl = (nClientChannelList) channelLists.getByKey(nre.getValue());
                if (ncl != null)
                {
                    ncl.activate();
                }
            }
            else if (event instanceof DestinationDefinition)
            {
            	DestinationDefinition dd = (DestinationDefinition)event;
            	// Only definitions of type 0 activate a list.
            	if (dd.getType() == 0)
            	{
            		nClientChannelList ncl = (nClientChannelList) channelLists.getByKey(dd.getValue());
            		if (ncl != null)
            		{
            			ncl.activate();
            		}
            	}
            }
            // The response is stored before notify. The waiting loop tests getResponse(), so a
            // reply delivered between its checks is still seen.
            pr.setResponse(event);
            synchronized (request)
            {
                request.notify();
            }
            return true;
        }
        return false;
    }
    
    /**
     * All of these are static settings, so one TimeoutUpdate changes timing for every session in
     * the process.
     */
    private void applyServerConfig(TimeoutUpdate config)
    {
        nConstants.setEVENTWAIT(config.getSessionTimeout());
        nConstants.setTXPUBWAIT(config.getHeartbeat());
        nConstants.setSubLowWater(config.getMaxRetries());
        nConstants.setSubHighWater(config.getBatchSize());
        FlowControlSettings.setPushWaitLimit(config.getPollInterval());
        FlowControlSettings.setAccessWaitLimit(config.getPriority());
        FlowControlSettings.setQueueBlockLimit(config.getQueueLimit());
    }

    /**
     * Any failure becomes nRealmUnreachableException carrying the cause's message. serverDetails
     * is replaced on success, and getSubject reads from it.
     */
    protected NetConnection createConnection() throws nRealmUnreachableException
    {
        try
        {
            NetConnection conn = NetConnection.createConnection(connectionDetails, nSession.connectionFactory,
                    nSession.maxBufferSize, true, EventType.slotC);
            serverDetails = conn.getTransport();
            return conn;
        }
        catch (Exception ex)
        {
            throw new nRealmUnreachableException(ex.getMessage());
        }
    }

    /**
     * Makes one direct attempt, then uses reconnect() for further tries. A retry count of 0 fails
     * at once, -1 retries without limit, and a positive count bounds the failed retries. Success
     * sets connectedOnce, after which later reconnects keep trying while the session is open.
     */
    private void connectWithRetry() throws nRealmUnreachableException
    {
        //First try to connect
        try
        {
            //Try and create a connection
            connection = this.createConnection();
        }
        catch (nRealmUnreachableException tuex)
        {
            Logger.defaultLogger.writeEntry(Logger.AUDIT, 
                      "Failed to connect to Realm on first attempt");
            //Cannot connect right now
            if (connectionRetryCount == 0)
            {
                throw tuex;
            }
        }

        if (connection == null)
        {
            //We havent got a connection so retry for the required number of times
            reconnect();
        }

        if (connection != null)
        {
            this.connectedOnce = true;
        }
        else
        {
            throw new nRealmUnreachableException(" Realm was " +
                                                        "still unreachable after retry count");
        }
    }

    /**
     * Runs after a new connection is created and before the handshake. Lists with event or
     * connection listeners are drained.
     */
    protected void restoreChannels()
    {
        for (int x = 0; x < this.channelLists.size(); x++)
        {
            nClientChannelList ncl = (nClientChannelList) this.channelLists.elementAt(x);
            if (ncl.hasEventListener() || ncl.hasConnectionListeners())
            {
                //Drain the channel
                ncl.drainPending();
            }
        }

        // Re-register the connection queue listener
        if (this.connectionListener != null)
        {
            QueueListenerAdapter qla = (QueueListenerAdapter) connectionListener;
            nConnectionQueueListener oldConnListener = QueueListenerAdapter.getListener(qla);
            if (oldConnListener != null)
            {
                try
                {
                    // Cleared first, because addConnectionQueueListener refuses when a listener is
                    // already set.
                    connectionListener = null;
                    addConnectionQueueListener(oldConnListener);
                }
                catch (Exception ex)
                {
                    Logger.defaultLogger.writeEntry(Logger.FAILURE, ex);
                }
            }
        }
    }

    /**
     * Sends ClientInfo with the current baseId. When firstConnect is true, the
     * reply sets the request id base, session time, server realm name, buffer size and server
     * list. When it is false, as after a reconnect, the reply is not read here.
     */
    private void handshake(boolean firstConnect) throws Exception
    {
        ClientInfo info = new ClientInfo(this.baseId, 0, "", "", "");
        info.setAcknowledged(firstConnect);
        Packet result = this.sendRequest(info);
        if (firstConnect)
        {
            if (result instanceof ClientInfo)
            {
                ClientInfo cid = (ClientInfo) result;
                baseId = cid.getRequestId();
                sessionTime = cid.getCreationTime();
                serverRealmName = cid.getUserName();
                // maxBufferSize is static, so the server's value applies to every session in the
                // process. Values under 10000 fall back to 1048576.
                maxBufferSize = (int)cid.getExpiryTime();
                if (maxBufferSize < 10000)
                    maxBufferSize = 1048576;
                connection.setMaxInputSize(maxBufferSize);

                String serverName = cid.getApplicationName();
                String serverIP = cid.getHostName();
                Object[] data = {serverName, serverIP};

                serverDetails.onEvent("SERVERIP", data);
                setRNameList(cid.getClientTag());
            }
        }
    }
    
    public void setRNameList(String shouldEndWithDelim)
    {
    	if (shouldEndWithDelim.trim().length() > 0)
    	{
    		StringTokenizer st = new StringTokenizer(shouldEndWithDelim,",");
    		String fromIP = connection.getAddress().getHost();
    		connectionList = "";
    		while (st.hasMoreElements())
    		{
    			String address = st.nextElement().toString();
    			try
    			{
	    			Endpoint addr = new Endpoint(address);
	    			if (addr.getHost().equalsIgnoreCase("0.0.0.0"))
	    			{
	    				addr = new Endpoint(addr.getProtocolType(), fromIP, addr.getPort(), addr.getPath());
	    			}
	    			connectionList += addr.toString()+",";
    			}
    			catch (IOException ex)
    			{
    				//We are ignoring this protocol
    			}
    		}
    		// Drops the trailing comma added after each entry.
    		connectionList = connectionList.substring(0, connectionList.length()-1);
    	}
    }
    
    /**
     * Returns a connected session to the given realm, reusing a cached one and replacing it when
     * it has disconnected. Returns null if a new session cannot be created or initialised.
     */
    private nSession sessionForRealm(com.zalvavio.nirvana.base.nRealm realm)
    {
        nSession session = null;
        if (realmSessions.get(realm.getName()) != null)
        {
            session = (nSession) realmSessions.get(realm.getName());
            if (session.isConnected())
            {
                return session;
            }
            realmSessions.remove(realm.getName());
            session = null;
        }
        Vector driverList = realm.getDrivers();
        String[] urls = new String[driverList.size()];
        for (int x=0;x<driverList.size();x++)
        {
            urls[x] = driverList.elementAt(x).toString();
        }
        try
        {
            if (realmName != null)
            {
                session = nSessionFactory.create(new nSessionAttributes(urls), realmName);
            }
            else
            {
                session = nSessionFactory.create(new nSessionAttributes(urls));
            }
            // The table is shared and set before init(), so a redirect cached through any of these
            // sessions serves all of them.
            session.redirectedChannels = this.redirectedChannels;
            session.init();
            realmSessions.put(realm.getName(), session);
        }
        catch (Exception ex)
        {
            return null;
        }
        return session;
    }
    
    /**
     * DOM payloads go through one decoder per session, locked while it decodes and its document is
     * read. Otherwise the event is built from the properties when present, or else from the raw
     * tag bytes. The event ID is the source's sequence id.
     */
    protected nConsumeEvent buildConsumeEvent(SequencedEvent source)
    {
        nConsumeEvent event = null;
        if (source.hasFlagOne())
        {
            if (xmlDecoder == null)
            {
                xmlDecoder = new xmlHelper();
            }
            synchronized (xmlDecoder)
            {
                xmlDecoder.decode(source.getPayload());

                if (source.getHeader() == null)
                {
                    // new String(byte[]) decodes the tag with the platform default charset.
                    event = nConsumeEventFactory.create(new String(source.getTag()),
                                                        xmlDecoder.getDoc(),
                                                        source.getTimeStamp(),
                                                        source.isCompressed());
                }
                else
                {
                    event = nConsumeEventFactory.create(
                            new nEventProperties(source.getHeader()), xmlDecoder.getDoc(),
                            source.getTimeStamp(), source.isCompressed());
                }
            }
        }
        else if (source.getHeader() != null)
        {
            event = nConsumeEventFactory.create(new nEventProperties(source.getHeader()),
                                                source.getPayload(), source.getTimeStamp(),  
                                                source.isCompressed());
        }
        else
        {
            event = nConsumeEventFactory.create(source.getTag(),
                                                source.getPayload(), source.getTimeStamp(), 
                                                source.isCompressed());
        }

        event.setEventID(source.getSequenceId());
        if (source.getExtraData() != null)
        {
            event.setSignature(source.getExtraData());
        }
        return event;
    }

    /**
     * Internal use only to build a publishable event
     * @param event the event to publish
     * @param signer optional signer used to sign the event
     * @param id the id of the publish request
     * @return a Basic Publish Event to publish to a channel
     * @throws nSecurityException if signing the event fails
     */
    protected BasicPublishEvent buildMessage(nConsumeEvent event, nMessageSigner signer, long id) 
            throws nSecurityException
    {
        // Type bits: 1 for a DOM event, with 8 added when signed, so a signed DOM event has type
        // 9.
        byte type = 0;
        if (event.isDom())
        {
            type = 1;
        }
        byte[] tag = null;
        if (event.getEventTag() != null)
        {
            try
            {
                tag = event.getEventTag().getBytes(ProtocolConstants.ENCODING);
            }
            catch (Exception ex)
            {
                // Falls back to the platform default charset.
                tag = event.getEventTag().getBytes();
            }
        }

        EventDictionary dictionary = null;
        if (event.getProperties() != null)
        {
            dictionary = event.getProperties().dictionary;
        }

        byte[] signature = null;
        if (signer != null)
        {
            try
            {
                signature = event.sign(signer);
                type |= 8;
            }
            catch (Exception ex)
            {
                throw new nSecurityException(ex.getMessage());
            }
        }
        return new BasicPublishEvent(id, tag, event.getEventData(),
                                                 type, dictionary, event.getTTL(),
                                                 event.isPersistant(), signature);
    }
    
    protected nChannelImpl createChannelImpl(com.zalvavio.nirvana.base.nChannelAttributes chanAttrib, nSession session)
    throws nIllegalArgumentException
    {
        return new nChannelImpl(chanAttrib, session);
    }

    // Accessors used by the session's helper classes

    static NetConnection getConnection(nSession session)
    {
        return session.connection;
    }

    static boolean isOpen(nSession session)
    {
        return session.open;
    }

    static boolean isSessionPaused(nSession session)
    {
        return session.paused;
    }

    static boolean deliverResponse(nSession session, SequencedMessage message)
    {
        return session.handleResponse(message);
    }

    static NetConnection setConnection(nSession session, NetConnection connection)
    {
        session.connection = connection;
        return connection;
    }

    static boolean setOpen(nSession session, boolean open)
    {
        session.open = open;
        return open;
    }

    /**
     * Runs the whole reconnect loop on the caller's thread. It returns once connected, closed, or
     * out of retries.
     */
    static void startReconnect(nSession session)
    {
        session.reconnect();
    }
     
}
