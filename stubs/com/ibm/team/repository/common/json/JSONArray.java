// Stand-in for the team server's API: a JSON array.
package com.ibm.team.repository.common.json;

import java.util.ArrayList;

/**
 * A JSON array; {@link #toString()} gives its JSON text.
 */
public class JSONArray extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    public JSONArray() {
        super();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        JSONObject.write(this, b);
        return b.toString();
    }
}
