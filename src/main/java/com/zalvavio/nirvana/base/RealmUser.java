package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 * Message carrying a realm and a name.
 */
public class RealmUser extends SequencedMessage
{

    /** The realm for this user */
    private nRealm realm;

    /** The name, null until set */
    private String name;

    public Packet newInstance() {
        return new RealmUser();
    }

    /** Constructor for serialisation */
    public RealmUser()
    {
    }

    /**
     * Constructor to create a RealmUser for the specific realm.
     */
    public RealmUser(nRealm realm)
    {
        // The realm stays as given; the name stays null until setName is called.
        super(EventType.ADD_REALM);
        try
        {
            // Set the realm for this user
            this.realm = realm;

            this.name  = null;
        }
        catch (Exception e)
        {

        }
    }

    /**
        * Accessor
        * @return The name
        */
    public String getName() 
    {
        return this.name;
    }

    /**
        * Mutator
        * @param id The name to set
        */
    public void setName(String id) 
    {
        this.name = id;
    }

    /**
        * Accessor
        * @return The realm
        */ 
    public nRealm getRealm()
    {
        return this.realm;
    }
    
    /**
     * Read from the binary stream
     * @param in Stream to read from
     */
    protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException 
    {
        // Read the super class data
        super.readBody(in);

        // Reconstruct our Realm
        realm = new nRealm();
        // readBody builds a fresh nRealm, replacing any realm set before.
        realm.readFrom(in);

        // Read after the realm, matching the order writeBody uses.
        this.name        = in.readString();
    }
    

    /**
     * Write this to the binary stream
     * @param out Stream to write to
     */
    protected void writeBody(EncodingOutputStream out) throws IOException 
    {
        // Write the super class data
        super.writeBody(out);

        // Write the realm information
        realm.writeTo(out);

        // The realm must be set before writing; the no-arg constructor leaves it null.
        out.writeString(this.name);
    }
}
