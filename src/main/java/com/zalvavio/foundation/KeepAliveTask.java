/*
 * Scheduled task tied to one NetConnection that sends keep-alive messages when the connection has
 * been idle. execute decides whether to send now and stores the next delay on the connection
 * through NetConnection's static accessors. reSchedule then reads that stored delay back as the
 * wait before the next run. The two communicate only through that per-connection delay, so
 * execute's setting takes effect at the next rescheduling.
 */
package com.zalvavio.foundation;

/**
 * Repeats while the connection is connected. reSchedule returns the next delay in ms from the
 * connection's keep-alive delay, and -1 stops the task.
 */
public class KeepAliveTask extends ScheduledTask
{
    private final NetConnection connection;

    public KeepAliveTask(NetConnection nc)
    {
        connection = nc;
    }

	/**
	 * Uses the connection's host name as the task name.
	 */
	public String getName()
	{
		return connection.getHostName();
	}

    public long reSchedule()
    {
        if (connection.isConnected())
        {
            // A zero delay becomes the configured keep-alive interval, or 60000 ms when that
            // interval is 0.
            if (NetConnection.getKeepAliveDelay(connection) == 0)
            {
                if (NetConnection.keepAliveIntervalValue() != 0)
                {
                    NetConnection.setKeepAliveDelay(connection,NetConnection.keepAliveIntervalValue());
                }
                else
                {
                    NetConnection.setKeepAliveDelay(connection,60000);
                }

            }
            Logger.log(Logger.INFORMATIVE,"fConnection: [" + connection.connectionName + "] KeepAlive> Scheduling keep alive in " + NetConnection.getKeepAliveDelay(connection) + " ms");
            return NetConnection.getKeepAliveDelay(connection);
        }
        else
        {
            Logger.log(Logger.INFORMATIVE,"fConnection: [" + connection.connectionName + "] KeepAlive> Terminating KeepAlive task connection has been closed");
            return -1;
        }

    }

    /**
     * Does nothing on a closed connection; the following reSchedule returns -1 and ends the task.
     */
    public void execute()
    {
      	if (connection.isConnected())
      	{
          	// A nonempty queue or a write in progress means no packet; the next check is a
          	// full interval away.
          	if (connection.getQueueSize() != 0 || NetConnection.isWriting(connection))
          	{
              	NetConnection.setKeepAliveDelay(connection,NetConnection.keepAliveIntervalValue());

              	Logger.log(Logger.INFORMATIVE,"fConnection: [" + connection.connectionName + "] KeepAlive> Not required, setting next heart beat time to be " + NetConnection.getKeepAliveDelay(connection) + " ms");
          	}
          	else
          	{
              	// Time since the last write plus a 1000 margin, so a message goes out when the
              	// interval is at most 1000 away. With an interval of 60000 and a last write 59500
              	// ago, len is 60500 and a message is sent.
              	long len = com.zalvavio.foundation.base.Clock.getElapsed() - connection.lastWriteTime;
              	len = len + 1000;
              	if (len >= NetConnection.keepAliveIntervalValue())
              	{
                  	NetConnection.setKeepAliveDelay(connection,NetConnection.keepAliveIntervalValue());
                  	Logger.log(Logger.INFORMATIVE,"fConnection: [" + connection.connectionName + "] KeepAlive> Sending keep alive packet");
                  	// The message comes from the event factory's createFor, and any failure from
                  	// send is ignored because the delay has already been reset.
                  	Message msg = connection.eventFactory.createFor(connection);
                  	try
                  	{
                      	connection.send(msg);
                  	}
                  	catch(Exception e) {}
              	}
              	else
              	{
                  	// Waits only until the next interval would be due, capped at 120000. With an
                  	// interval of 60000 and len 20000 the delay becomes 40000. With an interval of
                  	// 300000 and len 100000 it becomes 120000.
                  	long remaining = NetConnection.keepAliveIntervalValue() - len;
                  	if ( remaining < 0 )
                  	{
                      	NetConnection.setKeepAliveDelay(connection,1000);
                  	}
                  	else
                  	{
                      	if(remaining < 120000)
                      	{
                          	NetConnection.setKeepAliveDelay(connection,remaining);
                      	}
                      	else
                      	{
                          	NetConnection.setKeepAliveDelay(connection,120000);
                      	}
                  	}

              	}
          	}
		}
    }
}
