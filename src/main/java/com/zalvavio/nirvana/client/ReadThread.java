/*
 * Receives packets for one session on a dedicated thread and routes them: asynchronous sequenced
 * replies go first to waiting requests, everything else to the session's dispatcher. A lost
 * connection or any throwable drops the connection, and the finally block then starts a reconnect
 * if the session is still open; an Error also marks the session closed, so no reconnect follows.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.Logger;
import com.zalvavio.nirvana.base.Packet;
import com.zalvavio.nirvana.base.SequencedMessage;

class ReadThread extends Thread
{
	protected boolean running;
	private final nSession session;

	public ReadThread(nSession sess)
	{
	    session = sess;
		running = true;
		setName("NirvanaReadThread "+nSession.getConnection(sess).getHostName());
		// The thread starts itself here, so run may begin before the constructor returns.
		start();
	}
	
	public void run()
	{
		try 
		{
			while (nSession.getConnection(session) != null && nSession.isOpen(session))
	    	{
	    		try 
	    		{
					// Clearing running stops this thread on its next pass, leaving the connection
					// in place so no reconnect is started.
					if (!running){
						Logger.defaultLogger.writeEntry(Logger.WARNING, "Switching to multithreaded client");
						return;
					}
					
					// While paused, wait and leave once the session is closed
					while (nSession.isSessionPaused(session))
					{
						Thread.sleep(500);
						if (!nSession.isOpen(session))
							return;
					}
					if (nSession.getConnection(session) != null)
					{
						if (nSession.getConnection(session).isConnected())
						{
							Packet pkt = (Packet) nSession.getConnection(session).receive();
							try
							{
								if (pkt instanceof SequencedMessage && pkt.isAsyncFlag())
								{
									// A false result means no pending request took the packet, so
									// it is dispatched as an event.
									boolean handled = nSession.deliverResponse(session, (SequencedMessage)pkt);
									if (!handled)
										session.dispatchEvent(pkt);
								}
								else
									session.dispatchEvent(pkt);
							}
							catch(Exception exception)
							{
								// A failure while handling one packet is logged and the loop goes
								// on to read the next packet.
								Logger.defaultLogger.writeException(Logger.WARNING, exception);
							}
						}
						else
						{
						    throw new Exception("nSession:Read thread detected connection is closed, taking corrective action");
						}
					}
				}
	    		catch(Error error)
	    		{
	    			Logger.defaultLogger.writeEntry(Logger.WARNING, "Session: Session closing due to following Error :" + error.getMessage());
		        	Logger.defaultLogger.writeEntry(Logger.SUCCESS, error);
		        	nSession.getConnection(session).disconnect();
		        	nSession.setConnection(session, null);
		        	nSession.setOpen(session, false);
		        	throw error;
	    		}
    			catch(Throwable exception)
    			{
    				Logger.defaultLogger.writeEntry(Logger.WARNING, "Session: Session closing due to following Exception :" + exception.getMessage());
		        	Logger.defaultLogger.writeEntry(Logger.SUCCESS, exception);
		        	nSession.getConnection(session).disconnect();
		        	// With the connection null the loop condition fails, and the finally block
		        	// starts a reconnect.
		        	nSession.setConnection(session,null);
    			}
			}
		}
		catch (Throwable e)
		{
			Logger.defaultLogger.writeEntry(Logger.WARNING, "nSession.RunLoop: Unhandled exception");
			Logger.defaultLogger.writeEntry(Logger.LOG, e);
		}
		finally
		{
		    if (nSession.isOpen(session) && nSession.getConnection(session) == null){
		        nSession.startReconnect(session);
		    }
		}

		Logger.defaultLogger.writeEntry(Logger.WARNING, "Exiting read thread");

 
	}
}
