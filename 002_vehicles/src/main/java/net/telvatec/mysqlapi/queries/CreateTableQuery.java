/*
 * Assembles a CREATE TABLE string from column definitions, kept in the order they were added, and
 * an optional primary key; names and settings are neither quoted nor checked.
 */
package net.telvatec.mysqlapi.queries;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds CREATE TABLE statements.
 */
public class CreateTableQuery {
    private final String table;
    private final List<String> columns = new ArrayList<>();
    private boolean ifNotExists;
    private String primaryKey;

    public CreateTableQuery(String table) {
        this.table = table;
    }

    public CreateTableQuery ifNotExists() {
        ifNotExists = true;
        return this;
    }

    /**
     * @param settings the column's type and constraints, e.g. "VARCHAR(36) NOT NULL"
     */
    public CreateTableQuery column(String column, String settings) {
        columns.add(column + " " + settings);
        return this;
    }

    public CreateTableQuery primaryKey(String column) {
        primaryKey = column;
        return this;
    }

    public String build() {
        List<String> parts = new ArrayList<>(columns);
        if (primaryKey != null) {
            parts.add("PRIMARY KEY (" + primaryKey + ")");
        }
        // Example: table "cars" with ifNotExists, column("id", "INT") and primaryKey("id") gives
        // "CREATE TABLE IF NOT EXISTS cars (id INT,PRIMARY KEY (id))"; a later primaryKey call
        // replaces the earlier one.
        return "CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + table + " (" + String.join(",", parts) + ")";
    }
}
