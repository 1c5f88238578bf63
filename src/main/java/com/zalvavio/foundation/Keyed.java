/*
 * Compares an implementor's key with a long, or orders it against another object.
 */
package com.zalvavio.foundation;

public abstract interface Keyed
{
    public abstract boolean lessThan(long paramLong);

    public abstract boolean equals(long paramLong);

    public abstract boolean lessThan(Object paramObject);
}
