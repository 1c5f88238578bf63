/*
 * Converts between client consume events and wire packets: toMessage builds an outgoing publish
 * packet, signed when a signer is given, and fromMessage rebuilds a consume event from a received
 * sequenced packet, choosing between XML and raw payloads and between header properties and a
 * plain tag.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.EventDictionary;
import com.zalvavio.foundation.base.ProtocolConstants;
import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.base.BasicPublishEvent;
import com.zalvavio.nirvana.base.SequencedEvent;

class EventConverter {
	protected static BasicPublishEvent toMessage(nConsumeEvent event, nMessageSigner signer, long sessionId) throws nSecurityException {

		// Flag bits: 1 marks an XML document payload and 8 marks a signature, so a signed XML
		// event goes out with flags 9.
		byte flags = 0;
		if (event.isDom())
		{
			flags = 1;
		}

		byte[] eventTag = null;
		try
		{
			try
			{
			    eventTag = event.getEventTag().getBytes(ProtocolConstants.ENCODING);
			}
			catch(Exception ex)
			{
			    // Retry once with the same encoding
			    eventTag = event.getEventTag().getBytes(ProtocolConstants.ENCODING);
			}
		}
		catch(Exception ex)
		{
			// The event is sent without a tag
		}
		EventDictionary dict = null;
		if (event.getProperties() != null) {
			dict = event.getProperties().dictionary;
		}

		// When the signer throws, its message is rethrown as nSecurityException and no packet is
		// built.
		byte[] sig = null;
		if (signer != null) {
			try {
				sig = event.sign(signer);
				flags |= 8;
			} catch (Exception e) {
				throw new nSecurityException(e.getMessage());
			}

		}

		return new BasicPublishEvent(sessionId, eventTag,
				event.getEventData(), flags, dict, event.getTTL(), event
						.isPersistant(), sig);
	}

	protected static nConsumeEvent fromMessage(SequencedEvent event) {
		nConsumeEvent nEvent = null;
		// Flag one marks a payload to be parsed as an XML document; otherwise the payload bytes
		// are passed through as they are.
		if (event.hasFlagOne()) {
			xmlHelper helper = new xmlHelper();
			helper.decode(event.getPayload());
			if (event.getHeader() != null) {
				nEvent = nConsumeEventFactory.create(new nEventProperties(event
						.getHeader()), helper.getDoc(), event.getTimeStamp(), event.isCompressed());
			} else {
				nEvent = nConsumeEventFactory.create(new String(event.getTag()), helper.getDoc(),
						event.getTimeStamp(), event.isCompressed());
			}
		} else {
			if (event.getHeader() != null) {
				nEvent = nConsumeEventFactory.create(new nEventProperties(event
						.getHeader()), event.getPayload(), event.getTimeStamp(), event.isCompressed());
			} else {
				nEvent = nConsumeEventFactory.create(event.getTag(), event
						.getPayload(), event.getTimeStamp(), event.isCompressed());
			}
		}

		// The packet's sequence id becomes the event id, and any extra data is attached as the
		// event's signature for later checking.
		nEvent.setEventID(event.getSequenceId());
		if (event.getExtraData() != null) {
			nEvent.setSignature(event.getExtraData());
		}
		return nEvent;
	}

}
