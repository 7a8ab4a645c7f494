// Stand-in for the team server's API: creates and drops contributed schemas in the repository database.
package com.ibm.team.server;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IColumn;
import com.ibm.team.repository.service.db.provider.IIndex;
import com.ibm.team.repository.service.db.provider.IPrimaryKey;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.db.provider.IView;
import com.ibm.team.repository.service.internal.rdb.IDatabaseMaintenanceService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates a contributed schema in the repository database from its description (tables with
 * their columns and primary key, their indices in the order given, then the views), and drops
 * one with everything in it. The names are the database names of the description.
 */
public class SchemaMaintenance implements IDatabaseMaintenanceService {

    private final RepositoryDatabase database;

    SchemaMaintenance(RepositoryDatabase database) {
        this.database = database;
    }

    /** Creates the schema (unless it exists) and its objects; a schema with none is skipped. */
    public void createSchema(final ISchema schema) throws TeamRepositoryException {
        if (schema.getTables().isEmpty() && schema.getViews().isEmpty()) {
            return;
        }
        database.inTransaction(transaction -> {
            Connection connection = transaction.connection();
            String name = schema.getName();
            if (!exists(connection, name)) {
                execute(connection, "CREATE SCHEMA " + name);
            }
            for (ITable table : schema.getTables()) {
                execute(connection, createTable(name, table));
                for (IIndex index : table.getIndices()) {
                    // an index whose fields have no columns has nothing to index
                    if (!index.getColumns().isEmpty()) {
                        execute(connection, "CREATE " + (index.isUnique() ? "UNIQUE " : "") + "INDEX " + name + '.' + index.getName()
                                + " ON " + name + '.' + table.getName() + " (" + names(index.getColumns()) + ')');
                    }
                }
            }
            for (IView view : schema.getViews()) {
                execute(connection, "CREATE VIEW " + name + '.' + view.getName() + " AS " + view.getSelect());
            }
            return null;
        });
    }

    private static String createTable(String schemaName, ITable table) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(schemaName).append('.').append(table.getName()).append(" (");
        for (IColumn column : table.getColumns()) {
            sql.append(column.getName()).append(' ').append(column.getDbType()).append(column.isNullable() ? "" : " NOT NULL").append(", ");
        }
        IPrimaryKey key = table.getPrimaryKey();
        if (key != null) {
            sql.append(key.getName() != null ? "CONSTRAINT " + key.getName() + ' ' : "").append("PRIMARY KEY (").append(names(key.getColumns())).append("), ");
        }
        sql.setLength(sql.length() - 2);
        return sql.append(')').toString();
    }

    private static String names(List<IColumn> columns) {
        StringBuilder names = new StringBuilder();
        for (IColumn column : columns) {
            names.append(names.length() == 0 ? "" : ", ").append(column.getName());
        }
        return names.toString();
    }

    /** Drops the schema's views, its tables and the schema, if it exists. */
    public void dropContributedSchema(final String schemaName) throws TeamRepositoryException {
        database.inTransaction(transaction -> {
            Connection connection = transaction.connection();
            if (!exists(connection, schemaName)) {
                return null;
            }
            List<String> drops = new ArrayList<String>();
            try (PreparedStatement query = connection.prepareStatement("SELECT T.TABLENAME, T.TABLETYPE FROM SYS.SYSTABLES T"
                    + " JOIN SYS.SYSSCHEMAS S ON T.SCHEMAID = S.SCHEMAID WHERE S.SCHEMANAME = ? AND T.TABLETYPE IN ('T', 'V')"
                    + " ORDER BY T.TABLETYPE DESC")) {
                query.setString(1, schemaName);
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) {
                        drops.add("DROP " + (rows.getString(2).equals("V") ? "VIEW " : "TABLE ") + quote(schemaName) + '.' + quote(rows.getString(1)));
                    }
                }
            }
            for (String drop : drops) {
                execute(connection, drop);
            }
            execute(connection, "DROP SCHEMA " + quote(schemaName) + " RESTRICT");
            return null;
        });
    }

    private static boolean exists(Connection connection, String schemaName) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement("SELECT 1 FROM SYS.SYSSCHEMAS WHERE SCHEMANAME = ?")) {
            query.setString(1, schemaName);
            try (ResultSet rows = query.executeQuery()) {
                return rows.next();
            }
        }
    }

    private static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    private static void execute(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " (" + sql + ')', e.getSQLState(), e.getErrorCode(), e);
        }
    }
}
