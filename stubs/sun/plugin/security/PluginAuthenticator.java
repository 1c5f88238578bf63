/*
 * Stand-in for the old browser Java plug-in's authenticator class; not the real plug-in. Written
 * from its caller com.zalvavio.foundation.drivers.jdk.v1_4.fOaklandURLHandler.SetAuthenticator.
 * There is no browser here, so the user is asked on the console when the process has one.
 */
package sun.plugin.security;

import java.io.Console;
import java.net.InetAddress;
import java.net.PasswordAuthentication;

public class PluginAuthenticator
{
    /**
     * Prompts for a user name and password; null when there is no console or no name is given.
     */
    public static PasswordAuthentication requestPasswordAuthentication(String host, InetAddress addr, int port, String protocol, String prompt, String scheme)
    {
        Console console = System.console();
        if (console == null)
            return null;
        String user = console.readLine("%s authentication for %s:%d (%s)%nUser: ", scheme, host, port, prompt);
        if (user == null || user.length() == 0)
            return null;
        char[] password = console.readPassword("Password: ");
        return new PasswordAuthentication(user, password == null ? new char[0] : password);
    }
}
