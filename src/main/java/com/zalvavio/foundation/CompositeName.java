/*
 * Holds a name as a list of NameKey parts plus an optional list of NamedBlob properties. It
 * serializes as a part count, the parts, a presence flag, then a property count and the
 * properties. The string form is taken from the first part and cached. Prefix and suffix are split
 * from it at the first "@" and cached when first computed. Equality compares the string forms of
 * the two part lists, and extraParts is never written or read.
 */
package com.zalvavio.foundation;

import com.zalvavio.foundation.base.AbstractStreamHandler;

import java.io.IOException;

/**
 * Name built from NameKey parts and optional NamedBlob properties. The string form is the first
 * part's text, cached in cachedName. Text before the first "@" is the prefix and text after it is
 * the suffix.
 */
public final class CompositeName extends AbstractStreamHandler
{
    private String cachedName = null;
    private String suffix = null;
    private String prefix = null;
    
    private RangeVector parts = null;
    private RangeVector properties = null;
    private transient RangeVector extraParts = null;
    private transient NameKey currentPart;
    private transient NamedBlob currentProperty;
    public CompositeName()
    {
        this.parts = new RangeVector();
        this.properties = new RangeVector();
        this.extraParts = new RangeVector();
    }

    public CompositeName(RangeVector parts, RangeVector properties, RangeVector extraParts)
    {
        this.parts = parts;
        this.properties = properties;
        this.extraParts = extraParts;
        // The parts list must hold at least one element, since the cached name comes from element
        // 0.
        cachedName = this.parts.elementAt(0).toString();
    }
    
    /**
     * NameKey lowercases its text, but cachedName keeps the given case: "Chan@Realm" prints as
     * "Chan@Realm" while its part holds "chan@realm".
     */
    public CompositeName(String name)
    {
        this();
        this.cachedName = name;
        NameKey parsedName = new NameKey(this.cachedName);
        this.parts.add(parsedName);
    }

    /**
     * Joins the two names with "@": ("a", "b") gives "a@b", whose prefix is "a" and suffix "b".
     */
    public CompositeName(String channelName, String realmName)
    {
        this(channelName + "@" + realmName);
    }
    public RangeVector getParts()
    {
        return this.parts;
    }

    public RangeVector getExtraParts()
    {
        return this.extraParts;
    }

    public RangeVector getProperties()
    {
        return this.properties;
    }

    public String getName()
    {
        return toString();
    }

    /**
     * Without "@", indexOf returns -1, so the substring starts at 0 and the suffix is the whole
     * name; the result is cached after the first call.
     */
    public synchronized String getSuffix()
    {
        if (suffix == null)
        {
            String name = getName();
            int index = name.indexOf("@");
            suffix = name.substring(index + 1, name.length());
        }

        return suffix;
    }

    public String getPrefix()
    {
        if (prefix==null)
        {
            String name = getName();
            int index = name.indexOf("@");
            if ( index > 0 )
                prefix = name.substring(0, index);
        }
        return prefix;
    }

    public String toString()
    {
        if ( this.cachedName == null )
        {
            cachedName = this.parts.elementAt(0).toString();
        }
        return this.cachedName;
    }

    /**
     * Two names are equal when their part lists print the same text, whatever their properties.
     */
    public boolean equals(Object obj)
    {
        if ( obj instanceof CompositeName )
        {
            CompositeName name = (CompositeName) obj;
            return (this.parts.toString().compareTo(name.parts.toString()) == 0);
        }
        else
        {
            return super.equals(obj);
        }
    }

    public void readFrom(BinaryReader input) throws IOException, ClassNotFoundException
    {
        // A negative count is rejected before any part is read.
        int size = input.readInt();
        if (size < 0)
        {
            throw new IOException("Invalid name part count: " + size);
        }
        this.parts = new RangeVector();
        
        for(int i=0;i<size;i++)
        {
            NameKey part = new NameKey();
            part.readFrom(input);
            this.parts.add(part);
        }

        // When the flag is false, properties keeps the value it had before this call.
        if ( input.readBoolean() )
        {
            int propSize = input.readInt();
            if (propSize < 0)
            {
                throw new IOException("Invalid property count: " + propSize);
            }

            this.properties = new RangeVector();

            for(int i=0;i<propSize;i++)
            {
                NamedBlob prop = new NamedBlob();
                prop.readFrom(input);
                this.properties.add(prop);
            }
        }

        // Refreshes the cached string from the newly read first part, or clears it when no parts
        // were read.
        this.cachedName = (size > 0) ? this.parts.elementAt(0).toString() : null;
    }

    /**
     * Writes the layout readFrom expects. A null properties list is written as a false flag with
     * no count. currentPart and currentProperty keep the last item written.
     */
    public void writeTo(EncodingOutputStream output) throws IOException 
    {
        // first the size
        int size = parts.size();
        
        output.writeInt(size);

        if (size != 0)
        {
            // now the data
            for ( int i = 0 ; i < parts.size(); i++ )
            {
                currentPart = (NameKey) parts.elementAt(i);
                currentPart.writeTo(output);
            }
        }

        if ( properties != null )
        {
            output.writeBoolean(true);
            // now the size
            int propSize = properties.size();
            output.writeInt(propSize);

            if (propSize != 0)
            {
                // now the data
                for ( int i = 0 ; i < properties.size(); i++)
                {
                    currentProperty = (NamedBlob) properties.elementAt(i);
                    currentProperty.writeTo(output);
                }
            }
        }
        else
        {
            output.writeBoolean(false);
        }
    }

    /**
     * Adds up the part-count int, the flag byte and, when properties is not null, the
     * property-count int. Nothing is added for the parts or properties themselves.
     */
    public int getSerializedSize()
    {
        int total = INT_WIDTH;
        int size = parts.size();
        
        if ( properties != null )
        {
            total += BYTE_WIDTH;
            size = properties.size();
            total +=  INT_WIDTH;
        }
        else
        {
            total += BYTE_WIDTH;
        }
        return total;
    }

}
