package com.zalvidor.emdk.xml;

import org.w3c.dom.Node;

/**
 * Utilities for manipulating and interrogating an XML document in string form
 * 
 */
public class XmlEditor
{	
	XmlDocument document;
	
	/**
	 * Constructs a new XML document editor with the original document
	 * @param doc The document to edit
	 */
	public XmlEditor(XmlDocument doc) 
	{
		try
		{
			// The editor keeps the document reference itself; all lookups below go through it.
			this.document = doc;
		}
		catch (Exception e)
		{
			e.getMessage();			
		}
	}
	
	/**
	 * Replaces the value of an attribute in the Characteristic XML document
	 * @param attr The attribute to change
	 * @param value The value to set the attribute to
	 * @return The updated Characteristic XML document
	 */
	public XmlDocument setAttributeValue(String attr, String value)
	{
		XmlDocument d = null;
		try
		{
			if (this.document != null)
			{
				StringBuilder b = new StringBuilder();
				b.append(XmlDocument.header());
				Node node = this.document.firstNode(null);
				while (node != null)
				{
					// Every node is re-rendered, matching or not, so the output is a complete
					// document. Rendering with null attr and desc leaves descriptions unchanged;
					// the new value exists only in the rebuilt string.
					CharacteristicNode cn = new CharacteristicNode(this, node);
					if (this.document.getLocalName(node).equalsIgnoreCase(attr))
					{
						cn.setValue(value);
					}
					b.append(cn.render(null, null));
					node = this.document.nextNode(node);
				}
				b.append(XmlDocument.footer());
				d = new XmlDocument(b.toString());
			}
		}
		catch (Exception e)
		{
			//nothing
		}
		return d;		
	}
	
	/**
	 * Converts the XML document back to string form
	 * @param attr The attribute to update it's value
	 * @param value The value to assign to the attribute
	 * @return A string representation of the XML document
	 */
	public String toXmlString(XmlDocument d, String attr, String value)
	{
		String res = null;
		try
		{	
			String xml = XmlDocument.header();
			// The document passed in is walked, not this.document. A null d throws, and the result
			// is null.
			Node node = d.firstNode(null);
			while (node != null)
			{
				CharacteristicNode cn = new CharacteristicNode(this, node);
				xml = xml + cn.render(attr, value);
				node = d.nextNode(node);
			}
			xml = xml + XmlDocument.footer();
			res = xml;
		}
		catch (Exception e)
		{
			// nothing
		}
		return res;		
	}
	
	/**
	 * Converts a normalized Characteristic XML document to it's string form while changing the description
	 * of the matching characteristic and applying the given filters to it.
	 * @param doc The normalized Characteristic XML object
	 * @param attr The attribute to change the value
	 * @param value The value of the attribute changed
	 * @param desc The description of that attribute
	 * @param delimitedFilter The delimited list of filters passed to the parameters
	 * @return Characteristic XML string representation
	 */
	public String toFilteredString(XmlDocument d, String attr, String value, String desc, String delimitedFilter)
	{
		String res = null;
		try
		{
			String xml = XmlDocument.header();
			Node node = d.firstNode(null);
			while (node != null)
			{
				// Names match ignoring case here, while CharacteristicNode.render compares type to
				// attr case-sensitively.
				if (d.getLocalName(node).equalsIgnoreCase(attr))
				{
					CharacteristicNode cn = new CharacteristicNode(this, node);
					// value is passed as the first argument of renderFiltered, which is named attr
					// there.
					xml = xml + cn.renderFiltered(value, desc, delimitedFilter);
				}
				else
				{
		        	CharacteristicNode chr = new CharacteristicNode(this, node);
		        	xml = xml + chr.render(null, null);
				}
				node = d.nextNode(node);
			}
			xml = xml + XmlDocument.footer();
			res = xml;
		}
		catch (Exception e)
		{
			// nothing
		}
		return res;		
	}
	
	/**
	 * Gets the value of a specified characteristic and returns it's value from the document passed
	 * @param characteristic The characteristic to retrieve the value
	 * @return String The value of the characteristic
	 */
	public String getValue(String characteristic)
	{
		String value = null;
		try
		{
			Node node = this.document.firstNode(null);
			while (node != null)
			{
				if (this.document.getLocalName(node).equalsIgnoreCase(characteristic))
				{
					CharacteristicNode cn = new CharacteristicNode(this, node);
					value = cn.getValue();
					// Only the first matching node counts, and null is returned when none matches.
					break;
				}
				node = this.document.nextNode(node);
			}
		}
		catch (Exception e)
		{
			//nothing.
		}
		return value;
	}

	/**
	 * Replaces parameters with corresponding keys/values from a pair of arrays
	 * provided as parameters.
	 * 
	 * @param keys - the list of keys to fill
	 * @param values - the list of values to fill corresponding to keys
	 * 
	 * @return String The updated XML string
	 */
	public String replaceVariables(String[] keys, String[] values)
	{
		String res = null;
		try
		{
			// Keys and values must pair up one-to-one; a length mismatch gives null.
			if (document != null && keys.length == values.length )
			{
				String original = document.toString();
				for (int i=0;  i < keys.length; i++)
				{
					// Keys are applied in order, so a later pattern also sees text inserted by
					// earlier ones. replaceAll treats '$' and '\' in the replacement as group
					// references and escapes.
					original = original.replaceAll(XmlDocument.patternFor(keys[i]), XmlDocument.attribute(keys[i], values[i]));
				}
				res = original;
			}
		}
		catch (Exception e)
		{
			// nothing
		}
		return res;
	}

	/**
	 * Returns the names of the named params of the first element whose name matches, ignoring
	 * case, or null when none matches.
	 */
	public String[] getParamNames(XmlDocument doc, String element)
	{
		String[] names = null;
		try
		{
			Node node = doc.firstNode(null);
			while (node != null)
			{
				if (doc.getLocalName(node).equalsIgnoreCase(element))
				{
					CharacteristicNode cn = new CharacteristicNode(this, node);
					names = cn.getParamNames();
					break;
				}
				node = doc.nextNode(node);
			}
		}
		catch(Exception e)
		{
			// nothing
		}
		return names;
	}
	
	/**
	 * Replaces the existing XML document with a normalized form as specified by the Intermediate XML specification
	 * @param characteristic The characteristic to transform
	 * @param value The value of the characteristic to replace the existing instance of the XML document object being changed
	 * @return XmlDocument The updated Characteristic XML form
	 */
	public XmlDocument rewriteDocument(XmlDocument doc, String characteristic, String value)
	{
		XmlDocument d = null;
		try
		{
			// A null string from toXmlString goes straight into the XmlDocument constructor.
			String xml = toXmlString(doc, characteristic, value);
			d = new XmlDocument(xml);
		}
		catch(Exception e)
		{
			// nothing
		}
		return d;
	}

	/**
	 * Replaces all instances of the keys with the corresponding values passed
	 * 
	 * @param keys List of keys to perform replacement on
	 * @param values List of values that correspond to the list of keys to replace
	 * @return XmlDocument The document built from the replaced list of keys
	 */
	public XmlDocument applyReplacements(String[] keys, String[] values)
	{
		XmlDocument d = null;
		try
		{
			if (this.document != null)
			{
				String xml = replaceVariables(keys, values);
				d = new XmlDocument(xml);
			}
		}
		catch (Exception e)
		{
			// nothing
		}
		return d;
	}
	
}
