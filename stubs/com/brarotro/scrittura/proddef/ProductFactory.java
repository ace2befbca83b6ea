// Stand-in for the product server's product definitions, read from products.properties
// (Product.Variable=ValueType lines) on the classpath.
package com.brarotro.scrittura.proddef;

import com.brarotro.tools.remote.ConfigFileTool;

import java.io.StringReader;
import java.util.Properties;
import java.util.TreeMap;

public class ProductFactory {
    private static final TreeMap<String, ProductDefinition> DEFINITIONS = new TreeMap<>();

    static {
        try {
            Properties lines = new Properties();
            lines.load(new StringReader(new ConfigFileTool().getConfigFile("products.properties")));
            for (String key : lines.stringPropertyNames()) {
                String product = key.substring(0, key.indexOf('.'));
                DEFINITIONS.computeIfAbsent(product, ProductDefinition::new).variables
                        .put(key.substring(key.indexOf('.') + 1), new VariableDefinition(lines.getProperty(key).trim()));
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static ProductDefinition getProductDef(String productType) {
        return DEFINITIONS.get(productType);
    }

    /** The variable of that name in any product. */
    public static VariableDefinition getVariableDef(String name) {
        for (ProductDefinition def : DEFINITIONS.values()) {
            if (def.getVariable(name) != null) {
                return def.getVariable(name);
            }
        }
        return null;
    }
}
