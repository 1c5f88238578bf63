package com.zalvavio.foundation.drivers.jdk;

import java.net.URL;

/**
 * Derives flags from the protocol name: "httpsm" is wrapped and secure, "http" is neither.
 */
public class UrlProtocolInfo
{
  boolean secure;
  boolean wrapped;
  URL url;
  
  public UrlProtocolInfo(URL u)
  {
    // a trailing "m" marks a wrapped protocol, a trailing "s" (before it) a secure one
    String protocol = u.getProtocol().toLowerCase();
    this.wrapped = protocol.endsWith("m");
    if (this.wrapped)
      protocol = protocol.substring(0, protocol.length() - 1);
    this.secure = protocol.endsWith("s");
    // The URL is kept unchanged, and the stripped protocol is not stored.
    this.url = u;
  }
  
  public URL getUrl() {
    return this.url;
  }
  
  public boolean isSecure() {
    return this.secure;
  }
  
  public boolean isWrapped() {
    return this.wrapped;
  }
}
