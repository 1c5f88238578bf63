package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.FlowControlSettings;

/**
 * provides an repository for constants specific to the core javaclient functionality.
 */
public class nConstants
{

	/**
	 * sRealmSpecific definition - the realm specific name for channels and
	 * services
	 */
	public static final String sRealmSpecific = "/RealmSpecific";

	/** sMyStatusChannelName definition - the channel used for status events */
	public static final String sMyStatusChannelName = sRealmSpecific + "/NirvanaStatusChannel";
	/** sMyTXChannelName definition - the channel used for tx events */
	public static final String sMyTXChannelName = sRealmSpecific + "/NirvanaTxChannel";
	/** sMyTXClusterChannelName definition - the channel used for clustered tx events */
	public static final String sMyTXClusterChannelName = sRealmSpecific + "/NirvanaTxClusterChannel";

	/** Event wait time ******************/
	private static long EVENTWAIT = 60000;
	/** Transaction publish wait time ************************************/
	private static long TXPUBWAIT = 20000;
	/** SLEEP time *******************************************************/
	private static long SLEEP = 50;
	/** Subscription low water setting ***********************************/
	private static int sMySubLowWater = 50;
	/** Subscription high water setting **********************************/
	private static int sMySubHighWater = 200;
	// Channel Types
	/** Reliable channel */
	public static final int CHAN_RELIABLE = 1;
	/** Persistant channel */
	public static final int CHAN_PERSISTENT = 2;
	/** Mixed mode */
	public static final int CHAN_MIXED = 3;
	/** Simple channel */
	public static final int CHAN_SIMPLE = 4;
	/** Array of channel types */
	public static final String[] CHAN_TYPES = { "N/A", "Reliable", "Persistent", "Mixed", "Simple" };
	// Channel Modes
	/** Channel mode normal */
	public static final int CHAN_MODE_NORMAL = 100;
	/** Channel mode queue */
	public static final int CHAN_MODE_QUEUE = 101;

	/**
	 * getSLEEP method
	 * 
	 * @return long
	 */
	public static long getSLEEP()
	{
		return SLEEP;
	}

	/**
	 * The setters here change static values shared across the whole JVM; none of them checks the
	 * range.
	 */
	public static void setSLEEP(long newSLEEP)
	{
		SLEEP = newSLEEP;
	}

	/**
	 * getTXPUBWAIT method
	 * 
	 * @return long
	 */
	public static long getTXPUBWAIT()
	{
		return TXPUBWAIT;
	}

	public static void setTXPUBWAIT(long newTXPUBWAIT)
	{
		TXPUBWAIT = newTXPUBWAIT;
	}

	/**
	 * getEVENTWAIT method
	 * 
	 * @return long
	 */
	public static long getEVENTWAIT()
	{
		return EVENTWAIT;
	}

	public static void setEVENTWAIT(long newEVENTWAIT)
	{
		EVENTWAIT = newEVENTWAIT;
	}

	/**
	 * Compared with == against the backlog size in nPushTask. The high water value is compared the
	 * same way in nClientChannelList.dispatchEvent.
	 */
	public static int getSubLowWater()
	{
		return sMySubLowWater;
	}

	public static void setSubLowWater(int lowWater)
	{
		sMySubLowWater = lowWater;
	}

	public static int getConnectionQueueHighWater()
	{
		return FlowControlSettings.getHighWaterMark();
	}

	public static void setConnectionQueueHighWater(int size)
	{
		FlowControlSettings.setHighWaterMark(size);
	}

	public static int getConnectionQueueLowWater()
	{
		return FlowControlSettings.getLowWaterMark();
	}

	public static void setConnectionQueueLowWater(int size)
	{
		FlowControlSettings.setLowWaterMark(size);
	}

	/**
	 * The block weighting is stored as the flow-control max retries.
	 */
	public static int getConnectionBlockWeighting()
	{
		return FlowControlSettings.getMaxRetries();
	}

	public static void setConnectionBlockWeighting(int weighting)
	{
		FlowControlSettings.setMaxRetries(weighting);
	}

	public static int getSubHighWater()
	{
		return sMySubHighWater;
	}

	public static void setSubHighWater(int highWater)
	{
		sMySubHighWater = highWater;
	}

	/**
	 * setBlockLimit method
	 * 
	 * @param newBlockLimit
	 *            the queueBlockLimit to set
	 */
	public static void setBlockLimit(int newBlockLimit)
	{
		FlowControlSettings.setQueueBlockLimit(newBlockLimit);
	}

