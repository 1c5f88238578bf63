package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.utils.UserAuthenticator;
import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;

/**
 *
 * Interface to user authentication 
 * This will perform the necessary processing required to convert a username,
 *  password and cluster node into a valid token that can then be used to connect
 *  to a server 
 *
 */
public class nUserAuthentication
{ 
	/** Username */
	private String username;
	/** User authenticator*/
	private UserAuthenticator authenticator;

	
	/**
	 * These type values are handed unchanged to UserAuthenticator, and only these two are defined
	 * here.
	 */
	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_ALTERNATE = 1;
	
	
	/**
	 * Constructor for the authentication object
	 * @param username user name
	 * @param password password
	 * @param server cluster node to use
	 * @throws IOException
	 */
	public nUserAuthentication(String username, String password, String server) throws IOException
	{
		// Uses TYPE_DEFAULT with oboApplication false.
		this(username,password,server,TYPE_DEFAULT, false);
	}
	/**
	 * Constructor for the authentication object
	 * @param username user name
	 * @param password password
	 * @param server cluster node to use
	 * @throws IOException
	 */
	public nUserAuthentication(String username, String password, String server, int type) throws IOException
	{
		this(username,password,server,type, false);
	}
	/**
	 * Constructor for the authentication object
	 * @param username user name
	 * @param password password
	 * @param server cluster node to use
	 * @throws IOException
	 */
	public nUserAuthentication(String username, String password, String server, int type, boolean oboApplication) throws IOException
	{
		this.username = username;
		// UserAuthenticator takes the server first and oboApplication before type, so its argument
		// order differs from this constructor's. Authentication runs here, and any IOException
		// reaches the caller.
		authenticator = new UserAuthenticator(server, username, password, oboApplication, type);
	}
	
	/**
	 * Is the authentication object valid
	 * @return true if valid
	 */
	public boolean isValid()
	{
		return authenticator.isAuthenticated();
	}
	/**
	 * Get the username that was used
	 * @return Username
	 */
	public String getUsername()
	{
		// Returns the name as supplied, which can differ from getAuthUser.
		return username;
	}
	/**
	 * Get the authenticated user
	 * @return username
	 */
	public String getAuthUser()
	{
		return authenticator.getAuthUser();
	}
	/**
	 * Get the token that can be used to connect to a server
	 * @return token
	 */
	public String getToken()
	{
		return authenticator.getToken();
	}
	
	public String[] getGroupName()
	{
	    return authenticator.getGroupNames();
	}
	
	public String[] getGroupDescription()
	{
	    return authenticator.getGroupDescs();
	}
	
	public int[] getGroupId()
	{
	    return authenticator.getGroupIds();
	}
	
    public BitSet getPermissions()
    {
        return authenticator.getPermissions();
    }
    
    public String getDescription()
    {
        return authenticator.getUserDesc();
    }
    
    public String getHomeId()
    {
        return authenticator.getHomeId();
    }
    /**
     * Test function
     * @param args
     */
    public static void main(String[] args)
    {
        try
        {
            // Expects username, password, server and an integer type, and always passes
            // oboApplication true. A missing argument or non-numeric type throws, and the catch
            // below handles it.
            nUserAuthentication ua = new nUserAuthentication(args[0], args[1], args[2], Integer.parseInt(args[3]),true);
            if (ua.isValid())
            {
                System.out.println("Username  : " + ua.getUsername());
                System.out.println("Desc      : " + ua.getDescription());
                System.out.println("Token     : " + ua.getToken());
                // Only the names array is checked for null. Arrays.toString prints "null" for a
                // null descriptions or ids array.
                if (ua.getGroupName() != null)
                {
                    System.out.println("GroupName : " + Arrays.toString(ua.getGroupName()));
                    System.out.println("GroupDesc : " + Arrays.toString(ua.getGroupDescription()));
                    System.out.println("GroupID   : " + Arrays.toString(ua.getGroupId()));
                }
            }else
            {
                System.out.println("Invalid username/password");
            }
        }catch (Throwable e)
        {
            // Any failure is printed rather than rethrown, so main returns normally.
            e.printStackTrace();
        }
        
    }
}
