package com.ibm.team.datawarehouse.common.internal.dto;

/**
 * The code of a {@link StatusDTO}. An unset code is <code>null</code>.
 */
public enum StatusCode {
    OK_LITERAL
}
