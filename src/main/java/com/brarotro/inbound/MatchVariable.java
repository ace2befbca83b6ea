/*
 * Serializable pair of a match variable name and its integer weight, with a no-argument
 * constructor and setters for bean-style population.
 */
package com.brarotro.inbound;

import java.io.Serializable;

public class MatchVariable implements Serializable{

   String variable;
   int weight;

   public MatchVariable(){}
   public MatchVariable(String var, int weight) {
      this.variable = var;
      this.weight = weight;
   }
   public String getVariable() {return variable;}
   public int getWeight() { return weight; }
   public void setVariable(String variable){this.variable = variable;};
   public void setWeight(int weight){this.weight = weight;};
   /**
    * Hashes by variable name only, so a null variable throws NullPointerException.
    */
   public int hashCode(){
     return variable.hashCode();
   }
}
