package com.zalvidor.emdk.xml;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Characteristic node for an XML tree that represents the local hierarchy of the characteristic in one parent-child relationship
 * 
 */
public class CharacteristicNode 
{
	final XmlEditor editor;
	private ArrayList children;
	private ArrayList params;
	private String type;
	private String description;
	private boolean descAsValue;
	private boolean descAsDefault;
	private boolean isExclusive;
	private boolean selfClosing;
	private String value;
	private String defaultValue;
	/**
	 * Position among the parent's params and children taken together, in document order. Render
	 * uses it to interleave both lists.
	 */
	private int index;
	private int sequence;
	
	/**
	 * Create a characteristic node from an existing node and it's state
	 * 
	 * @param node The XML document node represeting the characteristic
	 */
	public CharacteristicNode(XmlEditor editor, Node node)
	{
		this.editor = editor;
		description = "";
		defaultValue = "";
		selfClosing = false;
		value = "";
		index = 0;
		sequence = 0;
		
		try
		{
			// For a non-element node, type and both lists stay null. render, renderFiltered and
			// getParamNames then throw internally and return null.
			if (!editor.document.isElement(node))
				return;
			type = editor.document.getLocalName(node);
			descAsValue = editor.document.isDescAsValue(node);
			descAsDefault = editor.document.isDescAsDefault(node);
			if (descAsValue || descAsDefault)
			{
				// When either flag is set, the desc attribute is kept; a node without one gets a
				// null description and renders with no desc.
				description = XmlDocument.attributeOrNull(node, "desc");
			}
			isExclusive = editor.document.isExclusive(node);
			defaultValue = editor.document.getDefaultValue(node);
			value = editor.document.getValue(node);
			// detect if we have a self-closing tag and prepare for it
			String snode = XmlDocument.nodeToString(node);
			// The tag counts as self-closing when the character before the first '>' of its
			// serialized form is '/'. For example, "<a x='1'/>" qualifies. A string with no '>'
			// makes charAt(-2) throw.
			selfClosing = snode.charAt(snode.indexOf(">")-1) == '/';
			children = new ArrayList();
			params = new ArrayList();
			Node cnode = editor.document.firstChild(node);
			// Params and child elements share one index counter, so param, element, param get
			// indexes 0, 1, 2. Other node kinds get no index.
			while (cnode != null)
			{
				if (editor.document.isParam(cnode))
					addParam(new ParamNode(editor, cnode));
				else if (editor.document.isElement(cnode))
				{
					addChild(new CharacteristicNode(editor, cnode));
				}
				cnode = editor.document.nextSibling(cnode);
			}
		}
		catch (Exception e)
		{
			e.getMessage();
		}
	}
	
	private int countChildren()
	{
		return params.size() + children.size(); 
	}
	
