/*
 * Parses both strings and compares the DOM trees with isEqualNode, so attribute order is free, but
 * element order and whitespace text must match; text that does not parse fails the test.
 */
package com.zalvidor.emdk.xml;

import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** Compares two documents as XML: same elements and attributes, attribute order free. */
public class XmlAssert {

    public static void assertXml(String expected, String actual) {
        assertTrue("expected " + expected + " but was " + actual, parse(expected).isEqualNode(parse(actual)));
    }

    static Document parse(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new AssertionError("not XML: " + xml, e);
        }
    }
}
