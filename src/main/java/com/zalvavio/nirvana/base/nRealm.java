package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;
import com.zalvavio.foundation.Keyed;
import com.zalvavio.foundation.RangeVector;
import com.zalvavio.foundation.base.FoundationException;
import com.zalvavio.foundation.base.Streamable;
import com.zalvavio.foundation.drivers.Endpoint;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

/**
 * nRealm is the container that stores information about a particular realm. It is the predecessor to the nSession and holds just the data needed to connect to a specific realm server and is the object stored in the realm server.
 * <p>
 * The class defines a name for the realm as well as a driver list. The name is used as a reference when pulling the nSession out of the server and the driver list holds the interface/host/port for the physical connection used to interact with the RealmServer.
 */
public class nRealm implements Streamable, Keyed
{
    /**
    * DriverList definition
    **/
    protected RangeVector driverList = new RangeVector();

    /**
    * Realm name definition
    **/
    protected String name;
    /**
    * MountPoint definition
    **/
    protected String mountPoint;
    /**
    * Current driver definition
    **/
    protected transient Endpoint currentDriver;

    /**
     * Opaque "User Data" definition
     **/
     protected byte[] customData;
     
    
    /**
     * Empty instance for readFrom to fill.
     */
    public nRealm()
    {
        super();
    }

   /**
    * nRealm constructor comment.
    *
    *
    * @param n realm name
    * @param endPointDrivers   driver list for the connection
    * @exception FoundationException on error
    */
   public nRealm(String n,String[] endPointDrivers) throws FoundationException
   {
      super();
      try
      {
          setName(n);
          mountPoint = null;
          setDriverAddresses(endPointDrivers);
        
      }
      catch(Exception ex)
      {
          // Only the message survives; the type of the original exception is lost.
          throw new FoundationException(ex.getMessage());
      }
       
   }
   
	/**
	 * setDriverAddresses method
	 *
	 * @param List of driver addresses as strings
	 */
	public void setDriverAddresses(String[] driverList)
	{
		// Replaces the whole list. Null entries and addresses that Endpoint rejects are skipped
		// silently, so the list can end up shorter or empty. A null array throws
		// NullPointerException.
		this.driverList.removeAllElements();
		for(int i=0;i<driverList.length;i++)
		{
			String element = driverList[i];
			if(element!=null)
			{
				try
				{
					Endpoint ep = new Endpoint(element);
					this.driverList.addElement(ep);			
				}
				catch(Exception e)
				{
					// thrown if invalid address
				}
			}
		}
	}   
   /**
    * nRealm constructor comment.
    *
    * @param n realm name
    * @param endPointDrivers   driver list for the connection
    * @exception FoundationException on error
    */
   public nRealm(String n,RangeVector endPointDrivers) throws FoundationException
   {
     super();
     // The caller's vector is held, not copied, and its entries are not checked.
     driverList=endPointDrivers;
     try
     {
    	 setName(n);
         mountPoint = null;
     }
     catch(Exception ex)
     {
         throw new FoundationException(ex.getMessage());
     }
   }

   /**
    * getFirstAddress method
    * @return String containing the first address in the driver list.
    */
   public String getFirstAddress()
   {
      // Host of the first endpoint only.
      return((Endpoint)driverList.elementAt(0)).getHost();
   }
   
   /**
    * getReliablePort method
    * @return int representing the port assigned to the Reliable (Non-Persistenet) interface.
    */
    public int getReliablePort()
    {
        for(int i=0;i<driverList.size();i++)
        {
          Endpoint drv = (Endpoint)driverList.elementAt(i);
          // The first endpoint with protocol type 1 or 3 wins; the result is 0 when none match.
          if(drv.getProtocolType()==1 || drv.getProtocolType()==3)
        	  return drv.getPort();
        }
        return 0;
    }
   
    /**
    * getPersistentPort method
    * @return int representing the port assigned to the Persistenet interface.
    */
    public int getPersistentPort()
    {
        for(int i=0;i<driverList.size();i++)
        {
          Endpoint drv = (Endpoint)driverList.elementAt(i);
          // The first endpoint with protocol type 0 or 2 wins; the result is 0 when none match.
          if(drv.getProtocolType()==0 || drv.getProtocolType()==2)
              return drv.getPort();
        }
        return 0;
    }
    /**
     * getDrivers method
     * @return RangeVector containing the driver list for this realm connection.
     */
   public RangeVector getDrivers()
   {
      return driverList;
   }

