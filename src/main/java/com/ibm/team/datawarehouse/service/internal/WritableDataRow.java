/*
 * Presents one row inside a flat list of strings shared by many rows as typed values that can be
 * read and written. Every cell is kept as a string: getters parse it into the requested type, and
 * setters format the value with toString before writing it back into the shared list. Each
 * name-based method turns the column name into a row-relative position through the name map, then
 * delegates to its int overload. The field descriptor list, indexed by that same relative
 * position, supplies the type code that getObject and setObject switch on and the count that
 * setters check positions against.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.IWritableDataRow;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.query.IDataField;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * WritableDataRow
 * 
 * A row view over a shared list of string values that allows data to be read and set on the row. Data can be accessed
 * using the position of the data relative to where the WritableDataRow started or by using the name of the column.
 */

public class WritableDataRow implements IWritableDataRow
{
    /**
     * Column descriptors indexed by row-relative position; their count is the upper bound the
     * setters enforce, and each one's field type code drives getObject and setObject.
     */
    private List dataFields;
    /**
     * Maps a column name to its Integer row-relative position; an unknown name yields null, so the
     * intValue call in every name-based method throws NullPointerException.
     */
    private Map namesToPositions;
    /**
     * List shared with other rows; position p of this row is element startIndex + p, e.g.
     * startIndex 14 and position 3 address element 17.
     */
    private List data;
    private int startIndex;

    /**
     * Stores the given references as they are, so writes through this row land in the caller's
     * list and later changes by others are visible here.
     */
    public WritableDataRow(List fields, Map namesToPositions, List data, int startIndex) {
        this.dataFields = fields;
        this.namesToPositions = namesToPositions;
        this.data = data;
        this.startIndex = startIndex;
    }

    public boolean getBoolean(String fieldName)
    {
       return getBoolean(((Integer)namesToPositions.get(fieldName)).intValue());
    }

    public boolean getBoolean(int fieldPosition)
    {
        // A null cell reads as false; any other string goes through Boolean.valueOf.
        String value = (String) data.get(startIndex + fieldPosition);
        if (value == null) {
            return false;
        }
        // Boolean.valueOf yields true only for "true" in any letter case, so "TRUE" gives true
        // while "1" or "yes" give false.
        return Boolean.valueOf(value).booleanValue();
    }

    public BigDecimal getDecimal(String fieldName)
    {
        return getDecimal(((Integer)namesToPositions.get(fieldName)).intValue());
    }

    public BigDecimal getDecimal(int fieldPosition)
    {
        String value = (String) data.get(startIndex + fieldPosition);
        if (value == null) {
            return null;
        }
        // A string that is not a valid decimal makes the BigDecimal constructor throw
        // NumberFormatException.
        return new BigDecimal(value);
    }

    public int getInt(String fieldName)
    {
        return getInt(((Integer)namesToPositions.get(fieldName)).intValue());
    }

    public int getInt(int fieldPosition)
    {
        String value = (String) data.get(startIndex + fieldPosition);
        // A null cell and a stored "0" both read back as 0, so callers cannot tell them apart
        // here.
        if (value == null) {
            return 0;
        }
        // Integer.parseInt throws NumberFormatException for non-integer text such as "1.5" or text
        // beyond the int range.
        return Integer.parseInt(value);
    }

    public long getLong(String fieldName)
    {
        return getLong(((Integer)namesToPositions.get(fieldName)).intValue());
    }

    public long getLong(int fieldPosition)
    {
        String value = (String) data.get(startIndex + fieldPosition);
        if (value == null) {
            return 0L;
        }
        // As with getInt, a null cell reads as 0 and unparseable text throws
        // NumberFormatException.
        return Long.parseLong(value);
    }

    public float getFloat(String fieldName)
    {
        return getFloat(((Integer)namesToPositions.get(fieldName)).intValue());
    }

    public float getFloat(int fieldPosition)
    {
        String value = (String) data.get(startIndex + fieldPosition);
        if (value == null) {
            return 0;
        }
        // Accepts any text Float.parseFloat understands, including the "1.5" that setFloat writes
        // for 1.5f.
        return Float.parseFloat(value);
    }

    public double getDouble(String fieldName) {
        return getDouble(((Integer)namesToPositions.get(fieldName)).intValue());
    }

    public double getDouble(int fieldPosition) {
        String value = (String) data.get(startIndex + fieldPosition);
        if (value == null) {
            return 0;
        }
        return Double.parseDouble(value);
    }

