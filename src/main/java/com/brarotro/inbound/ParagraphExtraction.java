/*
 * Holds one paragraph extraction setting as six strings: paragraphIdentifier, beforeString,
 * betweenString, afterString, var1 and var2. Nothing checks or links the values. The object can be
 * filled all at once through the full constructor, or field by field through the empty constructor
 * and the setters, and it is Serializable.
 */
package com.brarotro.inbound;

import java.io.Serializable;

public class ParagraphExtraction implements Serializable
{
  String paragraphIdentifier;
  String beforeString;
  String betweenString;
  String afterString;
  String var1;
  String var2;

  /**
   * Leaves every field null, so paragraphIdentifier must be set before hashCode is called.
   */
  public ParagraphExtraction( )
  {
  }

  public ParagraphExtraction( String paragraphIdentifier, String beforeString, String betweenString, String afterString, String var1, String var2 )
  {
    this.paragraphIdentifier = paragraphIdentifier;
    this.beforeString = beforeString;
    this.betweenString = betweenString;
    this.afterString = afterString;
    this.var1 = var1;
    this.var2 = var2;
  }

  public String getParagraphIdentifier( )
  {
    return this.paragraphIdentifier;
  }

  public String getBeforeString( )
  {
    return this.beforeString;
  }

  public String getBetweenString( )
  {
    return this.betweenString;
  }

  public String getAfterString( )
  {
    return this.afterString;
  }

  public String getVar1( )
  {
    return this.var1;
  }

  public String getVar2( )
  {
    return this.var2;
  }

  public void setParagraphIdentifier( String paragraphIdentifier )
  {
    this.paragraphIdentifier = paragraphIdentifier;
  }

  public void setBeforeString( String beforeString )
  {
    this.beforeString = beforeString;
  }

  public void setBetweenString( String betweenString )
  {
    this.betweenString = betweenString;
  }

  public void setAfterString( String afterString )
  {
    this.afterString = afterString;
  }

  public void setVar1( String var1 )
  {
    this.var1 = var1;
  }

  public void setVar2( String var2 )
  {
    this.var2 = var2;
  }

  /**
   * The hash comes from paragraphIdentifier alone, so objects with the same identifier hash alike
   * whatever their other five strings hold. If the identifier is still null, this throws
   * NullPointerException.
   */
  @Override
  public int hashCode( )
  {
     return this.paragraphIdentifier.hashCode( );
  }

}
