// Stand-in for the product server's variable definition.
package com.brarotro.scrittura.proddef;

public class VariableDefinition {
    private final String valueType;

    VariableDefinition(String valueType) {
        this.valueType = valueType;
    }

    /** String, Integer, Boolean, Date, Double or CurrencyAmount. */
    public String getValueType() {
        return valueType;
    }
}