	/**
	 * Gets the underlying value of the given characteristic node
	 * @return String The human-readable value of an object in Characteristic XML form (internal)
	 */
	public String getValue()
	{
		String res = null;
		try
		{
			res = value;
		}
		catch (Exception e)
		{
			// nothing
		}
		return res;
	}
	
	
	/**
	 * Renders the current XML document as a string with a possible variation in
	 * description and attribute value
	 * 
	 * @param attr - attribute to change
	 * @param desc - the new value for this attribute
	 * @return A String representation of this XML document with the applied changes
	 */
	public String render(String attr, String desc)
	{
		String value = null;
		try
		{
			StringBuilder b = new StringBuilder();		
			// Branch order decides the opening tag. A node whose type equals attr takes desc
			// before its own flags are considered.
			if (type.equals(attr) && !isExclusive)
				b.append(XmlDocument.startTagWithDesc(type, this.value, desc));
			else if (descAsValue && !isExclusive && !descAsDefault)
				b.append(XmlDocument.startTagWithDesc(type, this.value, description));
			else if (type.equals(attr) && isExclusive)
			{
				if (selfClosing)
					b.append(XmlDocument.selfClosingTag(type, desc));
				else
					b.append(XmlDocument.openTagWithDesc(type, desc));
			}
			else if (!descAsValue && !isExclusive && descAsDefault)
			{
				if (selfClosing)
					b.append(XmlDocument.selfClosingTag(type, description));
				else
					b.append(XmlDocument.openTagWithDesc(type, description));
			}
			else if (isExclusive && !descAsValue && !descAsDefault && selfClosing)
			{
				if (defaultValue == null)
					b.append(XmlDocument.emptyTag(type));
				else
					b.append(XmlDocument.emptyTagWithDefault(type, defaultValue));
				// An exclusive self-closing node with neither desc flag writes only its tag, with
				// no children and no closing.
				return b.toString();
			}
			else if (isExclusive && !descAsValue && !descAsDefault && !selfClosing)
			{
				if (defaultValue == null)
					b.append(XmlDocument.openExclusive(type));
				else
					b.append(XmlDocument.openExclusiveWithDefault(type, defaultValue));
			}
			else
			{
				if (this.value == null)
					b.append(XmlDocument.startTag(type));
				else
					b.append(XmlDocument.startTagWithValue(type, this.value));
			}
			
			// The count is taken once. Each position is looked up in params first, then in
			// children.
			for (int i = 0, n = countChildren(); i < n; i++)
			{
				boolean rendered = false;
				for (int j = 0; j < params.size(); j++)
				{
					if (((ParamNode) params.get(j)).index == i)
					{
						// Required non-default params render in full, defaults use renderDefault,
						// and optional ones use renderValue.
						if (!((ParamNode)params.get(j)).isOptional() && !((ParamNode)params.get(j)).isDefault())							
							b.append(((ParamNode) params.get(j)).render());
						else
						{
							if (((ParamNode) params.get(j)).isDefault())
								b.append(((ParamNode)params.get(j)).renderDefault());
							else
								b.append(((ParamNode)params.get(j)).renderValue());								
						}
						rendered = true;
						break;
					}
				}
				if (rendered)
					continue;
				for (int j = 0; j < this.children.size(); j++)
				{
					if (((CharacteristicNode) children.get(j)).index == i)
					{
						// Children get the same attr and desc, so matching nodes at any depth also
						// take desc.
						b.append(((CharacteristicNode)children.get(j)).render(attr, desc));
						break;
					}
				}
			}

			// && binds tighter than ||, so this reads (!type.equals(attr) && !descAsValue) ||
			// isExclusive || descAsDefault.
			if (!type.equals(attr) && !descAsValue || isExclusive || descAsDefault)	
			{
				if ((type.equals(attr) || descAsDefault) && !descAsValue && !selfClosing)
					b.append(XmlDocument.closeOther());
				else if (isExclusive && !descAsValue && !selfClosing && !descAsDefault)
					b.append(XmlDocument.closeExclusive());
				else if (!selfClosing)
					b.append(XmlDocument.closeTag());
			}
			else
				b.append(XmlDocument.closeWithChildren());
			// This local value shadows the field; the node's own value is read as this.value.
			value = b.toString();
		}
		catch (Exception e)
		{
			// nothing
		}
		return value;
	}	
	
	/**
	 * Renders a filtered XML document as a string with flexible filters so that methods can preserve only the parent hierarchy of
	 * the current characteristic
	 * @param attr - attribute to change
	 * @param desc - the new value for this attribute
	 * @param delimitedFilters- concatenated list of filters to apply
	 * @return The filtered string form of this characteristic
	 */
	public String renderFiltered(String attr, String desc, String delimitedFilters)
	{
		
		String value = null;
		try
		{
			StringBuilder b = new StringBuilder();		
			// There is no attr matching here; only the node's own flags choose the opening tag.
			if (descAsValue && !isExclusive && !descAsDefault)
				b.append(XmlDocument.startTagWithDesc(type, this.value, description));
			else if (!descAsValue && !isExclusive && descAsDefault)
			{
				if (selfClosing)
					b.append(XmlDocument.selfClosingTag(type, description));
				else
					b.append(XmlDocument.openTagWithDesc(type, description));
			}
			else if (isExclusive && !descAsValue && !descAsDefault && selfClosing)
			{
				if (defaultValue == null)
					b.append(XmlDocument.emptyTag(type));
				else
					b.append(XmlDocument.emptyTagWithDefault(type, defaultValue));
				return b.toString();
			}
			else if (isExclusive && !descAsValue && !descAsDefault && !selfClosing)
			{
				if (defaultValue == null)
					b.append(XmlDocument.openExclusive(type));
				else
					b.append(XmlDocument.openExclusiveWithDefault(type, defaultValue));
			}
			else if (!descAsDefault)
			{
				if (this.value == null)
					b.append(XmlDocument.startTag(type));
				else
					b.append(XmlDocument.startTagWithValue(type, this.value));
			}
			
			// Children are interleaved by index the same way as in render.
			for (int i = 0, n = countChildren(); i < n; i++)
			{
				boolean rendered = false;
				for (int j = 0; j < params.size(); j++)
				{
					if (((ParamNode) params.get(j)).index == i)
					{
						if (!((ParamNode)params.get(j)).isOptional() && !((ParamNode)params.get(j)).isDefault())							
							b.append(((ParamNode) params.get(j)).renderFiltered(attr, desc, delimitedFilters));
						else
						{
							if (((ParamNode) params.get(j)).isDefault())
								b.append(((ParamNode)params.get(j)).renderDefault());
							else
								b.append(((ParamNode)params.get(j)).renderValue());								
						}
						rendered = true;
						break;
					}
				}
				if (rendered)
					continue;
				for (int j = 0; j < this.children.size(); j++)
				{
					if (((CharacteristicNode) children.get(j)).index == i)
					{
						b.append(((CharacteristicNode)children.get(j)).renderFiltered(attr, desc,  delimitedFilters));
						break;
					}
				}
			}
			
			// A self-closing node gets no closing tag.
			if (!descAsValue && !isExclusive && !descAsDefault && !selfClosing)
				b.append(XmlDocument.closeTag());
			else if (descAsValue && !isExclusive && !descAsDefault && !selfClosing)
				b.append(XmlDocument.closeWithChildren());
			else if (isExclusive && !descAsValue && !descAsDefault && !selfClosing)
				b.append(XmlDocument.closeExclusive());
			else if (!isExclusive && !descAsValue && descAsDefault && !selfClosing)
				b.append(XmlDocument.closeOther());
				
			value = b.toString();
		}
		catch (Exception e)
		{
			// nothing
		}
		return value;
	}
	
