/*
 * Holds data about one named subscription, set once in the protected constructor and read through
 * getters. Subclasses can still change id and value because those fields are protected.
 */
package com.zalvavio.nirvana.client;

/**
 * A named (durable) subscription on a channel.
 */
public class nNamedObject
{
	private String name;
	protected long id;
	protected long value;
	private boolean persistent;
	private boolean clusterWide;

	protected nNamedObject(String name, long id, long value, boolean persistent, boolean clusterWide)
	{
		this.name = name;
		this.id = id;
		this.value = value;
		this.persistent = persistent;
		this.clusterWide = clusterWide;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Returns the id field given at construction.
	 */
	public long getEID()
	{
		return id;
	}

	public long getValue()
	{
		return value;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public boolean isClusterWide()
	{
		return clusterWide;
	}
}
