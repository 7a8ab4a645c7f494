package com.ibm.team.datawarehouse.common;

/**
 * How the values of a field may be aggregated. A new field has {@link #NONE}.
 */
public enum AggregationKind {
    NONE,
    SUM,
    COUNT
}
