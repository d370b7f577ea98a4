// Stand-in for LiteOrm's query builder (com.litesuits.orm): equality conditions joined by AND.
package com.litesuits.orm.db.assit;

import java.util.ArrayList;
import java.util.List;

public class QueryBuilder<T> {
    private final Class<T> queryClass;
    private final List<String> columns = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public QueryBuilder(Class<T> queryClass) {
        this.queryClass = queryClass;
    }

    public QueryBuilder<T> whereEquals(String column, Object value) {
        columns.add(column);
        values.add(value);
        return this;
    }

    public Class<T> getQueryClass() {
        return queryClass;
    }

    public List<String> getWhereColumns() {
        return columns;
    }

    public List<Object> getWhereValues() {
        return values;
    }
}
