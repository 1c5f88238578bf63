package com.zalvavio.nirvana.base;

/**
 * Nirvana Runtime definition
 * Defines build data, limits and supported features.
 */
public final class nRuntime
{
	/** Current release build number */
	public final static String sBuildNumber = "Build 4291";
	/** Current release build date */
	public final static String sBuildDate = "September 11 2006";

	/**
	 * Current build mode.
	 */
	public final static long sBuildMode = (0);
	
	/** Limit on the number of channels in this release */
	public final static long sMaxNoOfChannels = -1;
	/** Limit on the number of connections in this release */
	public final static long sMaxNoOfConnections = -1;
	
	/** Support for mixed channels */
	public final static boolean sSupportMixedChannels = true;
	/** Support for simple channels */
	public final static boolean sSupportSimpleChannels = true;
	/** Support for reliable channels */
	public final static boolean sSupportReliableChannels = true;
	/** Support for persistant channels */
	public final static boolean sSupportPersistantChannels = true;
	/** If set to false plugin support will be disabled */
	public final static boolean sSupportPlugins = true;
	/** If set to false a restricted form of the ACL manager will be used */
	public final static boolean sSupportFederatedNames = true;
    /** If set to false specified durable channel types cannot be joined */
    public final static boolean sSupportJoins = true;
    /** If set to false specified durable channel types cannot establish ordered publish keys */
    public final static boolean sSupportPublishKeys = true;
	/** If set to false enhanced admin commands will NOT be supported */
	public final static boolean sEnhancedAdminFunction = true;
    /** If bValue true clustered function is enabled */
    public final static boolean sEnableClustering = true;
    /** If bValue true channel scheduling function is enabled */
    public final static boolean sEnableScheduling = true;
    /** If set to false event compression features will be disabled */
    public final static boolean sEnableCompression = true;
	/** If set to false this instance will only support one Factory */
	public final static boolean sEnableMultipleFactories = true;
	/** If set to false JMX features  */
	public final static boolean sEnableJMX = true;
	
	/**
	 * getFunctionMask returns this same array, so a change made by any caller is seen by all.
	 */
	public final static boolean FunctionMask[] = createFunctionMask();
	
	public final static boolean[] getFunctionMask()
	{
		return FunctionMask;
	}
	
	/**
	 * All 111 entries start true, and the explicit assignments also write true, so no entry is
	 * false.
	 */
	private static boolean[] createFunctionMask()
	{
		boolean mask[] = new boolean[111];
		for(int i = 0;i < mask.length;++i)
		{
			mask[i] = true;
		}
		
		mask[25] = true;
		mask[26] = true;
		mask[27] = true;
		mask[29] = true;
		mask[30] = true;
		mask[31] = true;
		
		mask[83] = true;
		mask[102] = true;
		mask[103] = true;
		return(mask);
	}

}
