package com.ibm.team.datawarehouse.common;

/**
 * The kind of data warehouse provider a table descriptor was created for.
 */
public enum ProviderKind {
    LOCAL,
    REMOTE
}
