/*
 * Answers every JVM password prompt with one user and password, parsed from a "user:password"
 * string or, when that string is null, from a fixed built-in pair; install makes it the
 * process-wide default Authenticator.
 */
package com.zalvavio.foundation.drivers.jdk;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class CredentialAuthenticator
  extends Authenticator
{
  private String username;
  private String password;
  
  public CredentialAuthenticator() {}
  
  // credentials are given as "user:password"
  public CredentialAuthenticator(String credentials)
  {
    if (credentials != null) {
      // the user ends at the first colon; the password is all the rest, colons too
      int colon = credentials.indexOf(':');
      this.username = credentials.substring(0, colon);
      this.password = credentials.substring(colon + 1);
    } else {
      this.username = "Nirvana";
      this.password = "Nirvana";
    }
  }
  
  public String getUsername() {
    return this.username;
  }
  
  public String getPassword() {
    return this.password;
  }
  
  /**
   * Reads nothing about the requesting host, scheme or prompt, so every request gets the same
   * pair.
   */
  protected PasswordAuthentication getPasswordAuthentication() {
    return new PasswordAuthentication(this.username, this.password.toCharArray());
  }
  
  public static void install(String credentials) { Authenticator.setDefault(new CredentialAuthenticator(credentials)); }
}
