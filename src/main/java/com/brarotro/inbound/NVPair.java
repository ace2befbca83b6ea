package com.brarotro.inbound;

import java.io.Serializable;

/**
 * A name and its value, as the tag map keeps them in the property bag.
 */
public class NVPair implements Serializable
{
  private String name;
  private String value;

  public NVPair(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  public String toString()
  {
    return name + "=" + value;
  }
}
