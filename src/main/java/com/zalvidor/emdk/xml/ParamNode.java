package com.zalvidor.emdk.xml;

import org.w3c.dom.Node;

/**
 * Param node of a characteristic: a parm (name, value), a parm-query (name) or a parm-error
 * (name, value, desc). A parm-query is optional, a parm carrying a default is a default, and the
 * rest are required.
 */
public class ParamNode
{
	/** The element name: parm, parm-query or parm-error */
	private String kind;
	String name;
	private String value;
	private String desc;
	private String defaultValue;
	/**
	 * Position among the parent's params and children taken together, in document order.
	 */
	int index;

	/**
	 * Create a param node from an existing node
	 * 
	 * @param editor The editor whose document holds the node
	 * @param node The XML document node representing the param
	 */
	public ParamNode(XmlEditor editor, Node node)
	{
		kind = node.getLocalName();
		name = editor.document.getLocalName(node);
		value = XmlDocument.attributeOrNull(node, "value");
		desc = XmlDocument.attributeOrNull(node, "desc");
		defaultValue = editor.document.getDefaultValue(node);
	}

	/**
	 * Sets the index value into the parent of this param
	 * 
	 * @param idx the position in the parent's params and children
	 */
	public void setIndex(int idx)
	{
		index = idx;
	}

	/** @return true for a parm-query */
	public boolean isOptional()
	{
		return XmlDocument.PARM_QUERY.equals(kind);
	}

	/** @return true for a parm that carries a default */
	public boolean isDefault()
	{
		return XmlDocument.PARM.equals(kind) && defaultValue != null;
	}

	/** @return true when the param has a name */
	public boolean isNamed()
	{
		return name != null && name.length() > 0;
	}

	/** Renders the param as it is, of its own kind */
	public String render()
	{
		return XmlDocument.open(kind, "name", name, "value", value, "desc", desc) + "/>";
	}

	/** Renders a parm with its value and its default */
	public String renderDefault()
	{
		return XmlDocument.attributeWithDefault(name, value, defaultValue);
	}

	/** Renders an optional param as the query for its value */
	public String renderValue()
	{
		return XmlDocument.open(XmlDocument.PARM_QUERY, "name", name) + "/>";
	}

	/**
	 * Renders the param named attr as a parm-error, and any other param as it is
	 * 
	 * @param attr The name of the param to mark
	 * @param desc The value the parm-error carries
	 * @param delimitedFilters The desc of the parm-error
	 * @return The string form of this param
	 */
	public String renderFiltered(String attr, String desc, String delimitedFilters)
	{
		if (!name.equals(attr))
			return render();
		return XmlDocument.open(XmlDocument.PARM_ERROR, "name", name, "value", desc, "desc", delimitedFilters) + "/>";
	}

	@Override
	public String toString()
	{
		return "Param: Kind=" + kind + "; Name=" + name + "; Value=" + value;
	}
}