	/**
	 * Sets the index value into the parent of this characteristic
	 * 
	 * @param idx
	 *            the position in the parent's children
	 * 
	 */
	public void setIndex(int idx)
	{
		try
		{
			index = idx;
		}
		catch (Exception e)
		{
			// nothing
		}
	}

	/**
	 * Adds a child to this characteristic node
	 * 
	 * @param child
	 *            The characteristic to create
	 */
	public void addChild(CharacteristicNode child)
	{
		try
		{
			// The index must be taken before adding, so it equals the combined count of params and
			// children that came earlier.
			child.setIndex(countChildren());
			children.add(child);
		}
		catch (Exception e)
		{
			e.getMessage();
		}
	}

	/**
	 * Adds a parameter to this characteristic
	 * 
	 * @param param
	 *            Parameter to add to the current characteristic
	 * 
	 */
	public void addParam(ParamNode param)
	{
		try
		{
			param.setIndex(countChildren());
			params.add(param);
		}
		catch (Exception e)
		{
			e.getMessage();
		}
	}

	/**
	 * Sets the value for the current characteristic
	 * 
	 * @param value
	 *            The value to set the characteristic to
	 */
	public void setValue(String value)
	{
		try
		{
			this.value = value;
		}
		catch (Exception e)
		{
			// nothing
		}
	}

	/**
	 * Gets the collection of parameters as a collection of member variables.
	 * 
	 * @return A collection of strings that have equivalent member variables
	 */
	public String[] getParamNames()
	{
		String[] names = null;
		try
		{
			ArrayList<String> n = new ArrayList<String>();
			for (int i=0; i<params.size(); i++)
			{
				if (((ParamNode) params.get(i)).isNamed())
					n.add(((ParamNode) params.get(i)).name);
			}
			// A node with no named params gives an empty array, not null.
			names = n.toArray(new String[n.size()]);
		}
		catch (Exception e)
		{
			// nothing
		}
		return names;
	}
	
	/**
	 * Converts this characteristic to string form
	 */
	@Override
	public String toString()
	{
		String str = null;
		try
		{
			int numParams = 0;
			int numChars = 0;
			int i = 0;
			StringBuilder b = new StringBuilder();
			String common = "Char: Type=" + this.type;
			b.append(common + "\n\n");
			for (i = 0, numParams = params.size(); i < numParams; i++)
			{
				b.append(common + "; " + ((ParamNode) params.get(i)).toString());
				b.append("\n");
				b.append("\n");
			}
			for (i = 0, numChars = children.size(); i < numChars; i++)
			{
				// Child output is nested recursively, each line prefixed with this node's type.
				b.append(common + "; " + ((CharacteristicNode) children.get(i)).toString());
			}
			str = b.toString();
		}
		catch (Exception e)
		{
			//nothing
		}
		return str;
	}
}
