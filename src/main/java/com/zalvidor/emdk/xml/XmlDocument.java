package com.zalvidor.emdk.xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A Characteristic XML document (MX provisioning XML) parsed into a DOM, with the tag writers that
 * render its elements back to text.
 * 
 * The root is wap-provisioningdoc. Its characteristics are characteristic (type, version),
 * characteristic-query (type) and characteristic-error (type, version, desc); their params are
 * parm (name, value), parm-query (name) and parm-error (name, value, desc). A parm may also carry
 * a default, as may a characteristic-query.
 */
public class XmlDocument
{
	static final String ROOT = "wap-provisioningdoc";
	static final String CHARACTERISTIC = "characteristic";
	static final String QUERY = "characteristic-query";
	static final String ERROR = "characteristic-error";
	static final String PARM = "parm";
	static final String PARM_QUERY = "parm-query";
	static final String PARM_ERROR = "parm-error";

	/** The parsed document; null when the text did not parse */
	private Document document;

	/**
	 * Parses a Characteristic XML string. Text that does not parse, null included, gives a
	 * document that is not valid.
	 * 
	 * @param xml The XML string
	 */
	public XmlDocument(String xml)
	{
		try
		{
			// Namespace-aware, so that the DOM's own getLocalName answers for every element.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}
		catch (Exception e)
		{
			document = null;
		}
	}

	/**
	 * @return true when the text parsed
	 */
	public boolean isValid()
	{
		return document != null;
	}

	/**
	 * Serializes the document
	 * 
	 * @param declaration Whether the XML declaration leads the text
	 * @return The XML text, or null for a document that is not valid
	 */
	public String serialize(boolean declaration)
	{
		return isValid() ? write(document, declaration) : null;
	}

	/**
	 * @return The XML text without its declaration
	 */
	@Override
	public String toString()
	{
		return serialize(false);
	}

	/**
	 * Serializes one node, without an XML declaration
	 * 
	 * @param node The node
	 * @return Its XML text; an element with no children ends in "/>"
	 */
	public static String nodeToString(Node node)
	{
		return write(node, false);
	}

	private static String write(Node node, boolean declaration)
	{
		String res = null;
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			res = writer.toString();
		}
		catch (Exception e)
		{
			// nothing
		}
		return res;
	}

	/**
	 * The first element child of a node
	 * 
	 * @param parent The node; null stands for the root
	 * @return The first element below it, or null
	 */
	public Node firstNode(Node parent)
	{
		Node node = parent == null ? document.getDocumentElement() : parent;
		return element(node.getFirstChild());
	}

	/**
	 * @return The next element after the node among its siblings, or null
	 */
	public Node nextNode(Node node)
	{
		return element(node.getNextSibling());
	}

	private static Node element(Node node)
	{
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
			node = node.getNextSibling();
		return node;
	}

	/**
	 * @return The first child of an element, of any kind, or null
	 */
	public Node firstChild(Node node)
	{
		return node.getFirstChild();
	}

	/**
	 * @return The next sibling of a node, of any kind, or null
	 */
	public Node nextSibling(Node node)
	{
		return node.getNextSibling();
	}

	public boolean isElement(Node node)
	{
		return node != null && node.getNodeType() == Node.ELEMENT_NODE;
	}

	/**
	 * @return true for parm, parm-query and parm-error
	 */
	public boolean isParam(Node node)
	{
		return isElement(node) && node.getLocalName().matches(PARM + "(-query|-error)?");
	}

	/**
	 * The name that characteristics and params are looked up by
	 * 
	 * @return The type of a characteristic, the name of a param
	 */
	public String getLocalName(Node node)
	{
		return ((Element) node).getAttribute(isParam(node) ? "name" : "type");
	}

	/**
	 * @return The version of a characteristic, or null where it has none
	 */
	public String getValue(Node node)
	{
		return attributeOrNull(node, "version");
	}

	/**
	 * @return The default a node carries, or null
	 */
	public String getDefaultValue(Node node)
	{
		return attributeOrNull(node, "default");
	}

