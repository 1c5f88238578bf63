/*
 * Base for objects that stream their own state, reading from a BinaryReader and writing to an
 * EncodingOutputStream.
 */
package com.zalvavio.foundation.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 * Abstract stream handler, used for complex data structures
 */
public abstract class AbstractStreamHandler extends BaseObject implements Streamable
{
    /**
     * Reading may also fail with ClassNotFoundException.
     */
    public abstract void readFrom(BinaryReader reader) throws IOException, ClassNotFoundException;
    public abstract void writeTo(EncodingOutputStream writer) throws IOException;
}
