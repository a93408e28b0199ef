package com.zalvidor.emdk.xml;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Utilities for Characteristic XML data
 */
public class CharacteristicXmlUtils
{

	/**
	 * Provides Characteristic XML string key-value substitution capabilities
	 * 
	 * @param doc The Characteristic XML document
	 * @param keys List of keys to substitute
	 * @param values List of values corresponding to list of keys to substitute
	 * @return XmlDocument The updated Characteristic XML document
	 */
	public static XmlDocument applyEdits(XmlDocument doc, String[] keys, String[] values)
	{
		// The result is null when doc is null or invalid, or when any step throws; callers cannot
		// tell these cases apart.
		XmlDocument ndoc = null;
		try
		{
			if (doc != null && doc.isValid())
			{
				XmlEditor editor = new XmlEditor(doc);
				ndoc = editor.applyReplacements(keys, values);
			}
		}
		catch (Exception e)
		{
			// nothing.
		}
		return ndoc;
	}

	/**
	 * Applies attribute and value to a normalized characteristic XML document and provides the XML string
	 * 
	 * @param doc The normalized characteristic XML document
	 * @param attr The attribute of the tag element
	 * @param value The value assigned to the tag
	 * @return String The normalized form of the XML string
	 */
	public static String renderXml(XmlDocument doc, String attr, String value)
	{
		String x = null;
		try
		{
			if (doc != null && doc.isValid())
			{
				XmlEditor editor = new XmlEditor(doc);
				x = editor.toXmlString(doc, attr, value);
			}
		}
		catch (Exception e)
		{
			// nothing
		}
		return x;
	}

	/**
	 * Transforms a normalized characteristic XML to string representation with a description and filtering
	 * 
	 * @param doc The normalized characteristic XML object
	 * @param attr The attribute of the XML characteristic to transform
	 * @param value The value to set to the attribute of the characteristic
	 * @param desc The description to set to the characteristic
	 * @param delimitedFilters The filters that preserve a level of the hierarchy of elements
	 * @return String The string representation of the transformed Characteristic XML
	 */
	public static String renderFiltered(XmlDocument doc, String attr, String value, String desc, String delimitedFilters)
	{
		String x = null;
		try
		{
			if (doc != null && doc.isValid())
			{
				XmlEditor editor = new XmlEditor(doc);
				x = editor.toFilteredString(doc, attr, value, desc, delimitedFilters);
			}
		}
		catch (Exception e)
		{
			// nothing
		}
		return x;
	}

	/**
	 * Transform a normalized characteristic XML string to represent a Characteristic XML string that imports a Renderer query result
	 * which is a corresponding Characteristic XML for this derived characteristic.
	 * 
	 * @param doc The XML document to populate with the XML child characteristic
	 * @param type The child type to add to the parent of this characteristic
	 * @param desc The description of the element to import or a named query
	 * @param attrs The attributes of child elements
	 * @param values The values of attributes of the child
	 * @param types The initial values of the attributes
	 * @return String The representation of document in string form
	 */
	public static String buildSnippet(XmlDocument doc, String type, String desc, String[] attrs, String[] values, String[] types)
	{
		String snippet = null;
		try
		{
			if (doc != null)
			{
				if (doc == null || doc.isValid())
				{
					// The serialization is taken without its declaration flag (false), so the text
					// can be spliced and a fresh header is not added here.
					String xml = doc.serialize(false);
					String child = buildElement(type, desc, attrs, values, types);
					// Everything from the last '<' onward is cut off and replaced by the new child
					// plus the footer. For "<a><b/></a>", the cut keeps "<a><b/>" and appends
					// child and footer. If the text has no '<', substring(0, -1) throws and the
					// method returns null.
					snippet = xml.substring(0, xml.lastIndexOf("<")) + child + XmlDocument.footer();
				}
			}
			else
			{
				// With no document, a complete snippet is built from header, element and footer
				// alone.
				snippet = XmlDocument.header() + buildElement(type, desc, attrs, values, types) + XmlDocument.footer();
			}
		}
		catch (Exception e)
		{
			// nothing
		}
		return snippet;
	}

	/**
	 * Helper method to round out building an XML Characteristic
	 * 
	 * @param type The type to build
	 * @param desc The Description of the type
	 * @param attrs The names of the child types
	 * @param values The attribute values of the children attributes
	 * @param types The attribute types
	 * @return String The representation of the element in string form
	 */
	private static String buildElement(String type, String desc, String[] attrs, String[] values, String[] types)
	{
		String res = null;
		try
		{
			StringBuilder b = new StringBuilder();
			// All three arrays must have the same length; otherwise the element renders as an
			// empty string, not null. Null arrays throw and the result is null.
			if (attrs.length != values.length || types.length != attrs.length || types.length != values.length)
			{
				res = "";
			}
			else
			{
				// The opening form chosen here must match the closing form below: with desc it
				// uses closeWithChildren, without desc it uses closeTag.
				if (desc != null)
					b.append(XmlDocument.startTagWithDesc(type, null, desc));
				else
					b.append(XmlDocument.startTag(type));

				for (int i = 0; i < attrs.length; i++)
				{
					// A null entry in types means the attribute has no default.
					if (types[i] == null)
						b.append(XmlDocument.attribute(attrs[i], values[i]));
					else
						b.append(XmlDocument.attributeWithDefault(attrs[i], values[i], types[i]));
				}
				if (desc != null)
					b.append(XmlDocument.closeWithChildren());
				else
					b.append(XmlDocument.closeTag());
				res = b.toString();
			}
		}
		catch (Exception e)
		{
			// nothing
		}
		return res;
	}

