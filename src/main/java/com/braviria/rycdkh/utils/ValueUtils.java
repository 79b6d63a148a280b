package com.braviria.rycdkh.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

/**
 * Reads values from Gson maps: numbers arrive as Double, objects as LinkedTreeMap, arrays as ArrayList.
 */
public class ValueUtils {

    /** null => "", integral numbers without ".0", decimals without exponent. */
    public static String getString(Object value) {
        if (value == null) return "";
        if (value instanceof Double || value instanceof Float) {
            try {
                return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
            } catch (NumberFormatException e) {
                return value.toString();
            }
        }
        return value.toString();
    }

    public static String getString(Object value, String def) {
        String s = getString(value);
        return s.isEmpty() ? def : s;
    }

    /** Boxed through Integer.valueOf, so small values are the cached instances. null/unparseable => 0. */
    public static Integer getInt(Object value) {
        return getInt(value, 0);
    }

    public static Integer getInt(Object value, int def) {
        if (value instanceof Number) return Integer.valueOf(((Number) value).intValue());
        if (value == null) return Integer.valueOf(def);
        try {
            return Integer.valueOf(new BigDecimal(value.toString().trim()).intValue());
        } catch (NumberFormatException e) {
            return Integer.valueOf(def);
        }
    }

    public static double getDouble(Object value) {
        return getDouble(value, 0);
    }

    public static double getDouble(Object value, double def) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value == null) return def;
        try {
            return Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean getBoolean(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        return value != null && Boolean.parseBoolean(value.toString().trim());
    }

    /** value when it is of def's kind (any Map / any List / def's class), else def; def null => plain cast. */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(Object value, T def) {
        if (value == null) return def;
        if (def == null) return (T) value;
        if (def instanceof Map) return value instanceof Map ? (T) value : def;
        if (def instanceof List) return value instanceof List ? (T) value : def;
        return def.getClass().isInstance(value) ? (T) value : def;
    }

    /** Exactly scale decimals, half up, no grouping or exponent; null/unparseable => "0". */
    public static String toDecimal(Object value, int scale) {
        if (value == null) return "0";
        try {
            return new BigDecimal(value.toString().trim()).setScale(scale, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return "0";
        }
    }
}
