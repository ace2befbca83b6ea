/*
 * One tag-map entry pairing a name as found in text, a dictionary internal name and a value,
 * rendered as a <tag> element by getXML. buildTagMap2 creates these one per field and concatenates
 * their XML. buildNameAndValueArraysFromXml reads the internalName and value children back.
 */
package com.quarodex.inbound;

/** Object to have in a vector as pairs of internal name and value that 
 *    can be shown as XML */
public class XMLMapTag {
	String name;
	String internalName;
	String value;

	public XMLMapTag() {
	}
  
  /**
   * Nulls become "", so getXML's length checks are safe for objects built here. The no-argument
   * constructor and the setters can still leave nulls.
   */
  public XMLMapTag(String name , String internalName, String value) {
  	this.name = name;
	if (this.name == null)
		this.name = "";
  	this.internalName = internalName;
	if (this.internalName == null)
		this.internalName = "";
  	this.value = value;
	if (this.value == null)
		this.value = "";
  }
  
  public String getName() {
  	return this.name;
  }

  public String getInternalName() {
  	return this.internalName;
  }

  public String getValue() {
  	return this.value;
  }

  /**
   * Empty fields render as self-closing elements. Name and value are wrapped in CDATA, while
   * internalName is written raw and must not contain XML markup characters.
   */
  public String getXML() {
    String xml = "<tag>\n";
    if (name.length() == 0)
         xml += "<name/>\n";
    else
    	xml += "<name><![CDATA["+ name +"]]></name>\n";

    if (internalName.length() == 0)
         xml += "<internalName/>\n";
    else
    	xml += "<internalName>"+ internalName +"</internalName>\n";

    if (value.length() == 0)
         xml += "<value/>\n";
    else
    	xml += "<value><![CDATA["+value+"]]></value>\n";

    xml += "</tag>\n";
  	return xml;
  }
  
  public void setName(String name) {
  	this.name = name;
  }
  public void setInternalName(String internalName) {
  	this.internalName = internalName;
  }
  public void setValue(String value) {
  	this.value = value;
  }
}
