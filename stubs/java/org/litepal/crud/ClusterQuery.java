// Stand-in for LitePal's ClusterQuery (LitePal is served by no registry here), part of the small SQLite
// store of DataSupport: the rows that match a where(...) condition.
package org.litepal.crud;

import java.util.List;

public class ClusterQuery {

    private final String selection;
    private final String[] args;

    ClusterQuery(String[] conditions) {
        this.selection = conditions.length == 0 ? null : conditions[0];
        this.args = DataSupport.rest(conditions);
    }

    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, selection, args, null);
    }

    public <T> T findFirst(Class<T> modelClass) {
        List<T> rows = DataSupport.query(modelClass, selection, args, "1");
        return rows.isEmpty() ? null : rows.get(0);
    }
}
