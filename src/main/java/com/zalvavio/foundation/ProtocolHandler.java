package com.zalvavio.foundation;

import com.zalvavio.foundation.base.FoundationException;
import com.zalvavio.foundation.drivers.ChannelDriver;

import java.io.IOException;

/**
 * Base for a proxy stub on a ChannelDriver; subclasses supply init, open, close, invoke and
 * createInfo.
 */
public abstract class ProtocolHandler
{
  /**
   * The subject containing the info for the stub connection
   */
  protected CompositeName info = null;

  /**
   * Default constructor
   */
  public ProtocolHandler()
  {
    // init() runs from this constructor before subclass field initialisers, so overrides must not
    // rely on subclass fields.
    init();
  }

  /**
   * Constructor
   * @param aName CompositeName subject
   */
  public ProtocolHandler(CompositeName aName)
  {
    // info is set before init(), so init can read it.
    info = aName;
    init();
  }

  /**
   * Gets the information subject associated with the proxied connection
   * @return CompositeName
   */
  public CompositeName getInfo()
  {
    return (info);
  }

  /**
   * Utility method to create subject
   * @param args object[]
   * @return CompositeName
   */
  public abstract CompositeName createInfo(Object[] args);

  /**
   * Opens  a new proxy stub
   * @param netChannel ChannelDriver
   * @throws FoundationException
   * @return Activatable
   */
  public abstract Activatable open(ChannelDriver netChannel) throws FoundationException;

  /**
   * Closes the proxy stub
   * @param netChannel ChannelDriver
   * @throws FoundationException
   */
  public abstract void close(ChannelDriver netChannel) throws FoundationException;

  /**
   * De-multiplexer for incoming messages on this proxy
   * @param methodID String
   * @param body Object[]
   * @throws IOException
   * @return Object
   */
  public abstract Object invoke(String methodID, Object[] body) throws
      IOException;

  /**
   * Sets the information subject
   * @param aName CompositeName
   */
  protected void setInfo(CompositeName aName)
  {
    info = aName;
  }

  /**
   * Initializes the stub
   */
  protected abstract void init();
}
