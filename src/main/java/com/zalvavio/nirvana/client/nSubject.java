/*
 * Wraps a CompositeName, reading the user from its prefix and the host from its suffix; toString
 * returns the wrapped name's string form unchanged.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.CompositeName;
import com.zalvavio.foundation.NameKey;
import com.zalvavio.foundation.RangeVector;

public final class nSubject
{
    /** Internal representation of the subject */
    private CompositeName subject;

    public String getHost()
    {
        return (subject.getSuffix());
    }

    public String getUser()
    {
        return (subject.getPrefix());
    }

    public String toString()
    {
        return (subject.toString());
    }

    protected nSubject(CompositeName v)
    {
        subject = v;
    }

    protected nSubject(NameKey host)
    {
        CompositeName cn;
        RangeVector h = new RangeVector();
        h.add(host);
        // Builds the name from a one-element vector holding the host plus two empty vectors, so
        // the result carries only that host key.
        cn = new CompositeName(h, new RangeVector(), new RangeVector());
        subject = cn;
    }
}
