/*
 * Checked exception type that carries only a message string.
 */
package com.zalvavio.foundation.base;

/**
* Foundation exception class
*/
public class FoundationException extends Exception
{
    public FoundationException(String string) {
        super(string);
    }
}