	static String attributeOrNull(Node node, String name)
	{
		Element e = (Element) node;
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/**
	 * @return true for a characteristic-error, whose desc is kept as it renders
	 */
	public boolean isDescAsValue(Node node)
	{
		return ERROR.equals(node.getLocalName());
	}

	/**
	 * No characteristic of this format takes its desc as its default.
	 * 
	 * @return false
	 */
	public boolean isDescAsDefault(Node node)
	{
		return false;
	}

	/**
	 * @return true for a characteristic-query
	 */
	public boolean isExclusive(Node node)
	{
		return QUERY.equals(node.getLocalName());
	}

	/** The open tag of the root */
	public static String header()
	{
		return "<" + ROOT + ">";
	}

	/** The close tag of the root */
	public static String footer()
	{
		return "</" + ROOT + ">";
	}

	/** Opens a characteristic */
	public static String startTag(String type)
	{
		return open(CHARACTERISTIC, "type", type) + ">";
	}

	/** Opens a characteristic with its version */
	public static String startTagWithValue(String type, String value)
	{
		return open(CHARACTERISTIC, "type", type, "version", value) + ">";
	}

	/** Closes a characteristic */
	public static String closeTag()
	{
		return "</" + CHARACTERISTIC + ">";
	}

	/** Opens a characteristic-error; a null value writes no version */
	public static String startTagWithDesc(String type, String value, String desc)
	{
		return open(ERROR, "type", type, "version", value, "desc", desc) + ">";
	}

	/** Closes a characteristic-error opened by startTagWithDesc */
	public static String closeWithChildren()
	{
		return "</" + ERROR + ">";
	}

	/** A whole characteristic-error with no children, as a marked query renders */
	public static String selfClosingTag(String type, String desc)
	{
		return open(ERROR, "type", type, "desc", desc) + "/>";
	}

	/** Opens a characteristic-error with children, as a marked query renders */
	public static String openTagWithDesc(String type, String desc)
	{
		return open(ERROR, "type", type, "desc", desc) + ">";
	}

	/** Closes a characteristic-error opened by openTagWithDesc */
	public static String closeOther()
	{
		return "</" + ERROR + ">";
	}

	/** A whole characteristic-query */
	public static String emptyTag(String type)
	{
		return open(QUERY, "type", type) + "/>";
	}

	/** A whole characteristic-query with its default */
	public static String emptyTagWithDefault(String type, String defaultValue)
	{
		return open(QUERY, "type", type, "default", defaultValue) + "/>";
	}

	/** Opens a characteristic-query that has children */
	public static String openExclusive(String type)
	{
		return open(QUERY, "type", type) + ">";
	}

	/** Opens a characteristic-query that has children, with its default */
	public static String openExclusiveWithDefault(String type, String defaultValue)
	{
		return open(QUERY, "type", type, "default", defaultValue) + ">";
	}

	/** Closes a characteristic-query */
	public static String closeExclusive()
	{
		return "</" + QUERY + ">";
	}

	/** A parm with its value */
	public static String attribute(String name, String value)
	{
		return open(PARM, "name", name, "value", value) + "/>";
	}

	/** A parm with its value and its default */
	public static String attributeWithDefault(String name, String value, String defaultValue)
	{
		return open(PARM, "name", name, "value", value, "default", defaultValue) + "/>";
	}

	/**
	 * A regular expression that matches any param element (parm, parm-query or parm-error) of the
	 * given name in this class's serialization, whatever its attribute order.
	 * 
	 * @param name The param name
	 * @return The pattern
	 */
	public static String patternFor(String name)
	{
		return "<" + PARM + "(-query|-error)?\\s([^>]*\\s)?name=\"" + Pattern.quote(name) + "\"[^>]*/>";
	}

	/**
	 * The start of an element: its name and the attributes whose values are not null
	 * 
	 * @param tag The element name
	 * @param attrs Attribute names and values, in pairs
	 * @return The text up to, not including, the closing bracket
	 */
	static String open(String tag, String... attrs)
	{
		StringBuilder b = new StringBuilder("<").append(tag);
		for (int i = 0; i + 1 < attrs.length; i += 2)
		{
			if (attrs[i + 1] != null)
				b.append(' ').append(attrs[i]).append("=\"").append(escape(attrs[i + 1])).append('"');
		}
		return b.toString();
	}

	private static String escape(String value)
	{
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