	/**
	 * Lists the named queries to determine what characteristics are registered for a renderer
	 * 
	 * @param doc The document that sets the context for this operation
	 * @return List of named queries
	 */
	public static String[] listQueries(XmlDocument doc)
	{
		String[] queries = null;
		try
		{
			boolean hasQueries = false;
			ArrayList<String> qs = new ArrayList<String>();
			if (doc != null && doc.isValid())
			{
				// Nodes are visited in firstNode/nextNode order, and the query names keep that
				// order.
				Node node = doc.firstNode(null);
				while (node != null)
				{
					// This uses the DOM's own local name, which DOM returns as null for nodes
					// built without namespace support; an exception here aborts the scan and the
					// result is null.
					if (node.getLocalName().equalsIgnoreCase("characteristic-query"))
					{
						hasQueries = true;
						qs.add(doc.getLocalName(node));
					}
					node = doc.nextNode(node);
				}
				// When no query is found, the result is null rather than an empty array.
				if (hasQueries)
					queries = qs.toArray(new String[qs.size()]);
			}
		}
		catch (Exception e)
		{
			// nothing
		}
		return queries;
	}

	/**
	 * Finds the parameter names on an element
	 * 
	 * @param doc The normalized Characteristic XML document object
	 * @param element The element to find the names of the parameters
	 * @return The names of the named parameters of the first matching element
	 */
	public static String[] getParamNames(XmlDocument doc, String element)
	{
		String[] names = null;
		try
		{
			if (doc != null && doc.isValid())
			{
				XmlEditor editor = new XmlEditor(doc);
				names = editor.getParamNames(doc, element);
			}
		}
		catch (Exception e)
		{
			// nothing
		}
		return names;
	}

	/**
	 * Translate a normalized Characteristic XML object to XmlDocument form
	 * 
	 * @param document The internal representation of document
	 * @param characteristic The characteristic to change
	 * @param value The value for that characterstic to assign
	 * @return XmlDocument The translated form of the document
	 */
	public static XmlDocument rewrite(XmlDocument document, String characteristic, String value)
	{
		XmlDocument xdoc = null;
		try
		{
			if (document != null && document.isValid())
			{
				XmlEditor editor = new XmlEditor(document);
				xdoc = editor.rewriteDocument(document, characteristic, value);
			}
		}
		catch (Exception e)
		{
			// nothing
		}
		return xdoc;
	}

	/**
	 * Constructs a new XML document from a list of attributes where tag is the main tag, attrs describes the attributes under that
	 * tag, values describe the values for each attribute, and types sets the default values for the attributes.
	 * 
	 * @param document The document to build
	 * @param tag The main tag
	 * @param desc The description of the main tag
	 * @param attrs The attribute names
	 * @param values The attribute values
	 * @param types The initial value for each attribute
	 * @return XmlDocument The constructed document
	 */
	public static XmlDocument buildDocument(XmlDocument document, String tag, String desc, String[] attrs, String[] values, String[] types)
	{
		XmlDocument xdoc = null;
		try
		{
			// Unlike the other methods, a null document is accepted here; the snippet is then
			// built from scratch.
			if (document == null || document.isValid())
			{
				String doc = buildSnippet(document, tag, desc, attrs, values, types);
				XmlDocument rdoc = new XmlDocument(doc);
				if (rdoc != null)
				{
					// A snippet that does not parse into a valid document gives null.
					if (rdoc.isValid())
					{
						xdoc = rdoc;
					}
				}
			}
		}
		catch (Exception e)
		{
			// nothing
		}
		return xdoc;
	}

	/**
	 * Gets the value of a given characteristic from a characteristic XML document
	 * 
	 * @param doc The document that represents this characteristic XML.
	 * @param characteristic The Characteristic XML object to pull out the value in string form (human-readable)
	 * @return String The human-readable value of an object in normalized XML Characteristic form.
	 */
	public static String getValue(XmlDocument doc, String characteristic)
	{
		String value = null;
		try
		{
			if (doc != null && doc.isValid())
			{
				XmlEditor editor = new XmlEditor(doc);
				value = editor.getValue(characteristic);
			}
		}
		catch (Exception e)
		{
			// nothing
		}
		return value;
	}

	/**
	 * Updates an attribute value from a document in normalized Characteristic XML format
	 * 
	 * @param doc The Characteristic XML document to update
	 * @param characteristic The characteristic to update
	 * @param value The value to update
	 * @return XmlDocument The updated document
	 */
	public static XmlDocument updateValue(XmlDocument doc, String characteristic, String value)
	{
		XmlDocument xdoc = null;
		try
		{
			if (doc != null && doc.isValid())
			{
				XmlEditor editor = new XmlEditor(doc);
				// Every top-level node whose name matches characteristic, ignoring case, gets the
				// new value, not just the first.
				xdoc = editor.setAttributeValue(characteristic, value);
			}
		}
		catch (Exception e)
		{
			// nothing
		}
		return xdoc;
	}

}
