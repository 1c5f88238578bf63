/*
 * Holds one DOM document and converts it to and from XML bytes with the Oracle v2 parser and
 * printer. The document comes from a file, an existing DOM or decode, and encode, dumpDoc and
 * getDocumentName all read that same field. Parse and print failures are logged through the
 * default logger instead of being thrown. Callers therefore see only a null document or a short
 * byte array.
 */
package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.Logger;
import com.zalvavio.foundation.base.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLParser;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class OracleXmlHelper implements XmlHelper
{

    /**
     * Null until a constructor, setDoc or decode supplies a document; encode returns null while it
     * is null.
     */
    private Document doc = null;
    
    public OracleXmlHelper()
    {
    }
    
    public OracleXmlHelper(File f)
    {
        // If opening or parsing the file fails, the catch logs the file name and exception, and
        // doc stays null.
        try
        {
            InputSource is = new InputSource(FileUtil.openInput(f));
            XMLParser p = new DOMParser();
            p.parse(is);
            // The cast is needed because p is declared as XMLParser, and getDocument belongs to
            // DOMParser.
            doc = ((DOMParser)p).getDocument();
        }
        catch(Exception e)
        {
            Logger.defaultLogger.writeEntry(Logger.WARNING, "Error creating Oracle xmlHelper from file " + f.getName());
            Logger.defaultLogger.writeEntry(Logger.WARNING, e);
        }
    }
    
    public OracleXmlHelper(Document document)
    {
        doc = document;    
    }
    
    public Document getDoc()
    {
        if(doc!=null)
            return doc;
        else
            return null;
    }
    
    public void setDoc(Document document)
    {
        doc = document;
    }
    
    public byte[] encode()
    {
        if(doc!=null)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // print exists only on Oracle's XMLDocument, so a document from another DOM
            // implementation makes the cast fail. That failure is logged, and an empty array is
            // returned.
            try
            {
                ((XMLDocument)doc).print(baos);
                baos.close();
            }
            catch(Exception e)
            {
                Logger.defaultLogger.writeEntry(Logger.WARNING, "OracleXMLHelper Error encoding to byte[]");
                Logger.defaultLogger.writeEntry(Logger.WARNING, e);
            }
            
            // Also reached after a failure, so the result holds only the bytes printed before it.
            return baos.toByteArray();            
        }
        else
        {
            return null;
        }
    }
    
    public void decode(byte[] b)
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        DOMParser parser = new DOMParser();
        
        InputSource input = new InputSource(bais);
        
        try
        {
            parser.parse(input);
        }
        catch (Exception e)
        {
            Logger.defaultLogger.writeEntry(Logger.FAILURE, e);
        }
        
        // Runs even when parsing failed, replacing the previous document with whatever the parser
        // holds.
        doc = parser.getDocument();
    }
    
    public void dumpDoc(OutputStream os)
    {
        try
        {
            ((XMLDocument)doc).print(os);
            
        }
        catch(Exception e)
        {
            Logger.defaultLogger.writeEntry(Logger.WARNING, "OracleXMLHelper Error dumping to stream");
            Logger.defaultLogger.writeEntry(Logger.WARNING, e);
        }
    }
    
    public void dumpDoc()
    {
        dumpDoc(System.out);
    }
    
    public String getDocumentName()
    {
        return findDocumentName(doc);
    }

    private String findDocumentName(org.w3c.dom.Node node) 
    {
        // For the document node, this returns the root element's local name, which is null if the
        // root was built without namespace support.
        if(node.getNodeType()==org.w3c.dom.Node.DOCUMENT_NODE)
            return ((Document)node).getDocumentElement().getLocalName();

        org.w3c.dom.Node child = node.getFirstChild();

        while(child!=null)
        {
            if(findDocumentName(child)==null)
                child = child.getNextSibling();
        }
        return null;
    }
}
