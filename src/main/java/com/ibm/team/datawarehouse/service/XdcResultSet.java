/*
 * Wraps a JDBC ResultSet and forwards each getter to it by column index or label, putting defaults
 * in place of empty values. Strings fall back to a single blank and item ids to
 * ISnapshotService.NULL_ITEM_ID. Dates and timestamps before the epoch become NULL_TIME, and
 * far-future ones are capped relative to the current clock. Ints, longs and booleans pass straight
 * through. Padded variants route strings and ids through AbstractSnapshotService.padString, and
 * next and close act directly on the wrapped cursor.
 */
package com.ibm.team.datawarehouse.service;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * 
 * A wrapper class for a JDBC ResultSet.
 * 
 * Note that the ResultSet must not be closed until the processing is complete.
 * 
 * This ResultSet wrapper provides several adjustments to avoid null results.
 * 
 */
public class XdcResultSet {
    
    /**
     * 365*24*60*60 fits in an int, and the 1000L makes the rest long arithmetic: 31,536,000,000 ms
     * per 365-day year times 100 is 3,153,600,000,000 ms, about a century ignoring leap days.
     */
    private long MAX_FUTURE_MILLIS = 365 * 24 * 60 * 60 * 1000L * 100L;
    /**
     * Stands in for null or empty strings, so an empty column reads as " " rather than "".
     */
    private static final String STR_BLANK = " ";
    
    private ResultSet resultSet;
    
    public XdcResultSet(ResultSet resultSet) {
        this.resultSet = resultSet;
    }
    
    /**
     * No adjustment is made; per JDBC, SQL NULL reads as 0 here and in getLong.
     */
    public int getInt(int columnIndex) throws SQLException {
        return resultSet.getInt(columnIndex) ;
    }

    public int getInt(String columnLabel) throws SQLException {
        return resultSet.getInt(columnLabel);
    }

    public long getLong(int columnIndex) throws SQLException {
        return resultSet.getLong(columnIndex) ;
    }

    public long getLong(String columnLabel) throws SQLException {
        return resultSet.getLong(columnLabel);
    }

    /**
     * The JDBC primitive is boxed on assignment, so d is never null and SQL NULL arrives as the
     * driver's 0.0.
     */
    public Double getDouble(int columnIndex) throws SQLException {
        Double d = resultSet.getDouble(columnIndex) ;
        return (d != null) ? d.doubleValue() : 0.0;
    }

    public Double getDouble(String columnLabel) throws SQLException {
        Double d = resultSet.getDouble(columnLabel);
        return (d != null) ? d.doubleValue() : 0.0;
    }

    public String getString(int columnIndex) throws SQLException {
        String s = resultSet.getString(columnIndex) ;
        return (s != null && s.length() > 0) ? s : STR_BLANK;
    }

    public String getString(String columnLabel) throws SQLException {
        String s = resultSet.getString(columnLabel);
        return (s != null && s.length() > 0) ? s : STR_BLANK;
    }

    /**
     * Unlike the two-argument form, an empty string is passed to padString as it is; only null is
     * replaced by the blank before padString is applied with length and padChar.
     */
    public String getString(int columnIndex, int length, char padChar) throws SQLException {
        String s = resultSet.getString(columnIndex) ;
        return (s != null) ? AbstractSnapshotService.padString(s, length, padChar) : AbstractSnapshotService.padString(STR_BLANK, length, padChar);
    }

    public String getString(String columnLabel, int length, char padChar) throws SQLException {
        String s = resultSet.getString(columnLabel);
        return (s != null) ? AbstractSnapshotService.padString(s, length, padChar) : AbstractSnapshotService.padString(STR_BLANK, length, padChar);
    }

