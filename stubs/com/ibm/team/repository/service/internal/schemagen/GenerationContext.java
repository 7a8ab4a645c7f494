// Stand-in for the team server's API: naming rules and model root of one logical schema.
package com.ibm.team.repository.service.internal.schemagen;

import com.ibm.team.repository.service.internal.rdbmodel.Key;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The schema-generation context of one logical schema: it makes the schema's relational model
 * and gives valid database names (Derby rules: upper case, letters, digits and '_', starting
 * with a letter, at most 128 characters, no reserved word). Names of schema-level objects
 * (tables, keys, indices) depend only on their logical names and are unique in the schema.
 */
public class GenerationContext {

    /** The longest database identifier. */
    public static final int MAX_NAME_LENGTH = 128;

    /** Words Derby does not accept as plain identifiers. */
    private static final Set<String> RESERVED_WORDS = new HashSet<String>(Arrays.asList((""
            + " ADD ALL ALLOCATE ALTER AND ANY ARE AS ASC ASSERTION AT AUTHORIZATION AVG BEGIN BETWEEN BIGINT"
            + " BIT BOOLEAN BOTH BY CALL CASCADE CASCADED CASE CAST CHAR CHARACTER CHARACTER_LENGTH CHECK CLOSE"
            + " COLLATE COLLATION COLUMN COMMIT CONNECT CONNECTION CONSTRAINT CONSTRAINTS CONTINUE CONVERT"
            + " CORRESPONDING CREATE CROSS CURRENT CURRENT_DATE CURRENT_ROLE CURRENT_TIME CURRENT_TIMESTAMP"
            + " CURRENT_USER CURSOR DEALLOCATE DEC DECIMAL DECLARE DEFAULT DEFERRABLE DEFERRED DELETE DESC"
            + " DESCRIBE DIAGNOSTICS DISCONNECT DISTINCT DOUBLE DROP ELSE END ESCAPE EXCEPT EXCEPTION EXEC"
            + " EXECUTE EXISTS EXPLAIN EXTERNAL FALSE FETCH FIRST FLOAT FOR FOREIGN FOUND FROM FULL FUNCTION"
            + " GET GETCURRENTCONNECTION GLOBAL GO GOTO GRANT GROUP HAVING HOUR IDENTITY IMMEDIATE IN INDICATOR"
            + " INITIALLY INNER INOUT INPUT INSENSITIVE INSERT INT INTEGER INTERSECT INTO IS ISOLATION JOIN KEY"
            + " LAST LEFT LIKE LOWER LTRIM MATCH MAX MIN MINUTE NATIONAL NATURAL NCHAR NVARCHAR NEXT NO NONE"
            + " NOT NULL NULLIF NUMERIC OF ON ONLY OPEN OPTION OR ORDER OUTER OUTPUT OVERLAPS PAD PARTIAL"
            + " PREPARE PRESERVE PRIMARY PRIOR PRIVILEGES PROCEDURE PUBLIC READ REAL REFERENCES RELATIVE"
            + " RESTRICT REVOKE RIGHT ROLLBACK ROWS RTRIM SCHEMA SCROLL SECOND SELECT SESSION_USER SET SMALLINT"
            + " SOME SPACE SQL SQLCODE SQLERROR SQLSTATE SUBSTR SUBSTRING SUM SYSTEM_USER TABLE TEMPORARY"
            + " TIMEZONE_HOUR TIMEZONE_MINUTE TO TRANSACTION TRANSLATE TRANSLATION TRIM TRUE UNION UNIQUE"
            + " UNKNOWN UPDATE UPPER USER USING VALUES VARCHAR VARYING VIEW WHENEVER WHERE WITH WORK WRITE XML"
            + " XMLEXISTS XMLPARSE XMLQUERY XMLSERIALIZE YEAR WINDOW").trim().split(" ")));

    private final String logicalSchemaName;

    /** Kind and logical name of each schema-level object to its database name. */
    private final Map<String, String> dbNames = new HashMap<String, String>();

    /** Database names given to schema-level objects. */
    private final Set<String> usedDbNames = new HashSet<String>();

    public GenerationContext(String logicalSchemaName) {
        this.logicalSchemaName = logicalSchemaName;
    }

    /**
     * Returns a new relational model of the schema: its database name (and path) is the logical
     * name as a valid identifier (upper-cased); it is not virtual.
     */
    public Schema createSchema() {
        String dbName = toValidName(logicalSchemaName, name -> false);
        return new Schema(dbName, dbName, false);
    }

    /**
     * Returns the database name of the key (or index) of that logical name: a valid upper-case
     * identifier, the same each time for the same logical name, unique in the schema.
     *
     * @param key the key the name is for (may be null)
     */
    public String asValidKeyName(String logicalName, Key key) {
        return schemaObjectName("key", logicalName);
    }

    /** The database name of a table of the schema. */
    String asValidTableName(String logicalName) {
        return schemaObjectName("table", logicalName);
    }

    private synchronized String schemaObjectName(String kind, String logicalName) {
        String mapKey = kind + ':' + logicalName;
        String dbName = dbNames.get(mapKey);
        if (dbName == null) {
            dbName = toValidName(logicalName, usedDbNames::contains);
            dbNames.put(mapKey, dbName);
            usedDbNames.add(dbName);
        }
        return dbName;
    }

    /**
     * Returns the logical name as a valid identifier that is not taken: upper-cased, other
     * characters replaced by '_', "X" put in front unless it starts with a letter, cut to the
     * maximum length; a reserved or taken name gets a suffix "_1", "_2", ...
     */
    static String toValidName(String logicalName, Predicate<String> taken) {
        StringBuilder b = new StringBuilder();
        for (char c : logicalName.toUpperCase(Locale.ROOT).toCharArray()) {
            b.append((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' ? c : '_');
        }
        if (b.length() == 0 || b.charAt(0) < 'A' || b.charAt(0) > 'Z') {
            b.insert(0, 'X');
        }
        String base = b.length() > MAX_NAME_LENGTH ? b.substring(0, MAX_NAME_LENGTH) : b.toString();
        String name = base;
        for (int i = 1; RESERVED_WORDS.contains(name) || taken.test(name); i++) {
            String suffix = "_" + i;
            name = base.substring(0, Math.min(base.length(), MAX_NAME_LENGTH - suffix.length())) + suffix;
        }
        return name;
    }
}
