package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;
import com.zalvavio.foundation.Keyed;
import com.zalvavio.foundation.base.BaseObject;
import com.zalvavio.foundation.base.Streamable;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * This class contains a protocol specific address for connections.
 */
public class Endpoint extends BaseObject implements Keyed, Streamable
{
/**
 * Symbolic constants for each protocol
 */
	public final static int NSP = 0;
	/**
	 * Each constant is an index into protocolNames and protocolCapacities, so all three must stay
	 * in the same order.
	 */
	public final static int NHP = 1;
	public final static int NSPS = 2;
	public final static int NHPS = 3;
	public final static int NRSP = 4;
	public final static int NRSPS = 5;
	public final static int LOOP = 6;

	public static boolean enabled = true;
	public static boolean debug = false;

/**
 * An array of the names used to designate each protocol.
 */
	protected static String[] protocolNames =
	{
		"nsp",
		"nhp",
		"nsps",
		"nhps",
		"nrsp",
		"nrsps",
		"loop"
	};

	/**
	* An array of the default capacities for each protocol.
	*/
	protected static int[] protocolCapacities =
	{
		100,
		200,
		20,
		80,
		10,
		12,
		1000
	};


	private int protocolType;
	private String host;
	private int port;
	private String path;
	private int capacity;
    private boolean secure;

	/**
	 * Default constructor
	 */
	public Endpoint() throws IOException
	{
	}

	/**
	 * Create a new endpoint object using a text representation of the protocol. e.g.
	 * nsp://localhost:7000/nirvana
	 * @param Address the URL of the endpoint
	 * @throws IOException on a parsing error
	 */
	public Endpoint(String Address) throws IOException
	{
		parse(Address);
		// Capacity comes from the protocol table, for example "nhp" gives 200.
		capacity = protocolCapacities[protocolType];
	}

	/**
	 * Create a new endpoint using the relevant protocol details
	 *
	 * @param prot the numeric protocol
	 * @param host the hostname
	 * @param port port to connect to
	 * @param url servlet url to connect to
	 */
	public Endpoint(int prot, String host, int port, String url)
	{
	  protocolType = prot;
	  this.host = host;
	  this.port = port;
	  if(url!=null) path = url;
	  else  path = "";
	  capacity = protocolCapacities[protocolType];
	}

	/**
	 * Returns the numeric protocol type.
	 */
	public int getProtocolType() { return protocolType; }

	/**
	 * Getter for the host name
	 * @return the host name
	 */
	public String getHost() { return host; }

	/**
	 * Getter for the port number
	 * @return the port number
	 */
	public int getPort() { return port; }

	/**
	 * Getter for the path name
	 * @return the path name
	 */
	public String getPath() { return path; }

	/**
	 * Getter for the capacity number
	 * @return the capacity number
	 */
	public int getCapacity() { return capacity; }

	/**
	 * Create a human readable version of the endpoint information
	 */
	public String toString()
	{
        // The path already starts with "/" unless it is empty
        String p = path != null && path.startsWith("/") ? path : "/"+path;
        if(secure)
            return protocolName(protocolType)+"m://"+host+":"+port+p;
        return protocolName(protocolType)+"://"+host+":"+port+p;
	}

	/**
	 * Returns the name for the specified protocol.
	 */
	public static String protocolName(int protocolType)
	{
		return protocolNames[protocolType];
	}

    private void setSecure(boolean _secure)
    {
        secure=_secure;
    }
	/**
	 * Matching is case-insensitive. An unknown name raises IOException.
	 */
	public static int protocolIndex(String protocolName) throws IOException
	{
	  for(int i=0;i<protocolNames.length;i++)
	  {
	    if(protocolNames[i].equalsIgnoreCase(protocolName))
		return i;
	  }
	  throw new IOException("Unknown protocol");
	}

	private void parse(String url) throws IOException
	{
	  StringTokenizer st = new StringTokenizer(url, ":/");
	  String protocol;
	  protocol=(String)st.nextElement();
        // A protocol name containing "m" is treated as the secure form, with the trailing character stripped
        if(protocol.lastIndexOf("m")!=-1)
        {
            setSecure(true);
            protocolType = protocolIndex(protocol.substring(0,protocol.length()-1));
        }
        else
        {
        setSecure(false);
	  protocolType = protocolIndex(protocol);
        }
	  host=(String)st.nextElement();
	  // A non-numeric port raises NumberFormatException, which is not an IOException.
	  port=Integer.parseInt((String)st.nextElement());
	  try {
	            // Only the first path segment is kept, so "/a/b" becomes "/a". With no path the
	            // result is "".
	            path = (String)st.nextElement();
		  path = new String("/"+path);
	  } catch (Exception x) { path = ""; }
	}
	
	/**
	 * Compare the server capability with this endpoints capability
	 * @param another the capability to compare to
	 * @return true if the specified capability is equal to this endpoints
	 */
	public boolean equals(long another)
	{
	  // Compares only capacity. Host, port and protocol are not considered.
	  return capacity==another;
	}
	/**
	 * Compare the server capability with this endpoints capability
	 * @param another the capability to compare to
	 * @return true if this endpoints capability is less than the specified capability
	 */
	public boolean lessThan(long another)
	{
	  return capacity<another;
	}
	/**
	 * Compare the server capability with the specified capability
	 * @param another the capability to compare to
	 * @return true if the specified capability is greater than this endpoints capability
	 */
	public boolean lessThan(Object another)
	{
	  return(compareCapacity(another)>0);
	}
	public boolean equals(Object another)
	{
	  return(compareCapacity(another)==0);
	}
	/**
	 * Positive when the other capacity is larger, for example 200 against 100 gives 100. Any other
	 * type gives 1, so equals is false and lessThan is true.
	 */
	private int compareCapacity(Object o)
	{
	  if(o instanceof Endpoint)
	  {
	    Endpoint e=(Endpoint)o;
	    return e.capacity-capacity;
	  }
	  else if(o instanceof Integer)
	  {
	    Integer i=(Integer)o;
	    return i.intValue()-capacity;
	  }
	  else
	  {
	    return 1;
	  }
	}
      public int serializedSize()
	  {
	    // 12 covers the three ints and 1 the secure flag. Each string adds 4 plus its character
	    // count, so "localhost" with "/nirvana" gives 13+13+12=38.
	    int size = 13;
	    size+=4+host.length();
	    size+=4;
        if(path!=null)
	    	size+=path.length();
	    return size;
	  }

    /**
     * Returns true if this endpoint uses the secure form of its protocol.
     * @return the secure flag
     */
    public boolean isSecure()
    {
        return(secure);
    }

	public void writeTo(EncodingOutputStream out) throws IOException
	{
	  // The field order here must match readFrom exactly.
	  out.writeInt(protocolType);
	  out.writeInt(port);
	  out.writeInt(capacity);
	  out.writeString(host);
	  out.writeString(path);
            out.writeBoolean(secure);
	}
	public void readFrom(BinaryReader in) throws IOException, ClassNotFoundException
	{
	  protocolType=in.readInt();
	  port=in.readInt();
	  capacity=in.readInt();
	  host=in.readString();
        path = in.readString();
        // A null path read from the stream is normalised to "".
        if(path==null) path="";
        secure = in.readBoolean();
	}
}