	/**
	 * setPushWaitLimit method
	 * 
	 * @param newPushWaitLimit
	 *            The pushWaitLimit to set.
	 */
	public static void setPushWaitLimit(int newPushWaitLimit)
	{
		FlowControlSettings.setPushWaitLimit(newPushWaitLimit);
	}

	/**
	 * setAccessWaitLimit method
	 * 
	 * @param newAccessWaitLimit
	 *            The AccessWaitLimit to set.
	 */
	public static void setAccessWaitLimit(int newAccessWaitLimit)
	{
		FlowControlSettings.setAccessWaitLimit(newAccessWaitLimit);
	}

	/**
	 * getPushWaitLimit
	 * 
	 * @return The pushWaitLimit currently set.
	 */
	public static int getPushWaitLimit()
	{
		return FlowControlSettings.getPushWaitLimit();
	}

	/**
	 * getAccessWaitLimit method
	 * 
	 * @return the AccessWaitLimit currently set.
	 */
	public static int getAccessWaitLimit()
	{
		return FlowControlSettings.getAccessWaitLimit();
	}

	/**
	 * getBLockLimit method
	 * 
	 * @return int the queueBlockLimit
	 */
	public static int getBlockLimit()
	{
		return FlowControlSettings.getQueueBlockLimit();
	}

	/**
	 * Checks a name and normalises its slashes; a single-level name loses its leading slash.
	 */
	public static String validate(String rawName) throws Exception
	{
		// Underscores and spaces are rejected here, before checkName, so they get the plain
		// "Illegal name" message.
		if (rawName.indexOf('_') != -1 || rawName.indexOf(' ') != -1 || rawName.indexOf(' ') != -1)
		{
			throw new Exception("Illegal name");
		}
		// Backslashes become '/'. A multi-level name gains a leading '/', one trailing '/' is
		// dropped, repeated slashes collapse, and a single-level name loses its leading '/'. For
		// example, a\b/ gives /a/b and /chan gives chan.
		String str = nConstants.checkName(rawName.replace('\\', '/'));
		if (str.indexOf("/", 1) != -1 && str.charAt(0) != '/')
		{
			str = "/" + str;
		}
		// An empty name throws StringIndexOutOfBoundsException here.
		if (str.charAt(str.length() - 1) == '/')
		{
			str = str.substring(0, str.length() - 1);
		}
		while (str.indexOf("//") != -1)
		{
			// Each pass removes one slash from the first pair, so "/a///b" needs two passes to
			// reach "/a/b".
			str = str.substring(0, str.indexOf("//")) + str.substring(str.indexOf("//") + 1);
		}
		if (str.charAt(0) == '/' && str.indexOf("/", 1) == -1)
		{
			str = str.substring(1);
		}
		return str;
	}

	/**
	 * Checks a mount point name and normalises its slashes.
	 */
	public static String validateMountPoint(String name) throws Exception
	{
		if (name.indexOf('_') != -1 || name.indexOf(' ') != -1 || name.indexOf(' ') != -1)
		{
			throw new Exception("Illegal name");
		}
		String str = nConstants.checkName(name.replace('\\', '/'));
		if (str.indexOf("/", 1) != -1 && str.charAt(0) != '/')
		{
			str = "/" + str;
		}
		if (str.charAt(str.length() - 1) == '/')
		{
			str = str.substring(0, str.length() - 1);
		}
		while (str.indexOf("//") != -1)
		{
			str = str.substring(0, str.indexOf("//")) + str.substring(str.indexOf("//") + 1);
		}
		return str;
	}

	/**
	 * Only letters, digits, '/' and '-' are allowed.
	 */
	private static String checkName(String name) throws Exception
	{
		// Returns the name unchanged. Letters and digits are tested with Character, so non-ASCII
		// letters pass. Positions in the error message count from zero.
		for (int i = 0; i < name.length(); i++)
		{
			char ch = name.charAt(i);
			if (Character.isWhitespace(ch))
			{
				throw new Exception("Illegal name : Illegal charater at pos : " + i);
			}
			else if (Character.isIdentifierIgnorable(ch))
			{
				throw new Exception("Illegal name : Illegal charater at pos : " + i);
			}
			else if (!Character.isDefined(ch))
			{
				throw new Exception("Illegal name : Illegal charater at pos : " + i);
			}
			else if (Character.isISOControl(ch))
			{
				throw new Exception("Illegal name : Illegal charater at pos : " + i);
			}
			else if (Character.isSpaceChar(ch))
			{
				throw new Exception("Illegal name : Illegal charater at pos : " + i);
			}
			else if (!Character.isLetterOrDigit(ch) && ch != '/' && ch != '-')
			{
				throw new Exception("Illegal name : Illegal charater at pos : " + i);
			}
		}
		return name;
	}
}
