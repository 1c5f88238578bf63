package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.Logger;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;

import org.w3c.dom.Document;

/**
 * This class is used to parse xml documents. The class requires one of either
 * the Apache Xerces library or Oracles XML parser.
 */
public class xmlHelper implements XmlHelper {

  /** The parser being used. */
  private XmlHelper parser;

  /** Indicates if the Xerces parser is being used. */
  private boolean xercesInUse = false;

  /** Indicates if the Oracle parser is being used. */
  private boolean oracleInUse = false;

  /** Constant path to the Xerces helper class. */
  private static final String XERCES_HELPER = "com.zalvavio.foundation.utils.XercesXmlHelper";

  /** Constant path to the Oracle helper class. */
  private static final String ORACLE_HELPER = "com.zalvavio.foundation.utils.OracleXmlHelper";

  /**
   * Returns TRUE if the Apache Xerces XML parser is in use otherwise FALSE.
   * @return the isXercesInUse() status
   */
  public boolean isXercesInUse() {
    return xercesInUse;
  }

  /**
   * Returns TRUE if the Oracle XML parser is in use otherwise FALSE.
   * @return the isOracleInUse() status
   */
  public boolean isOracleInUse() {
    return oracleInUse;
  }

  /**
   * Constructs the helper with the Xerces XML parser, falling back to the
   * Oracle XML parser if Xerces cannot be loaded.
   */
  public xmlHelper() {
    try {
      parser = (XmlHelper) Class.forName(XERCES_HELPER).newInstance();
      if (Logger.isLoggable(Logger.INFORMATIVE)) {
        Logger.defaultLogger
            .writeEntry(Logger.INFORMATIVE, "XMLHelper Using Xerces XML Parser");
      }
      xercesInUse = true;
    } catch (Throwable e) {
      xercesInUse = false;
      if (Logger.isLoggable(Logger.WARNING)) {
        Logger.defaultLogger.writeEntry(Logger.WARNING,
            "XMLHelper failed to load Xerces XML Parser");
        Logger.defaultLogger.writeEntry(Logger.WARNING, e);
      }
    }

    if (!isXercesInUse()) {
      try {
        parser = (XmlHelper) Class.forName(ORACLE_HELPER).newInstance();
        if (Logger.isLoggable(Logger.INFORMATIVE)) {
          Logger.defaultLogger.writeEntry(Logger.INFORMATIVE, "XMLHelper Using Oracle XML Parser");
        }
        oracleInUse = true;
      } catch (Throwable e) {
        oracleInUse = false;
        if (Logger.isLoggable(Logger.WARNING)) {
          Logger.defaultLogger.writeEntry(Logger.WARNING,
              "XMLHelper failed to load Oracle XML Parser");
          Logger.defaultLogger.writeEntry(Logger.WARNING, e);
        }
      }
    }
  }

  /**
   * Loads the XML from the specified file, using the Xerces XML parser or,
   * if that cannot be loaded, the Oracle XML parser.
   * @param xmlFile The file from which the XMLHelper will load the XML
   */
  public xmlHelper(File xmlFile) {
    try {
      Constructor c = Class.forName(XERCES_HELPER).getConstructor(
          new Class[] {File.class});
      parser = (XmlHelper) c.newInstance(new Object[] { xmlFile});
      if (Logger.isLoggable(Logger.INFORMATIVE)) {
        Logger.defaultLogger
            .writeEntry(Logger.INFORMATIVE, "XMLHelper Using Xerces XML Parser");
      }
      xercesInUse = true;
    } catch (Throwable e) {
      xercesInUse = false;
      if (Logger.isLoggable(Logger.WARNING)) {
        Logger.defaultLogger.writeEntry(Logger.WARNING,
            "XMLHelper failed to load Xerces XML Parser");
        Logger.defaultLogger.writeEntry(Logger.WARNING, e);
      }
    }
    if (!isXercesInUse()) {
      try {
        Constructor c = Class.forName(ORACLE_HELPER).getConstructor(
            new Class[] {File.class});
        parser = (XmlHelper) c.newInstance(new Object[] { xmlFile});
        if (Logger.isLoggable(Logger.INFORMATIVE)) {
          Logger.defaultLogger.writeEntry(Logger.INFORMATIVE, "XMLHelper Using Oracle XML Parser");
        }
        oracleInUse = true;
      } catch (Throwable e) {
        oracleInUse = false;
        if (Logger.isLoggable(Logger.WARNING)) {
          Logger.defaultLogger.writeEntry(Logger.WARNING,
              "XMLHelper failed to load Oracle XML Parser");
          Logger.defaultLogger.writeEntry(Logger.WARNING, e);
        }
      }
    }
  }

