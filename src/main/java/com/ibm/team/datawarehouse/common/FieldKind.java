package com.ibm.team.datawarehouse.common;

/**
 * The value kind of a field (column) of a table descriptor.
 * <p>
 * The ordinal is written to the snapshot export format, so the order of the constants must not change.
 */
public enum FieldKind {
    BOOLEAN,
    STRING,
    INTEGER,
    LONG,
    FLOAT,
    DOUBLE,
    TIMESTAMP,
    UUID,
    BIGDECIMAL,
    ENUM
}
