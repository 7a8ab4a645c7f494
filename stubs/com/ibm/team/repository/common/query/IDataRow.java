// Stand-in for the team server's API: one row of a data query result.
package com.ibm.team.repository.common.query;

import java.math.BigDecimal;
import java.sql.Timestamp;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

/**
 * One row of a data query result; values are read by field name or by position.
 */
public interface IDataRow {

    boolean getBoolean(String fieldName);

    boolean getBoolean(int fieldPosition);

    BigDecimal getDecimal(String fieldName);

    BigDecimal getDecimal(int fieldPosition);

    int getInt(String fieldName);

    int getInt(int fieldPosition);

    long getLong(String fieldName);

    long getLong(int fieldPosition);

    float getFloat(String fieldName);

    float getFloat(int fieldPosition);

    double getDouble(String fieldName);

    double getDouble(int fieldPosition);

    Object getObject(String fieldName);

    Object getObject(int fieldPosition);

    String getString(String fieldName);

    String getString(int fieldPosition);

    Timestamp getTimestamp(String fieldName);

    Timestamp getTimestamp(int fieldPosition);

    UUID getUUID(String fieldName);

    UUID getUUID(int fieldPosition);

    IItemType getItemType(String fieldName);

    IItemType getItemType(int fieldPosition);
}
