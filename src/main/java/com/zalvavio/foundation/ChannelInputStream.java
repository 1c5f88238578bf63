/*
 * Exposes, as an ordinary InputStream, bytes copied into it from another stream. pump writes a
 * counted number of bytes into a connected pipe, and every read call is passed to the pipe's
 * reading end. Each instance carries a numeric key, which the Keyed methods and equals compare.
 * Closing shuts both ends of the pipe and then reports the channel to its owner through
 * channelClosed.
 */
package com.zalvavio.foundation;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class ChannelInputStream extends InputStream
        implements Keyed
{
    private long key;
    private PipedInputStream input;
    private PipedOutputStream output;
    /**
     * Scratch buffer reused by every pump call; pump is synchronized, so two calls never fill it
     * at once.
     */
    private byte[] buffer;
    private int bufferSize;
    private MultiplexStreamPush owner;
    private final MultiplexStreamPush source;

    public ChannelInputStream(MultiplexStreamPush aSource, int aKey, MultiplexStreamPush aOwner)
            throws IOException {
        this.source = aSource;
        this.bufferSize = 2000;
        this.owner = aOwner;
        this.key = aKey;
        this.output = new PipedOutputStream();
        // The pipe is connected at construction, so pump can write as soon as the object exists. A
        // write blocks while the pipe's buffer is full, until a reader takes bytes, so pump and
        // the reads normally run on different threads.
        this.input = new PipedInputStream(this.output);

        this.buffer = new byte[this.bufferSize];
    }

    public int read()
            throws IOException
    {
        return this.input.read();
    }

    public int read(byte[] aBuffer)
            throws IOException
    {
        return this.input.read(aBuffer);
    }

    public int read(byte[] aBuffer, int aFrom, int aLength)
            throws IOException
    {
        return this.input.read(aBuffer, aFrom, aLength);
    }

    public void close()
            throws IOException
    {
        this.output.close();
        this.input.close();
        // The owner is told only after both ends of the pipe are closed.
        this.owner.channelClosed(this);
    }

    // Copies aSize bytes from aInput into the pipe, closing the stream if the input ends early
    protected synchronized void pump(InputStream aInput, int aSize)
            throws IOException {
        int total = 0;
        int grab = 0;
        int eSize = aSize;
        while (total < aSize)
        {
            // Each read asks for at most the remaining count, capped at the 2000-byte buffer: for
            // aSize 4500, when each read fills its request, the requests are 2000, 2000, then 500.
            if (this.bufferSize < eSize)
                grab = aInput.read(this.buffer, 0, this.bufferSize);
            else
                grab = aInput.read(this.buffer, 0, eSize);
            // If input ends early, this stream is closed, any error from close is swallowed, and
            // total is forced to aSize so the loop ends.
            if (grab == -1)
            {
                if (total != aSize)
                    try
                    {
                        close();
                    }
                    catch (Exception e)
                    {
                    }
                total = aSize;
            }
            else
            {
                eSize -= grab;
                total += grab;
                if (total > aSize)
                {
                    grab -= total - aSize;
                }

                this.output.write(this.buffer, 0, grab);
                // Flushing after each chunk wakes a reader that is blocked on the pipe.
                this.output.flush();
            }
        }
    }

    public boolean equals(long aKey)
    {
        return this.key == aKey;
    }

    public boolean lessThan(long aKey)
    {
        return this.key < aKey;
    }

    /**
     * Only another ChannelInputStream can be equal, and only when the keys match.
     */
    public boolean equals(Object anObject)
    {
        if ((anObject instanceof ChannelInputStream))
        {
            ChannelInputStream other = (ChannelInputStream)anObject;

            return this.key == other.key;
        }
        return false;
    }

    public boolean lessThan(Object anObject)
    {
        if ((anObject instanceof ChannelInputStream))
        {
            ChannelInputStream other = (ChannelInputStream)anObject;

            return this.key < other.key;
        }
        return false;
    }
}
