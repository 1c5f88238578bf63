/*
 * Rebuilds events that were split into fragments before being handed to the wrapped listener. Each
 * call to go either passes an unfragmented event straight on, or adds a fragment to state that
 * persists across calls. A fragment marked with "nrvpub.fragments" starts a new collection. Later
 * fragments, marked with "nrvpub.fragementcount", are appended until the one whose index equals
 * the stored total arrives. Their bytes are then joined in arrival order into one event, which is
 * delivered.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.RangeVector;

/***************************************************************************************************
 * This class is for use with the nConsumeEventFragementWriter class. When receiving fragmented
 * events this will stitch all the parts back together before handing to the main listener.<br>
 * <br>
 * 
 */
public class nConsumeEventFragementReader implements nEventListener
{
    private nEventListener listener;
    private RangeVector fragements;
    /**
     * Index of the last fragment, read from the first fragment; fragementSize is the running byte
     * total used to size the joined buffer.
     */
    private int fragementCount=0;
    private int fragementSize=0;

    /**
     * Create nConsumeEventFragementReader with the given listener.
     * 
     * @param listener
     *            the listener to hand reassembled events off to
     */
    public nConsumeEventFragementReader(nEventListener listener)
    {
        this.listener = listener;
    }

    public void go(nConsumeEvent e)
    {
        nConsumeEvent event = e;
        if (e.getProperties() != null)
        {
            if (e.getProperties().containsKey("nrvpub.fragments"))
            {
                // A new first fragment replaces the collection, so any partly gathered set is
                // dropped.
                fragements = new RangeVector();
                fragementCount = e.getProperties().getInt("nrvpub.fragments");
                fragements.addElement(e);
                fragementSize=e.getEventData().length;
                return;
            }
            else
                if (e.getProperties().containsKey("nrvpub.fragementcount"))
                {
                    // Example: 2500 bytes split at 1000 give fragments 0, 1 and 2 with a total of
                    // 2. Fragment 1 is only stored, while fragment 2 matches the total and
                    // triggers assembly.
                    if (e.getProperties().getInt("nrvpub.fragementcount") != fragementCount)
                    {
                        fragementSize += e.getEventData().length;
                        fragements.addElement(e);
                        return;
                    }
                    else
                    {
                        fragements.addElement(e);
                        fragementSize += e.getEventData().length;
                    }

                    byte[] buff = new byte[fragementSize];
                    int pos = 0;
                    for (int i = 0; i < fragements.size(); i++)
                    {
                        nConsumeEvent ev = (nConsumeEvent) fragements.elementAt(i);
                        System.arraycopy(ev.getEventData(), 0, buff, pos, ev.getEventData().length);
                        pos += ev.getEventData().length;
                    }
                    nConsumeEvent ev = (nConsumeEvent) fragements.elementAt(0);
                    String tag = null;
                    if (ev.getProperties().containsKey("nrvpub.tag"))
                    {
                        tag = ev.getProperties().getString("nrvpub.tag");
                    }
                    // Without a tag, the two reassembly keys are removed from the first fragment's
                    // properties before they become the new event's properties.
                    if (tag == null)
                    {
                        nEventProperties p = ev.getProperties();
                        p.remove("nrvpub.fragments");
                        p.remove("nrvpub.fragementcount");
                        event = new nConsumeEvent(ev.getProperties(), buff);
                    }
                    else
                    {
                        event = new nConsumeEvent(tag, buff);
                    }
                    // The joined event takes its ID from the final fragment.
                    event.setEventID(e.getEventID());
                }

        }
        listener.go(event);
    }

}
