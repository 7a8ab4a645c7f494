// Stand-in for the team server's API: a date-time query parameter.
package com.ibm.team.repository.common.query.ast;

/**
 * A date-time parameter of a query; its value is passed when the query runs.
 */
public interface IDateTimeArg {

    /**
     * @return the position of the value in the parameter array given to the query at execution
     */
    int getIndex();
}
