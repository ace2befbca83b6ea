/*
 * Holds one tag-map entry (document label, internal name and value) with null inputs stored as "",
 * and renders it as the <tag> XML fragment that Util builds up and later parses back.
 */
package com.brarotro.inbound;

public class XMLMapTag
{	
	/**
	 * Field initialisers give the no-argument constructor empty strings, so getXML never sees
	 * null.
	 */
	String name = "";
	String internalName = "";
	String value = "";
	
	public XMLMapTag(){}

	public XMLMapTag(String n, String in, String v)
	{
		this.name = n;
		if (this.name==null) this.name = "";
		this.internalName = in;
		if (this.internalName==null) this.internalName = "";
		this.value = v;
		if (this.value==null) this.value = "";
	}
		
	public String getName() { return this.name; }
	public String getInternalName() { return this.internalName; }
	public String getValue() { return this.value; }

	/**
	 * For ("From","from","Ann") this yields <tag>, <name><![CDATA[From]]></name>,
	 * <internalName>from</internalName>, <value><![CDATA[Ann]]></value> and </tag>, each on its
	 * own line; an empty field becomes a self-closing element.
	 */
	public String getXML()
	{
		String tag = "<tag>" + "\n";
		if (this.name.length()==0)
		{
			tag += "<name/>\n";
		}
		else
		{
			tag += "<name><![CDATA[" + escapeCData(this.name) + "]]></name>\n";

		}
		if (this.internalName.length()==0)
		{
			tag += "<internalName/>\n";
		}
		else
		{
			// Unlike name and value, internalName is written without CDATA or escaping.
			tag += "<internalName>" + this.internalName + "</internalName>\n";
		}
		if (this.value.length()==0)
		{
			tag += "<value/>\n";
		}
		else
		{
			tag += "<value><![CDATA[" + escapeCData(this.value) + "]]></value>\n";
		}
		tag += "</tag>\n";
		return tag;	
	
	}
	// splits any "]]>" so the text cannot end the CDATA section early
	private static String escapeCData(String text)
	{
		return text.replace("]]>", "]]]]><![CDATA[>");
	}
	/**
	 * Setters apply the same null-to-empty rule as the constructor.
	 */
	public void setName(String n)
	{
		this.name = n == null ? "" : n;
	}
	public void setInternalName(String in)
	{
		this.internalName = in == null ? "" : in;
	}
	public void setValue(String v)
	{
		this.value = v == null ? "" : v;
	}
}
