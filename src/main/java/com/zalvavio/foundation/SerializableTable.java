/*
 * Raw Hashtable subclass whose only addition is a no-argument constructor.
 */
package com.zalvavio.foundation;

import java.io.Serializable;
import java.util.Hashtable;

public class SerializableTable extends Hashtable implements Serializable
{
    public SerializableTable() { super(); }

}
