/*
 * Maps numeric event type codes to packet classes and display names. Each instance builds one
 * prototype packet for every code from 0 to TYPE_111 when it is constructed. create strips an
 * expiry bit from an incoming code, gets a new packet from the matching prototype and stamps the
 * code on it; typeOf produces the same encoded value for outgoing messages. Factories live in a
 * three-entry static table indexed by slot minus two. At class load only the slotC entry is
 * filled, and register can replace any entry.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.ExternalFactory;
import com.zalvavio.foundation.Message;
import com.zalvavio.foundation.NetConnection;

public class EventType extends ExternalFactory 
{
    /**
     * Slot numbers used with getInstance and register. A slot maps to array index slot minus 2, so
     * the valid slots are 2 to 4.
     */
    public static int slotA = 2;
    public static int slotB = 3;
    public static int slotC = 4;

    /**
     * Static fields initialise in text order, so this line must stay below slotA to slotC. Placed
     * above them, those fields would still be 0 and createInstances would index -2 and fail.
     */
    private static EventType[] instances = createInstances();

    /** BEGIN DEFINES **/

    public static final int MAKE = 1;                // ChannelRangeUser
  public static final int DELETE = 2;            // SimpleChannelUser : class
  public static final int LAST_EID = 3;        // SequenceOffsetMessage : class
  public static final int PURGE = 4;                // SubscriptionEvent
  public static final int FIND = 5;                // DefaultChannelUser : class

  public static final int TYPE_6 = 6;

    /* Subscribed Packets */
  public static final int PUBLISH_REQUEST = 9; // BasicPublishEvent
  public static final int UPDATE = 10;         // SequencedEvent
  public static final int UPDATE_ALT = 11;         // DeliveryEvent
  public static final int SUBSCRIBE = 12;         // NamedRangeEvent
  public static final int TX_PUBLISH_REQUEST = 13;
    // EntryListRecord : class
  public static final int COMMIT = 14;         // RangeRequest : class
  public static final int ABORT = 15;                 // RangeEvent : class
  public static final int TYPE_16 = 16;
  public static final int UNSUBSCRIBE = 17;    // ValueResetEvent
  public static final int TYPE_18 = 18;
  public static final int IS_COMMITTED = 19;
    // ConsumerState : class
  public static final int TX_COMMIT = 20;        // NestedEventBatch : class
  public static final int CONNECTION_LISTENER = 21;
    // ConnectionListener : class
                                                final public static int FLOW_CONTROL = 22;
    // FlagMessage : class
                                                final public static int CHANNEL_LIST = 23;
    // AttributesListMessage : class

  final public static int ADD_JOIN = 25;
    // JoinRequestEvent : class

                                                final public static int DEL_JOIN = 26;    // DelJoin : class

  public static final int TYPE_27 = 27;
    public static final int TYPE_28 = 28;

  final public static int GET_JOIN = 29;
    // JoinInfoReply : class
  public static final int ADD_REALM = 30;    // RealmUser : class
  public static final int DEL_REALM = 31; // StringMessage : class
  public static final int GET_REALM = 32; // GetRealm : class

  final public static int POP = 33; // ChannelDescriptor : class
  final public static int QUEUE_DETAILS = 34;
    // ChannelStatusReply : class
  final public static int PEEK = 35; // EventBatchReply

  public static final int TYPE_36 = 36;

    final public static int SECURITY_EXCEPTION = 40;
  final public static int SERVER_DISCONNECT = 41;
  final public static int REDIRECTION = 42;
  public static final int TYPE_43 = 43;
  public static final int TYPE_44 = 44;
  public static final int TYPE_47 = 47;
    // NameRecord : class
  public static final int TYPE_50 = 50;
  public static final int TYPE_51 = 51;
  public static final int TYPE_52 = 52;
  public static final int TYPE_53 = 53;
  public static final int TYPE_54 = 54;
  public static final int TYPE_55 = 55;
  public static final int TYPE_56 = 56;
  public static final int TYPE_57 = 57;
  public static final int CLIENT_TIMEOUT_VALUES = 58;
    // TimeoutUpdate : class
  public static final int TYPE_59 = 59;

  public static final int SERVER_JOIN = 60;
  public static final int TYPE_61 = 61;
  public static final int TYPE_62 = 62;
  public static final int TYPE_63 = 63;

  public static final int HEARTBEAT = 65;
    // IntTriple : class

  public static final int SERVER_HANDSHAKE = 66;
    // ClientInfo : class

  public static final int CLIENT_HEARTBEAT = 67;
    // CounterMessage

    public static final int TYPE_70 = 70;

    public static final int EXCEPTION = 75;
    // TextCountMessage

  public static final int CONNECTION_UPDATE = 76;
  // ConnectionUpdate

  public static final int TYPE_77 = 77;

  public static final int TYPE_78 = 78;

  public static final int TYPE_80 = 80;
  public static final int TYPE_81 = 81;

  public static final int TYPE_82 = 82;
  public static final int TYPE_83 = 83;
  public static final int NAMED_SUB_MGR   = 85;    // DestinationDefinition
  public static final int ACK_EVENT       = 86;    // ContainerEvent
  public static final int CHANNEL_ITERATE = 89;
  public static final int QUEUE_TRANSACTION = 90;
    // TimestampFlagEvent

  public static final int TYPE_100 = 100;
  public static final int TYPE_101 = 101;
  public static final int TYPE_102 = 102;

  public static final int TYPE_103 = 103;
  public static final int TYPE_105 = 105;

  public static final int TYPE_106 = 106;
  public static final int TYPE_107 = 107;

  public static final int CLUSTER_QUEUE_TRANSACTION = 108;

  public static final int TYPE_110 = 110;

  public static final int TYPE_111 = 111;


  /** END DEFINES **/

  protected static Object lock = new Object();

  /**
   * This bit is added to a type code to mark an expired message. Type codes must stay below it,
   * which holds because the largest code is 111.
   */
  public int flagBit = 0x80;
  /**
   * The type built by createDefault; HEARTBEAT maps to an IntTriple.
   */
  public int defaultType = HEARTBEAT;
  /**
   * Holds one prototype for each code from 0 to 111 inclusive, 112 entries in all; create rejects
   * codes outside this range.
   */
  protected Packet[] prototypes = new Packet[TYPE_111 + 1];



  /**
   * Example: slotC is 4, so the new factory goes to index 2, where getDefaultInstance finds it.
   * The entries for slots 2 and 3 start empty, so getInstance returns null for them until register
   * fills them.
   */
  private static EventType[] createInstances()
  {
    EventType instances[] = new EventType[3];
    instances[slotC - 2] = new EventType();
    instances[slotB - 2] = null;
    instances[slotA - 2] = null;
    return instances;
  }


  /**
   * A slot outside 2 to 4 gives an index outside the array and throws
   * ArrayIndexOutOfBoundsException.
   */
  static public ExternalFactory getInstance(int slot)
  {
    return instances[slot - 2];
  }

  static public ExternalFactory getDefaultInstance()
  {
    return getInstance(slotC);
  }

  /**
   * Replaces whatever factory held the slot; the same slot range as getInstance applies.
   */
  static public void register(EventType factory, int slot)
  {
    synchronized(lock)
    {
      instances[slot - 2] = factory;
    }
  }

  /**
   * createPacket is called from here for every index, so a subclass override runs before the
   * subclass's own field initialisers. Codes with no case get an EmptyMessage prototype.
   */
  public EventType()
  {
    for (int i = 0; i < prototypes.length; i++)
      prototypes[i] = createPacket(i);
  }

  /**
   * Example: an expired HEARTBEAT (65) encodes as 65 + 128 = 193, and a live one stays 65.
   */
  public int typeOf(Message aMessage)
  {
    int size = aMessage.getFlags();

    if (aMessage.isExpired())
      size += flagBit;

    return size;
  }

    public Message create(int type) {
    boolean isExpired = false;

    // Reverses typeOf: 193 has bit 0x80 set, so type becomes 65 and the new message is marked
    // expired.
    if ((type & flagBit) != 0) {
      type -= flagBit;
      isExpired = true;
    }

        // A code from 112 to 127 after the bit is stripped, or a negative code, skips this block
        // and returns null.
        if ((type < prototypes.length) && (type >= 0)) {
            // newInstance is called so that the prototype itself is not returned. setType then
            // records the code that was actually received.
            Message msg = prototypes[type].newInstance();
            if (msg != null) {
                ((Packet) msg).setType(type);
            }
            if (isExpired) {
                // recycle on Packet sets the expired flag, so typeOf on this message yields the
                // code with the bit set again.
                msg.recycle();
            }

            return msg;
        }

    return null;
  }

    /**
     * Returns a display name for a type code, or null for a code with no case here. TYPE_36 and
     * TYPE_47 return null even though they have packet classes, and UPDATE and UPDATE_ALT share
     * the name Update.
     */
    public String getName(final int flags) {
    // Create string for name from the flags.
        switch (flags) {
      case MAKE:
        return "Make";
      case DELETE:
        return "Delete";
      case LAST_EID:
        return "Last EID";
      case PURGE:
        return "Purge";
      case FIND:
        return "Find";
      case PUBLISH_REQUEST:
        return "Publish Request";
      case TX_PUBLISH_REQUEST:
        return "TX Publish Request";
      case UPDATE:
        return "Update";
      case UPDATE_ALT:
        return "Update";
      case SUBSCRIBE:
        return "Subscribe";
      case COMMIT:
        return "Commit";
      case ABORT:
        return "Abort";
      case SERVER_DISCONNECT:
        return "Server Disconnect";
      case REDIRECTION:
        return "Redirection";
      case IS_COMMITTED:
        return "Is Committed";
      case TX_COMMIT:
        return "TX Commit";
      case ADD_JOIN:
        return "Add Join";
      case DEL_JOIN:
        return "Del Join";
      case GET_JOIN:
        return "Get Join";
      case UNSUBSCRIBE:
        return "Unsubscribe";
      case CONNECTION_LISTENER:
        return "Connection Listener";
      case FLOW_CONTROL:
        return "Flow Control";
      case CHANNEL_LIST:
        return "Channel List";
      case PEEK:
        return "Peek";
      case POP:
        return "Pop";
      case QUEUE_DETAILS:
        return "Queue Details";
      case ADD_REALM:
        return "Add Realm";
      case DEL_REALM:
        return "Del Realm";
      case GET_REALM:
        return "Get Realm";
      case SERVER_HANDSHAKE:
        return "Server Handshake";
      case CLIENT_HEARTBEAT:
        return "Client Heartbeat";
      case HEARTBEAT:
        return "HeartBeat";
      case SECURITY_EXCEPTION:
        return "Security Exception";
      case EXCEPTION:
        return "Exception";
      case SERVER_JOIN:
        return "Server Join";
      case CLIENT_TIMEOUT_VALUES:
        return "Client Timeout values";
        case CONNECTION_UPDATE:
            return "Connection Update";
            case CLUSTER_QUEUE_TRANSACTION:
                return "Cluster Queue Transaction";
            case QUEUE_TRANSACTION:
                return "Queue Transaction";
            case NAMED_SUB_MGR:
                return "Named Sub Mgr";
            case ACK_EVENT:
                return "Ack Event";
            case CHANNEL_ITERATE:
                return "Channel Iterate";

      default:
        return null;
    }
  }


    /**
     * Codes without a case, which covers every unnamed TYPE_ code except TYPE_36 and TYPE_47, map
     * to EmptyMessage, so every slot in prototypes is filled.
     */
    protected Packet createPacket(final int type) {
        switch (type) {

      case MAKE:
        return new ChannelRangeUser();

      case DELETE:
        return new SimpleChannelUser();

      case LAST_EID:
        return new SequenceOffsetMessage();

      case PURGE:
        return new SubscriptionEvent();

      case FIND:
        return new DefaultChannelUser();

      case PUBLISH_REQUEST:
        return new BasicPublishEvent();

      case UPDATE:
        return new SequencedEvent();

      case UPDATE_ALT:
        return new DeliveryEvent();

      case SUBSCRIBE:
        return new NamedRangeEvent();

      case TX_PUBLISH_REQUEST:
        return new EntryListRecord();

      case COMMIT:
        return new RangeRequest();

      case ABORT:
        return new RangeEvent();

      case UNSUBSCRIBE:
        return new ValueResetEvent();

      case IS_COMMITTED:
        return new ConsumerState();

      case TX_COMMIT:
        return new NestedEventBatch();

      case CONNECTION_LISTENER:
        return new ConnectionListener();

      case FLOW_CONTROL:
        return new FlagMessage();

      case CHANNEL_LIST:
        return new AttributesListMessage();

      case ADD_JOIN:
        return new JoinRequestEvent();

      case DEL_JOIN:
        return new DelJoin();

      case GET_JOIN:
        return new JoinInfoReply();

      case ADD_REALM:
        return new RealmUser();

      case DEL_REALM:
        return new StringMessage();

      case GET_REALM:
        return new GetRealm();

      case POP:
        return new ChannelDescriptor();

      case QUEUE_DETAILS:
        return new ChannelStatusReply();

      case PEEK:
        return new EventBatchReply();

      case TYPE_36:
        return new EmptySequencedMessage();

      case SECURITY_EXCEPTION:
        // Inside this package the unqualified name refers to the package's own SecurityException
        // message class, not java.lang.SecurityException.
        return new SecurityException();

      case SERVER_DISCONNECT:
        return new ServerDisconnect();

      case REDIRECTION:
        return new Redirection();

      case TYPE_47:
        return new NameRecord();

      case CLIENT_TIMEOUT_VALUES:
        return new TimeoutUpdate();

      case HEARTBEAT:
        return new IntTriple();

      case SERVER_HANDSHAKE:
        return new ClientInfo();

      case CLIENT_HEARTBEAT:
        return new CounterMessage();

        case EXCEPTION:
            return new TextCountMessage();

        case CONNECTION_UPDATE:
            return new ConnectionUpdate();

        case NAMED_SUB_MGR:
          return new DestinationDefinition();

        case ACK_EVENT:
           return new ContainerEvent();

      case CHANNEL_ITERATE:
          return new ChannelIterate();

      case QUEUE_TRANSACTION:
        return new TimestampFlagEvent();

      /** Default **/
      default:
         // Example: code 50 (TYPE_50) gets an EmptyMessage prototype, and create(50) builds its
         // result from that prototype.
         return new EmptyMessage();
    }

  }


  /**
   * Builds a packet directly instead of going through the prototype array, and calls no setType,
   * so the type is whatever the packet's own constructor sets.
   */
  public Message createDefault()
  {
    return createPacket(defaultType);
  }


  /**
   * Builds an IntTriple, the HEARTBEAT packet class, from the connection's current, minimum and
   * maximum queue depths, in that order.
   */
  public Message createFor(NetConnection conn)
  {
    return new IntTriple(conn.getQueueDepth(), conn.getMinQueueDepth(), conn.getMaxQueueDepth());
  }
}
