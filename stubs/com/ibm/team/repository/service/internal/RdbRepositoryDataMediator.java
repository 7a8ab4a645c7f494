// Stand-in for the team server's API: data mediator of a relational repository transaction.
package com.ibm.team.repository.service.internal;

import java.sql.Connection;

/** The data mediator of a transaction on the relational repository database. */
public class RdbRepositoryDataMediator implements IRepositoryDataMediator {

    private final Connection connection;

    public RdbRepositoryDataMediator(Connection connection) {
        this.connection = connection;
    }

    /** The JDBC connection of the transaction. */
    public Connection getTxConnection() {
        return connection;
    }
}
