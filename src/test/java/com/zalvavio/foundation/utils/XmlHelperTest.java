/*
 * Tests for the xmlHelper facade and its helpers. One test builds a DOM document, encodes it to
 * bytes with a helper that must be using Xerces, and decodes the bytes with a second helper. The
 * other test checks that the Xerces and Oracle helpers both take the document name from the root
 * element when a prologue comes before it.
 */
package com.zalvavio.foundation.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The xmlHelper facade picks the Xerces helper, encodes a DOM Document to bytes and decodes those
 * bytes back into the same document.
 */
public class XmlHelperTest
{
    @Test
    public void encodesDocumentAndDecodesItBack() throws Exception
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("order");
        root.setAttribute("id", "7");
        Element item = doc.createElement("item");
        // The ampersand has to be escaped on encode and restored on decode for the text to compare
        // equal below.
        item.appendChild(doc.createTextNode("tea & cake"));
        root.appendChild(item);
        doc.appendChild(root);

        xmlHelper writer = new xmlHelper(doc);
        assertTrue(writer.isXercesInUse());
        byte[] bytes = writer.encode();

        // A helper built without a document is the one that decodes the bytes.
        xmlHelper reader = new xmlHelper();
        reader.decode(bytes);
        Element back = reader.getDoc().getDocumentElement();
        assertEquals("order", back.getTagName());
        assertEquals("7", back.getAttribute("id"));
        assertEquals("tea & cake", back.getElementsByTagName("item").item(0).getTextContent());
    }

    @Test
    public void documentNameIsTheRootElementAfterAPrologue() throws Exception
    {
        // An XML declaration, a DOCTYPE and a comment all come before the root, so the first
        // markup in the bytes is not the document name.
        byte[] bytes = "<?xml version=\"1.0\"?><!DOCTYPE order><!-- note --><order id=\"7\"/>".getBytes();
        XercesXmlHelper xerces = new XercesXmlHelper();
        xerces.decode(bytes);
        assertEquals("order", xerces.getDocumentName());
        // The Oracle helper must give the same name as Xerces for the same bytes.
        OracleXmlHelper oracle = new OracleXmlHelper();
        oracle.decode(bytes);
        assertEquals("order", oracle.getDocumentName());
    }
}
