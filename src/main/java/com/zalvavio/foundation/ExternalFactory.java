package com.zalvavio.foundation;

/**
 * Creates messages for BinaryReader.readObject from a type prefix. createFor returns
 * createDefault, which is null unless overridden.
 */
public abstract class ExternalFactory
{
    public abstract int typeOf(Message obj);

    public abstract Message create(int type);

    public Message createDefault()
    {
        return null;
    }

    public Message createFor(NetConnection connection)
    {
        return createDefault();
    }

}
