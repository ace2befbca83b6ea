// Stand-in for the product server's lookup of the variables that products define.
package com.brarotro.scrittura.prodinst;

import com.brarotro.scrittura.proddef.ProductFactory;
import com.brarotro.scrittura.proddef.VariableDefinition;

public class FATableHelper {
    public static VariableDefinition findVariableDef(String name) {
        return ProductFactory.getVariableDef(name);
    }

    public static boolean isInFA(String name) {
        return findVariableDef(name) != null;
    }
}
