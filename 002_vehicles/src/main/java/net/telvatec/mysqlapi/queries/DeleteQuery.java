/*
 * Builds a DELETE string whose conditions are joined by AND; and is the same call as where.
 */
package net.telvatec.mysqlapi.queries;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds DELETE statements whose conditions all must hold.
 */
public class DeleteQuery {
    private final String table;
    private final List<String> conditions = new ArrayList<>();

    public DeleteQuery(String table) {
        this.table = table;
    }

    public DeleteQuery where(String condition) {
        conditions.add(condition);
        return this;
    }

    public DeleteQuery and(String condition) {
        return where(condition);
    }

    public String build() {
        // With no conditions the statement has no WHERE and removes every row;
        // where("a=1").and("b=2") on table t gives "DELETE FROM t WHERE a=1 AND b=2".
        return "DELETE FROM " + table + (conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions));
    }
}
