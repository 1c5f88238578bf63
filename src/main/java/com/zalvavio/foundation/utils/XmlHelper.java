package com.zalvavio.foundation.utils;

import java.io.OutputStream;

import org.w3c.dom.Document;

public interface XmlHelper
{
    /**
     * Gets the Document held internally
     * 
     * @return the document held internally
     */
    public Document getDoc();
    
    /**
     * Sets the Document held internally
     * 
     * @param document
     */
    public void setDoc(Document document);

    /**
     * Returns a byte array containing the Document
     * 
     * @return byte array containing interal doc
     */
    public byte[] encode();

    /**
     * Parses the array and build doc object, this will blow away any current doc
     * 
     * @param array Array containing an XML doc
     */
    public void decode(byte[] array);

    /**
     * Dumps the internal doc to the supplied stream
     * 
     * @param stream outputstream to write to
     */
    public void dumpDoc(OutputStream stream);

    /**
     * Dumps the internal doc to System.out 
     */
    public void dumpDoc();

    /**
     * Gets the name of the document
     * 
     * @return name of document
     */
    public String getDocumentName();
}
