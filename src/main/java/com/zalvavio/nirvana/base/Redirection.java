/*
 * Tells a client to go elsewhere, carrying a realm and a target string tied to a request id. The
 * realm is written with no presence flag and is always rebuilt on read, so it must be non-null
 * before writeBody runs.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;
import com.zalvavio.foundation.base.FoundationException;

import java.io.IOException;

/**
 * A redirection message carrying a realm and a target.
 */
public class Redirection extends SequencedMessage
{
  private nRealm realm;
  private String target;

  public Packet newInstance()
  {
    return new Redirection();
  }

    public Redirection()
    {
    super();
    }

  /**
   * @param realm
   *          realm
   */
  public Redirection(nRealm realm, int reqId, String url) throws FoundationException
  {
    // reqId is passed to the superclass along with the type code.
    super(EventType.REDIRECTION, reqId);
    this.realm = realm;
    this.target = url;
  }


    public nRealm getRealm()
    {
        return realm;
    }

  public String getTarget()
  {
    return target;
  }

  /**
   * Internal use only.
   */
  protected void readBody(BinaryReader input) throws IOException, ClassNotFoundException
    {
        super.readBody(input);
    realm = new nRealm();
    realm.readFrom(input);

    // target follows the realm, which matches the order in writeBody.
    target = input.readString();
  }

  /**
   * Internal use only.
   */
  protected void writeBody(EncodingOutputStream output) throws IOException
    {
        super.writeBody(output);
    realm.writeTo(output);

    output.writeString(target);
  }

}