  /**
   * Loads an XMLHelper instance with the parsed document provided, using the
   * Xerces XML parser or, if that cannot be loaded, the Oracle XML parser.
   * @param doc The document from which the XMLHelper will process the XML
   */
  public xmlHelper(Document doc) {
    try {
      Constructor c = Class.forName(XERCES_HELPER).getConstructor(
          new Class[] {Document.class});
      parser = (XmlHelper) c.newInstance(new Object[] { doc});
      if (Logger.isLoggable(Logger.INFORMATIVE)) {
        Logger.defaultLogger
            .writeEntry(Logger.INFORMATIVE, "XMLHelper Using Xerces XML Parser");
      }
      xercesInUse = true;
    } catch (Throwable e) {
      xercesInUse = false;
      if (Logger.isLoggable(Logger.WARNING)) {
        Logger.defaultLogger.writeEntry(Logger.WARNING,
            "XMLHelper failed to load Xerces XML Parser");
        Logger.defaultLogger.writeEntry(Logger.WARNING, e);
      }
    }
    if (!isXercesInUse()) {
      try {
        Constructor c = Class.forName(ORACLE_HELPER).getConstructor(
            new Class[] {Document.class});
        parser = (XmlHelper) c.newInstance(new Object[] { doc});
        if (Logger.isLoggable(Logger.INFORMATIVE)) {
          Logger.defaultLogger.writeEntry(Logger.INFORMATIVE, "XMLHelper Using Oracle XML Parser");
        }
        oracleInUse = true;
      } catch (Throwable e) {
        oracleInUse = false;
        if (Logger.isLoggable(Logger.WARNING)) {
          Logger.defaultLogger.writeEntry(Logger.WARNING,
              "XMLHelper failed to load Oracle XML Parser");
          Logger.defaultLogger.writeEntry(Logger.WARNING, e);
        }
      }
    }
  }

  /**
   * Returns a document reference for the XML object.
   * @see XmlHelper#getDoc()
   */
  public Document getDoc() {
    return parser.getDoc();
  }

  /**
   * Loads the document provided.
   * @see XmlHelper#setDoc(Document)
   */
  public void setDoc(Document doc) {
    parser.setDoc(doc);
  }

  /**
   * Returns the current document as a byte array, which can be decoded using
   * the decode method.
   * @see XmlHelper#encode()
   */
  public byte[] encode() {
    return parser.encode();
  }

  /**
   * Decode and load the XML object provided.
   * @see XmlHelper#decode(byte[])
   */
  public void decode(byte buffer[]) {
    parser.decode(buffer);
  }

  /**
   * Send the document to an OutputStream as text.
   * @see XmlHelper#dumpDoc(OutputStream)
   */
  public void dumpDoc(OutputStream os) {
    parser.dumpDoc(os);
  }

  /** Prints the xml document. */
  public void dumpDoc() {
    parser.dumpDoc();
  }

  /**
   * This Method returns the doc name currently loaded in the XML helper class.
   * @return String with name as set in your xml doc
   * @see XmlHelper#getDocumentName()
   */
  public String getDocumentName() {
    return parser.getDocumentName();
  }
}
