// Stand-in for the host platform: queries over the in-memory store. "path alias" renames a
// column; a reference column gives the id.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /**
     * orderBy is ignored, so rows come in store order, not sorted as the platform does.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            columns.put(parts[parts.length - 1], parts[0]);
        }
        return new DataSet(InMemoryStore.query(entity, columns, filters).stream().map(Row::new).collect(Collectors.toList()));
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !InMemoryStore.find(entity, filters).isEmpty();
    }
}