    public Object getObject(String fieldName) {
        return getObject(((Integer)namesToPositions.get(fieldName)).intValue());
    }

    public Object getObject(int fieldPosition)
    {
       // The data index is offset by startIndex, but the descriptor lookup below uses the bare
       // position because dataFields is row-relative.
       String objectAsString =  (String)data.get(startIndex + fieldPosition);
       int typeCode = ((IDataField)dataFields.get(fieldPosition)).getFieldType();
       Object object = null;
       switch (typeCode)
       {
          case 0: // int
             // Only the int, boolean and long codes turn a null value into a default; the other
             // codes return null for it.
             object = (objectAsString == null) ? new Integer(0) : new Integer(objectAsString);
             break;
  
          case 1: // boolean
             object = (objectAsString == null) ? new Boolean("false") : new Boolean(objectAsString);
             break;
  
          case 2: // string
             // Builds a new String holding the same characters as the stored one.
             object = (objectAsString == null) ? null : new String(objectAsString);
             break;
  
          case 3: // timestamp
             object = (objectAsString == null) ? null : Timestamp.valueOf(objectAsString);
             break;
   
          case 4: // UUID
             object = (objectAsString == null) ? null : UUID.valueOf(objectAsString);
             break;
   
          case 5: // decimal
             object = (objectAsString == null) ? null : new BigDecimal(objectAsString);
             break;
   
          case 6: // long
             object = (objectAsString == null) ? new Long(0L) : new Long(objectAsString);
             break;

          default: 
             // Reached for any code outside 0 to 6, even when the cell is null.
             throw new IllegalArgumentException("Illegal Data Type Code specified in data query.");
       }
       return object;
    }

    public String getString(String fieldName) {
        return getString(((Integer)namesToPositions.get(fieldName)).intValue());
    }

    public String getString(int fieldPosition) {
        // Returns the stored text unconverted, so null comes back as null whatever the column's
        // type.
        return (String) data.get(startIndex + fieldPosition);
    }

    public Timestamp getTimestamp(String fieldName) {
        return getTimestamp(((Integer)namesToPositions.get(fieldName)).intValue());
    }

    public Timestamp getTimestamp(int fieldPosition) {
        String value = (String) data.get(startIndex + fieldPosition);
        if (value == null) {
            return null;
        }
        // Timestamp.valueOf expects the yyyy-mm-dd hh:mm:ss[.f...] form, which is what
        // setTimestamp stores through Timestamp.toString.
        return Timestamp.valueOf(value);
    }

    public UUID getUUID(String fieldName) {
        return getUUID(((Integer)namesToPositions.get(fieldName)).intValue());
    }

    public UUID getUUID(int fieldPosition) {
        String value = (String) data.get(startIndex + fieldPosition);
        if (value == null) {
            return null;
        }
        return UUID.valueOf(value);
    }

    public void setBoolean(String fieldName, boolean x) {
        setBoolean(((Integer)namesToPositions.get(fieldName)).intValue(), x);
    }

    public void setBoolean(int fieldPosition, boolean x) {
        // Positions at or beyond the descriptor count are rejected before anything is written;
        // with 5 descriptors, position 5 throws.
        if (fieldPosition >= dataFields.size()) {
            throw new IllegalArgumentException();
        }
        // Stores "true" or "false", which getBoolean reads back unchanged.
        data.set(startIndex + fieldPosition, Boolean.toString(x));
    }

    public void setDecimal(String fieldName, BigDecimal x) {
        setDecimal(((Integer)namesToPositions.get(fieldName)).intValue(), x);
    }

    public void setDecimal(int fieldPosition, BigDecimal x) {
        if (fieldPosition >= dataFields.size()) {
            throw new IllegalArgumentException();
        }
        // A null decimal clears the cell to null, and getDecimal then returns null.
        data.set(startIndex + fieldPosition, (x == null) ? null :  x.toString());
    }

    public void setInt(String fieldName, int x) {
        setInt(((Integer)namesToPositions.get(fieldName)).intValue(), x);
    }

    public void setInt(int fieldPosition, int x) {
        if (fieldPosition >= dataFields.size()) {
            throw new IllegalArgumentException();
        }
        data.set(startIndex + fieldPosition, Integer.toString(x));
    }

    public void setLong(String fieldName, long x) {
        setLong(((Integer)namesToPositions.get(fieldName)).intValue(), x);
    }

