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
    	Logger.defaultLogger.writeEntry(Logger.WARNING, "XMLHelper Parsing Warning");
    	Logger.defaultLogger.writeEntry(Logger.WARNING, se);
    }
	
	/**
     *Handle a error message
     * 
     * @param se SAXParseException to log
     */
    public void error(SAXParseException se) throws SAXParseException {
    	Logger.defaultLogger.writeEntry(Logger.WARNING, "XMLHelper Parsing Failure");
    	Logger.defaultLogger.writeEntry(Logger.FAILURE, se);
    }

	/**
     *Handle a fatalError message
     * 
     * @param se SAXParseException to log
     */
    public void fatalError(SAXParseException se) throws SAXParseException {
    	Logger.defaultLogger.writeEntry(Logger.WARNING, "XMLHelper Parsing Fatal Error");
    	Logger.defaultLogger.writeEntry(Logger.FATAL, se);
    }
}
