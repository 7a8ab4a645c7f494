// Stand-in for the team server's API: the value types of query fields.
package com.ibm.team.repository.common.internal.queryast;

/**
 * The value type of a query model field.
 */
public enum ElementType {
    BOOLEAN_LITERAL,
    INT_LITERAL,
    LONG_LITERAL,
    BIG_DECIMAL_LITERAL,
    STRING_LITERAL,
    DATE_TIME_LITERAL,
    UUID_LITERAL,
    ENUM_LITERAL
}
