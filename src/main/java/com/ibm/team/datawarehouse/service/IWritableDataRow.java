/*
 * Extends the read-only data row with typed setters, so a row handed to a visitor can also be
 * changed. Instances come from FACTORY, which passes its four arguments unchanged to the internal
 * WritableDataRow constructor. Each setter exists twice, once keyed by column name and once by
 * position.
 */
package com.ibm.team.datawarehouse.service;

import com.ibm.team.datawarehouse.service.internal.WritableDataRow;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataRow;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * An extension of {@link IDataRow} that provide an ability to also modify the row 
 * inside a visitor
 * 
 *
 */
public interface IWritableDataRow extends IDataRow {
    
    /**
     * Builds a row from field descriptions, a name-to-position map, raw data and a start index, so
     * callers can supply another implementation in place of FACTORY.
     */
    public interface Factory {
        IWritableDataRow newInstance(List dataFields, Map namesToPositions, List rawData, int startIndex);
    }
    
    static final Factory FACTORY = new Factory() {
        public IWritableDataRow newInstance(List dataFields, Map namesToPositions, List rawData, int startIndex) {
            return new WritableDataRow(dataFields, namesToPositions, rawData, startIndex);
        }
    };
    
    /**
     * Which names and positions are valid, and what happens on a bad one, is left to the
     * implementation.
     */
    public void setInt(String name, int value);
    public void setInt(int location, int value);

    public void setBoolean(String name, boolean value);
    public void setBoolean(int location, boolean value);

    public void setString(String name, String value);
    public void setString(int location, String value);

    public void setTimestamp(String name, Timestamp value);
    public void setTimestamp(int location, Timestamp value);

    public void setUUID(String name, UUID value);
    public void setUUID(int location, UUID value);

    public void setDecimal(String name, BigDecimal value);
    public void setDecimal(int location, BigDecimal value);

    public void setLong(String name, long value);
    public void setLong(int location, long value);

    public void setFloat(String name, float value);
    public void setFloat(int location, float value);

    public void setDouble(String name, double value);
    public void setDouble(int location, double value);

    public void setObject(String name, Object value);
    public void setObject(int location, Object value);
 
}
