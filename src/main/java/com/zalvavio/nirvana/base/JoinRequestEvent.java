package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;
import com.zalvavio.foundation.Logger;

import java.io.IOException;

public class JoinRequestEvent extends ChannelEvent
{
    private boolean durable;
    private String key;
    private int priority;
    private nChannelAttributes destination;

    public Packet newInstance() {
        return new JoinRequestEvent();
    }

    /** Constructor for serialisation */
    public JoinRequestEvent()
    {
    }

    /**
     * Constructor
     * @param source The source to join
     * @param destination The destination to join the source to
     * @param priority The priority of this join
     * @param durable Whether this is a durable join or not
     * @param key The join key
     */
    public JoinRequestEvent(nChannelAttributes source, nChannelAttributes destination, int priority, boolean durable, String key)
    {
        // The unique id of source becomes the EID, so source must not be null.
        super(EventType.ADD_JOIN, source.getUniqueId());

        // A null destination is logged, but the event is still built and keeps null.
        if (destination == null)
        {
            try
            {
                // Logging failures are swallowed so that building the event goes on.
                Logger.defaultLogger.writeEntry(Logger.FAILURE, "Null destination for join on "+source.getFullName());
            }
            catch (Exception e)
            {
                // Do Nothing
            }
        }

        try
        {
            // Set the destination for this JoinRequest
            this.destination = destination;
        }
        catch (Exception e)
        {
            try
            {
                Logger.defaultLogger.writeEntry(Logger.FAILURE, "Error occured while adding join on :"+source.getFullName() + " : " + e.toString());
            }
            catch (Exception e1)
            {
                // Do Nothing
            }
        }

        // Set the key and priority of this join
        this.key      = key;
        this.priority = priority;
        this.durable  = durable;
    }

    public JoinRequestEvent(int type, nChannelAttributes source, nChannelAttributes destination, int priority, boolean durable, String key)
    {
        // Same as the other constructor but with the type given, and no null check on destination.
        super(type, source.getUniqueId());

        try
        {
            // Set the destination for this JoinRequest
            this.destination = destination;
        }
        catch (Exception e)
        {
            Logger.defaultLogger.writeEntry(Logger.FAILURE, "nAddJoin error :"+e.toString());
        }

        // Set the key and priority of this join
        this.key      = key;
        this.priority = priority;
        this.durable  = durable;
    }

    /**
     * Accessor
     * @return The join priority
     */ 
    public int getPriority()
    {
        return this.priority;
    }

    /**
     * Accessor
     * @return The durable status
     */
    public boolean isDurable()
    {
        return this.durable;
    }

    /**
     * Accessor
     * @return The key for this join
     */
    public String getKey()
    {
        return this.key;
    }

    /**
     * Accessor
     * @return The destination for this join
     */
    public nChannelAttributes getDestination()
    {
        return this.destination;
    }

    /**
     * Read from the binary stream
     * @param in Stream to read from
     */
    protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException 
    {
        super.readBody(in);
        // Wire order after the EID: priority, durable, key, destination.
        this.priority = in.readInt();
        this.durable  = in.readBoolean();
        this.key      = in.readString();

        this.destination = new nChannelAttributes();
        // A new destination replaces the old one, then is filled from the stream.
        this.destination.readFrom(in);
    }

    /**
     * Write this to the binary stream
     * @param out Stream to write to
     */
    protected void writeBody(EncodingOutputStream out) throws IOException 
    {
        // destination must be set before writing; the serialisation constructor leaves it null.
        super.writeBody(out);

        // Write the priority
        out.writeInt(this.priority);

        // Write the durable status
        out.writeBoolean(this.durable);

        // Write the key
        out.writeString(this.key);

        // Write the destination
        this.destination.writeTo(out);
    }
}
