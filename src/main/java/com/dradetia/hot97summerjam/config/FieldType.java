/*
 * Field value types coded 0 to 5. fromValue decodes by ordinal and throws for any code outside
 * that range.
 */
package com.dradetia.hot97summerjam.config;

public enum FieldType {
    NONE(0),
    STRING(1),
    NUMBER(2),
    FLOAT(3),
    DATETIME(4),
    LONGSTRING(5);

    private int value;
    private FieldType(int value) { this.value = value; }

    private static final FieldType[] VALUES = values();
    public static FieldType fromValue(int val) { return VALUES[val]; }
}
