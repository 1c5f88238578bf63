package com.zalvavio.foundation.utils;

import com.zalvavio.Base64;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.BitSet;
import java.util.List;
import java.util.StringTokenizer;

/**
 * UserAuthenticator authenticates a user to a servlet
 * for the servlet to allow/deny a connection.
 * <BR>
 * If a user is authenticated by the servlet, other information fields
 * are set such as groupNames, groupDescriptions, groupIds and permissions.
 * 
 *
 */
public class UserAuthenticator
{
	private String authUrl;
	private String encodedCredentials;
	private String[] groupNames;
	private String[] groupDescs;
	private int[] groupIds;
	private BitSet permissions;
	private String userDesc;
	private String token;
	private String user;
	private String homeId;
	private String authUser;
	private boolean authenticated;
	public static final int AUTH_BASIC = 0;
	public static final int AUTH_DIGEST = 1;

	/**
	 * Constructor that does not force the server to send back a token
	 * 
	 * @param authUrl Url of the form http://hostname:port/servletName
	 * @param user User name
	 * @param password Password
	 * @param authType a value of AUTH_BASIC or AUTH_DIGEST
	 * 
	 * @throws IOException In the event of an unknown authentication type
	 */
	public UserAuthenticator(String authUrl, String user, String password, int authType) throws IOException
	{
		this(authUrl,user,password,false,authType);
	}

	/**
	 * Constructor setting authUrl, user and password and authentication type
	 * 
	 * @param authUrl Url of the form http://hostname:port/servletName
	 * @param user User name
	 * @param password Password
	 * @param forceReadToken Force the server to send back a token even though it may not ask for one
	 * @param authType a value of AUTH_BASIC or AUTH_DIGEST
	 * 
	 * @throws IOException In the event of an unknown authentication type
	 */
	public UserAuthenticator(String authUrl, String user, String password, boolean forceReadToken, int authType) throws IOException
	{
		if ((authType > AUTH_DIGEST) | (authType < AUTH_BASIC))
		{
			throw new IOException("Unknown authentication type, must be basic or digest");
		}
		
		this.authUrl = authUrl;
		this.user = user;
		encodedCredentials = Base64.encode((this.user + ":" + password).getBytes());
		permissions = new BitSet(64);
		token = null;
		authenticate(forceReadToken);
	}

	public boolean isAuthenticated()
	{
		return authenticated;
	}

	private void authenticate(boolean forceReadToken) throws IOException
	{
		URL connectingURL = null;
		URLConnection urlConnection = null;

        if(forceReadToken)
            connectingURL = new URL(authUrl + "?Token=true");
        else
            connectingURL = new URL(authUrl);
        
        urlConnection = connectingURL.openConnection();
        
        String psValue = fEnvironment.getProxyAuthString();
        
        if (psValue != null)
            urlConnection.setRequestProperty("Proxy-Authorization", "Basic " + psValue);
        
        urlConnection.setRequestProperty("Authorization", "Basic " + encodedCredentials);
        try
        {
            urlConnection.getInputStream();

            // Check the status header and if it is OK then check that the user returned by the servlet is equal to the user trying to authenticate.
			String firstHeader = urlConnection.getHeaderField(0);
			authUser = getCookieValue("AUTHUSER", urlConnection);
			if (firstHeader.indexOf("OK") != -1)
			{
				//Check user and authuser
				if (!authUser.equals(user))
				{
					authenticated = false;
					return;
				}
				else
				{
					authenticated = true;
					//Read Token
					if(forceReadToken)
					    token = urlConnection.getHeaderField("token");
	
					//Read UserDescription and permissions
					userDesc = urlConnection.getHeaderField("userDesc");
					parsePermissions(permissions, urlConnection.getHeaderField("userPerms"));
					//Read Group info stuff
					StringTokenizer stringTokenizer = new StringTokenizer(urlConnection.getHeaderField("groupName"), ",");
					groupNames = new String[stringTokenizer.countTokens()];
					for (int i = 0; stringTokenizer.hasMoreElements(); i++)
						groupNames[i] = stringTokenizer.nextToken();
					
					stringTokenizer = new StringTokenizer(urlConnection.getHeaderField("groupDesc"), ",");
					groupDescs = new String[stringTokenizer.countTokens()];
					for (int i = 0; stringTokenizer.hasMoreElements(); i++)
						groupDescs[i] = stringTokenizer.nextToken();
					
					stringTokenizer = new StringTokenizer(urlConnection.getHeaderField("groupId"), ",");
					groupIds = new int[stringTokenizer.countTokens()];
					for (int i = 0; stringTokenizer.hasMoreElements(); i++)
						groupIds[i] = Integer.parseInt(stringTokenizer.nextToken());
					homeId = urlConnection.getHeaderField("homeId");
	
					return;
				}
			}
			else
			{
				authenticated = false;
			}
        }
		catch (Exception e)
		{
            e.printStackTrace();
		}
		authenticated = false;
		return;
	}

