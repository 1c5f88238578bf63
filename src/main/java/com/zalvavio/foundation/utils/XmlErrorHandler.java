package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/* package */ class XmlErrorHandler implements ErrorHandler{
	private final XercesXmlHelper owner;
	
    XmlErrorHandler(XercesXmlHelper owner) {
    	this.owner = owner;
    }
    
	/**
     *Handle a warning message
     * 
     * @param se SAXParseException to log
     */
    public void warning(SAXParseException se) throws SAXParseException{
    	Logger.defaultLogger.writeEntry(2, "XMLHelper Parsing Warning");
    	Logger.defaultLogger.writeEntry(2, se);
    }
	
	/**
     *Handle a error message
     * 
     * @param se SAXParseException to log
     */
    public void error(SAXParseException se) throws SAXParseException {
    	Logger.defaultLogger.writeEntry(2, "XMLHelper Parsing Failure");
    	Logger.defaultLogger.writeEntry(3, se);
    }

	/**
     *Handle a fatalError message
     * 
     * @param se SAXParseException to log
     */
    public void fatalError(SAXParseException se) throws SAXParseException {
    	Logger.defaultLogger.writeEntry(2, "XMLHelper Parsing Fatal Error");
    	Logger.defaultLogger.writeEntry(4, se);
    }
}
