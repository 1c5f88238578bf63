/*
 * Exposes MD4Engine through the standard MessageDigest API: each engine method forwards to one
 * engine, and engineDigest allocates the 16-byte result, which digestInto fills before resetting
 * the engine.
 */
package com.zalvavio.foundation.drivers.jdk;

import java.security.MessageDigest;

public class MD4Digest
  extends MessageDigest
{
  private MD4Engine engine = new MD4Engine(this);
  
  public MD4Digest() {
    super("MD4");
  }
  
  public void engineReset() {
    this.engine.reset();
  }
  
  public void engineUpdate(byte b) {
    this.engine.update(b);
  }
  
  public void engineUpdate(byte[] buf, int off, int len) {
    this.engine.update(buf, off, len);
  }
  
  public byte[] engineDigest() {
    byte[] digest = new byte[this.engine.getDigestLength()];
    this.engine.digestInto(digest, 0);
    return digest;
  }
}