    public void setLong(int fieldPosition, long x) {
        if (fieldPosition >= dataFields.size()) {
            throw new IllegalArgumentException();
        }
        data.set(startIndex + fieldPosition, Long.toString(x));
    }

    public void setFloat(String fieldName, float x) {
        setFloat(((Integer)namesToPositions.get(fieldName)).intValue(), x);
    }

    public void setFloat(int fieldPosition, float x) {
        if (fieldPosition >= dataFields.size()) {
            throw new IllegalArgumentException();
        }
        // Float.toString output such as "1.5" is text that getFloat can parse back.
        data.set(startIndex + fieldPosition, Float.toString(x));
    }

    public void setDouble(String fieldName, double x) {
        setDouble(((Integer)namesToPositions.get(fieldName)).intValue(), x);
    }

    public void setDouble(int fieldPosition, double x) {
        if (fieldPosition >= dataFields.size()) {
            throw new IllegalArgumentException();
        }
        data.set(startIndex + fieldPosition, Double.toString(x));
    }

    public void setObject(String fieldName, java.lang.Object x){
        setObject(((Integer)namesToPositions.get(fieldName)).intValue(), x);
    }

    public void setObject(int fieldPosition, java.lang.Object x) {
        if (fieldPosition >= dataFields.size()) {
            throw new IllegalArgumentException();
        }
        // The declared column type, not the runtime class of x, selects the conversion.
        int typeCode = ((IDataField)dataFields.get(fieldPosition)).getFieldType();
        String stringValue = null;
        // A null value skips the switch and stores null, so no type check or unknown-code
        // exception happens for it.
        if (x != null) {
            switch (typeCode) {
            case 0: // int
                // Each case casts x to the class matching the code; passing, say, a Long for an
                // int column throws ClassCastException.
                stringValue = ((Integer) x).toString();
                break;
            case 1: // boolean
                stringValue = ((Boolean) x).toString();
                break;
            case 2: // string
                stringValue = (String) x;
                break;
            case 3: // timestamp
                stringValue = ((Timestamp) x).toString();
                break;
            case 4: // UUID
                // UUIDs are stored through getUuidValue, and getUUID and getObject read them back
                // with UUID.valueOf.
                stringValue = ((UUID) x).getUuidValue();
                break;
            case 5: // decimal
                stringValue = ((BigDecimal) x).toString();
                break;
            case 6: // long
                stringValue = ((Long) x).toString();
                break;
            default:
                throw new IllegalArgumentException("Illegal Data Type Code specified in data query.");
            }
        }
        // The write happens only after conversion succeeds, so a failing cast leaves the cell
        // unchanged.
        data.set(startIndex + fieldPosition, stringValue);
    }

    public void setString(String fieldName, String x) {
        setString(((Integer)namesToPositions.get(fieldName)).intValue(), x);
    }

    public void setString(int fieldPosition, String x) {
        if (fieldPosition >= dataFields.size()) {
            throw new IllegalArgumentException();
        }
        // Stored as given with no conversion; null clears the cell.
        data.set(startIndex + fieldPosition, x);
    }

    public void setTimestamp(String fieldName, Timestamp x) {
        setTimestamp(((Integer)namesToPositions.get(fieldName)).intValue(), x);
    }

    public void setTimestamp(int fieldPosition, Timestamp x) {
        if (fieldPosition >= dataFields.size()) {
            throw new IllegalArgumentException();
        }
        data.set(startIndex + fieldPosition, (x == null) ? null : x.toString());
    }

    public void setUUID(String fieldName, UUID x) {
        setUUID(((Integer)namesToPositions.get(fieldName)).intValue(), x);
    }

    public void setUUID(int fieldPosition, UUID x) {
        if (fieldPosition >= dataFields.size()) {
            throw new IllegalArgumentException();
        }
        // A null UUID clears the cell; otherwise the same getUuidValue text as setObject uses is
        // stored.
        data.set(startIndex + fieldPosition, (x == null) ? null : x.getUuidValue());
    }

    public IItemType getItemType(String fieldName) {
        return getItemType(((Integer)namesToPositions.get(fieldName)).intValue());
    }

    public IItemType getItemType(int fieldPosition) {
        // A null cell gives null; other text is converted by ItemUtil.string2ItemType.
        String value = (String) data.get(startIndex + fieldPosition);
        if (value == null) {
            return null;
        }
        return ItemUtil.string2ItemType(value);
    }
}
