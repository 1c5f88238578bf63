package com.zalvavio.nirvana.base;

/**
 * One backlog entry. The event is an nConsumeEvent or a SubscriptionEvent; the signature is null
 * for purges.
 */
public class nClientChannelList$nEventSignaturePair {
	private final nClientChannelList owner;

	public nClientChannelList$nEventSignaturePair(nClientChannelList owner) {
		this.owner = owner;
	}

	public Object event;
	public byte[] signature;
}
