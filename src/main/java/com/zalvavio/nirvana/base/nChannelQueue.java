/*
 * Base for the client side of one channel or queue. It tracks the channel's attributes, the read
 * position (sequence, lastEventId, offset) and a paused flag. It turns pause, resume, event and
 * destroy operations into request packets for the abstract sendRequest, with
 * nConstants.getEVENTWAIT() as the timeout. Subclasses supply the transport through the abstract
 * send methods. The pause flag and the event requests are handled under this object's monitor.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.Logger;
import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

public abstract class nChannelQueue
{
  protected nChannelAttributes attributes = null;

  protected String channelName = null;

  /**
   * -1 means no position is known yet. requestEvents then asks from -1 rather than from sequence +
   * 1.
   */
  protected long sequence = -1L;
  private boolean deliveryPaused = false;
  /**
   * Built on first use and reused afterwards, so they keep the unique id attributes had at that
   * moment. attributes must be set before the first pause or resume.
   */
  private Packet resumeRequest = null;
  private Packet pauseRequest = null;
  protected boolean closed = false;
  protected String label;
  protected long lastEventId = -1L;
  protected long offset = 0L;
  protected xmlHelper xmlWriter = null;
  protected boolean durable = false;
  protected boolean replay = false;

  /**
   * Sends only when moving from delivering to paused, reusing one cached request. The flag
   * is set before sending, so a failed send is only logged and the queue still counts as
   * paused.
   */
  protected void pauseDelivery()
  {
    try
    {
      synchronized (this) {
        if (!this.deliveryPaused) {
          this.deliveryPaused = true;
          if (this.pauseRequest == null) {
            this.pauseRequest = new FlagMessage(this.attributes.getUniqueId(), FlagMessage.DISABLED);
          }

          // The send runs while the monitor is held, so other synchronized calls on this queue
          // wait until it returns or times out.
          sendRequest(this.pauseRequest, nConstants.getEVENTWAIT());
        }
      }
    }
    catch (Exception ex)
    {
      Logger.defaultLogger.writeEntry(Logger.FAILURE, "nChannelQueue error :" + ex.toString());
    }
  }

  /**
   * Mirror of pauseDelivery; the cached FlagMessage passes ENABLED (true) as its second
   * argument.
   */
  protected void resumeDelivery() {
    try {
      synchronized (this) {
        if (this.deliveryPaused) {
          this.deliveryPaused = false;
          if (this.resumeRequest == null) {
            this.resumeRequest = new FlagMessage(this.attributes.getUniqueId(), FlagMessage.ENABLED);
          }
          sendRequest(this.resumeRequest, nConstants.getEVENTWAIT());
        }
      }
    }
    catch (Exception ex)
    {
      Logger.defaultLogger.writeEntry(Logger.FAILURE, "nChannelQueue error :" + ex.toString());
    }
  }

  /**
   * Unlike pause and resume, this method lets send failures propagate to the caller.
   */
  protected void requestEvents() throws Exception
  {
    synchronized (this) {
      NamedRangeEvent p = null;
      // queues request from the stored sequence; channels continue after it once one is known
      if (this.attributes.getChannelMode() == nConstants.CHAN_MODE_QUEUE) {
        // Queue mode always passes false for replay and asks from the stored sequence itself.
        p = new NamedRangeEvent(this.attributes, this.sequence, this.channelName, this.lastEventId, this.offset, false);
      }
      else if (this.sequence < 0L)
        p = new NamedRangeEvent(this.attributes, this.sequence, this.channelName, this.lastEventId, this.offset, this.replay);
      else {
        // A channel with sequence 41 asks from 42, continuing after the last event it has seen.
        p = new NamedRangeEvent(this.attributes, this.sequence + 1L, this.channelName, this.lastEventId, this.offset, this.replay);
      }

      p.setEnabled(false);
      sendRequest(p, nConstants.getEVENTWAIT());
    }
  }

  protected void requestDestroy() throws Exception {
    // Built fresh on every call and sent without taking the monitor. Send failures propagate to
    // the caller.
    ConnectionListener p = new ConnectionListener(this.attributes, true);

    sendRequest(p, nConstants.getEVENTWAIT());
  }

  /**
   * Transport hooks that subclasses implement. Within this class only sendRequest is called, and
   * its return value is ignored.
   */
  protected abstract void sendRange(long start, long end)
    throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException;

  protected abstract void sendSequence(long value)
    throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException;

  protected abstract Packet sendRequest(Packet request, long timeout)
    throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException;

  protected abstract void sendUnsubscribe(long value)
    throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException;

  protected abstract void sendSubscribe(long value)
    throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException;
}
