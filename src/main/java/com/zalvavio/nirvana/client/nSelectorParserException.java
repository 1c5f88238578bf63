package com.zalvavio.nirvana.client;

/**
 * Thrown when a selector string cannot be parsed
 * 
 */
public class nSelectorParserException extends nBaseClientException
{
    public nSelectorParserException()
    {
        super("Selector string parser error");
    }

    /**
     * The given text follows the colon directly, with no space.
     */
    public nSelectorParserException(String msg)
    {
        super("Selector string parser error:" + msg);
    }
}
