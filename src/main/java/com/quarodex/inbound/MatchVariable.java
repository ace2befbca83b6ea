/*
 * Serializable pair of a match variable name and its integer weight, built by InboundConfig from
 * each match-var element.
 */
package com.quarodex.inbound;

import java.io.Serializable;

/**
 * This is a transfer object used by InboundConfig to store matching variables w/weights
 */
public class MatchVariable implements Serializable
{
   String variable;
   int weight;
   
   public MatchVariable() { }
   public MatchVariable(String variable, int weight) 
   {
      this.variable = variable;
      this.weight = weight;
   }
   
   public String getVariable()
   {
      return variable;
   }

   public int getWeight()
   {
      return weight;
   }
   
   public void setVariable(String variable)
   {
      this.variable = variable;
   }

   public void setWeight(int weight)
   {
      this.weight = weight;
   }
   
   /**
    * The hash uses only the variable name, so that name must be non-null; equals is not
    * overridden, so two instances with the same name are still different keys.
    */
   public int hashCode() { return this.variable.hashCode(); }
   
}
