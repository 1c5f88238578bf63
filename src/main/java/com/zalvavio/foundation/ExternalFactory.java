package com.zalvavio.foundation;

/**
 * Creates messages for BinaryReader.readObject from a size prefix. createFor returns
 * createDefault, which is null unless overridden.
 */
public abstract class ExternalFactory
{
    public abstract int sizeOf(Message obj);

    public abstract Message create(int contentSize);

    public Message createDefault()
    {
        return null;
    }

    public Message createFor(NetConnection connection)
    {
        return createDefault();
    }

}