    /**
     * SQL NULL stays null here, unlike the strings. Values before the epoch become NULL_TIME.
     * Values more than MAX_FUTURE_MILLIS past the current clock are cut to that limit, so the cap moves
     * with the time of reading.
     */
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        Timestamp t = resultSet.getTimestamp(columnIndex) ;
        if (t == null)
            return t;
        if (t.getTime() < 0)
            t = ISnapshotService.NULL_TIME;
        else {
            // If read at time T, a stored value later than T plus MAX_FUTURE_MILLIS comes back as
            // exactly that sum, so the same row can yield different values at different times.
            long max = System.currentTimeMillis() + MAX_FUTURE_MILLIS;
            if (t.getTime() > max)
                t = new Timestamp(max);
        }
        return t; 
    }

    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        Timestamp t = resultSet.getTimestamp(columnLabel);
        if (t == null)
            return t;
        if (t.getTime() < 0)
            t = ISnapshotService.NULL_TIME;
        else {
            long max = System.currentTimeMillis() + MAX_FUTURE_MILLIS;
            if (t.getTime() > max)
                t = new Timestamp(max);
        }
        return t; 
    }

    /**
     * Dates follow the same rules as timestamps, but the pre-epoch case builds a new Date from
     * NULL_TIME's milliseconds, whereas getTimestamp returns the shared NULL_TIME object itself.
     */
    public Date getDate(int columnIndex) throws SQLException {
        Date d = resultSet.getDate(columnIndex);
        if (d == null)
            return d;
        if (d.getTime() < 0)
            d = new Date(ISnapshotService.NULL_TIME.getTime());
        else {
            long max = System.currentTimeMillis() + MAX_FUTURE_MILLIS;
            if (d.getTime() > max)
                d = new Date(max);
        }
        return d; 
    }

    public Date getDate(String columnLabel) throws SQLException {
        Date d = resultSet.getDate(columnLabel);
        if (d == null)
            return d;
        if (d.getTime() < 0)
            d = new Date(ISnapshotService.NULL_TIME.getTime());
        else {
            long max = System.currentTimeMillis() + MAX_FUTURE_MILLIS;
            if (d.getTime() > max)
                d = new Date(max);
        }
        return d; 
    }

    /**
     * Passes through; JDBC gives false for SQL NULL.
     */
    public boolean getBoolean(int columnIndex) throws SQLException {
        return resultSet.getBoolean(columnIndex) ;
    }

    public boolean getBoolean(String columnLabel) throws SQLException {
        return resultSet.getBoolean(columnLabel);
    }

    /**
     * Only null is replaced, by NULL_ITEM_ID, before padding; an empty id is padded unchanged.
     */
    public String getItemId(int columnIndex, int length, char padChar) throws SQLException {
        String s = resultSet.getString(columnIndex) ;
        return (s != null) ? AbstractSnapshotService.padString(s, length, padChar) : AbstractSnapshotService.padString(ISnapshotService.NULL_ITEM_ID, length, padChar);
    }

    public String getItemId(String columnLabel, int length, char padChar) throws SQLException {
        String s = resultSet.getString(columnLabel);
        return (s != null) ? AbstractSnapshotService.padString(s, length, padChar) : AbstractSnapshotService.padString(ISnapshotService.NULL_ITEM_ID, length, padChar);
    }

    /**
     * Without padding, only null is replaced, so an empty id comes back as an empty string, unlike
     * getString.
     */
    public String getItemId(int columnIndex) throws SQLException {
        String s = resultSet.getString(columnIndex) ;
        return (s != null) ? s : ISnapshotService.NULL_ITEM_ID;
    }

    public String getItemId(String columnLabel) throws SQLException {
        String s = resultSet.getString(columnLabel);
        return (s != null) ? s : ISnapshotService.NULL_ITEM_ID;
    }

    /**
     * As with JDBC, this must be called once before the first row can be read, and it returns
     * false after the last row.
     */
    public boolean next() throws SQLException {
        return resultSet.next();
    }
    
    /**
     * Closes the wrapped ResultSet itself; the JDBC getters fail on a closed result set.
     */
    public void close() throws SQLException {
        resultSet.close();
    }
    
}
