// Stand-in for the team server's API: a column of a data query page.
package com.ibm.team.repository.common.query;

/**
 * A column of a data query page.
 */
public interface IDataField {

    String getName();

    /**
     * @return the type code: 0 int, 1 boolean, 2 string, 3 timestamp, 4 UUID, 5 decimal, 6 long,
     *         8 float, 9 double, 11 enum
     */
    int getFieldType();
}
