package net.telvatec.mysqlapi.queries;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds INSERT statements; a column given again keeps its place and takes the new value.
 */
public class InsertQuery {
    private final String table;
    private final Map<String, String> values = new LinkedHashMap<>();

    public InsertQuery(String table) {
        this.table = table;
    }

    /**
     * @param value an SQL literal, quoted by the caller where it needs quotes
     */
    public InsertQuery value(String column, String value) {
        values.put(column, value);
        return this;
    }

    public String build() {
        return "INSERT INTO " + table + " (" + String.join(",", values.keySet()) + ") VALUES ("
                + String.join(",", values.values()) + ")";
    }
}
