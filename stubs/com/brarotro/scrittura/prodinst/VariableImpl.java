// Stand-in for the product server's value types: parsing text into typed values, and storage
// strings. Integer, Double and CurrencyAmount are zero-padded to a fixed width, so string order
// is numeric order; a Date is stored as yyyy-MM-dd.
package com.brarotro.scrittura.prodinst;

import com.brarotro.scrittura.remote.ValidationException;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class VariableImpl {
    private final String valueType;

    private VariableImpl(String valueType) {
        this.valueType = valueType;
    }

    public static VariableImpl getImpl(String valueType) {
        return new VariableImpl(valueType);
    }

    private static SimpleDateFormat dateFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format;
    }

    /** Text as a value of this type; dates are MM/dd/yyyy, an amount may start with a currency code and hold commas. */
    public Object toValue(String name, String text) throws ValidationException {
        try {
            String trimmed = text.trim();
            switch (valueType) {
                case "Integer":
                    return Integer.valueOf(trimmed);
                case "Double":
                    return Double.valueOf(trimmed.replace(",", ""));
                case "CurrencyAmount":
                    return new BigDecimal(trimmed.replaceFirst("^[A-Z]{3}\\s*", "").replace(",", ""));
                case "Boolean":
                    if (!trimmed.equalsIgnoreCase("true") && !trimmed.equalsIgnoreCase("false")) {
                        throw new IllegalArgumentException();
                    }
                    return Boolean.valueOf(trimmed);
                case "Date":
                    return dateFormat("MM/dd/yyyy").parse(trimmed);
                default:
                    return text;
            }
        } catch (RuntimeException | ParseException e) {
            throw new ValidationException(name + ": '" + text + "' is not a " + valueType);
        }
    }

    public boolean isValid(String text, Object variable, String name, Object context) {
        try {
            toValue(name, text);
            return true;
        } catch (ValidationException e) {
            return false;
        }
    }

    public String toStorageString(String text, Object variable, String name, Object context) throws ValidationException {
        return storageString(toValue(name, text));
    }

    public static String storageString(Object value) {
        if (value instanceof Integer) {
            return String.format(Locale.ROOT, "%012d", value);
        }
        if (value instanceof Double || value instanceof BigDecimal) {
            return String.format(Locale.ROOT, "%020.4f", value);
        }
        if (value instanceof Date) {
            return dateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof Object[]) {
            return Arrays.toString((Object[]) value);
        }
        return String.valueOf(value);
    }
}
