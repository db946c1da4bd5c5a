// Stand-in for the host platform: the one in-memory store behind every service helper. It holds
// copies of the saved bills and answers filters and queries over entry, sub-entry and reference
// paths.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class InMemoryStore {
    private static final Map<String, Map<Object, DynamicObject>> BILLS = new LinkedHashMap<>();

    public static synchronized void clear() {
        BILLS.clear();
    }

    /** The key a pk is stored under: 5L and "5" are the same bill. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        try {
            return pk == null ? null : Long.valueOf(pk.toString());
        } catch (NumberFormatException e) {
            return pk;
        }
    }

    public static DynamicObject copy(DynamicObject obj) {
        return obj == null ? null : (DynamicObject) OrmUtils.clone(obj, false, false);
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(BILLS.keySet());
    }

    /** The stored bills of an entity, not copies. */
    public static synchronized List<DynamicObject> bills(String entity) {
        return new ArrayList<>(BILLS.getOrDefault(entity, new HashMap<>()).values());
    }

    /** The stored bill, not a copy. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        return BILLS.getOrDefault(entity, new HashMap<>()).get(key(pk));
    }

    /** Stores a copy; the bill and its rows with id 0 get new ids, written back into obj. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        BILLS.computeIfAbsent(obj.getDataEntityType().getName(), e -> new LinkedHashMap<>())
                .put(key(obj.getPkValue()), copy(obj));
    }

    /** Gives the bill and its rows with id 0 new ids. */
    public static void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", ID.genLongId());
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(InMemoryStore::assignIds);
            }
        }
    }

    public static synchronized boolean remove(String entity, Object pk) {
        return BILLS.getOrDefault(entity, new HashMap<>()).remove(key(pk)) != null;
    }

    /** The stored bill or entry row of an entity with this id, not a copy. */
    public static synchronized DynamicObject findRow(String entity, Object id) {
        DynamicObject bill = get(entity, id);
        if (bill != null) {
            return bill;
        }
        for (DynamicObject b : bills(entity)) {
            DynamicObject row = findRow(b, key(id));
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    private static DynamicObject findRow(DynamicObject obj, Object id) {
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject found = id.equals(key(row.getPkValue())) ? row : findRow(row, id);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /** Stored bills that one combination of their entry rows satisfies all filters with. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<QFilter> conditions = conditions(filters);
        List<String> paths = new ArrayList<>();
        conditions.forEach(c -> paths.add(c.getProperty()));
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject bill : bills(entity)) {
            if (contexts(bill, paths).stream().anyMatch(ctx -> matches(ctx, conditions))) {
                found.add(bill);
            }
        }
        return found;
    }

    /** One row a combination of the entry rows that the paths reach, each filtered; columns by name. */
    public static synchronized List<Map<String, Object>> query(String entity, Map<String, String> columns, QFilter[] filters) {
        List<QFilter> conditions = conditions(filters);
        List<String> paths = new ArrayList<>(columns.values());
        conditions.forEach(c -> paths.add(c.getProperty()));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject bill : bills(entity)) {
            for (Map<String, DynamicObject> ctx : contexts(bill, paths)) {
                if (matches(ctx, conditions)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    columns.forEach((name, path) -> {
                        Object value = value(ctx, path);
                        row.put(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                    });
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static List<QFilter> conditions(QFilter[] filters) {
        List<QFilter> conditions = new ArrayList<>();
        if (filters != null) {
            Arrays.stream(filters).filter(f -> f != null).forEach(f -> conditions.addAll(f.getConditions()));
        }
        return conditions;
    }

    private static boolean matches(Map<String, DynamicObject> ctx, List<QFilter> conditions) {
        return conditions.stream().allMatch(c -> c.test(value(ctx, c.getProperty())));
    }

    /** Each combination of entry rows: entry path ("" for the bill) to the row, null when empty. */
    private static List<Map<String, DynamicObject>> contexts(DynamicObject bill, List<String> paths) {
        Set<String> entries = new LinkedHashSet<>();
        for (String path : paths) {
            String[] segs = path.split("\\.");
            Object obj = bill;
            for (int i = 0; i < segs.length && obj instanceof DynamicObject; i++) {
                obj = property((DynamicObject) obj, segs[i]);
                if (obj instanceof DynamicObjectCollection) {
                    entries.add(String.join(".", Arrays.copyOf(segs, i + 1)));
                    DynamicObjectCollection rows = (DynamicObjectCollection) obj;
                    obj = rows.isEmpty() ? null : rows.get(0);
                }
            }
        }
        List<String> ordered = new ArrayList<>(entries);
        ordered.sort(Comparator.comparingInt(p -> p.split("\\.").length));
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        Map<String, DynamicObject> start = new HashMap<>();
        start.put("", bill);
        contexts.add(start);
        for (String entry : ordered) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : contexts) {
                Object rows = value(ctx, entry);
                if (!(rows instanceof DynamicObjectCollection) || ((DynamicObjectCollection) rows).isEmpty()) {
                    Map<String, DynamicObject> none = new HashMap<>(ctx);
                    none.put(entry, null);
                    next.add(none);
                    continue;
                }
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    Map<String, DynamicObject> one = new HashMap<>(ctx);
                    one.put(entry, row);
                    next.add(one);
                }
            }
            contexts = next;
        }
        return contexts;
    }

    /** The value at a path, starting from the deepest entry row of the context the path goes through. */
    private static Object value(Map<String, DynamicObject> ctx, String path) {
        String[] segs = path.split("\\.");
        int start = 0;
        for (int i = segs.length - 1; i > 0; i--) {
            if (ctx.containsKey(String.join(".", Arrays.copyOf(segs, i)))) {
                start = i;
                break;
            }
        }
        Object obj = ctx.get(String.join(".", Arrays.copyOf(segs, start)));
        for (int i = start; i < segs.length; i++) {
            if (!(obj instanceof DynamicObject)) {
                return null;
            }
            obj = property((DynamicObject) obj, segs[i]);
        }
        return obj;
    }

    /** A property; a reference that lacks it is read from the stored object it points at. */
    private static Object property(DynamicObject obj, String name) {
        if ("id".equals(name)) {
            return obj.getPkValue();
        }
        if (!obj.getValues().containsKey(name)) {
            DynamicObject stored = findRow(obj.getDataEntityType().getRootName(), obj.getPkValue());
            if (stored != null && stored != obj) {
                return stored.get(name);
            }
        }
        return obj.get(name);
    }
}
