// Stand-in for the product server's variable name helper: "Party[A]" has the base name "Party".
package com.brarotro.scrittura.util;

public class VariableBaseName {
    public static String getVariableBaseName(String name) {
        int bracket = name.indexOf('[');
        return bracket < 0 ? name : name.substring(0, bracket);
    }
}