   /**
    * getName method
    * @return String containing the name this realm is associated with.
    */
   public String getName()
   {
      return(name);
   }

   /**
    * setName method
    * @param n String name realm name
    * @throws Exception
    */
   public void setName(String n) throws Exception
   {
	   // The name is stored in normalised form, so "/realm" becomes "realm"; invalid names throw.
	   name = nConstants.validate(n);
   }

   /**
    * getMountPoint method
    * @return String containing the realmspecific service location for this session.
    */
   public String getMountPoint()
   {
      return mountPoint;
   }

   /**
    * getCustomData method
    * 
    * Returns the "User Data" set when registering the nRealm.
    * 
    * @return byte[] containing the "User Data".
    * 
    */
   public byte[] getCustomData()
   {
       return customData;
   }
   
   /**
    * setCustomData method
    * 
    * Sets the "User Data" for this nRealm.
    *
    * @param byte[] containing "User Data".
  *      
  */
  public void setCustomData(byte[] cd)
  {
      this.customData = cd;
  }
   
   /**
    * setMountPoint method
    * @param mp String realmspecific service location for this session.
    * @throws nIllegalArgumentException
    */
   public void setMountPoint(String mp) throws nIllegalArgumentException
   {
      try
      {
    	  // Because of the leading '/', both "svc" and "/svc" are stored as "/svc". Any failure
    	  // becomes nIllegalArgumentException.
    	  mountPoint = nConstants.validateMountPoint(("/") + mp);
      }
      catch(Throwable th)
      {
          throw new nIllegalArgumentException(th.getMessage());
      }
   }

   /**
    * readFrom method
    *
    * @param bin nirvana binary reader
    * @exception java.io.IOException on error
    * @exception java.lang.ClassNotFoundException on error
    */
   public void readFrom(BinaryReader bin) throws java.io.IOException ,java.lang.ClassNotFoundException
   {
      // Reads fields in the order writeTo writes them. Endpoints are appended to whatever
      // driverList already holds, and mountPoint is left unchanged when absent.
      name = bin.readString();
      
      if (bin.readBoolean())
      {
         mountPoint = bin.readString();
      }
      int size = bin.readInt();
      for(int i=0;i<size;i++)
      {
          Endpoint drv = new Endpoint();
          drv.readFrom(bin);
          driverList.addElement(drv);
      }  
      // get "User Data" if there is some
      if (bin.readBoolean()){
        this.customData = bin.readBytes();
      } else {
        this.customData = null;
      }
      
   }

   /**
    * writeTo method
    *
    * @param bew nirvana binaryEncodingWriter
    * @exception java.io.IOException on error
    */
   public void writeTo(EncodingOutputStream bew) throws java.io.IOException
   {
      // Field order must match readFrom. currentDriver ends up pointing at the last endpoint
      // written.
      bew.writeString(name);
      if (mountPoint == null)
      {
          bew.writeBoolean(false);
      }
      else
      {   
          bew.writeBoolean(true);
          bew.writeString(mountPoint);
      }
      bew.writeInt(driverList.size());
      for(int i=0;i<driverList.size();i++)
      {
          currentDriver = (Endpoint)this.driverList.elementAt(i);
          currentDriver.writeTo(bew);
      }
      // send "User Data" if there is some
      if (this.customData != null){
        bew.writeBoolean(true);
        bew.writeByteArray(this.customData);
      } else {
        bew.writeBoolean(false);
      }
      
   }

	/**
	 * Realms are keyed by name. lessThan is true when the other name sorts before this one: "a"
	 * compared with a realm named "b" gives true.
	 */
	public boolean lessThan(Object rhs)
	{
		return compareKey(rhs) < 0;	
	}

	public boolean equals(Object rhs)
	{
		return compareKey(rhs) == 0;	
	}

	/**
	 * Compares the other realm's name or the given string with this realm's name.
	 */
	private int compareKey(Object rhs)
	{
		// Accepts another nRealm or a bare name String. Any other type counts as neither equal nor
		// less.
		if (rhs instanceof nRealm)
		{
			return ((nRealm) rhs).name.compareTo(name);
		} 
		else if (rhs instanceof String)
		{
			return ((String) rhs).compareTo(name);
		} 
		else
			return 1;
	}

	/**
	 * Realms have no numeric key, so long comparisons always return false.
	 */
	public boolean equals(long l)
	{
		return false;
	}

	public boolean lessThan(long l)
	{
		return false;
	}
	
} // End of nRealm
