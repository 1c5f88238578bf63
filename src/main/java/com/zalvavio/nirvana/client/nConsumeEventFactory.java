package com.zalvavio.nirvana.client;

import org.w3c.dom.Document;

/*************************************************************************************************
*  Factory to be used for creating events to be published. The type of event created is
*  abstracted from the user.
*/	

public class nConsumeEventFactory {
	
	/**
	 * Create a simple Enterprise Server consume event
	 * @param tag the event tag
	 * @param data the data
	 * @param ttl the time to live
	 * @param persistent If the event is to be persistent
	 * @return the created event
	 */
	public static nConsumeEvent create(byte [] tag, byte[] data,long ttl,boolean persistent)
	{
		nConsumeEvent ev	=	new nConsumeEvent(tag,data);
		ev.setTTL(ttl);
		ev.setPersistant(persistent);
		return ev;
	}
	
	/**
	 * Create a simple Enterprise Server consume event
	 * @param tag the event tag
	 * @param data the data
	 * @param ttl the time to live
	 * @param persistent If the event is to be persistent
	 * @return the created event
	 */
	public static nConsumeEvent create(String tag, byte[] data,long ttl,boolean persistent)
	{
		nConsumeEvent ev	=	new nConsumeEvent(tag,data);
		ev.setTTL(ttl);
		ev.setPersistant(persistent);
		return ev;
	}
	
	/**
	 * Create a simple Enterprise Server consume event
	 * @param tag the event tag
	 * @param data the data
	 * @param compress if the data is to be compressed
	 * @param ttl the time to live
	 * @param persistent If the event is to be persistent
	 * @return the created event
	 */
	public static nConsumeEvent create(String tag, byte[] data, boolean compress, long ttl,boolean persistent)
	{
		nConsumeEvent ev	=	new nConsumeEvent(tag,data,compress);
		ev.setTTL(ttl);
		ev.setPersistant(persistent);
		return ev;
	}
	
	/**
	 * Create a simple Enterprise Server consume event
	 * @param properties the event properties
	 * @param data the data
	 * @param ttl the time to live
	 * @param persistent If the event is to be persistent
	 * @return the created event
	 */
	public static nConsumeEvent create(nEventProperties properties, byte[] data,long ttl,boolean persistent)
	{
		nConsumeEvent ev	=	new nConsumeEvent(properties,data);
		ev.setTTL(ttl);
		ev.setPersistant(persistent);
		return ev;
	}
	
	
	/**
	 * Create a simple Enterprise Server consume event
	 * @param properties the event properties
	 * @param document the DOM data
	 * @param ttl the time to live
	 * @param persistent If the event is to be persistent
	 * @return the created event
	 */
	public static nConsumeEvent create(nEventProperties properties, Document document,long ttl,boolean persistent)
	{
		nConsumeEvent ev	=	new nConsumeEvent(properties,document);
		ev.setTTL(ttl);
		ev.setPersistant(persistent);
		return ev;
	}
	
	/**
	 * Create a simple Enterprise Server consume event
	 * @param tag the event tag
	 * @param document the DOM data
	 * @param ttl the time to live
	 * @param persistent If the event is to be persistent
	 * @return the created event
	 */
	public static nConsumeEvent create(String tag, Document document,long ttl,boolean persistent)
	{
		nConsumeEvent ev	=	new nConsumeEvent(tag,document);
		ev.setTTL(ttl);
		ev.setPersistant(persistent);
		return ev;
	}
	
	

}
