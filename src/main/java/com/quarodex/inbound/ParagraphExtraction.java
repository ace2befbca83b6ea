/*
 * Serializable holder for one paragraph-extraction rule built by InboundConfig. Each field is
 * filled from the matching attribute of a paragraph-extraction element: paragraph-identifier,
 * before-string, between-string, after-string, var1 and var2.
 */
package com.quarodex.inbound;

import java.io.Serializable;

public class ParagraphExtraction implements Serializable {
    /**
     * Fields are package-private, so classes in this package can read and change them without the
     * setters. Values loaded from the config are "" rather than null when an attribute is missing.
     */
    String paragraphIdentifier;
    String beforeString;
    String betweenString;
    String afterString;
    String var1;
    String var2;
    
   
    /**
     * Leaves every field null, to be filled through the setters; hashCode fails until
     * paragraphIdentifier is set.
     */
    public ParagraphExtraction() { }
    public ParagraphExtraction(String paragraphId,
                               String beforeStr,
                               String betweenStr,
                               String afterStr,
                               String v1,
                               String v2) {

        paragraphIdentifier = paragraphId;
        beforeString = beforeStr;
        betweenString = betweenStr;
        afterString = afterStr;
        var1 = v1;
        var2 = v2;
    }
    
    public String getParagraphIdentifier()
    {
        return paragraphIdentifier;
    }

    public String getBeforeString()
    {
        return beforeString;
    }

    public String getBetweenString()
    {
        return betweenString;
    }

    public String getAfterString()
    {
        return afterString;
    }

    public String getVar1()
    {
        return var1;
    }

    public String getVar2()
    {
        return var2;
    }

    public void setParagraphIdentifier(String paragraphIdentifier)
    {
        this.paragraphIdentifier = paragraphIdentifier;
    }

    public void setBeforeString(String beforeString)
    {
        this.beforeString = beforeString;
    }

    public void setBetweenString(String betweenString)
    {
        this.betweenString = betweenString;
    }

    public void setAfterString(String afterString)
    {
        this.afterString = afterString;
    }

    public void setVar1(String var1)
    {
        this.var1 = var1;
    }

    public void setVar2(String var2)
    {
        this.var2 = var2;
    }

    
    
    /**
     * The hash uses only paragraphIdentifier, so it must be non-null; equals is not overridden, so
     * two rules with the same identifier are still different keys.
     */
    public int hashCode() { return this.paragraphIdentifier.hashCode(); }
    
}
