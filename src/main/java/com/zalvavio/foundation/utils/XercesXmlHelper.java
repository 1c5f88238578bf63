package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.Logger;
import com.zalvavio.foundation.base.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * XMLHelper class to handle parsing and encoding of XML's
 * 
 */
public class XercesXmlHelper implements com.zalvavio.foundation.utils.XmlHelper
{
    private Document doc = null;

    /**
     * Constructor
     */
    public XercesXmlHelper()
    {
    }
    
    /**
     * Constructor taking a File object to parse
     * 
     * @param f File to parse
     */
    public XercesXmlHelper(File f)
    {
        try
        {
            InputSource is = new InputSource(FileUtil.openInput( f ));
            DOMParser p = new DOMParser();            
            p.setErrorHandler( createErrorHandler() );
            disableExternalEntities(p);
            p.parse(is);
            doc = p.getDocument();
        } catch( Exception e )
        {
        }        
    }
    
    /**
     * Constructor taking a Documet object to hold internally
     * 
     * @param document Document object to hold
     */
    public XercesXmlHelper(Document document)
    {
        doc = document;        
    }
    
    /**
     * Gets the Document held internally
     * 
     * @return Document held internally
     */
    public Document getDoc()
    {
        if(doc!=null)
            return doc;
        else
            return null;
    }
    
    /**
     * Sets the Document held internally
     * 
     * @param document Document to hold internally
     */
    public void setDoc(Document document)
    {
        doc = document;
    }

    /**
     * Create a default output format for XML files
     * 
     * @return the default format
     */
    protected OutputFormat createOutputFormat(){
        OutputFormat of = null;
        if(doc != null){

            String encoding = null;

            if(doc instanceof org.apache.xerces.dom.CoreDocumentImpl) 
                encoding = ((org.apache.xerces.dom.CoreDocumentImpl)doc).getXmlEncoding();

            of = new OutputFormat(doc);
            if( encoding != null )
                of.setEncoding(encoding);
            of.setIndenting(false);
        }
        return of;
    }
    

    /**
     * Create an ErrorHandler
     * 
     * @return errorhandler
     */
    protected ErrorHandler createErrorHandler(){
        return (ErrorHandler)new HandlerHolder(this, new com.zalvavio.foundation.utils.XmlErrorHandler(this)).getHandler();
    }

    /**
     * Encode the internally held document to a byte array
     * 
     * @return byte array of XML, or null if no document is held
     */
    public byte[] encode()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(5000);
        if(doc!=null)
        {
            XMLSerializer serializer = new XMLSerializer();
            serializer.setOutputFormat( createOutputFormat() );

            try
            {
                serializer.setOutputByteStream(baos);
                serializer.serialize(doc);
            }
            catch(Exception e)
            {
                Logger.defaultLogger.writeEntry(Logger.FAILURE, e);
            }
            return baos.toByteArray();
        }
        return null;
    }

    /**
     * Decode the supplied XML
     * 
     * @param b array containing valid XML
     */
    public void decode(byte[] b)
    {        
        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        DOMParser parser = new DOMParser();
        parser.setErrorHandler( createErrorHandler() );
        InputSource input = new InputSource(bais);
        
        try
        {
            disableExternalEntities(parser);
            parser.parse(input);
        }
        catch (Exception e)
        {
            Logger.defaultLogger.writeEntry(Logger.FAILURE, e);
        }
        doc = parser.getDocument();
    }

    /**
     * Stops the parser from resolving external entities and external DTDs
     * 
     * @param parser Parser to configure
     */
    private static void disableExternalEntities(DOMParser parser) throws SAXNotRecognizedException, SAXNotSupportedException
    {
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    
    /**
     * Dump the document to the supplied output stream
     * 
     * @param os Output stream to dump to
     */
    public void dumpDoc(OutputStream os)
    {
        if(doc!=null)
        {
            OutputFormat format = createOutputFormat();
            format.setIndenting(true);


            try
            {
                XMLSerializer serializer = new XMLSerializer();
                serializer.setOutputFormat( format );
                serializer.setOutputByteStream(os);
                serializer.serialize(doc);
            }
            catch(Exception e)
            {
                Logger.defaultLogger.writeEntry(Logger.FAILURE, e);
            }
        }
    }

    
    /**
     * Dump the XML doc to System.out
     */
    public void dumpDoc()
    {
        dumpDoc(System.out);
    }
    
    /**
     * Get the name of the document
     * 
     * @return Name of the document
     */
    public String getDocumentName()
    {
        return findDocumentName(doc);
    }

    /**
     * Gets the name of the root node
     * 
     * @param node Node to retrieve name for ( usually called with doc )
     * 
     * @return name of root element
     */
    private String findDocumentName(org.w3c.dom.Node node) 
    {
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
