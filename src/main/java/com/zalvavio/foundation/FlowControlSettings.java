/*
 * Process-wide flow-control tuning held in static fields and read through static getters, so one
 * change affects every user in the JVM. Nothing here checks the values or how they relate, such as
 * the low water mark staying below the high one.
 */
package com.zalvavio.foundation;

public class FlowControlSettings
{
	private static int lowWaterMark = 50;
	private static int highWaterMark = 100;
	
	/**
	 * These four limits are public as well as having setters, so they can also be assigned
	 * directly.
	 */
	public static int accessWaitLimit = 200;
	public static int pushWaitLimit = 200;
	public static int queueBlockLimit = 500;
	public static int maxRetries = 5;	
	
	public static void setHighWaterMark(int highWaterMark)
	{
		FlowControlSettings.highWaterMark = highWaterMark;
	}

	public static void setLowWaterMark(int lowWaterMark)
	{
		FlowControlSettings.lowWaterMark = lowWaterMark;
	}

	public static void setQueueBlockLimit(int queueBlockLimit)
	{
		FlowControlSettings.queueBlockLimit = queueBlockLimit;
	}

	public static void setMaxRetries(int maxRetries)
	{
		FlowControlSettings.maxRetries = maxRetries;
	}

	public static void setPushWaitLimit(int pushWaitLimit)
	{
		FlowControlSettings.pushWaitLimit = pushWaitLimit;
	}

	public static void setAccessWaitLimit(int accessWaitLimit)
	{
		FlowControlSettings.accessWaitLimit = accessWaitLimit;
	}

	public static int getHighWaterMark()
	{
		return highWaterMark;
	}

	public static int getLowWaterMark()
	{
		return lowWaterMark;
	}

	public static int getAccessWaitLimit()
	{
		return accessWaitLimit;
	}

	public static int getPushWaitLimit()
	{
		return pushWaitLimit;
	}

	public static int getQueueBlockLimit()
	{
		return queueBlockLimit;
	}

	public static int getMaxRetries()
	{
		return maxRetries;
	}

	
	
}
