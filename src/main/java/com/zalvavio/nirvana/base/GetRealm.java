/*
 * Asks for one realm by name, or for all realms with optional recursion, and carries the answer
 * back in the same object. Every constructor creates the realms list; addRealms fills it on one
 * side and readBody on the other. The wire form is the name, a flagged single realm, a counted
 * list of realms, and then the recursive flag.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;
import com.zalvavio.foundation.RangeVector;

import java.io.IOException;

/**
 * A request or reply for a single realm or a list of realms.
 */

public class GetRealm extends SequencedMessage
{
    
  private String realmName;                 /* Name of specific realm to retrieve */
  private nRealm realm;                        /* Specific realm, if known */
  private boolean recursive = false;        /* Flag to enable recursive listing */
  /**
   * Holds nRealm entries only, since getRealms and writeBody cast each element to nRealm.
   */
  private RangeVector realms;                /* Realms returned */

    /**
     * Create an empty object.
     */

  public GetRealm() {
      super();
      this.realms = new RangeVector();
  }
    
    public Packet newInstance()
    {
        return new GetRealm();
    }  

    public GetRealm(String name)
  {
    super(EventType.GET_REALM);
    realms = new RangeVector();
    realmName = name;
    realm = null;
    recursive = false;
  }  

  public GetRealm(boolean recursive)
  {
    super(EventType.GET_REALM);
    realms = new RangeVector();
    realmName = null;
    realm = null;
        this.recursive = recursive;
  }

    public String getRealmName()
    {
        return realmName;
    }

  public boolean isRecursive()
  {
    return recursive;
  }

    public nRealm getRealm()
    {
        return realm;
    }

    /**
     * Returns null rather than an empty array when no realms are held, so callers must check for
     * null. Example: two held realms give an array of length two in list order.
     */
    public nRealm[] getRealms()
    {
        if (realms.size() > 0)
        {
          nRealm[] res = new nRealm[realms.size()];
          for(int i=0;i< realms.size();i++ )
          {
            res[i] = (nRealm) realms.elementAt(i);
          }
          return res;
        }
        else
        {
          return null;
        }
    }
    public void setRealm(nRealm target)
    {
        try
        {
            realm = target;
        }
        catch (Exception e)
    {
    }
    }

    /**
     * Appends each element in order. An exception from one add is dropped, and the loop goes on
     * with the next element.
     */
    public void addRealms(RangeVector list)
  {
    for(int i=0;i<list.size();i++ )
    {
      try
      {
        realms.add(list.elementAt(i));
      }
      catch (Exception e)
      {
      }
    }
  }

    /**
     * Internal use only.
     */

    
    protected void readBody(BinaryReader input) throws IOException, ClassNotFoundException 
    {
    super.readBody(input);

    this.realmName = input.readString();
    if (input.readBoolean()) { realm = new nRealm(); realm.readFrom(input); } else realm = null;
        // Realms read here are appended to the existing list, so decoding into an instance that
        // already holds realms keeps those realms in front.
        int rcnt = input.readInt();
    for(int i=0;i<rcnt;++i)
    {
      nRealm r2 = new nRealm();
      r2.readFrom(input);
      realms.add(r2);
    }
    recursive = input.readBoolean();
  }
  
    /**
     * Internal use only.
     */
    
  protected void writeBody(EncodingOutputStream output) throws IOException
  {
    super.writeBody(output);
      
    output.writeString(realmName);
    if (realm != null) {
      output.writeBoolean(true); realm.writeTo(output);
    } 
    else { 
      output.writeBoolean(false);
    }
        
    // The count is written first so that readBody knows how many realm records follow.
    output.writeInt(realms.size());
          
    for(int i=0;i<realms.size();i++ )
    {
       nRealm r2 = (nRealm)realms.elementAt(i);
       r2.writeTo(output);
    }
    output.writeBoolean(recursive);
  }
}
