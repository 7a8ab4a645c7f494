// Stand-in for the team server's API: relational model of a primary key.
package com.ibm.team.repository.service.internal.rdbmodel;

/** A primary key of the relational model. */
public class Key {

    private final String logicalName;
    private final String name;

    public Key(String logicalName, String name) {
        this.logicalName = logicalName;
        this.name = name;
    }

    /** The logical name, "&lt;table&gt;_PK". */
    public String getLogicalName() {
        return logicalName;
    }

    /** The key's database (constraint) name. */
    public String getName() {
        return name;
    }
}