	public int[] getGroupIds()
	{
		return groupIds;
	}

	public String[] getGroupNames()
	{
		return groupNames;
	}

	public String getHomeId()
	{
		return homeId;
	}

	public String[] getGroupDescs()
	{
		return groupDescs;
	}

	public BitSet getPermissions()
	{
		return permissions;
	}

	public String getUserDesc()
	{
		return userDesc;
	}

	public String getToken()
	{
		return token;
	}

	/**
	 * Returns the user name held in the AUTHUSER cookie of the response.
	 * The authentication is rejected if the user trying to authenticate does not match
	 * the user within this cookie.
	 *
	 * @return authUser User name held in cookie
	 */
	public String getAuthUser()
	{
		return authUser;
	}

	/**
	 * Finds a value in the response set Cookies
	 * 
	 * @param cookieName The name of the cookie to find
	 * @param con The connection
	 * 
	 * @return The string retrieved
	 */
	public String getCookieValue(String cookieName, URLConnection con)
	{
		Object[] hKeys = con.getHeaderFields().keySet().toArray();
		Object[] hValues = con.getHeaderFields().values().toArray();
		String value = null;

		for (int i = 0; i < hKeys.length; i++)
		{
			try
			{
				if (((String) hKeys[i]).equalsIgnoreCase("Set-Cookie"))
				{

					Object[] setCookieHeaders = ((List) hValues[i]).toArray();
					for (int t = 0; t < setCookieHeaders.length; t++)
					{
						String cookies = (String) setCookieHeaders[t];

						int location = cookies.indexOf(";");
						while (location != -1)
						{
							String cookie = cookies.substring(0, location);

							if (cookie.indexOf(cookieName) != -1)
							{
								value = cookie.substring(cookie.indexOf("=") + 1);
								return value;
							}
							cookies = cookies.substring(location + 2);
							location = cookies.indexOf(";");
							if ((location == -1) && (cookies.indexOf(cookieName) != -1))
							{
								value = cookies.substring(cookies.indexOf("=") + 1);
								return value;
							}
						}

					}
				}
			}
			catch (Exception e)
			{
			}
		}
		return value;
	}
	
	/**
	 * A bit more generic permissions parsing
	 * 
	 * @param permissions The permissions bitset
	 * @param perm The String of permissions
	 */
	protected static void parsePermissions(BitSet permissions, String perm)
	{
		String temp = perm;
		int i;
		i = temp.indexOf("{");
		if (i != -1)
			temp = temp.substring(i + 1);
		i = temp.indexOf("}");
		if (i != -1)
			temp = temp.substring(0, i);
		StringTokenizer strTok = new StringTokenizer(temp, ",");
		while (strTok.hasMoreElements())
		{
			permissions.set(Integer.parseInt(((String) strTok.nextElement()).trim()));
		}
	}
}
