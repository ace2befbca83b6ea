// Stand-in for the product server's product definition: its short name and variables.
package com.brarotro.scrittura.proddef;

import java.util.TreeMap;

public class ProductDefinition {
    private final String shortName;
    final TreeMap<String, VariableDefinition> variables = new TreeMap<>();

    ProductDefinition(String shortName) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return shortName;
    }

    public VariableDefinition getVariable(String name) {
        return variables.get(name);
    }
}
